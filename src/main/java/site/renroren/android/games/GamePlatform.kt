/*
 * Maps a platform slug to an enum entry carrying its display label, with OTHER as the fallback for
 * anything unrecognised.
 */
package site.renroren.android.games

/** A platform with its wire slug and display label. */
enum class GamePlatform(val wire: String, val label: String) {
    NES("nes", "NES"),
    SNES("snes", "Super NES"),
    GB("gb", "Game Boy"),
    GBC("gbc", "Game Boy Color"),
    GBA("gba", "Game Boy Advance"),
    N64("n64", "Nintendo 64"),
    GAMECUBE("gamecube", "GameCube"),
    WII("wii", "Wii"),
    N3DS("3ds", "Nintendo 3DS"),
    OTHER("", "Game");

    companion object {
        /**
         * Matching trims and ignores case, so " SNES " gives SNES; unknown or empty input gives
         * OTHER.
         */
        fun of(value: String): GamePlatform =
            entries.firstOrNull { it.wire.equals(value.trim(), ignoreCase = true) } ?: OTHER
    }
}
