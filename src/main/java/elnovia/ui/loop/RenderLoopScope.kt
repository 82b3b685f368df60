/*
 * Runs body in a coroutine scope with the broadcast clock as its frame clock, and returns once
 * body and all its children finish.
 */
package elnovia.ui.loop

import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.MonotonicFrameClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun runRenderLoopScope(
  body: suspend CoroutineScope.(RenderLoop, MonotonicFrameClock) -> Unit,
  renderLoop: RenderLoop,
  broadcastFrameClock: BroadcastFrameClock,
): Unit = coroutineScope {
    body(renderLoop, broadcastFrameClock)
  }
