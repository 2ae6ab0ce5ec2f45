/*
 * Reports the device's decoding and output abilities as JSON capability flags. probe reads HDR
 * types and modes from the default display, asks Media3 for decoders by MIME type and asks
 * AudioCapabilities about passthrough, then merges these results with fixed values into one
 * object. The other helpers map codec names to MIME types, snapshot a display and read the channel
 * limit. Decoder queries swallow exceptions and report no decoders.
 */
package site.renroren.android

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Build
import android.view.Display
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.json.JSONArray
import org.json.JSONObject

internal object NativeCapabilities {
    /**
     * Uses the same media/movie audio attributes as probe, with null for the routed device.
     */
    internal fun audioChannelLimit(context: Context): Int {
        return AudioCapabilities.getCapabilities(
            context,
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            null,
        ).maxChannelCount
    }

    /**
     * Unknown codec names return null; alac uses a literal MIME string.
     */
    internal fun codecMime(codec: String): String? = when (codec) {
        "h264" -> MediaFormat.MIMETYPE_VIDEO_AVC
        "hevc" -> MediaFormat.MIMETYPE_VIDEO_HEVC
        "vp9" -> MediaFormat.MIMETYPE_VIDEO_VP9
        "av1" -> MediaFormat.MIMETYPE_VIDEO_AV1
        "aac" -> MediaFormat.MIMETYPE_AUDIO_AAC
        "ac3" -> MediaFormat.MIMETYPE_AUDIO_AC3
        "eac3" -> MediaFormat.MIMETYPE_AUDIO_EAC3
        "opus" -> MediaFormat.MIMETYPE_AUDIO_OPUS
        "flac" -> MediaFormat.MIMETYPE_AUDIO_FLAC
        "alac" -> "audio/alac"
        else -> null
    }

    internal fun displaySnapshot(display: Display?): JSONObject = JSONObject().apply {
        // A null display yields an empty object.
        if (display == null) return@apply
        val mode = display.mode
        put("id", display.displayId)
        put("name", display.name)
        put("state", display.state)
        put("modeId", mode.modeId)
        put("width", mode.physicalWidth)
        put("height", mode.physicalHeight)
        put("refreshRate", mode.refreshRate)
        // Missing HDR capabilities produce an empty array.
        put("supportedHdrTypes", JSONArray(display.hdrCapabilities?.supportedHdrTypes?.toList().orEmpty()))
        // The HDR/SDR ratio fields exist only from API 34, and the ratio is written only when it
        // is reported as available.
        if (Build.VERSION.SDK_INT >= 34) {
            put("hdrSdrRatioAvailable", display.isHdrSdrRatioAvailable)
            if (display.isHdrSdrRatioAvailable) put("hdrSdrRatio", display.hdrSdrRatio)
        }
    }

    /**
     * Asks for non-secure, non-tunneling decoders; any exception becomes an empty list, which
     * reads as unsupported.
     */
    private fun probeDecoders(mime: String) = runCatching {
        MediaCodecUtil.getDecoderInfos(mime, false, false)
    }.getOrDefault(emptyList())

    private fun probeSupports(mime: String): Boolean = probeDecoders(mime).isNotEmpty()

