package site.renroren.android.games

/** An invite join ticket for a session. */
data class JoinTicket(
    val sessionId: String,
    val inviteId: String,
    val inviteToken: String,
    val port: Int,
    val gameId: String,
    val gameTitle: String,
    val system: String,
)
