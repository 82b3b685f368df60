/*
 * Queues UI updates on the window manager's dispatch thread and requests a frame for each one.
 * Updates from other threads are posted with invokeLater. An update that arrives with no drain
 * active starts one, and updates enqueued during that drain are appended and run in FIFO order, so
 * nested enqueues never recurse.
 */
package elnovia.ui.loop

import kotlin.jvm.internal.Ref
import elnovia.DrainableUpdateQueue
import elnovia.windowManagement.api.WindowManager
import elnovia.windowManagement.extensions.invokeLater
import elnovia.windowManagement.extensions.isDispatchThread
import org.jetbrains.skia.Canvas

class WindowDrainableUpdateQueue(
  private val windowManager: WindowManager,
  private val frameRequested: Ref.BooleanRef,
  private val windowContentDrawers: HashMap<Long, (Canvas) -> Unit>,
) : DrainableUpdateQueue {
  /**
   * Non-null only while withDrainedUpdates is draining, so null means no drain is active.
   */
  private var scheduledUpdates: ArrayDeque<() -> Unit>? = null

  override fun enqueue(update: () -> Unit) {
    if (isDispatchThread(windowManager)) {
      requestFrameAndSchedule(update)
    } else {
      windowManager.invokeLater {
        requestFrameAndSchedule(update)
      }
    }
  }

  fun <T> withDrainedUpdates(block: () -> T): T =
    if (scheduledUpdates == null) {
      scheduledUpdates = ArrayDeque()
      try {
        val result = block()
        // The condition is checked again on each pass because updates run here may append more.
        while (scheduledUpdates!!.isNotEmpty()) {
          scheduledUpdates!!.removeFirst()()
        }
        result
      } finally {
        scheduledUpdates = null
      }
    } else {
      // A drain is already active, so block runs directly and the outer drain handles anything it
      // queues.
      block()
    }

  private fun requestFrameAndSchedule(update: () -> Unit) {
    requestFrame(frameRequested, windowContentDrawers, windowManager)
    if (scheduledUpdates == null) {
      withDrainedUpdates(update)
    } else {
      scheduledUpdates!!.addLast(update)
    }
  }
}
