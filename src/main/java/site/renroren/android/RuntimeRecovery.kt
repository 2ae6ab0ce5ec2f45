package site.renroren.android

/** Retires a broken handle, then permits a bounded number of retries for it. */
internal class RuntimeRecovery {
    /**
     * Only one handle is tracked; retiring another replaces it and resets its count.
     */
    private var retired: Long? = null
    private var attempts = 0

    fun isRetired(handle: Long): Boolean = retired == handle

    fun retire(handle: Long) {
        retired = handle
        attempts = 0
    }

    /**
     * Allows at most two retries per retirement.
     */
    fun canRetry(handle: Long): Boolean = retired == handle && attempts < 2

    fun attempt(handle: Long): Boolean {
        if (!canRetry(handle)) return false
        attempts += 1
        return true
    }

    fun reset() {
        retired = null
        attempts = 0
    }
}
