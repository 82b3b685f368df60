/*
 * Runs a Compose composition against a window manager and hands the caller a render loop and frame
 * clock for the duration of a suspending body. withRenderLoopAndFrameClock wraps the private
 * setup, which builds a broadcast frame clock whose new awaiters request a redraw, runs the first
 * composition on the main dispatcher, then drains completion callbacks and emits the first
 * FrameInfo. The setup then stores the reconcile step in a shared ref, registers an event handler
 * and runs the body. The frame-requested flag, the window-id map and the two atomic callback lists
 * are shared by the frame clock, update queue, reconcile step and event handler. Composables reach
 * that state through the static locals declared here.
 */
package elnovia.ui.loop

import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.staticCompositionLocalOf

import fleet.multiplatform.shims.AtomicRef
import fleet.reporting.shared.runtime.currentSpan
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.async.handleScope

import kotlin.jvm.internal.Ref
import kotlin.time.TimeSource

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.OptOutFromScopes
import elnovia.CallbackInterceptorCompositionLocal
import elnovia.ui.core.RenderPerfMetrics
import elnovia.ui.platform.DrainableCoroutineDispatcher
import elnovia.windowManagement.api.EventHandlerRegistry
import elnovia.windowManagement.api.WindowManager
import elnovia.windowManagement.api.eventHandlerRegistry
import elnovia.windowManagement.extensions.invokeLater
import elnovia.windowManagement.extensions.invokeLaterAssert
import elnovia.windowManagement.extensions.requestRedraw
import elnovia.windowManagement.extensions.window
import elnovia.windowManagement.extensions.windowManager

import org.jetbrains.skia.Canvas

/**
 * Reading this local without a provider throws, and so does reading every other local declared in
 * this file.
 */
val LocalWindowManager = staticCompositionLocalOf<WindowManager> { error("WindowManager is not provided") }

val LocalEventHandlerRegistry =
    staticCompositionLocalOf<EventHandlerRegistry> { error("EventHandlerRegistry is not provided") }

val LocalRenderPerfMetrics = staticCompositionLocalOf<RenderPerfMetrics> { error("RenderPerfMetrics is not provided") }

val LocalReconcileSync = staticCompositionLocalOf<() -> Unit> { error("Reconcile is not provided") }

val ElnoviaContext.windowManager: WindowManager
  @Composable get() = LocalWindowManager.current

val RenderScope = staticCompositionLocalOf<CoroutineScope> { error("RenderScope is not provided") }

/**
 * Callbacks registered through [tryToInvalidateCurrentFrame].
 */
internal val FrameInvalidationCallbacksCompositionLocal =
    staticCompositionLocalOf<AtomicRef<PersistentList<() -> Boolean>?>> {
      // The list starts as null, which counts as empty. Draining swaps it back to null, so each
      // callback is taken at most once.
      error("Frame invalidation callbacks are not provided")
    }

/**
 * Callbacks registered through [onFrameCompletion].
 */
internal val FrameCompletionCallbacksCompositionLocal =
    staticCompositionLocalOf<
        AtomicRef<PersistentList<(ClosureContext, RenderLoop.FrameInfo) -> Unit>?>> {
      error("Frame completion callbacks are not provided")
    }

internal val LocalWindowContentDrawerRegistry =
    staticCompositionLocalOf<WindowContentDrawerRegistry> {
      error("WindowContentDrawerRegistry is not provided")
    }

/**
 * Registers [f] as a frame invalidation callback, wrapped by the current callback interceptor.
 */
@OptOutFromScopes
fun ElnoviaContext.tryToInvalidateCurrentFrame(f: () -> Boolean = { true }) {
  // Takes the composer's current local map so that the overload below, which needs no composition,
  // can do the work.
  val current = currentComposer.currentCompositionLocalMap
  tryToInvalidateCurrentFrame(current, f)
}

