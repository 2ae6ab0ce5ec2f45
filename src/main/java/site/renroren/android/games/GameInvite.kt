package site.renroren.android.games

/**
 * A pending invitation to join another member's game session.
 */
data class GameInvite(
    val inviteId: String,
    val sessionId: String,
    val gameId: String,
    val gameTitle: String,
    val system: String,
    /** Display name of the inviting member. */
    val fromMemberName: String,
    /** The port reserved for the invitee. */
    val port: Int,
    /** When the invite expires. */
    val expiresAt: String,
)
