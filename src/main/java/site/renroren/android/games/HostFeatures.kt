/*
 * Turns a session-started JSON message into a HostFeatures value, reading most settings from its
 * nested "features" object. The discs, controllerPorts and screenLayout fields fall back to the
 * top-level message when "features" lacks them.
 */
package site.renroren.android.games

import org.json.JSONArray
import org.json.JSONObject

/** Host capabilities read from a session-started message; every flag defaults to false until the host reports it. */
data class HostFeatures(
    val saveStates: Boolean = false,
    val rewind: Boolean = false,
    val fastForward: List<Int> = emptyList(),
    val screenshot: Boolean = false,
    val achievements: Boolean = false,
    val reset: Boolean = false,
    val receiverFeed: Boolean = false,
    val discs: List<Pair<Int, String>> = emptyList(),
    /** Controller ports this session supports, clamped to 1..4 when parsed. */
    val controllerPorts: Int = 1,
    val screenLayout: String? = null,
) {
    companion object {
        fun parse(started: JSONObject): HostFeatures {
            // A message without "features" is read as an empty object, so every flag stays false
            // and each other field takes its default.
            val f = started.optJSONObject("features") ?: JSONObject()
            // Discs listed under "features" win over top-level ones; if neither is present the
            // list ends up empty.
            val discArr: JSONArray? = f.optJSONArray("discs") ?: started.optJSONArray("discs")
            // Fast-forward keeps only values from 2 to 8. Non-object disc entries are dropped, and
            // the entry at position 1 with no fields becomes 1 to "Disc 2". Ports are clamped, so
            // 0 becomes 1 and 7 becomes 4. A screen layout that is blank in both places becomes
            // null.
            return HostFeatures(
                saveStates = f.bool("saveStates"),
                rewind = f.bool("rewind"),
                fastForward = f.optJSONArray("fastForward").ints().filter { it in 2..8 },
                screenshot = f.bool("screenshot"),
                achievements = f.bool("achievements"),
                reset = f.bool("reset"),
                receiverFeed = f.bool("receiverFeed"),
                discs = discArr?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        arr.optJSONObject(i)?.let { d -> (d.optInt("index", i)) to d.optString("label", "Disc ${i + 1}") }
                    }
                }.orEmpty(),
                controllerPorts = f.optInt("controllerPorts", started.optInt("controllerPorts", 1)).coerceIn(1, 4),
                screenLayout = f.optString("screenLayout").ifBlank { started.optString("screenLayout") }.ifBlank { null },
            )
        }
        /**
         * A missing key reads as false.
         */
        private fun JSONObject.bool(k: String) = optBoolean(k, false)
    }
}