fun tryToInvalidateCurrentFrame(compositionLocalMap: CompositionLocalMap, f: () -> Boolean) {
  val interceptor = compositionLocalMap.get(CallbackInterceptorCompositionLocal)

  val callbacks = compositionLocalMap[FrameInvalidationCallbacksCompositionLocal]

  // The update function is pure, so a retry after a lost race rebuilds the same list. Each call
  // appends a new entry, and registering the same f twice keeps both.
  callbacks.updateAndGet { list ->
    val callback: () -> Boolean = { interceptor.intercept { f() } }
    (list ?: persistentListOf()).add(callback)
  }
}

@Composable
fun ElnoviaContext.onFrameCompletion(block: (ClosureContext, RenderLoop.FrameInfo) -> Unit) {
  val interceptor = CallbackInterceptorCompositionLocal.current
  val frameCompletionCallbacks = FrameCompletionCallbacksCompositionLocal.current
  // Works like tryToInvalidateCurrentFrame, but reads the locals through composition, so it can
  // only be called from a composable.
  frameCompletionCallbacks.updateAndGet { list ->
    val callback: (ClosureContext, RenderLoop.FrameInfo) -> Unit = { closureContext, frameInfo ->
      interceptor.intercept { block(closureContext, frameInfo) }
    }
    (list ?: persistentListOf())
        .add(callback)
  }
}

/**
 * The synchronous variant returns Unit, so the body's result passes out through a captured var.
 */
suspend fun <T> withRenderLoopAndFrameClock(root: @Composable (ElnoviaContext) -> Unit, body: suspend CoroutineScope.() -> T): T? {
  return spannedScope("withRenderLoop") {
    handleScope {
      var result: T? = null
      withRenderLoopAndFrameClockSync(root) { _, _ ->
        result = body()
      }
      result
    }
  }
}

internal val initialTimestamp = TimeSource.Monotonic.markNow()

