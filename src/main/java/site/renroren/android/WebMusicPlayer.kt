/*
 * Mirrors music playback reported as JSON by a web page into a media3 player, and turns media
 * controls back into JSON actions for that page. Each update call builds a fresh one-item State
 * snapshot and calls invalidateState, so getState and listeners see it. Play, pause, stop and seek
 * handlers, plus the next/previous overrides on sessionPlayer, hand action objects to the callback
 * stored by the latest update. Detach and release clear that callback and reset to an empty state,
 * but detach acts only if the given callback is the current one.
 */
package site.renroren.android

import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import org.json.JSONObject
import kotlin.math.min

internal class WebMusicPlayer : SimpleBasePlayer(Looper.getMainLooper()) {
    /**
     * Starts empty, so the player reports no media until the first update arrives.
     */
    private var snapshot = State.Builder().build()
    /**
     * Callback of whichever owner called update last; while null, every action is silently
     * dropped.
     */
    private var command: ((JSONObject) -> Unit)? = null

    /**
     * Next and previous go straight to the page as nexttrack and previoustrack instead of moving
     * through the base player's one-item playlist.
     */
    val sessionPlayer: Player = object : ForwardingPlayer(this) {
        override fun seekToNext() { send("nexttrack") }
        override fun seekToNextMediaItem() { send("nexttrack") }
        override fun seekToPrevious() { send("previoustrack") }
        override fun seekToPreviousMediaItem() { send("previoustrack") }
    }

    /**
     * A missing or blank trackId means the page has no track, so the owner is detached instead;
     * the id is cut to 200 characters and text fields to 512.
     */
    fun update(value: JSONObject, owner: (JSONObject) -> Unit) {
        val id = value.optString("trackId").take(200)
        if (id.isBlank()) return detach(owner)
        val duration = value.optDouble("durationSeconds", 0.0)
        val position = value.optDouble("positionSeconds", 0.0)
        // Throws IllegalArgumentException on NaN, infinite or negative values; the duration cap
        // keeps duration times 1,000,000 microseconds below Long.MAX_VALUE (about 9.22e18).
        require(duration.isFinite() && duration >= 0 && duration <= 9.223372036854E12 && position.isFinite() && position >= 0) {
            "Invalid music timeline"
        }
        val playing = value.optBoolean("playing")
        val item = MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(MediaMetadata.Builder()
                .setTitle(value.optString("title").take(512))
                .setArtist(value.optString("artist").take(512))
                .setAlbumTitle(value.optString("album").take(512))
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .build())
            .build()
        val commands = Player.Commands.Builder()
            .addAll(
                Player.COMMAND_PLAY_PAUSE,
                Player.COMMAND_STOP,
                Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
                Player.COMMAND_GET_METADATA,
                Player.COMMAND_GET_TIMELINE,
                Player.COMMAND_GET_AUDIO_ATTRIBUTES,
                Player.COMMAND_GET_DEVICE_VOLUME
            )
        // A zero duration is treated as unknown: no seek commands, not seekable and duration left
        // as C.TIME_UNSET.
        if (duration > 0) commands.addAll(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD)
        if (value.optBoolean("hasNext")) commands.addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
        if (value.optBoolean("hasPrevious")) commands.addAll(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
        // The latest caller replaces any earlier owner, so actions go only to it.
        command = owner
        snapshot = State.Builder()
            .setAvailableCommands(commands.build())
            .setPlaylist(listOf(MediaItemData.Builder(id).setMediaItem(item).setIsSeekable(duration > 0).setDurationUs(if (duration > 0) (duration * 1_000_000).toLong() else C.TIME_UNSET).build()))
            .setCurrentMediaItemIndex(0)
            .setContentPositionMs(((if (duration > 0) min(position, duration) else position) * 1000).toLong())
            .setPlaybackState(if (value.optBoolean("loading")) Player.STATE_BUFFERING else Player.STATE_READY)
            .setPlayWhenReady(playing, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setSeekBackIncrementMs(10_000L)
            .setSeekForwardIncrementMs(10_000L)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build())
            .build()
        // Makes SimpleBasePlayer read getState again and notify listeners of what changed.
        invalidateState()
    }

    fun detach(owner: (JSONObject) -> Unit) {
        // Keeps a stale owner's detach from clearing a newer owner's callback.
        if (command != owner) return
        command = null
        snapshot = State.Builder().build()
        invalidateState()
    }

    private fun send(
        action: String,
        positionMs: Long? = null
    ): ListenableFuture<*> {
        // seekTime is sent in seconds, e.g. 90500 ms becomes 90.5, and negatives become 0.
        command?.invoke(JSONObject().put("action", action).apply { positionMs?.let { put("seekTime", it.coerceAtLeast(0) / 1000.0) } })
        // Completes at once; the real state change only shows up through a later update.
        return Futures.immediateVoidFuture()
    }

    override fun getState() = snapshot
    override fun handleSetPlayWhenReady(playWhenReady: Boolean) = send(if (playWhenReady) "play" else "pause")
    override fun handleStop() = send("stop")
    /**
     * Only the target position is forwarded; the item index and seek command are not used.
     */
    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int) = send("seekto", positionMs)
    override fun handleRelease(): ListenableFuture<*> {
        // Release detaches the current owner, which clears the callback and empties the state.
        command?.let(::detach)
        return Futures.immediateVoidFuture()
    }
}
