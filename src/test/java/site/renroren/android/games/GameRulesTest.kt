/*
 * Checks game rules under Robolectric by building each object directly: how saved states and the
 * suspend point are parsed, which host options survive, the wording of failures and endings, and
 * how touch and key input are merged and held. No state is shared between tests.
 */
package site.renroren.android.games

import android.view.KeyEvent
import android.view.MotionEvent
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Rules the game screens rest on, checked where a fault would break a job silently. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    @Test
    fun savedSlotsAndTheSuspendPointStayApart() {
        val rom = GameJson.detail(JSONObject("""{"id":"g","roms":[{"id":"r","states":[
            {"slot":"suspend","updatedAt":"t0"},{"slot":3},{"slot":11},{"slot":1}]}]}""")).roms.single()
        // Slot 11 is dropped, and slots 1 and 3 come back in ascending order as strings, while the
        // suspend entry appears only as resumeAvailable and its updatedAt.
        assertEquals(listOf("1", "3"), rom.states.map { it.slot })
        assertEquals(true, rom.resumeAvailable)
        assertEquals("t0", rom.resumeUpdatedAt)
    }

    @Test
    fun fastForwardKeepsOnlyTheHostsUsableRates() {
        val features = HostFeatures.parse(JSONObject("""{"features":{"fastForward":[1,2,4,9,"x"]},"controllerPorts":6}"""))
        // 1, 9 and the string "x" are dropped; the reported 6 controller ports comes back as 4.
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
        // Delivered a second time, the same failure gets only the general text, so the save-kept
        // notice is given once per request.
        assertEquals("That didn't work.", (protocol.control(failed) as GameEvent.StateFailed).message)
    }

    @Test
    fun endsExplainRevocationAndStayQuietOtherwise() {
        assertEquals("This game was ended from another device.",
            GameSessionProtocol.terminalMessage("""{"reason":"authorizationRevoked","message":""}"""))
        // An ordinary end with an empty message gives null rather than a message.
        assertNull(GameSessionProtocol.terminalMessage("""{"reason":"ended","message":""}"""))
    }

    @Test
    fun touchAndKeyboardShareTheFirstPortAndRepeatsAreNotResent() {
        val sent = mutableListOf<Pair<Int, ControllerSample>>()
        val input = GameInput(ControllerProfiles(RuntimeEnvironment.getApplication()), 2) { port, _, sample -> sent += port to sample }
        input.overlay(WireButton.A, FloatArray(6))
        input.key(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X))
        input.overlay(WireButton.A, FloatArray(6))
        // Three inputs give two samples: keyboard X adds B beside the overlay's A on port 0, and
        // the repeated A changes nothing, so nothing more is sent.
        assertEquals(listOf(0 to WireButton.A, 0 to (WireButton.A or WireButton.B)), sent.map { (port, s) -> port to s.wireButtons })
        assertEquals(true, sent.last().second.connected)
    }

    @Test
    fun aTapIsHeldItsMinimumThroughAnotherFingersMoveAndAQuickSecondTapKeepsIt() {
        val sent = mutableListOf<Int>()
        val touch = TouchGamepadView(RuntimeEnvironment.getApplication(), TouchLayout.of(GamePlatform.NES)) { buttons, _ -> sent += buttons }
        touch.layout(0, 0, 1280, 720)
        val a = touch.centre(WireButton.A)!!
        val (padX, padY, radius) = touch.dpadCentre()!!
        // A point 0.8 of the pad radius right of its centre, inside the right direction.
        val right = padX + radius * 0.8f to padY
        fun fingers(action: Int, vararg at: Pair<Float, Float>) = touch.onTouchEvent(MotionEvent.obtain(0, 0, action, at.size,
            Array(at.size) { MotionEvent.PointerProperties().apply { id = it } },
            Array(at.size) { MotionEvent.PointerCoords().apply { x = at[it].first; y = at[it].second } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        // Pointer index 1 shifted into the action, marking the second finger as the one going down
        // or up.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        fingers(MotionEvent.ACTION_DOWN, right)
        fingers(MotionEvent.ACTION_POINTER_DOWN or second, right, a)
        fingers(MotionEvent.ACTION_POINTER_UP or second, right, a)
        fingers(MotionEvent.ACTION_MOVE, right)
        // A has been lifted but is still reported with RIGHT, held for its minimum while the first
        // finger moves.
        assertEquals(WireButton.A or WireButton.RIGHT, sent.last())
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // 200 ms later the hold has expired and only RIGHT remains.
        assertEquals(WireButton.RIGHT, sent.last())
        fingers(MotionEvent.ACTION_UP, right)
        // A tap and then a quick second press: after 200 ms, A is still down.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN).forEach { fingers(it, a) }
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(WireButton.A, sent.last())
    }
}
