/*
 * Defines the closed set of events the game host reports, so a when over GameEvent can cover every
 * case without an else branch. Data classes compare by their fields, while FormatApplied and Ended
 * are single shared instances.
 */
package site.renroren.android.games

/**
 * Events reported by the game host.
 */
sealed class GameEvent {
    /**
     * Both resumedSlot and resumeFailed are nullable, so a start may report neither.
     */
    data class Started(
        val features: HostFeatures,
        val resumedSlot: String?,
        val resumeFailed: String?,
        val width: Int,
        val height: Int,
    ) : GameEvent()
    data class Failed(val message: String) : GameEvent()
    /**
     * Equality of this event depends on the equals of the object passed as generation.
     */
    data class FormatChanging(val generation: Any, val requestId: String) : GameEvent()
    object FormatApplied : GameEvent()
    data class Suspended(val ok: Boolean) : GameEvent()
    data class DiscChanged(val index: Int) : GameEvent()
    data class DiscFailed(val message: String) : GameEvent()
    data class Leaderboard(val text: String) : GameEvent()
    /**
     * Because png is an array, the generated equals and hashCode compare it by reference, not by
     * its bytes.
     */
    data class Screenshot(val png: ByteArray, val width: Int, val height: Int) : GameEvent()
    data class ScreenshotFailed(val message: String) : GameEvent()
    data class States(val states: List<Listed>) : GameEvent() {
        data class Listed(val slot: String, val updatedAt: String, val size: Long, val previewUrl: String)
    }
    data class StateSaved(val slot: String) : GameEvent()
    data class StateLoaded(val slot: String) : GameEvent()
    data class StateDeleted(val slot: String) : GameEvent()
    /**
     * The slot is nullable, so a failure need not name one.
     */
    data class StateFailed(val slot: String?, val message: String) : GameEvent()
    data class Rumble(val port: Int, val low: Int, val high: Int) : GameEvent()
    object Ended : GameEvent()
    // Per-port pad ownership snapshot.
    data class Players(val players: List<Player>) : GameEvent() {
        data class Player(val player: String, val name: String, val port: Int, val direct: Boolean)
    }
    data class DirectPath(val available: Boolean, val reason: String?) : GameEvent()
    data class AchievementsLoaded(val active: Boolean, val rejected: String?) : GameEvent()
    data class AchievementUnlocked(val title: String, val description: String, val points: Int) : GameEvent()
    data class PlaybackChanged(val mode: String, val speed: Int, val message: String?) : GameEvent()
}
