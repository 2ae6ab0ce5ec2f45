/*
 * Adapts a JSON event callback so each cast event reaches MainActivity.emitCastEvent.
 */
package site.renroren.android

import org.json.JSONObject

internal class MainActivityCastEventListener(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(event: JSONObject) { activity.emitCastEvent(event) }
}
