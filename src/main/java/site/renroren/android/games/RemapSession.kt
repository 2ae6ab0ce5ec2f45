package site.renroren.android.games

/**
 * Guided remap: prompts for each control in [order], captures a physical keyCode, advances.
 * [result] fills missing bindings from defaults.
 */
class RemapSession(private val order: List<Int> = WireButton.all) {
    private val assigned = LinkedHashMap<Int, Int>() // keyCode -> bit
    var index = 0
        private set

    val current: Int? get() = order.getOrNull(index) // wire bit being prompted
    val finished: Boolean get() = index >= order.size

    fun assign(keyCode: Int) {
        // Once finished, input is ignored and index stays put.
        val bit = current ?: return
        // Re-inserting moves a reused key to the end of the insertion order.
        assigned.entries.removeAll { it.key == keyCode }
        assigned[keyCode] = bit
        index++
    }

    fun skip() { index++ }

    /** A keyCode→bit map: user assignments + default fallbacks. */
    fun result(): Map<Int, Int> {
        val m = LinkedHashMap(assigned)
        // A default is added only when neither its key nor its bit is already bound, so user
        // choices always win.
        for ((key, bit) in ControllerMapping.defaults) if (key !in m && bit !in m.values) m[key] = bit
        return m
    }
}
