/*
 * Adds the window event type and thin helpers over WindowManager and Window: posting tasks,
 * checking that code is on the dispatch thread, looking up a window by id, and finding the manager
 * in a coroutine context.
 */
package elnovia.windowManagement.extensions

import elnovia.windowManagement.api.EventType
import elnovia.windowManagement.api.Window
import elnovia.windowManagement.api.WindowManager
import kotlin.coroutines.CoroutineContext

/**
 * An event of one window; [redraw] when the host asks the window to draw its content.
 */
data class WindowEvent(val windowId: Long, val redraw: Boolean) {
    /**
     * The companion object is the event type, so Event(WindowEvent, data) names the type by the
     * class.
     */
    companion object : EventType<WindowEvent>("WindowEvent")
}

/**
 * Delivered by the host after each task or batch of events.
 */
object EventsCleared : EventType<Unit>("EventsCleared")

fun WindowManager.invokeLater(task: () -> Unit) = post(task)

/**
 * Like [invokeLater], and asserts that the task runs on the dispatch thread.
 */
fun WindowManager.invokeLaterAssert(task: () -> Unit) = post {
    /**
     * The assert is checked only when JVM assertions are enabled; otherwise the task runs
     * unchecked.
     */
    assert(isDispatchThread) { "task runs off the dispatch thread" }
    task()
}

fun isDispatchThread(windowManager: WindowManager): Boolean = windowManager.isDispatchThread

/**
 * Null for an id that is not among the open windows.
 */
fun WindowManager.window(id: Long): Window? = windows[id]

fun Window.requestRedraw() = scheduleRedraw()

val CoroutineContext.windowManager: WindowManager
    get() = get(WindowManager) ?: error("WindowManager is not in the coroutine context")
