/*
 * Tests subscription and windowSubscription, which register handlers from the UI in the event
 * handler registry of a headless window manager. One test runs inside the render loop and
 * dispatches through the manager. The others compose directly, with an immediate update queue and
 * the registry provided as a composition local. They check that the handler registered first keeps
 * serving after recomposition, that nothing answers once the loop has ended and that a throwing
 * handler counts as Unhandled. They also check that window subscriptions filter by window id and
 * that tracing puts each event in a span under the subscription's.
 */
package elnovia.ui.events

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import elnovia.Elnovia
import elnovia.ElnoviaContext
import elnovia.elnovia
import elnovia.ui.core.LocalWindow
import elnovia.ui.loop.LocalEventHandlerRegistry
import elnovia.ui.loop.invokeAndWait
import elnovia.ui.loop.withRenderLoopAndFrameClock
import elnovia.windowManagement.api.Event
import elnovia.windowManagement.api.EventHandlerRegistry
import elnovia.windowManagement.api.EventHandlerResult.Handled
import elnovia.windowManagement.api.EventHandlerResult.Unhandled
import elnovia.windowManagement.api.EventType
import elnovia.windowManagement.api.letIfIs
import elnovia.windowManagement.extensions.WindowEvent
import elnovia.windowManagement.headless.HeadlessWindowManager
import fleet.reporting.shared.tracing.withCurrentSpan
import fleet.tracing.SpanInfoBuilder
import fleet.tracing.runtime.CompletableSpan
import fleet.tracing.runtime.Span
import fleet.tracing.runtime.SpanStatus
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SubscriptionTest {
    private val windowManager = HeadlessWindowManager()
    /**
     * Taken from the manager as a coroutine context; the same registry is passed to runBlocking
     * below.
     */
    private val registry = windowManager.eventHandlerRegistry
    /**
     * A fresh EventType; events match it by this object, not by its identifier string.
     */
    private val ping = EventType<String>("ping")
    private val received = CopyOnWriteArrayList<String>()

    private val compositions = ArrayList<Elnovia>()

    /**
     * Every composition is kept so that it is disposed after the test.
     */
    private fun compose(content: @Composable ElnoviaContext.() -> Unit) =
        elnovia({ it() }) { CompositionLocalProvider(LocalEventHandlerRegistry provides registry) { content() } }
            .also { compositions += it }

    @AfterEach
    fun dispose() = compositions.forEach { it.dispose() }

    @Test
    fun `a subscription in the render loop gets each event once while composed and none after the loop stopped`() {
        val tick = mutableStateOf(0)
        val pressed = CopyOnWriteArrayList<Set<*>>()
        runBlocking(windowManager + registry) {
            withRenderLoopAndFrameClock({ elnovia ->
                pressed += LocalKeyboardModifiers.current.value.pressed
                val seenTick = tick.value
                // letIfIs gives Handled for ping events and null for any other, which becomes
                // Unhandled.
                elnovia.subscription { event -> event.letIfIs(ping) { received += "${it.data} $seenTick"; Handled } ?: Unhandled }
            }) {
                // Dispatches through the manager and waits for the result there.
                windowManager.invokeAndWait { assertEquals(Handled, registry.dispatch(Event(ping, "first"))) }
                // This write causes a second composition, which the wait below detects as a second
                // entry in pressed.
                tick.value = 1
                // Waits up to five seconds for that recomposition.
                withTimeout(5_000) { while (pressed.size < 2) delay(10) }
                windowManager.invokeAndWait { registry.dispatch(Event(ping, "second")) }
            }
            // Once the loop's block has returned, no handler answers Handled.
            windowManager.invokeAndWait { assertEquals(Unhandled, registry.dispatch(Event(ping, "late"))) }
        }
        // The result is "second 0", not "second 1": after recomposition the handler still carries
        // the tick of the first composition.
        assertEquals(listOf("first 0", "second 0"), received)
        // Two compositions ran, and in each one no modifier was held.
        assertEquals(listOf(emptySet<Any>(), emptySet<Any>()), pressed)
    }

    @Test
    fun `a throwing handler answers Unhandled`() {
        compose { subscription { error("handler failed") } }
        // The thrown error does not reach dispatch, and the event counts as Unhandled.
        assertEquals(Unhandled, registry.dispatch(Event(ping, "x")))
    }

    @Test
    fun `a window subscription gets only the events of its window`() {
        val window = windowManager.createWindow(1, 1)
        compose {
            CompositionLocalProvider(LocalWindow provides window) {
                windowSubscription { received += "window ${it.data.windowId}"; Handled }
            }
        }
        // Another window's id and an event of another type both go unanswered.
        assertEquals(Unhandled, registry.dispatch(Event(WindowEvent, WindowEvent(window.id + 1, redraw = true))))
        assertEquals(Unhandled, registry.dispatch(Event(ping, "not a window event")))
        assertEquals(Handled, registry.dispatch(Event(WindowEvent, WindowEvent(window.id, redraw = true))))
        assertEquals(listOf("window ${window.id}"), received)
    }

    @Test
    fun `with tracing on each event runs in a span under the subscription's, completed on destroy, and with it off in none`() {
        // Running the composition under a root span turns tracing on.
        val root = CompletableSpan(SpanInfoBuilder("test", null, false).build())
        val tick = mutableStateOf(0)
        // Composed under root, so the subscription's span becomes root's child.
        val traced = root.withCurrentSpan { compose { val seenTick = tick.value; subscription { received += "$seenTick"; Unhandled } } }
        tick.value = 1
        // Recomposing under root must not open a second subscription span, as the single child
        // checked below shows.
        root.withCurrentSpan { traced.update() }
        registry.dispatch(Event(ping, "traced"))
        // Removed from the list so that the cleanup after the test does not dispose it again;
        // disposing here ends the subscription span.
        compositions.remove(traced)
        traced.dispose()
        val subscriptionSpan = root.children.single()
        assertEquals("subscription", subscriptionSpan.name)
        // Disposal ended the subscription span with the status Success.
        assertEquals(SpanStatus.Success, subscriptionSpan.status)
        val eventSpan = subscriptionSpan.children.single()
        // The event's span is named userEvent and records the identifier of the event's type.
        assertEquals("userEvent" to mapOf("event" to "ping"), eventSpan.name to eventSpan.attributes)

        // Composed with no current span, so tracing is off.
        compose { subscription { received += "untraced"; Unhandled } }
        registry.dispatch(Event(ping, "untraced"))
        // The "0" shows that the traced handler kept its first composition's value, and the
        // untraced handler still ran.
        assertEquals(listOf("0", "untraced"), received)
        // The untraced event left no span under the no-op span.
        assertTrue(Span.Noop.children.isEmpty())
    }
}
