/*
 * Models a pending connection request with a display code and two random URL-safe tokens; create
 * draws these and sets the expiry, normalizeCode validates and formats codes, and retryableStatus
 * sorts HTTP statuses.
 */
package site.renroren.android

import java.security.SecureRandom
import java.util.Base64

data class ConnectionRequest(
    val code: String,
    val requestId: String,
    val secret: String,
    val expiresAt: Long,
    val descriptor: String? = null,
    val saved: Boolean = false,
    val cancelling: Boolean = false,
    val failure: String? = null,
    val serverId: String? = null,
) {
    companion object {
        fun normalizeCode(value: String): String? {
            val result = value.uppercase().replace("-", "").replace(" ", "")
            // Eight alphabet characters are required after uppercasing and stripping dashes and
            // spaces; e.g. "abcd efgh" becomes "ABCD-EFGH".
            if (result.length != 8 || !result.all(alphabet::contains)) return null
            return "${result.take(4)}-${result.takeLast(4)}"
        }

        /**
         * Expiry is now plus 86,400 in now's units; the eight generated characters always pass
         * normalizeCode, so the non-null assertion holds and the code gets its dash.
         */
        fun create(now: Long): ConnectionRequest = ConnectionRequest(
            code = (1..8).map { alphabet[random.nextInt(alphabet.length)] }.joinToString(""),
            requestId = newSecret(),
            secret = newSecret(),
            expiresAt = now + 86_400,
        ).let { it.copy(code = normalizeCode(it.code)!!) }

        /**
         * Timeouts (408), rate limiting (429) and any 5xx status count as retryable.
         */
        fun retryableStatus(status: Int): Boolean = status == 408 || status == 429 || status in 500..599

        private fun newSecret(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        private const val alphabet = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
        private val random = SecureRandom()
    }
}
