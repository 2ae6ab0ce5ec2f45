package site.renroren.android.games

import android.view.KeyEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules the game screens rest on, checked where a fault would break a job silently. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    @Test
    fun savedSlotsAndTheSuspendPointStayApart() {
        val rom = GameJson.detail(JSONObject("""{"id":"g","roms":[{"id":"r","states":[
            {"slot":"suspend","updatedAt":"t0"},{"slot":3},{"slot":11},{"slot":1}]}]}""")).roms.single()
        assertEquals(listOf("1", "3"), rom.states.map { it.slot })
        assertEquals(true, rom.resumeAvailable)
        assertEquals("t0", rom.resumeUpdatedAt)
    }

    @Test
    fun fastForwardKeepsOnlyTheHostsUsableRates() {
        val features = HostFeatures.parse(JSONObject("""{"features":{"fastForward":[1,2,4,9,"x"]},"controllerPorts":6}"""))
        assertEquals(listOf(2, 4), features.fastForward)
        assertEquals(4, features.controllerPorts)
    }

    @Test
    fun aFailedSuspendTellsTheInGameSaveWasKeptOnce() {
        val protocol = GameSessionProtocol()
        val id = protocol.suspend().getString("requestID")
        val failed = JSONObject().put("kind", "stateFailed").put("requestID", id)
        assertEquals("The suspend point couldn't be saved. Your in-game save was kept.",
            (protocol.control(failed) as GameEvent.StateFailed).message)
        assertEquals("That didn't work.", (protocol.control(failed) as GameEvent.StateFailed).message)
    }

    @Test
    fun endsExplainRevocationAndStayQuietOtherwise() {
        assertEquals("This game was ended from another device.",
            GameSessionProtocol.terminalMessage("""{"reason":"authorizationRevoked","message":""}"""))
        assertNull(GameSessionProtocol.terminalMessage("""{"reason":"ended","message":""}"""))
    }

    @Test
    fun touchAndKeyboardShareTheFirstPortAndRepeatsAreNotResent() {
        val sent = mutableListOf<Pair<Int, ControllerSample>>()
        val input = GameInput(ControllerProfiles(RuntimeEnvironment.getApplication()), 2) { port, _, sample -> sent += port to sample }
        input.overlay(WireButton.A, FloatArray(6))
        input.key(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X))
        input.overlay(WireButton.A, FloatArray(6))
        assertEquals(listOf(0 to WireButton.A, 0 to (WireButton.A or WireButton.B)), sent.map { (port, s) -> port to s.wireButtons })
        assertEquals(true, sent.last().second.connected)
    }
}
