/*
 * Gathers diagnostics from a Media3 ExoPlayer and reports them as JSON objects. Construction
 * registers the instance as both an analytics listener and a video frame metadata listener. Those
 * callbacks write decoder names, the audio track config and per-frame counters into fields guarded
 * by one lock. snapshot() combines that state with live player getters under the same lock.
 * trackSnapshot() reads track groups and HLS renditions and must run on the main thread, while
 * reset() restarts frame and audio-output state but keeps the decoder names.
 */
package site.renroren.android

import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Looper
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.hls.HlsTrackMetadataEntry
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import org.json.JSONArray
import org.json.JSONObject

@UnstableApi
internal class PlaybackDiagnostics(private val player: ExoPlayer) :
    AnalyticsListener,
    VideoFrameMetadataListener {
    /**
     * Listener callbacks write these fields and snapshot() reads them, possibly from other
     * threads, so every access to the fields below goes through this one monitor.
     */
    private val lock = Any()
    private var decoder: String? = null
    private var frameFormat: Format? = null
    private var outputFormat: MediaFormat? = null
    private var audioDecoder: String? = null
    /**
     * Set by the first advancing-position event and cleared only by reset(), so it records whether
     * audio has advanced since the last reset.
     */
    private var audioPositionAdvancing = false
    private var audioOutput: JSONObject? = null
    private var submittedFrames = 0L
    /**
     * Holds the first frame's presentation time after a reset, while lastPresentationUs is
     * overwritten on every frame, so the pair spans the rendered range.
     */
    private var firstPresentationUs: Long? = null
    private var lastPresentationUs: Long? = null

    /**
     * The fields above are initialized before this block runs, so callbacks that arrive right
     * after registration see valid defaults.
     */
    init {
        player.addAnalyticsListener(this)
        player.setVideoFrameMetadataListener(this)
    }

    override fun onVideoDecoderInitialized(
        eventTime: EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        synchronized(lock) { decoder = decoderName }
    }

    override fun onVideoDecoderReleased(eventTime: EventTime, decoderName: String) {
        // Clears only on a name match, so a late release of an older decoder cannot wipe a newer
        // one, for example releasing A after B was initialized leaves B.
        synchronized(lock) { if (decoder == decoderName) decoder = null }
    }

    override fun onAudioDecoderInitialized(
        eventTime: EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        synchronized(lock) { audioDecoder = decoderName }
    }

    override fun onAudioDecoderReleased(eventTime: EventTime, decoderName: String) {
        synchronized(lock) { if (audioDecoder == decoderName) audioDecoder = null }
    }

    override fun onAudioPositionAdvancing(eventTime: EventTime, playoutStartSystemTimeMs: Long) {
        synchronized(lock) { audioPositionAdvancing = true }
    }

    override fun onAudioTrackInitialized(eventTime: EventTime, audioTrackConfig: AudioSink.AudioTrackConfig) {
        synchronized(lock) {
            // The channel config is stored under the key "channelMask".
            audioOutput = JSONObject()
                .put("encoding", audioTrackConfig.encoding)
                .put("sampleRate", audioTrackConfig.sampleRate)
                .put("channelMask", audioTrackConfig.channelConfig)
                .put("offload", audioTrackConfig.offload)
        }
    }

    override fun onVideoFrameAboutToBeRendered(
        presentationTimeUs: Long,
        releaseTimeNs: Long,
        format: Format,
        mediaFormat: MediaFormat?,
    ) {
        synchronized(lock) {
            // Counts frames handed to the renderer for release, which can differ from the rendered
            // buffer count in snapshot().
            submittedFrames += 1
            if (firstPresentationUs == null) firstPresentationUs = presentationTimeUs
            lastPresentationUs = presentationTimeUs
            frameFormat = format
            // mediaFormat may be null, and storing null makes snapshot() leave out "codecOutput",
            // because a null put removes the key.
            outputFormat = mediaFormat
        }
    }

    /**
     * Decoder names are kept because they follow decoder lifecycle events rather than the frame
     * counters.
     */
    fun reset() {
        synchronized(lock) {
            submittedFrames = 0L
            firstPresentationUs = null
            lastPresentationUs = null
            frameFormat = null
            outputFormat = null
            audioPositionAdvancing = false
            audioOutput = null
        }
    }

    fun trackSnapshot(): JSONObject {
        // Track and manifest getters are read directly, so this throws IllegalStateException on
        // any other thread.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Read native track diagnostics on the main thread" }
        val groups = JSONArray()
        val tracks = player.currentTracks.groups
        // Caps output at 32 groups and 8 formats per group, so a player with 40 groups reports
        // only the first 32.
        val boundedTrackGroups = tracks.size.coerceAtMost(32)
        for (groupIndex in 0 until boundedTrackGroups) {
            val group = tracks[groupIndex]
            val formats = JSONArray()
            val boundedFormats = group.length.coerceAtMost(8)
            for (trackIndex in 0 until boundedFormats) {
                val candidate = group.getTrackFormat(trackIndex)
                // Missing strings become JSON null, so each key stays present here, unlike
                // snapshot(), where nulls drop keys.
                formats.put(JSONObject().put("id", candidate.id ?: JSONObject.NULL).put("language", candidate.language ?: JSONObject.NULL).put("label", candidate.label ?: JSONObject.NULL).put("hlsMetadata", hlsMetadata(candidate)))
            }
            groups.put(JSONObject().put("id", group.mediaTrackGroup.id).put("type", group.type).put("formats", formats))
        }
        // For non-HLS media the cast yields null, and "hlsManifest" is written as JSON null.
        val manifest = player.currentManifest as? HlsManifest
        return JSONObject()
            .put("groups", groups)
            .put(
                "hlsManifest",
                manifest?.let { 
                    JSONObject()
                        .put("audios", renditions(it.multivariantPlaylist.audios))
                        .put("subtitles", renditions(it.multivariantPlaylist.subtitles))
                } ?: JSONObject.NULL,
            )
    }

    private fun hlsMetadata(format: Format): JSONArray {
        val values = JSONArray()
        // A format without metadata gives an empty array rather than null.
        val metadata = format.metadata ?: return values
        for (index in 0 until metadata.length()) {
            // Only HLS track entries are reported, and other metadata types are skipped without
            // counting.
            val entry = metadata[index] as? HlsTrackMetadataEntry ?: continue
            values.put(
                JSONObject()
                    .put("name", entry.name ?: JSONObject.NULL)
                    .put("groupId", entry.groupId ?: JSONObject.NULL)
                    .put("variantInfoCount", entry.variantInfos.size),
            )
            // Stops after 8 collected entries, counting matches and not scanned entries.
            if (values.length() == 8) break
        }
        return values
    }

    private fun renditions(values: List<HlsMultivariantPlaylist.Rendition>): JSONArray {
        val result = JSONArray()
        // Takes only the first 32 renditions, and urlPath keeps just the URI path, without scheme,
        // host or query.
        values.take(32).forEach { rendition ->
            result.put(
                JSONObject()
                    .put("formatId", rendition.format.id ?: JSONObject.NULL)
                    .put("urlPath", rendition.url?.path ?: JSONObject.NULL)
                    .put("name", rendition.name)
                    .put("groupId", rendition.groupId)
                    .put("hlsMetadata", hlsMetadata(rendition.format)),
            )
        }
        return result
    }

    /**
     * Player getters are called while holding the lock, so callbacks wait until the snapshot is
     * built.
     */
    fun snapshot(): JSONObject = synchronized(lock) {
        // ensureUpdated() is called before reading the counts so they reflect the latest values.
        val counters = player.videoDecoderCounters?.also { it.ensureUpdated() }
        // Before any frame since the last reset, this falls back to the player's current video
        // format.
        val format = frameFormat ?: player.videoFormat
        // Builds the full codec list on each call to find the active decoder, and gives null if no
        // decoder is set or no codec matches the name.
        val decoderInfo = decoder?.let { name -> MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.firstOrNull { it.name == name } }
        JSONObject()
            .put("sessionId", player.currentMediaItem?.mediaId)
            .put("decoder", decoder)
            .apply {
                // These codec info flags need API 29, so on older devices both keys are left out.
                if (Build.VERSION.SDK_INT >= 29 && decoderInfo != null) {
                    put("hardwareAccelerated", decoderInfo.isHardwareAccelerated)
                    put("softwareOnly", decoderInfo.isSoftwareOnly)
                }
            }
            .put("state", player.playbackState)
            .put("playing", player.isPlaying)
            .put("positionMs", player.currentPosition)
            .put("durationMs", player.duration)
            .put("submittedFrames", submittedFrames)
            .put("firstPresentationUs", firstPresentationUs)
            .put("lastPresentationUs", lastPresentationUs)
            .put("renderedBuffers", counters?.renderedOutputBufferCount)
            .put("droppedBuffers", counters?.droppedBufferCount)
            .put("audioChannelLimit", player.trackSelectionParameters.maxAudioChannelCount)
            .put("preferredAudioMimes", JSONArray(player.trackSelectionParameters.preferredAudioMimeTypes))
            .put("audioOutput", audioOutput)
            .put(
                "audio",
                player.audioFormat?.let { audio ->
                    val audioCounters = player.audioDecoderCounters?.also { it.ensureUpdated() }
                    // Built only when the player has an audio format, and null values such as a
                    // missing audioDecoder drop their keys.
                    JSONObject()
                        .put("mime", audio.sampleMimeType)
                        .put("codecs", audio.codecs)
                        .put("channels", audio.channelCount)
                        .put("sampleRate", audio.sampleRate)
                        .put("decoder", audioDecoder)
                        .put("positionAdvancing", audioPositionAdvancing)
                        .put("renderedBuffers", audioCounters?.renderedOutputBufferCount)
                },
            )
            .put(
                "input",
                format?.let { candidate ->
                    JSONObject()
                        .put("mime", candidate.sampleMimeType)
                        .put("codecs", candidate.codecs)
                        .put("width", candidate.width)
                        .put("height", candidate.height)
                        .put("frameRate", candidate.frameRate)
                        .put("colorSpace", candidate.colorInfo?.colorSpace)
                        .put("colorTransfer", candidate.colorInfo?.colorTransfer)
                        .put("colorRange", candidate.colorInfo?.colorRange)
                        .put("hdrStaticInfoBytes", candidate.colorInfo?.hdrStaticInfo?.size ?: 0)
                },
            )
            .put(
                "codecOutput",
                outputFormat?.let { mediaFormat ->
                    JSONObject().apply {
                        // Copies only the keys the codec reported, each read as an integer.
                        listOf("width", "height", "color-standard", "color-transfer", "color-range", "profile").forEach { key ->
                            if (mediaFormat.containsKey(key)) put(key, mediaFormat.getInteger(key))
                        }
                        if (mediaFormat.containsKey(MediaFormat.KEY_MIME)) put("mime", mediaFormat.getString(MediaFormat.KEY_MIME))
                        // Reports the size of the HDR static info buffer in bytes, not its
                        // contents, and gives 0 when the buffer is null.
                        if (mediaFormat.containsKey(MediaFormat.KEY_HDR_STATIC_INFO)) {
                            put(
                                "hdrStaticInfoBytes",
                                mediaFormat.getByteBuffer(MediaFormat.KEY_HDR_STATIC_INFO)?.remaining() ?: 0,
                            )
                        }
                    }
                },
            )
    }
}
