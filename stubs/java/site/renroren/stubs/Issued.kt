// Stand-in registry (tests only): what the transport and server stand-ins issued, shared in-process.
package site.renroren.stubs

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/** Tokens, claims, invites and game input the stand-ins issued or received; thread-safe. */
object Issued {
    /** Bridge tokens the transport stand-in issued. */
    val bridgeTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** sessionID -> capability issued by the server stand-in's claim. */
    val gameClaims: MutableMap<String, String> = ConcurrentHashMap()

    /** inviteId -> invite token issued by the server stand-in. */
    val invites: MutableMap<String, String> = ConcurrentHashMap()

    /** Input lines the game host stand-in received. */
    val gameInputs: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** mediaPressure reports (JSON) the game host stand-in received. */
    val mediaReports: MutableList<String> = Collections.synchronizedList(mutableListOf())
}
