/*
 * Event handler that decides when to reconcile. On EventsCleared it reconciles directly if the
 * render mode property is "headless", if test mode is on, or if no window has a content drawer.
 * Otherwise the event goes to letIfIs with RenderEventLambda. It reports every event as Unhandled.
 */
package elnovia.ui.loop

import fleet.preferences.fleetProperty
import fleet.preferences.isFleetTestMode
import kotlin.jvm.internal.Ref
import elnovia.ui.core.RenderPerfMetrics
import elnovia.windowManagement.api.Event
import elnovia.windowManagement.api.EventHandlerResult
import elnovia.windowManagement.api.letIfIs
import elnovia.windowManagement.api.WindowManager
import elnovia.windowManagement.extensions.EventsCleared
import elnovia.windowManagement.extensions.WindowEvent
import org.jetbrains.skia.Canvas

internal class RenderEventHandler(
  private val windowContentDrawers: HashMap<Long, (Canvas) -> Unit>,
  private val reconcile: Ref.ObjectRef<() -> Unit>,
  private val windowManager: WindowManager,
  private val renderPerfMetrics: RenderPerfMetrics,
) : (Event<*>) -> EventHandlerResult {
  override fun invoke(event: Event<*>): EventHandlerResult {
    val alwaysReconcile = when (fleetProperty("elnovia.render.mode")) {
      "headless" -> true
      else -> isFleetTestMode()
    }
    // Example: outside headless and test mode, with two windows that have drawers, EventsCleared
    // skips the direct reconcile and takes the else branch.
    if (event.isOfType(EventsCleared) && (alwaysReconcile || windowContentDrawers.isEmpty())) {
      (reconcile.element ?: throw UninitializedPropertyAccessException("lateinit property reconcile has not been initialized"))()
    } else {
      event.letIfIs(WindowEvent, RenderEventLambda(reconcile, windowManager, windowContentDrawers, renderPerfMetrics))
    }
    return EventHandlerResult.Unhandled
  }
}
