package site.renroren.android.games

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.InputDevice

/**
 * Force-feedback backend: plays rumble out of the input device bound to the
 * given port. When the device or its vibrator is gone, this is a no-op.
 */
class GameRumble(private val deviceOnPort: (Int) -> Int?) {

    private val running = HashMap<Int, List<Vibrator>>()

    /**
     * Starts or stops the motors of the port's device. Each motor is held for
     * [HOLD_MS]; a zero strength cancels it.
     */
    fun apply(port: Int, low: Int, high: Int) {
        val deviceId = deviceOnPort(port)
            ?: return // no device on this port: nothing to rumble.
        val vibrators = InputDevice.getDevice(deviceId)
            ?.let(::vibrators)
            ?.takeIf(List<Vibrator>::isNotEmpty)
            ?: return // no vibrator: swallow the effect.
        // Two or more motors get low and high in order; a single-motor device
        // collapses to the larger of the two.
        val perMotor = if (vibrators.size >= 2) listOf(low, high) else listOf(maxOf(low, high))
        // zip stops at the shorter list, so only the first two motors are driven.
        vibrators.zip(perMotor).forEach { (vibrator, level) ->
            val amplitude = amplitude(level)
            if (amplitude == 0) {
                vibrator.cancel()
            } else {
                // Without amplitude control, any non-zero level plays at the default strength.
                val v = if (vibrator.hasAmplitudeControl()) amplitude else VibrationEffect.DEFAULT_AMPLITUDE
                vibrator.vibrate(VibrationEffect.createOneShot(HOLD_MS, v))
            }
        }
        // Replaces the port's earlier entry, so stopAll only reaches the latest vibrators.
        running[port] = vibrators
    }

    fun stopAll() {
        // runCatching lets one failing cancel skip without stopping the rest. The map is cleared
        // regardless.
        running.values.flatten().forEach { runCatching { it.cancel() } }
        running.clear()
    }

    private fun vibrators(device: InputDevice): List<Vibrator> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager: VibratorManager = device.vibratorManager
            manager.vibratorIds.map(manager::getVibrator).filter(Vibrator::hasVibrator)
        } else {
            @Suppress("DEPRECATION")
            listOfNotNull(device.vibrator.takeIf(Vibrator::hasVibrator))
        }

    companion object {
        /**
         * A motor keeps buzzing until the next apply sends zero or stopAll runs, capped at ten
         * seconds.
         */
        private const val HOLD_MS = 10_000L

        /** Maps a 0..65535 strength to 1..255; any non-zero demand still buzzes, only zero stops. */
        fun amplitude(strength: Int): Int =
            if (strength <= 0) 0 else (strength.coerceAtMost(0xFFFF) * 255 / 0xFFFF).coerceIn(1, 255)
    }
}
