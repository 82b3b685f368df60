/*
 * Connects composed UI to window drawing. windowContent registers a drawer under the window's id
 * while its place is in the composition. RenderEventLambda handles a redraw event by reconciling
 * first and then calling that drawer with the window's canvas. The registry is a map keyed by
 * window id, so a window has at most one drawer and the latest registration wins.
 */
package elnovia.ui.loop

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.onDestroy
import elnovia.ui.core.LocalWindow
import elnovia.ui.core.RenderPerfMetrics
import elnovia.windowManagement.api.Event
import elnovia.windowManagement.api.WindowManager
import elnovia.windowManagement.extensions.WindowEvent
import elnovia.windowManagement.extensions.window
import kotlin.jvm.internal.Ref
import org.jetbrains.skia.Canvas

/**
 * The drawers of the windows' content, by window id.
 */
interface WindowContentDrawerRegistry {
    fun register(windowId: Long, drawer: (Canvas) -> Unit)

    fun unregister(windowId: Long)
}

fun windowContentDrawerRegistry(drawers: MutableMap<Long, (Canvas) -> Unit>) = object : WindowContentDrawerRegistry {
    override fun register(windowId: Long, drawer: (Canvas) -> Unit) {
        drawers[windowId] = drawer
    }

    override fun unregister(windowId: Long) {
        drawers.remove(windowId)
    }
}

/**
 * Draws the content of the window in [LocalWindow] with [drawer] while this is composed.
 */
@Composable
fun ElnoviaContext.windowContent(drawer: (Canvas) -> Unit) {
    val window = LocalWindow.current
    val registry = LocalWindowContentDrawerRegistry.current
    // This runs on every composition of this place, so a recomposition with a new drawer replaces
    // the old one in the map.
    registry.register(window.id, drawer)
    // The removal runs when this place leaves the composition or the composition is disposed.
    onDestroy { registry.unregister(window.id) }
}

/**
 * On a redraw event of a window that has a drawer: reconciles, then draws the window's content.
 */
internal class RenderEventLambda(
    private val reconcile: Ref.ObjectRef<() -> Unit>,
    private val windowManager: WindowManager,
    private val windowContentDrawers: HashMap<Long, (Canvas) -> Unit>,
    private val renderPerfMetrics: RenderPerfMetrics,
) : (Event<WindowEvent>) -> Unit {
    override fun invoke(event: Event<WindowEvent>) {
        val windowId = event.data.windowId
        // Non-redraw events and windows without a drawer return before any reconcile is done.
        if (!event.data.redraw || windowId !in windowContentDrawers) return
        val window = windowManager.window(windowId) ?: return
        // Reconciling before drawing lets the drawer see the latest composition. The Ref lets the
        // reconcile function be set after this lambda is built.
        reconcile.element()
        // The drawer is looked up again, since reconciling may have replaced or removed it.
        windowContentDrawers[windowId]?.invoke(window.canvas)
    }
}
