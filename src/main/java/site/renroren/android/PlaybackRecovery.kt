/*
 * Holds the recovery state for one playback session, with all writes going through its methods.
 * reset starts a session, and begin records the position and play intent to restore. attempt
 * counts a try and marks a transport check as pending, which transportChecked clears for the same
 * generation. Then preparePlayback marks the player prepared, and presentationAvailable confirms
 * recovery. A session gets two attempts, which recovered refills.
 */
package site.renroren.android

internal class PlaybackRecovery {
    var sessionId: String? = null
        private set
    /**
     * Incremented by each reset, so a transport check started for an earlier session is ignored by
     * transportChecked.
     */
    var generation = 0L
        private set
    var attempts = 0
        private set
    var recovering = false
        private set
    var targetMs = 0L
        private set
    var playWhenReady = false
        private set
    var checkingTransport = false
        private set
    var prepared = false
        private set

    fun reset(id: String) {
        generation++
        sessionId = id
        attempts = 0
        recovering = false
        targetMs = 0L
        playWhenReady = false
        checkingTransport = false
        prepared = false
    }

    fun begin(positionMs: Long, playing: Boolean): Boolean {
        if (sessionId == null || attempts >= 2) return false
        // Only the first begin of a recovery captures position and intent. Later calls keep them,
        // and seek and intent adjust them.
        if (!recovering) {
            targetMs = positionMs.coerceAtLeast(0L)
            playWhenReady = playing
        }
        prepared = false
        recovering = true
        return true
    }

    fun attempt(): Boolean {
        // Refuses while a check is pending, once playback is prepared, or after two attempts.
        // Example: the third attempt in a session returns false.
        if (!recovering || checkingTransport || prepared || attempts >= 2) return false
        attempts++
        checkingTransport = true
        prepared = false
        return true
    }

    fun transportChecked(expectedGeneration: Long): Boolean {
        if (generation != expectedGeneration) return false
        checkingTransport = false
        return recovering
    }

    fun preparePlayback() {
        // Throws IllegalStateException if called outside a recovery or before the transport check
        // finished.
        check(recovering && !checkingTransport)
        prepared = true
    }

    fun seek(positionMs: Long): Boolean {
        if (!recovering) return false
        targetMs = positionMs.coerceAtLeast(0L)
        // True only when prepared media can take the seek now. Otherwise the target is just
        // stored.
        return prepared && !checkingTransport
    }

    fun intent(playing: Boolean) {
        if (recovering) playWhenReady = playing
    }

    /**
     * Clearing attempts gives a later failure two fresh tries. failed leaves the count, so begin
     * refuses after two.
     */
    fun recovered() {
        recovering = false
        attempts = 0
    }

    fun failed() {
        recovering = false
        checkingTransport = false
    }

    fun presentationAvailable(
        ready: Boolean,
        ended: Boolean,
        positionMs: Long,
        playing: Boolean,
    ): Boolean {
        if (!recovering || checkingTransport || !prepared) return false
        // && binds before ||. Example: with target 10000, ready and playing at 10300 exceeds 10250
        // and counts as recovered, while 10200 keeps waiting. Ready while paused counts at once.
        if (ended || ready && (!playing || positionMs > targetMs + RECOVERY_PROOF_MS)) {
            recovered()
            return true
        }
        return false
    }

    private companion object {
        const val RECOVERY_PROOF_MS = 250L
    }
}