private suspend fun withRenderLoopAndFrameClockSync(
    root: @Composable (ElnoviaContext) -> Unit,
    body: suspend CoroutineScope.(RenderLoop, MonotonicFrameClock) -> Unit,
) {
  spannedScope("renderLoop") {
    val windowManager = coroutineContext.windowManager
    val eventHandlerRegistry = coroutineContext.eventHandlerRegistry
    val renderPerfMetrics = RenderPerfMetrics()

    // Window ids map to their drawers. The drawer registry, update queue, requestFrame, reconcile
    // step and event handler all share this map.
    val windowsById = HashMap<Long, (Canvas) -> Unit>()
    val windowContentDrawerRegistry: WindowContentDrawerRegistry =
        windowContentDrawerRegistry(windowsById)

    // requestFrame only acts while this flag is false and then raises it. Repeated new awaiters
    // therefore lead to a single redraw request.
    val frameRequested = Ref.BooleanRef()
    val updateQueue = WindowDrainableUpdateQueue(windowManager, frameRequested, windowsById)
    val frameClock =
        BroadcastFrameClock(
            onNewAwaiters = {
              requestFrame(frameRequested, windowsById, windowManager)
            },
        )

    val renderLoopJob = Job()
    val effectsDispatcher = Dispatchers.Main

    val sideEffectDispatcher = DrainableCoroutineDispatcher(effectsDispatcher)

    // Effects run on the drainable dispatcher under a SupervisorJob that is a child of
    // renderLoopJob. A failing effect therefore does not cancel its sibling effects or
    // renderLoopJob.
    val effectCoroutineContext =
        coroutineContext +
            frameClock +
            sideEffectDispatcher +
            SupervisorJob(renderLoopJob) +
            CoroutineName("EffectCoroutineContextCompositionLocal")

    // Created empty so that the first composition can receive it. It is filled only after that
    // composition, by the ReconcileAndEmitFrame assignment below.
    val reconcile = Ref.ObjectRef<() -> Unit>()

    val frameInvalidationCallbacks =
        AtomicRef<PersistentList<() -> Boolean>?>(null)

    val frameCompletionCallbacks =
        AtomicRef<PersistentList<(ClosureContext, RenderLoop.FrameInfo) -> Unit>?>(null)

    val (elnovia, initialCompositionDuration) =
        withContext(Dispatchers.Main.immediate + frameClock) {
          renderLoopFrame(sideEffectDispatcher,
                          updateQueue,
                          windowManager,
                          renderPerfMetrics,
                          eventHandlerRegistry,
                          windowContentDrawerRegistry,
                          effectCoroutineContext,
                          frameInvalidationCallbacks,
                          frameCompletionCallbacks,
                          root,
                          reconcile)
        }

    // Replay 1 with no extra buffer and DROP_OLDEST means tryEmit never fails, and a new collector
    // sees only the latest frame.
    val framesFlow = MutableSharedFlow<RenderLoop.FrameInfo>(1, 0, BufferOverflow.DROP_OLDEST)
    val initialFrameInfo = RenderLoop.FrameInfo(initialCompositionDuration.inWholeNanoseconds)
    // Callbacks registered during the first composition run once with its duration.
    // getAndSet(null) makes later registrations start a fresh list.
    frameCompletionCallbacks
        .getAndSet(null)
        ?.forEach {
          it.invoke(ClosureContext, initialFrameInfo)
        }
    framesFlow.tryEmit(initialFrameInfo)

    val renderLoopSpan = currentSpan
    reconcile.element = ReconcileAndEmitFrame(
      renderPerfMetrics,
      sideEffectDispatcher,
      frameCompletionCallbacks,
      framesFlow,
      frameClock,
      frameInvalidationCallbacks,
      renderLoopSpan,
      frameRequested,
      elnovia,
      windowsById,
      windowManager
    )

    // The handler is registered only after reconcile.element is set, so events it handles find the
    // reconcile step in place.
    val registeredHandler = eventHandlerRegistry.registerHandler(
      RenderEventHandler(
        windowsById,
        reconcile,
        windowManager,
        renderPerfMetrics
      )
    )

    val renderLoop = FrameClockRenderLoop(
      framesFlow,
      renderLoopJob,
      windowManager,
      sideEffectDispatcher,
      registeredHandler,
      elnovia
    )

    // The loop is stopped on every exit path: a failure or cancellation in the body stops it
    // before rethrowing, and a normal return stops it afterwards. coroutineScope first waits for
    // children launched by the body.
    try {
      coroutineScope {
        body(renderLoop, frameClock)
      }
    } catch (e: Throwable) {
      renderLoop.stopAndJoin()
      throw e
    }

    renderLoop.stopAndJoin()
  }
}

suspend fun WindowManager.invokeAndWait(block: () -> Unit) {
  val job = CompletableDeferred<Unit>()
  // Suspends until block has run on the event loop. The job completes whether block returns or
  // throws, so await cannot hang once block has run, and rethrows what block threw.
  invokeLaterAssert {
    try {
      block()
      job.complete(Unit)
    } catch (t: Throwable) {
      job.completeExceptionally(t)
    }
  }
  job.await()
}

internal fun requestFrame(
    frameRequested: Ref.BooleanRef,
    windowsById: MutableMap<Long, (Canvas) -> Unit>,
    windowManager: WindowManager
) {
  // The flag stays raised here, so further calls do nothing until some other holder of the shared
  // ref lowers it.
  if (!frameRequested.element) {
    frameRequested.element = true

    // Ids with no live window are dropped. For example, with keys {1, 2} and only window 1 open,
    // only window 1 is asked to redraw.
    val windows = windowsById.keys.mapNotNull {
      windowManager.window(it)
    }

    if (windows.isNotEmpty()) {
      windows.forEach {
        it.requestRedraw()
      }
    } else {
      // no window to redraw: schedule an empty task on the event loop instead
      windowManager.invokeLater {}
    }
  }
}

/**
 * A running render loop: the frames it reports, and its stop.
 */
interface RenderLoop {
  val framesFlow: Flow<FrameInfo>

  /**
   * Stops the loop and returns once its handler is unregistered, its composition disposed and its
   * effects have ended.
   */
  suspend fun stopAndJoin()

  /**
   * One reported frame: the time that composing or reconciling it took.
   */
  data class FrameInfo(val durationNanos: Long)
}
