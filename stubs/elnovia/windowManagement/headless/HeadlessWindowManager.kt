// Stand-in for the windowing host, which is not part of this library: a headless window manager whose
// dispatch thread is the AWT event thread (the one of Dispatchers.Main) and whose windows draw into
// Skia raster surfaces.
package elnovia.windowManagement.headless

import elnovia.windowManagement.api.Event
import elnovia.windowManagement.api.EventHandlerRegistry
import elnovia.windowManagement.api.Window
import elnovia.windowManagement.api.WindowManager
import elnovia.windowManagement.extensions.EventsCleared
import elnovia.windowManagement.extensions.WindowEvent
import java.awt.EventQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Surface

class HeadlessWindowManager(val eventHandlerRegistry: EventHandlerRegistry = EventHandlerRegistry()) : WindowManager {
    private val lastWindowId = AtomicLong()

    override val windows = ConcurrentHashMap<Long, HeadlessWindow>()

    override val isDispatchThread: Boolean
        get() = EventQueue.isDispatchThread()

    /**
     * Runs [task] on the AWT event thread, then delivers EventsCleared.
     */
    override fun post(task: () -> Unit) = EventQueue.invokeLater {
        try {
            task()
        } finally {
            eventHandlerRegistry.dispatch(Event(EventsCleared, Unit))
        }
    }

    /**
     * Delivers [events] in order to the registry's handlers, then EventsCleared.
     */
    fun deliver(vararg events: Event<*>) = post { events.forEach(eventHandlerRegistry::dispatch) }

    fun createWindow(width: Int, height: Int): HeadlessWindow =
        HeadlessWindow(lastWindowId.incrementAndGet(), width, height).also { windows[it.id] = it }

    inner class HeadlessWindow(override val id: Long, width: Int, height: Int) : Window {
        val surface: Surface = Surface.makeRasterN32Premul(width, height)

        override val canvas: Canvas
            get() = surface.canvas

        override fun scheduleRedraw() = deliver(Event(WindowEvent, WindowEvent(id, redraw = true)))
    }
}
