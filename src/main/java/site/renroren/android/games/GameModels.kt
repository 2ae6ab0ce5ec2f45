/*
 * Null-tolerant readers pull text, non-negative ints, objects and non-blank strings out of
 * org.json values, giving empty results instead of throwing.
 */
package site.renroren.android.games

import org.json.JSONArray
import org.json.JSONObject

/**
 * A JSON null or absent key gives an empty string; other values come back through toString.
 */
internal fun JSONObject.text(name: String): String =
    if (isNull(name)) "" else opt(name)?.toString().orEmpty()

/**
 * Negative or non-numeric entries read as -1 and are dropped, so [2, -5, "x"] yields [2].
 */
internal fun JSONArray?.ints(): List<Int> = this?.let { a ->
    (0 until a.length()).mapNotNull { a.optInt(it, -1).takeIf { v -> v >= 0 } }
} ?: emptyList()

internal fun JSONArray?.objects(): List<JSONObject> = this?.let { a ->
    (0 until a.length()).mapNotNull { a.optJSONObject(it) }
} ?: emptyList()

internal fun JSONArray?.strings(): List<String> = this?.let { a ->
    (0 until a.length()).mapNotNull { a.optString(it).takeIf(String::isNotBlank) }
} ?: emptyList()
