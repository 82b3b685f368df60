/*
 * Describes what the UI needs from a windowing host: a dispatch thread that tasks can be posted
 * to, the open windows by id, and each window's canvas and redraw request. The manager is itself a
 * coroutine context element under its companion key, so code can find it in any coroutine that
 * runs with it.
 */
package elnovia.windowManagement.api

import kotlin.coroutines.CoroutineContext
import org.jetbrains.skia.Canvas

/**
 * The windowing host: runs tasks on its dispatch thread, where it also delivers events, and holds the
 * open windows by id.
 */
interface WindowManager : CoroutineContext.Element {
    /**
     * Runs [task] later on the dispatch thread.
     */
    fun post(task: () -> Unit)

    val isDispatchThread: Boolean

    val windows: Map<Long, Window>

    override val key: CoroutineContext.Key<*>
        get() = WindowManager

    companion object Key : CoroutineContext.Key<WindowManager>
}

interface Window {
    val id: Long

    val canvas: Canvas

    /**
     * Has the host deliver this window's redraw event.
     */
    fun scheduleRedraw()
}
