package site.renroren.android.games

/**
 * Maps controller device ids to player ports: each new pad takes the first free port,
 * and extra pads get none until a port is freed. A counter per port changes whenever
 * that port's pad changes.
 */
class ControllerPorts(private val portCount: Int) {

    private val devices = arrayOfNulls<Int>(4)
    /**
     * Starts at 1 and rises on every assign and every release, so a changed number means the
     * port's pad changed.
     */
    private val generations = LongArray(4) { 1 }

    /** The port (0-based) this device should feed, or null when every port is taken. */
    fun port(deviceId: Int): Int? {
        // A device that already has a port keeps it instead of taking a second one.
        devices.indexOf(deviceId).takeIf { it in 0 until portCount }?.let { return it }
        val free = (0 until portCount).firstOrNull { devices[it] == null } ?: return null
        devices[free] = deviceId
        generations[free]++
        return free
    }

    /** Null when the port is free (or out of range). */
    fun device(port: Int): Int? = devices.getOrNull(port)

    fun generation(port: Int): Long = generations[port]

    /** Frees the port a removed device held. */
    fun remove(deviceId: Int): Int? {
        val port = devices.indexOf(deviceId).takeIf { it >= 0 } ?: return null
        devices[port] = null
        generations[port]++
        return port
    }
}