    fun probe(context: Context): JSONObject {
        // A null display leaves hdrTypes empty, so no Dolby Vision or HDR is reported and
        // max_resolution falls back to 1080.
        val display = context.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
        val hdrTypes = display?.hdrCapabilities?.supportedHdrTypes?.toSet() ?: emptySet()
        val hasDv = Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION in hdrTypes
        val decoders = probeDecoders(MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION)
        // The set of Dolby Vision profile constants is the union of the profiles across all Dolby
        // Vision decoders.
        val dvProfiles = decoders
            .flatMap { it.profileLevels.map { level -> level.profile } }
            .toSet()
        // Insertion order is kept, so hlsFmp4AudioCodecs lists codecs in this order.
        val audioMimes = linkedMapOf(
            "aac" to MediaFormat.MIMETYPE_AUDIO_AAC,
            "ac3" to MediaFormat.MIMETYPE_AUDIO_AC3,
            "eac3" to MediaFormat.MIMETYPE_AUDIO_EAC3,
            "opus" to MediaFormat.MIMETYPE_AUDIO_OPUS,
            "flac" to MediaFormat.MIMETYPE_AUDIO_FLAC,
            "alac" to "audio/alac",
        )
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        val audioCapabilities = AudioCapabilities.getCapabilities(context, audioAttributes, null)
        // Passthrough is tested with a 6-channel, 48 kHz format of the given MIME type.
        fun probePassthrough(mime: String): Boolean = audioCapabilities.isPassthroughPlaybackSupported(
            Format.Builder()
                .setSampleMimeType(mime)
                .setChannelCount(6)
                .setSampleRate(48_000)
                .build(),
            audioAttributes,
        )
        val passthroughAc3 = probePassthrough(MediaFormat.MIMETYPE_AUDIO_AC3)
        val passthroughEac3 = probePassthrough(MediaFormat.MIMETYPE_AUDIO_EAC3)
        // Atmos is checked through the eac3-joc MIME type.
        val passthroughAtmos = probePassthrough("audio/eac3-joc")
        // AC3 and EAC3 count as playable through either a decoder or passthrough. For example,
        // with no AC3 decoder but passthroughAc3 true, canDecodeAC3 is true and "ac3" appears in
        // hlsFmp4AudioCodecs. Other codecs need a decoder.
        fun probePlayable(mime: String): Boolean = probeSupports(mime) ||
            (mime == MediaFormat.MIMETYPE_AUDIO_AC3 && passthroughAc3) ||
            (mime == MediaFormat.MIMETYPE_AUDIO_EAC3 && passthroughEac3)
        return JSONObject().apply {
            put("connectivity", true)
            put("documentPlayback", true)
            put("documentRecents", true)
            put("canPlayHLS", true)
            put("canDecodeMSE", false)
            put("clientPresentationCrop", true)
            put("canDecodeH264", probeSupports(MediaFormat.MIMETYPE_VIDEO_AVC))
            put("canDecodeHEVC", probeSupports(MediaFormat.MIMETYPE_VIDEO_HEVC))
            put("canDecodeHEVCMSE", false)
            put("canDecodeVP9", probeSupports(MediaFormat.MIMETYPE_VIDEO_VP9))
            put("canDecodeAV1", probeSupports(MediaFormat.MIMETYPE_VIDEO_AV1))
            put("canDecodeAAC", probeSupports(audioMimes.getValue("aac")))
            put("canDecodeOpus", probeSupports(audioMimes.getValue("opus")))
            put("canDecodeAC3", probePlayable(audioMimes.getValue("ac3")))
            put("canDecodeEAC3", probePlayable(audioMimes.getValue("eac3")))
            // Each Dolby Vision flag needs both display support and the matching decoder profile:
            // DvheStn for profile 5 and DvheSt for 8.1.
            put("canPlayDolbyVisionProfile5", hasDv && CodecProfileLevel.DolbyVisionProfileDvheStn in dvProfiles)
            put("canPlayDolbyVisionProfile81", hasDv && CodecProfileLevel.DolbyVisionProfileDvheSt in dvProfiles)
            put("canPlayDolbyVisionProfile84", false)
            put("supports_hdr", hdrTypes.isNotEmpty())
            // Takes the tallest physical height among the display modes; modes of 1080 and 2160
            // give 2160. With no display or no modes, the value is 1080.
            put("max_resolution", display?.supportedModes?.maxOfOrNull { it.physicalHeight } ?: 1080)
            put("preferred_codec", "auto")
            put("user_agent", "RenroRenAndroid/0.1 Media3 Android/${Build.VERSION.SDK_INT}")
            put("video_capability_evidence", "media3_decoder_selector")
            put("video_throughput_qualification", "unqualified")
            // Keeps the keys whose MIME type passes probePlayable.
            put("hlsFmp4AudioCodecs", JSONArray(audioMimes.filterValues(::probePlayable).keys.toList()))
            put("max_audio_channels", audioCapabilities.maxChannelCount)
            put("audio_route", "android_native")
            put("audio_output_mode", "auto")
            put("can_passthrough_ac3", passthroughAc3)
            put("can_passthrough_eac3", passthroughEac3)
            put("can_passthrough_atmos", passthroughAtmos)
            put("can_passthrough_lossless", false)
            put("hasClientFFmpeg", false)
            put("transport", "hls")
        }
    }
}
