/*
 * Hosts a Compose runtime composition that emits no nodes and runs its UI functions with an
 * ElnoviaContext receiver. elnovia() builds a Recomposer and a ControlledComposition over the
 * NoNodes applier, then composes the content at once. The returned Elnovia registers snapshot
 * observers whose work goes through the caller's DrainableUpdateQueue. State changes gathered
 * there reach the composition only when update() is called, and update() then recomposes and
 * applies the result. remember and onDestroy keep values and cleanup code in the composition's
 * slots.
 */
package elnovia

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.cache
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.staticCompositionLocalOf
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The receiver of Elnovia's UI functions: the composition they run in, reached through its composer.
 */
class ElnoviaContext internal constructor(val currentComposer: Composer)

/**
 * Marks a function that takes what it needs from the caller's composition without calling composables.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class OptOutFromScopes

/**
 * The context that frame callbacks run in.
 */
object ClosureContext

/**
 * Takes the updates that state changes cause and runs each where the composition may be touched.
 */
fun interface DrainableUpdateQueue {
    fun enqueue(update: () -> Unit)
}

/**
 * Wraps the run of every callback that the UI registers: event handlers and frame callbacks.
 */
interface CallbackInterceptor {
    fun <T> intercept(block: () -> T): T
}

/**
 * The callback interceptor of the composition; by default callbacks run as they are.
 */
val CallbackInterceptorCompositionLocal = staticCompositionLocalOf<CallbackInterceptor> {
    object : CallbackInterceptor {
        override fun <T> intercept(block: () -> T): T = block()
    }
}

/**
 * A composition of Elnovia UI. State changes that it may read reach the update queue; [update] then
 * recomposes what they invalidated.
 */
class Elnovia internal constructor(
    private val recomposer: Recomposer,
    private val composition: ControlledComposition,
    updateQueue: DrainableUpdateQueue,
) {
    /**
     * Changed state objects not yet handed to the composition; touched only by the queue's updates and
     * [update].
     */
    private val changes = HashSet<Any>()

    /**
     * Each applied snapshot's changed objects are added to the set through the queue, so the
     * applying thread never writes the set itself.
     */
    private val applyObserver = Snapshot.registerApplyObserver { changed, _ ->
        updateQueue.enqueue { changes.addAll(changed) }
    }

    /**
     * A write outside any snapshot is announced where the queue runs its update.
     */
    private val writeObserver = Snapshot.registerGlobalWriteObserver {
        // sendApplyNotifications turns pending global writes into an apply notification, which
        // reaches applyObserver above and so queues the changed objects as well.
        updateQueue.enqueue { Snapshot.sendApplyNotifications() }
    }

    /**
     * Recomposes now, synchronously, what the changes seen so far invalidated.
     */
    fun update() {
        if (changes.isNotEmpty()) {
            // The set is copied before it is cleared, so the composition keeps a set that later
            // changes do not alter.
            composition.recordModificationsOf(changes.toSet())
            changes.clear()
        }
        // Reads during recomposition are recorded, so later writes to those states invalidate the
        // scopes that read them; writes inside the pass are recorded the same way.
        val snapshot = Snapshot.takeMutableSnapshot(composition::recordReadOf, composition::recordWriteOf)
        val recomposed = try {
            // Recompose runs inside the mutable snapshot, and its writes become visible only on
            // apply. check() throws if applying fails, for example on a conflicting write. The
            // finally block disposes the snapshot even when recompose or apply throws.
            snapshot.enter { composition.recompose() }.also { snapshot.apply().check() }
        } finally {
            snapshot.dispose()
        }
        // Changes are applied only when something recomposed. applyChanges is where remember
        // observers such as OnDestroy get their callbacks, and changesApplied closes the pass.
        if (recomposed) {
            composition.applyChanges()
            composition.changesApplied()
        }
    }

    /**
     * Stops watching state and disposes the composition, so that its onDestroy blocks run.
     */
    fun dispose() {
        // The observers are removed before the composition is disposed, so later state changes
        // queue no more work for this composition.
        applyObserver.dispose()
        writeObserver.dispose()
        composition.dispose()
        recomposer.cancel()
    }
}

/**
 * Composes [content] at once and returns the composition.
 */
fun elnovia(updateQueue: DrainableUpdateQueue, content: @Composable ElnoviaContext.() -> Unit): Elnovia {
    // The recomposer gets no dispatcher or frame clock from an empty context; update() recomposes
    // the composition itself.
    val recomposer = Recomposer(EmptyCoroutineContext)
    val composition = ControlledComposition(NoNodes, recomposer)
    return Elnovia(recomposer, composition, updateQueue).also {
        // The Elnovia is constructed before setContent, so its observers already watch the state
        // that the first composition reads. That first pass runs before elnovia() returns.
        composition.setContent { ElnoviaContext(currentComposer).content() }
    }
}

/**
 * Elnovia emits no nodes into the composition: layout runs through layout thunks.
 */
private object NoNodes : AbstractApplier<Unit>(Unit) {
    /**
     * Every tree operation does nothing: the tree is only the Unit root, and what the UI builds
     * lives in layout thunks instead.
     */
    override fun insertTopDown(index: Int, instance: Unit) {}
    override fun insertBottomUp(index: Int, instance: Unit) {}
    override fun remove(index: Int, count: Int) {}
    override fun move(from: Int, to: Int, count: Int) {}
    override fun onClear() {}
}

/**
 * The value that [calculation] gave at this place of the composition the first time it was reached.
 */
fun <T> ElnoviaContext.remember(calculation: () -> T): T = currentComposer.cache(false, calculation)

/**
 * Runs [block] once this place leaves the composition, or the composition is disposed.
 */
fun ElnoviaContext.onDestroy(block: () -> Unit) {
    // The OnDestroy is made once per place, so the block given on the first composition is the one
    // that runs. Blocks passed on later recompositions are dropped.
    remember { OnDestroy(block) }
}

private class OnDestroy(private val block: () -> Unit) : RememberObserver {
    override fun onRemembered() {}
    /**
     * onForgotten covers leaving the composition or its disposal. onAbandoned covers a remembered
     * object whose changes were never applied, so the block runs in both cases.
     */
    override fun onForgotten() = block()
    override fun onAbandoned() = block()
}

/**
 * True while the code runs in a read-only snapshot, where no state may be written.
 */
fun ElnoviaContext.isReadOnly(): Boolean = Snapshot.current.readOnly
