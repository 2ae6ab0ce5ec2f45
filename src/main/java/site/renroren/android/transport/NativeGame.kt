/*
 * Wraps native calls for one game session: connect takes a runtime handle and a listener and
 * returns a game handle, which every other call takes first.
 */
package site.renroren.android.transport

/**
 * Native bindings for a single game session running on a transport runtime.
 */
object NativeGame {
    /**
     * The library loads on first access to this object, before any external call here runs.
     */
    init {
        System.loadLibrary("renroren_transport")
    }

    external fun connect(runtime: Long, configJson: String, listener: GameListener): Long

    /**
     * axes and pointer must be non-null arrays; only motion may be null.
     */
    external fun sendInput(
        game: Long,
        port: Int,
        connected: Boolean,
        buttons: Int,
        controllerGeneration: Long,
        axes: FloatArray,
        motion: FloatArray?,
        motionTimestampNs: Long,
        hasRotationRate: Boolean,
        pointer: FloatArray,
        pointerVisible: Boolean,
        pointerPressed: Boolean,
    ): Boolean

    external fun sendCommand(game: Long, json: String): Boolean

    external fun requestKeyframe(game: Long): Boolean

    external fun statistics(game: Long): String

    external fun stop(game: Long)
}
