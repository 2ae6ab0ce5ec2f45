/*
 * Holds the last confirmed cast session id; reset clears it, so commits need a fresh confirm.
 */
package site.renroren.android

class CastOwnership {
    private var confirmed = ""
    fun reset() { confirmed = "" }
    fun confirm(id: String) { confirmed = id }
    /**
     * A commit needs a non-blank id equal to both the current and the confirmed id, while playback
     * is playing or paused.
     */
    fun canCommit(requested: String, current: String, playing: Boolean, paused: Boolean) =
        requested.isNotBlank() && requested == current && requested == confirmed && (playing || paused)
    fun requireCurrent(requested: String, current: String) {
        require(requested.isNotBlank() && requested == current) { "Cast playback session is no longer current" }
    }
}
