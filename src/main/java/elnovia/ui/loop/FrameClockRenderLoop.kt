/*
 * Exposes the render loop's shared frame stream and shuts the loop down. Shutdown runs as one
 * block on the window manager's thread: it cancels the event handler registration, disposes
 * Elnovia, cancels the loop job and drains the dispatcher, and only then joins the job.
 */
package elnovia.ui.loop

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import elnovia.Elnovia
import elnovia.ui.platform.DrainableCoroutineDispatcher
import elnovia.windowManagement.api.EventHandlerRegistration
import elnovia.windowManagement.api.WindowManager

internal class FrameClockRenderLoop(
  private val sharedFrames: MutableSharedFlow<RenderLoop.FrameInfo>,
  private val renderLoopJob: CompletableJob,
  private val windowManager: WindowManager,
  private val drainableDispatcher: DrainableCoroutineDispatcher,
  private val registration: EventHandlerRegistration,
  private val elnovia: Elnovia,
) : RenderLoop {

  override val framesFlow: Flow<RenderLoop.FrameInfo>
    get() = sharedFrames

  override suspend fun stopAndJoin() {
    // NonCancellable lets the whole shutdown finish even if the calling coroutine is cancelled
    // partway through stopping.
    withContext(NonCancellable) {
      renderLoopStopAndJoin(renderLoopJob, windowManager, drainableDispatcher, registration, elnovia)
    }
  }
}

internal suspend fun renderLoopStopAndJoin(
  renderLoopJob: CompletableJob,
  windowManager: WindowManager,
  drainableDispatcher: DrainableCoroutineDispatcher,
  registration: EventHandlerRegistration,
  elnovia: Elnovia,
) {
  windowManager.invokeAndWait {
    registration.cancel()
    elnovia.dispose()
    renderLoopJob.cancel()
    drainableDispatcher.drain()
  }
  // join suspends, so it runs after the blocking window-thread section has returned.
  renderLoopJob.join()
}
