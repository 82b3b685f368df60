/*
 * A coroutine dispatcher whose tasks wait in one queue shared by its delegate and by explicit
 * drain calls. Pending coroutine work can therefore be flushed synchronously without running any
 * task twice.
 */
package elnovia.ui.platform

import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Queues its tasks and runs them, in order, either when [delegate] gets to them or at [drain],
 * whichever comes first; each runs once.
 */
class DrainableCoroutineDispatcher(private val delegate: CoroutineDispatcher) : CoroutineDispatcher() {
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        tasks.add(block)
        // Every task asks the delegate for one drain, and that drain runs everything queued, so
        // later drains may find the queue empty and return at once.
        delegate.dispatch(context, Runnable { drain() })
    }

    /**
     * Runs the queued tasks now, on the calling thread.
     */
    fun drain() {
        // poll removes a task before it runs, so each task runs once even with concurrent drains.
        // A task that throws stops the drain and leaves the rest queued.
        while (true) {
            (tasks.poll() ?: return).run()
        }
    }
}
