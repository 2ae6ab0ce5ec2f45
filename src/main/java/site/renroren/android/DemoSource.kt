/*
 * Holds the demo origin and id, recognises the demo code and demo URLs, and keeps whether the demo
 * is selected in a private SharedPreferences file.
 */
package site.renroren.android

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.net.URI

/** Recognises the demo source and remembers whether it is selected. */
object DemoSource {
    const val ORIGIN = "https://demo.vendor.example"
    const val SERVER_ID = "demo"
    private const val PREFERENCES = "demo_source"
    private const val SELECTED = "selected"

    /**
     * Case and surrounding spaces are ignored, so " Demo " matches.
     */
    fun matches(code: String): Boolean = code.trim().equals("demo", ignoreCase = true)

    /**
     * Accepts only https on the exact host, with the default or 443 port and no user info; a URL
     * that fails to parse gives false.
     */
    fun isPage(url: String): Boolean = runCatching {
        val value = URI(url)
        value.scheme == "https" &&
            value.host == "demo.vendor.example" &&
            (value.port == -1 || value.port == 443) &&
            value.rawUserInfo == null
    }.getOrDefault(false)

    /**
     * Wider than isPage: the bare domain and any subdomain pass over https, with port and user
     * info not checked.
     */
    fun allows(url: Uri): Boolean {
        val host = url.host ?: return false
        return url.scheme == "https" &&
            (host == "vendor.example" || host.endsWith(".vendor.example"))
    }

    fun selected(context: Context): Boolean =
        context.preferences().getBoolean(SELECTED, false)

    fun select(context: Context, selected: Boolean) {
        // apply writes in the background; selected reads the new value at once.
        context.preferences().edit().putBoolean(SELECTED, selected).apply()
    }

    private fun Context.preferences(): SharedPreferences =
        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
