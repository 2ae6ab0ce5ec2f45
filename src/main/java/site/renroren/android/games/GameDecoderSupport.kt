package site.renroren.android.games

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build

/**
 * Picks video decoders and reports which codecs and rasters they can play.
 */
object GameDecoderSupport {
    private val rasters = listOf(1280 to 720, 1920 to 1080, 3840 to 2160)

    /**
     * Any name other than "hevc", including "h264" or an unknown name, maps to the AVC mime type.
     */
    fun mime(codec: String) = if (codec == "hevc") "video/hevc" else "video/avc"

    /**
     * Before Android Q there is no hardware flag, so known software decoder name prefixes count as
     * software.
     */
    private fun hardware(info: MediaCodecInfo): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isHardwareAccelerated
        else !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")

    data class Choice(val name: String, val hardware: Boolean, val lowLatency: Boolean)

    /** Best decoder for the codec: hardware before software, low-latency capable
     *  before latency-blind. */
    fun choose(codec: String): Choice? {
        val type = mime(codec)
        return MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .asSequence()
            .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(type, true) } }
            .filter { Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !it.isAlias }
            .map { info ->
                val caps = info.getCapabilitiesForType(type)
                // The low-latency feature exists only from Android R, so older devices always
                // report false.
                val low = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)
                Choice(info.name, hardware(info), low)
            }
            .sortedWith(compareByDescending<Choice> { it.hardware }.thenByDescending { it.lowLatency })
            .firstOrNull()
    }

    /** HEVC only when a hardware decoder exists; AVC whenever any decoder exists. */
    fun codecs(): List<String> = buildList {
        if (choose("hevc")?.hardware == true) add("hevc")
        if (choose("h264") != null) add("h264")
    }

    /** Rasters that each codec's chosen decoder supports at 60 fps, in codec order. */
    fun formats(codecs: List<String>): List<Triple<String, Int, Int>> =
        codecs
            .flatMap { codec ->
                val chosen = choose(codec) ?: return@flatMap emptyList()
                val info = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                    .first { it.name == chosen.name }
                val video = info.getCapabilitiesForType(mime(codec)).videoCapabilities
                    ?: return@flatMap emptyList()
                // A thrown check counts as unsupported. A decoder that can play 1080p but not
                // 2160p at 60 fps yields only the 720 and 1080 entries.
                rasters
                    .filter { (w, h) -> runCatching { video.areSizeAndRateSupported(w, h, 60.0) }.getOrDefault(false) }
                    .map { (w, h) -> Triple(codec, w, h) }
            }
}
