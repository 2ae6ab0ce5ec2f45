/*
 * Carries a rejected request's HTTP status, an optional retry delay in milliseconds and a reason.
 */
package site.renroren.android

import java.io.IOException

class ConnectionHTTPFailure(
    val status: Int,
    val retryAfterMillis: Long = 0,
    val reason: String? = null,
) : IOException("Connection service rejected the request ($status)")
