/*
 * Tests that the render loop draws windows. The root provides a headless 4 by 4 window through
 * LocalWindow and registers a drawer with windowContent, and the body reads back pixels or counts
 * draws. Pixel reads always happen on the dispatch thread through invokeAndWait. The second test
 * also watches WindowEvent through the shared event handler registry to see which windows are
 * asked to redraw.
 */
package elnovia.ui.loop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import elnovia.ui.core.LocalWindow
import elnovia.windowManagement.api.Event
import elnovia.windowManagement.api.EventHandlerResult
import elnovia.windowManagement.api.letIfIs
import elnovia.windowManagement.extensions.WindowEvent
import elnovia.windowManagement.headless.HeadlessWindowManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Color
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WindowDrawingTest {
    private val windowManager = HeadlessWindowManager()
    private val context = windowManager + windowManager.eventHandlerRegistry
    private val window = windowManager.createWindow(4, 4)

    /**
     * Copies a snapshot of the window's raster surface into a Bitmap and returns the top-left
     * color as an ARGB int, the same form as Color.RED and Color.BLUE.
     */
    private fun HeadlessWindowManager.HeadlessWindow.pixel() =
        Bitmap.makeFromImage(surface.makeImageSnapshot()).getColor(0, 0)

    @Test
    fun `the registered drawer paints the window after a state change`() {
        val color = mutableStateOf(Color.RED)
        runBlocking(context) {
            withRenderLoopAndFrameClock({ elnovia ->
                CompositionLocalProvider(LocalWindow provides window) {
                    // The state is read in composition, outside the drawer lambda, so changing
                    // color recomposes and registers a new drawer that clears with the new color.
                    val painted = color.value
                    elnovia.windowContent { canvas -> canvas.clear(painted) }
                }
            }) {
                color.value = Color.BLUE
                // The redraw after the recomposition happens on the dispatch thread later, so this
                // polls every 10 ms for up to 5 seconds until the surface shows blue.
                withTimeout(5_000) {
                    while (true) {
                        var pixel = 0
                        windowManager.invokeAndWait { pixel = window.pixel() }
                        if (pixel == Color.BLUE) break
                        delay(10)
                    }
                }
            }
        }
    }

    @Test
    fun `only a window with a drawer is redrawn, and once its content is destroyed it is asked no more`() {
        val other = windowManager.createWindow(4, 4)
        val shown = mutableStateOf(true)
        val tick = mutableStateOf(0)
        val draws = AtomicInteger()
        val redrawRequests = CopyOnWriteArrayList<Long>()
        // Records the window id of every WindowEvent, including those with redraw false. Returning
        // Unhandled keeps this handler a pure observer.
        windowManager.eventHandlerRegistry.registerHandler { event ->
            event.letIfIs(WindowEvent) { redrawRequests += it.data.windowId }
            EventHandlerResult.Unhandled
        }
        runBlocking(context) {
            withRenderLoopAndFrameClock({ elnovia ->
                tick.value
                CompositionLocalProvider(LocalWindow provides window) {
                    if (shown.value) elnovia.windowContent { draws.incrementAndGet() }
                }
            }) {
                // A redraw request for other, which has no drawer, and an event with redraw false
                // for window. Neither may draw, so draws stays 0 and other's pixel stays 0.
                windowManager.deliver(
                    Event(WindowEvent, WindowEvent(other.id, redraw = true)),
                    Event(WindowEvent, WindowEvent(window.id, redraw = false)),
                )
                // deliver posts to the AWT event queue, so this round trip waits until the
                // delivered events have been handled.
                windowManager.invokeAndWait {}
                assertEquals(0, draws.get())
                assertEquals(0, other.pixel())
                // A recomposition while the drawer is shown must lead to at least one draw, which
                // the following loop waits for.
                tick.value++
                withTimeout(5_000) { while (draws.get() == 0) delay(10) }
                shown.value = false
                // Hiding the drawer removes windowContent from the composition. Two round trips
                // let that recomposition and its cleanup finish before the events are cleared.
                repeat(2) { windowManager.invokeAndWait {} }
                redrawRequests.clear()
                val drawsBefore = draws.get()
                // After the content is gone, a further recomposition must bring neither a
                // WindowEvent for any window nor another draw.
                tick.value++
                repeat(2) { windowManager.invokeAndWait {} }
                assertEquals(emptyList<Long>(), redrawRequests)
                assertEquals(drawsBefore, draws.get())
            }
        }
    }
}
