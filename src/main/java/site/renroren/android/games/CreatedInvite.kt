/*
 * Holds the id, token, port and expiry of a created invite.
 */
package site.renroren.android.games

data class CreatedInvite(val inviteId: String, val token: String, val port: Int, val expiresAt: String)
