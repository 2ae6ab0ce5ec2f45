/*
 * Pairs a reply callback with its session, so callers can check ownership by identity before
 * finishing.
 */
package site.renroren.android

/** Delivers the reply callback at most once. */
class CastRequest<T>(val session: Any?, private val reply: (T?, String?) -> Unit) {
    private var pending = true

    fun owns(session: Any?, reply: Any) = pending && this.session === session && this.reply === reply

    fun finish(value: T?, error: String?) {
        if (!pending) return
        pending = false
        reply(value, error)
    }
}
