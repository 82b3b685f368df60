package elnovia.ui.loop

import fleet.multiplatform.shims.AtomicRef
import java.util.HashMap
import kotlin.jvm.internal.Ref
import kotlinx.collections.immutable.PersistentList
import elnovia.Elnovia
import elnovia.windowManagement.api.WindowManager
import org.jetbrains.skia.Canvas

/**
 * One reconcile pass runs at most two updates, and requests a frame only if late callbacks ask for
 * it.
 */
internal class ReconcileTimeCallback(
  private val frameRequested: Ref.BooleanRef,
  private val elnovia: Elnovia,
  private val frameInvalidationCallbacks: AtomicRef<PersistentList<() -> Boolean>?>,
  private val windowContentDrawers: HashMap<Long, ((Canvas) -> Unit)>,
  private val windowManager: WindowManager,
) : () -> Unit {
  override fun invoke() {
    frameRequested.element = false
    elnovia.update()
    // Run all pending invalidation callbacks and reconcile again if any of them asked for it.
    frameInvalidationCallbacks.getAndSet(null)?.let { invalidationCallbacks ->
      var shouldReconcileAgain = false
      invalidationCallbacks
        .forEach { shouldReconcileAgain = it() || shouldReconcileAgain }
      if (shouldReconcileAgain) {
        elnovia.update()
      }
    }
    // Run callbacks registered in the meantime and request a frame if any of them asked for it.
    frameInvalidationCallbacks.getAndSet(null)?.let { invalidationCallbacks ->
      var shouldRequestFrame = false
      invalidationCallbacks
        .forEach { shouldRequestFrame = it() || shouldRequestFrame }
      if (shouldRequestFrame) {
        requestFrame(this.frameRequested, this.windowContentDrawers, this.windowManager)
      }
    }
  }
}
