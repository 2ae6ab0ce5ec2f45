/*
 * Holds an immutable claim: session, capability with its epoch, expiry and system.
 */
package site.renroren.android.games

data class GameClaim(
    val sessionId: String,
    val capability: String,
    val capabilityEpoch: Long,
    val expiresAt: Long,
    val system: String
)
