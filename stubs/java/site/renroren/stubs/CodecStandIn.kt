// Stand-in for the device's video decoders (tests and the start command only): Robolectric's
// ShadowMediaCodecList is the device's codec list and starts empty; a device has a hardware H.264
// decoder, so this adds one, as games/GameDecoderSupport finds decoders on a phone, and gives it to Robolectric's
// ShadowMediaCodec as a codec that passes each access unit through as its decoded output.
package site.renroren.stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object CodecStandIn {
    const val NAME = "c2.standin.avc.decoder"

    /** Buffers large enough for a key frame of the largest raster the decoder offers. */
    private const val BUFFER_BYTES = 1 shl 18

    /** Makes the decoder the device's only one; Robolectric empties the list and the codecs after each test. */
    fun install() {
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES) { input, output -> output.put(input) })
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
            setInteger(MediaFormat.KEY_WIDTH, 1920)
            setInteger(MediaFormat.KEY_HEIGHT, 1080)
        }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                profile = CodecProfileLevel.AVCProfileHigh
                level = CodecProfileLevel.AVCLevel42
            }))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(NAME)
            .setIsEncoder(false)
            .setIsHardwareAccelerated(true)
            .setIsVendor(true)
            .setCapabilities(capabilities)
            .build())
    }
}
