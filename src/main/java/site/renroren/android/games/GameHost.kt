/*
 * Pairs a backend name with its video codec names and a hardware-encoding flag.
 */
package site.renroren.android.games

data class GameHost(
    val backend: String,
    val videoCodecs: List<String>,
    val hardwareEncoding: Boolean,
)
