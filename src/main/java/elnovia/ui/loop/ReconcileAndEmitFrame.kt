/*
 * Runs one frame of the render loop as a callable object. The callback lists are swapped to null
 * atomically, so each registered callback runs at most once and anything registered while the
 * frame runs waits for a later frame. The measured duration goes to both the completion callbacks
 * and the frames flow.
 */
package elnovia.ui.loop

import androidx.compose.runtime.BroadcastFrameClock
import fleet.multiplatform.shims.AtomicRef
import fleet.reporting.shared.tracing.span
import fleet.reporting.shared.tracing.withCurrentSpan
import fleet.tracing.runtime.Span
import kotlin.jvm.internal.Ref
import kotlin.time.TimeSource
import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.flow.MutableSharedFlow
import elnovia.ClosureContext
import elnovia.Elnovia
import elnovia.ui.core.RenderPerfMetrics
import elnovia.ui.platform.DrainableCoroutineDispatcher
import elnovia.windowManagement.api.WindowManager
import org.jetbrains.skia.Canvas

/**
 * One reconcile pass: sends a frame to the clock, runs the pending invalidation callbacks,
 * processes the frame inside the render loop span, then reports the measured reconcile time
 * to the completion callbacks and the frames flow.
 */

internal class ReconcileAndEmitFrame(
    private val renderPerfMetrics: RenderPerfMetrics,
    private val drainableDispatcher: DrainableCoroutineDispatcher,
    private val frameCompletionCallbacks: AtomicRef<PersistentList<ClosureContext.(RenderLoop.FrameInfo) -> Unit>?>,
    private val framesFlow: MutableSharedFlow<RenderLoop.FrameInfo>,
    private val frameClock: BroadcastFrameClock,
    private val frameInvalidationCallbacks: AtomicRef<PersistentList<() -> Boolean>?>,
    private val renderLoopSpan: Span,
    private val frameRequested: Ref.BooleanRef,
    private val elnovia: Elnovia,
    private val windowContentDrawers: HashMap<Long, (Canvas) -> Unit>,
    private val windowManager: WindowManager,
) : () -> Unit {
  override fun invoke() {
    renderPerfMetrics.startReconcile()
    drainableDispatcher.drain()
    // The mark is taken after the drain, so the reported duration covers the clock send, the
    // invalidation callbacks and the frame span, but not the drain.
    val mark = TimeSource.Monotonic.markNow()
    // Clock timestamps count nanoseconds from initialTimestamp, not from this frame's mark.
    frameClock.sendFrame(initialTimestamp.elapsedNow().inWholeNanoseconds)

    // getAndSet(null) takes the whole pending list in one step. The callbacks' Boolean results are
    // ignored here.
    frameInvalidationCallbacks.getAndSet(null)?.forEach { cb ->
      cb.invoke()
    }

    renderLoopSpan.withCurrentSpan {
      span("frame") {
        ReconcileTimeCallback(frameRequested, elnovia, frameInvalidationCallbacks, windowContentDrawers, windowManager).invoke()
      }
    }

    // For example, a pass that takes 4 ms yields FrameInfo(4_000_000).
    val frameInfo = RenderLoop.FrameInfo(mark.elapsedNow().inWholeNanoseconds)
    frameCompletionCallbacks.getAndSet(null)?.forEach { cb ->
      cb.invoke(ClosureContext, frameInfo)
    }

    // If the shared flow cannot take the value without suspending, tryEmit returns false and this
    // frame's info is not emitted. The result is ignored.
    framesFlow.tryEmit(frameInfo)
    renderPerfMetrics.endReconcile()
  }
}
