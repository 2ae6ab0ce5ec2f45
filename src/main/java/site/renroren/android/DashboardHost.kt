/*
 * Produces a JavaScript snippet that marks the page root with the server id and a TV flag, using a
 * MutationObserver to retry until the root element exists; the id is JSON-quoted into a string
 * literal.
 */
package site.renroren.android

import org.json.JSONObject

object DashboardHost {
    fun script(serverId: String, television: Boolean) =
        "(()=>{const initialize=()=>{const root=document.documentElement;if(!root)return false;" +
        "root.dataset.focusServer=${JSONObject.quote(serverId)};" +
        "root.toggleAttribute('data-renroren-tv',$television);return true};" +
        "if(!initialize()){const observer=new MutationObserver(()=>{if(initialize())observer.disconnect()});" +
        "observer.observe(document,{childList:true})}})();"
}
