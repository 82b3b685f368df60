/*
 * Drains the dispatcher, then composes the caller's root content into an Elnovia tree that is
 * driven by the drainable update queue, and returns that tree together with the time composition
 * took. The loop's shared objects, including the window manager, metrics, registries, callback
 * lists and coroutine scope, reach the composed content through composition locals.
 */
package elnovia.ui.loop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import fleet.multiplatform.shims.AtomicRef
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.TimedValue
import kotlin.time.measureTimedValue
import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.CoroutineScope
import elnovia.ClosureContext
import elnovia.DrainableUpdateQueue
import elnovia.Elnovia
import elnovia.ElnoviaContext
import elnovia.impl.effectCoroutineContextCompositionLocal
import elnovia.elnovia
import elnovia.ui.core.RenderPerfMetrics
import elnovia.ui.platform.DrainableCoroutineDispatcher
import elnovia.windowManagement.api.EventHandlerRegistry
import elnovia.windowManagement.api.WindowManager

/**
 * Builds the Elnovia tree for one frame and returns it together with the time composition took.
 */
internal suspend fun CoroutineScope.renderLoopFrame(
    drainableDispatcher: DrainableCoroutineDispatcher,
    drainableUpdateQueue: DrainableUpdateQueue,
    windowManager: WindowManager,
    renderPerfMetrics: RenderPerfMetrics,
    eventHandlerRegistry: EventHandlerRegistry,
    windowContentDrawerRegistry: WindowContentDrawerRegistry,
    effectCoroutineContext: CoroutineContext,
    frameInvalidationCallbacks: AtomicRef<PersistentList<() -> Boolean>?>,
    frameCompletionCallbacks: AtomicRef<PersistentList<ClosureContext.(RenderLoop.FrameInfo) -> Unit>?>,
    root: @Composable ElnoviaContext.() -> Unit,
    reconcile: Ref.ObjectRef<() -> Unit>,
): TimedValue<Elnovia> {
  drainableDispatcher.drain()
  // The drain happens before timing starts, so the measured duration covers only building the
  // tree.
  return measureTimedValue {
    elnovia(updateQueue = drainableUpdateQueue) {
      // This scope belongs to the composition and is handed to content as RenderScope.
      val scope = rememberCoroutineScope()
      // LocalReconcileSync wraps reconcile.element in a lambda, so the ref is read only when the
      // lambda runs; a function stored in the ref after this frame is built is still the one
      // called.
      CompositionLocalProvider(
          LocalWindowManager provides windowManager,
          LocalRenderPerfMetrics provides renderPerfMetrics,
          LocalEventHandlerRegistry provides eventHandlerRegistry,
          LocalReconcileSync provides { reconcile.element() },
          LocalWindowContentDrawerRegistry provides windowContentDrawerRegistry,
          effectCoroutineContextCompositionLocal provides effectCoroutineContext,
          FrameInvalidationCallbacksCompositionLocal provides frameInvalidationCallbacks,
          FrameCompletionCallbacksCompositionLocal provides frameCompletionCallbacks,
          RenderScope provides scope,
          content = { root() },
      )
    }
  }
}
