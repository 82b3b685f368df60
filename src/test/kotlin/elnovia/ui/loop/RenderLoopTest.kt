/*
 * Tests for the render loop against a headless window manager. Each test runs under runBlocking in
 * the class's context and calls withRenderLoopAndFrameClock with a composable root and a
 * suspending body. The body then checks what the root and its callbacks recorded. Work posted to
 * the dispatch thread is awaited with invokeAndWait round trips on the shared windowManager.
 * Values written by the root or by callbacks and read by the body are kept in CopyOnWriteArrayList
 * or atomic counters, which can be read while another thread writes them.
 */
package elnovia.ui.loop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import elnovia.CallbackInterceptor
import elnovia.CallbackInterceptorCompositionLocal
import elnovia.impl.effectCoroutineContextCompositionLocal
import elnovia.onDestroy
import elnovia.windowManagement.headless.HeadlessWindowManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RenderLoopTest {
    private val windowManager = HeadlessWindowManager()
    /**
     * The + combines the manager with its registry into one CoroutineContext, so both are context
     * elements. Every runBlocking in this class runs under it.
     */
    private val context = windowManager + windowManager.eventHandlerRegistry

    @Test
    fun `composes the root, recomposes a changed state in a frame and disposes the composition on return`() {
        val count = mutableStateOf(0)
        val seen = CopyOnWriteArrayList<Int>()
        // Each pair holds the count that the registering composition read and the frame info, so
        // the body can tell which composition a completed frame belongs to.
        val frames = CopyOnWriteArrayList<Pair<Int, RenderLoop.FrameInfo>>()
        // Captured from inside the root so that the body can start coroutines in the composition's
        // effect context. The test then checks that they end when the composition ends.
        lateinit var effects: CoroutineContext
        var destroyed = false
        lateinit var effect: Job
        // runBlocking returns the body's value. Checking that result is "done" shows
        // withRenderLoopAndFrameClock passes the body's result through.
        val result = runBlocking(context) {
            withRenderLoopAndFrameClock({ elnovia ->
                val value = count.value
                seen += value
                effects = effectCoroutineContextCompositionLocal.current
                // value is captured per composition, so the frame after the recomposition is
                // tagged 1 while the first frame stays tagged 0.
                elnovia.onFrameCompletion { _, frame -> frames += value to frame }
                elnovia.onDestroy { destroyed = true }
            }) {
                // The first composition and its first completed frame are expected to happen
                // before the body starts, so each list holds exactly one entry of 0.
                assertEquals(listOf(0), seen)
                assertEquals(listOf(0), frames.map { it.first })
                count.value = 1
                // Recomposition comes later, in a frame, so this polls every 10 ms for up to 5
                // seconds until the newest frame comes from a composition that read 1.
                withTimeout(5_000) { while (frames.last().first != 1) delay(10) }
                // One state change gives exactly one recomposition, so seen is [0, 1] and not
                // longer.
                assertEquals(listOf(0, 1), seen)
                // withFrameNanos only resumes if the effect context carries a frame clock, and the
                // frame time it returns is expected to be positive.
                assertTrue(withTimeout(5_000) { CoroutineScope(effects).async { withFrameNanos { it } }.await() } > 0)
                assertFalse(destroyed)
                // This job ends only by cancellation. Finding it cancelled after return shows the
                // effect context is torn down together with the composition.
                effect = CoroutineScope(effects).launch { awaitCancellation() }
                "done"
            }
        }
        assertEquals("done", result)
        // onDestroy runs only once the body has returned, not while it was still running (checked
        // false above).
        assertTrue(destroyed)
        assertTrue(effect.isCancelled)
    }

    @Test
    fun `a throwing body stops the loop and its failure propagates`() {
        var destroyed = false
        // error throws IllegalStateException from the body. The exception must reach runBlocking
        // with that type, and onDestroy must still have run, so disposal also happens on failure.
        assertThrows<IllegalStateException> {
            runBlocking(context) {
                withRenderLoopAndFrameClock({ elnovia -> elnovia.onDestroy { destroyed = true } }) { error("body failed") }
            }
        }
        assertTrue(destroyed)
    }

    @Test
    fun `invokeAndWait runs the block on the dispatch thread and rethrows its failure`() = runBlocking {
        var onDispatchThread = false
        // isDispatchThread is read inside the block, so it reports the thread the block actually
        // ran on.
        windowManager.invokeAndWait { onDispatchThread = windowManager.isDispatchThread }
        assertTrue(onDispatchThread)
        // The nested runBlocking is needed because assertThrows takes a non-suspending lambda. The
        // block's failure must reach invokeAndWait's caller.
        assertThrows<IllegalStateException> { runBlocking { windowManager.invokeAndWait { error("block failed") } } }
        // Without this, the test function would return the exception from assertThrows, and JUnit
        // only runs test methods that return nothing.
        Unit
    }

    @Test
    fun `update queue hops to the dispatch thread, runs nested updates in order and recovers from a failed drain`() =
        runBlocking {
            val queue = WindowDrainableUpdateQueue(windowManager, Ref.BooleanRef(), HashMap())
            val order = CopyOnWriteArrayList<String>()
            // The update is enqueued from the test coroutine, which is off the dispatch thread,
            // yet it records that it ran on the dispatch thread.
            queue.enqueue {
                order += "a on dispatch thread: ${windowManager.isDispatchThread}"
                // Updates enqueued while another runs wait until it finishes and then run in FIFO
                // order. Here a enqueues b and then c, and b enqueues d, which lands after c, so
                // the order is a, b, c, d.
                queue.enqueue {
                    order += "b"
                    queue.enqueue { order += "d" }
                }
                queue.enqueue { order += "c" }
            }
            windowManager.invokeAndWait {
                assertEquals(listOf("a on dispatch thread: true", "b", "c", "d"), order)
                // Enqueued from the dispatch thread, the failing update runs within the call, so
                // its exception comes straight out of enqueue.
                assertThrows<IllegalStateException> { queue.enqueue { error("update failed") } }
                // The queue must still accept and run updates after a failed drain. The last entry
                // of order, read outside, proves this update ran.
                queue.enqueue { order += "after the failure" }
            }
            assertEquals("after the failure", order.last())
        }

    @Test
    fun `each invalidation callback runs once, through the interceptor, in the next reconcile`() {
        val runs = AtomicInteger()
        val intercepted = AtomicInteger()
        val interceptor = object : CallbackInterceptor {
            // The block runs first and the counter goes up afterwards, so intercepted counts calls
            // that completed through the interceptor.
            override fun <T> intercept(block: () -> T): T = block().also { intercepted.incrementAndGet() }
        }
        runBlocking(context) {
            withRenderLoopAndFrameClock({ elnovia ->
                CompositionLocalProvider(CallbackInterceptorCompositionLocal provides interceptor) {
                    // The callback increments runs and returns true (the count after incrementing
                    // is always above 0).
                    elnovia.tryToInvalidateCurrentFrame { runs.incrementAndGet() > 0 }
                }
            }) {
                // Three dispatch-thread round trips give the loop several chances to reconcile. A
                // count of 1 for both runs and intercepted shows the callback ran once, and only
                // through the interceptor.
                repeat(3) { windowManager.invokeAndWait {} }
                assertEquals(1, runs.get())
                assertEquals(1, intercepted.get())
            }
        }
    }
}
