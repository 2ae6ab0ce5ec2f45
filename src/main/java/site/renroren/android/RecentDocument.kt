/*
 * Holds a document's saved playback state; the resume point is computed from position, duration
 * and completion.
 */
package site.renroren.android

internal data class RecentDocument(
    val id: String,
    val uri: String,
    val title: String,
    val mimeType: String?,
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean,
) {
    val resumePositionMs: Long
        get() = DocumentResume.position(positionMs, durationMs, completed)
}
