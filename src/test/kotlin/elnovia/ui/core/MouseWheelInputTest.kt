/*
 * Tests mouseWheelInput inside a headless Compose scene of three nested, full-size layouts. The
 * outer layout records whether scroll events reach it consumed. The middle one holds the wheel
 * handler, and an optional innermost child consumes every event. The policy halves the vertical
 * delta, or returns zero when zeroDelta is set, and the callback records each delta and answers
 * with answer. Each test builds the scene, sends wheel events at a point, and checks the recorded
 * deltas, the consumed flag and what the outer layout saw.
 */
package elnovia.ui.core

import androidx.compose.foundation.gestures.LinearScrollConfig
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Density
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MouseWheelInputTest {
    /**
     * The state in which mouseWheelInput keeps its consumed flag; tests seed it and read it.
     */
    private val consumed = mutableStateOf(false)
    private val deltas = CopyOnWriteArrayList<Offset>()
    private val consumedAtParent = CopyOnWriteArrayList<Boolean>()
    private var answer = true
    private var zeroDelta = false
    /**
     * Halving y tells the policy's output apart from its input, and zeroDelta makes the policy
     * yield Offset.Zero.
     */
    private val policy = ScrollHandlingPolicy { dx, dy -> if (zeroDelta) Offset.Zero else Offset(dx, dy / 2) }
    /**
     * The callback lives in a state; it records the delta and returns answer, which decides
     * whether the event is consumed.
     */
    private val onMouseWheel = mutableStateOf({ _: Density, delta: Offset -> deltas += delta; answer })
    private lateinit var scene: ImageComposeScene

    /**
     * Every layout takes the full maximum size and places its children at the origin, so all three
     * receive a pointer anywhere in the scene.
     */
    private val fill = MeasurePolicy { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints) }
        layout(constraints.maxWidth, constraints.maxHeight) { placeables.forEach { it.place(0, 0) } }
    }

    private fun start(resistDirection: ScrollDirection?, childConsumes: Boolean = false) {
        scene = ImageComposeScene(100, 100, Density(1f)) {
            val parent = Modifier.pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the first change is checked. The outer layout reads in the Main
                        // pass after its inner layouts, so it sees what they did to the event.
                        if (event.type == PointerEventType.Scroll) consumedAtParent += event.changes[0].isConsumed
                    }
                }
            }
            val wheel = Modifier.pointerInput(Unit) {
                mouseWheelInput(consumed, LinearScrollConfig, resistDirection, policy, onMouseWheel)
            }
            val child = Modifier.pointerInput(Unit) {
                // Consumes every change of every event, so the wheel handler finds scroll events
                // already consumed unless it reads them in an earlier pass.
                awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } }
            }
            // The outer recorder is outermost and the wheel handler sits inside it; the consuming
            // child is innermost and exists only when childConsumes is true.
            Layout({ Layout({ if (childConsumes) Layout(child, fill) }, wheel, fill) }, parent, fill)
        }
        // A first render lays out the scene and attaches pointer input before any event is sent.
        scene.render()
    }

    /**
     * Sends a wheel delta of 0, 1 at the given point, by default the centre.
     */
    private fun scroll(at: Offset = Offset(50f, 50f)) =
        scene.sendPointerEvent(PointerEventType.Scroll, at, scrollDelta = Offset(0f, 1f))

    @AfterEach
    fun close() = scene.close()

    @Test
    fun `the callback gets the negated wheel delta as the policy adjusts it, and its answer consumes the event`() {
        start(resistDirection = null)
        scroll()
        // A y of -32 is -64 before the policy halved it, which is the downward delta of 1 negated
        // and scaled by the scroll config.
        assertTrue(deltas.single().let { it.x == 0f && it.y == -32f })
        assertTrue(consumed.value)
        answer = false
        scroll()
        // With the answer false, the second event stays unconsumed and the flag goes back to
        // false.
        assertFalse(consumed.value)
        // The outer layout, reading after the handler, saw the first event consumed and the second
        // not.
        assertEquals(listOf(true, false), consumedAtParent)
    }

    @Test
    fun `a vertical delta in a horizontal-only area is consumed though the callback declines`() {
        answer = false
        start(ScrollDirection.HORIZONTAL)
        // Even with a declining callback, a vertical delta in a horizontal-only area ends up
        // consumed and sets the flag.
        scroll()
        assertEquals(listOf(true), consumedAtParent)
        assertTrue(consumed.value)
    }

    @Test
    fun `after a consumed scroll events are read before children, a zero delta keeps the flag and a move ends the run`() {
        // Seeding the flag as true starts the handler in a run of consumed scrolls.
        consumed.value = true
        start(resistDirection = null, childConsumes = true)
        scroll()
        // The child consumes everything, yet a delta was recorded, so while the flag is set the
        // handler reads events in a pass before the child.
        assertEquals(1, deltas.size)
        assertTrue(consumed.value)
        zeroDelta = true
        answer = false
        // A zero delta with a declining callback does not end the run, so the flag stays true.
        scroll()
        assertEquals(Offset.Zero, deltas.last())
        assertTrue(consumed.value)
        // A press followed by a move ends the run and clears the flag.
        scene.sendPointerEvent(PointerEventType.Press, Offset(50f, 50f))
        scene.sendPointerEvent(PointerEventType.Move, Offset(60f, 50f))
        assertFalse(consumed.value)
        // With the flag cleared the child consumes first, so no new delta is recorded and the
        // count stays at 2.
        scroll(Offset(60f, 50f))
        assertEquals(2, deltas.size)
    }
}
