/*
 * Declares the callbacks the native side uses to pass session events to Kotlin: accept, video,
 * audio, control, screenshot and close, with payloads as JSON strings or ByteBuffers.
 */
package site.renroren.android.transport

import java.nio.ByteBuffer

/** Typed callback surface from the native pump to Kotlin. */
interface GameListener {
    fun onAccepted(json: String)

    fun onVideo(
        data: ByteBuffer,
        config: ByteBuffer,
        codec: String,
        codecString: String,
        frameIndex: Int,
        ptsUs: Long,
        flags: Int,
    )

    fun onAudio(data: ByteBuffer, sequence: Int, lostBefore: Int)

    fun onControl(json: String)

    fun onScreenshot(requestID: String, width: Int, height: Int, mime: String, data: ByteBuffer)

    fun onClosed(terminalJson: String)
}
