/*
 * Adapts a no-argument callback so each connectivity change reaches
 * MainActivity.connectivityChanged.
 */
package site.renroren.android

internal class MainActivityConnectivityListener(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.connectivityChanged() }
}
