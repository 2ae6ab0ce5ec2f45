package site.renroren.android.games

import android.content.Context
import org.json.JSONObject

/**
 * Per-controller button maps, persisted under each pad's hardware descriptor so it
 * keeps its layout across sessions.
 */
class ControllerProfiles(context: Context) {

    private val preferences =
        context.getSharedPreferences("game-controller-profiles", Context.MODE_PRIVATE)

    /** The pad's saved map, or the defaults when it was never customized or can't be read. */
    fun mapping(descriptor: String): Map<Int, Int> =
        preferences.getString(descriptor, null)
            ?.runCatching { decode(JSONObject(this)) }?.getOrNull()
            ?: ControllerMapping.defaults

    /**
     * Replaces the whole stored map. An empty map is saved as {} and reads back empty, not as the
     * defaults.
     */
    fun save(descriptor: String, mapping: Map<Int, Int>) {
        preferences.edit().putString(descriptor, encode(mapping).toString()).apply()
    }

    fun reset(descriptor: String) {
        preferences.edit().remove(descriptor).apply()
    }

    /**
     * True whenever an entry is stored, even one that mapping() can't parse and so answers with
     * the defaults.
     */
    fun customized(descriptor: String): Boolean = descriptor in preferences

    companion object {
        /** {"96": 2, ...} — keycode → button. */
        fun encode(mapping: Map<Int, Int>): JSONObject =
            JSONObject().also { json -> mapping.forEach { (key, value) -> json.put(key.toString(), value) } }

        /** Entries with non-numeric keycodes or unknown buttons are dropped. */
        fun decode(json: JSONObject): Map<Int, Int> = json.keys().asSequence().mapNotNull { name ->
            val keycode = name.toIntOrNull() ?: return@mapNotNull null
            // A value that optInt can't read becomes 0 and is then checked like any other.
            val button = json.optInt(name, 0)
            if (button !in WireButton.all) return@mapNotNull null
            keycode to button
        }.toMap()
    }
}
