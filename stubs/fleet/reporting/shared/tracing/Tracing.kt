// Stand-in for the maker's tracing library (fleet.reporting.shared.tracing), which is not published:
// runs code in a span of its own, or with a given span as the current one.
package fleet.reporting.shared.tracing

import fleet.reporting.shared.runtime.currentSpan
import fleet.reporting.shared.runtime.currentSpanLocal
import fleet.tracing.SpanInfoBuilder
import fleet.tracing.runtime.CompletableSpan
import fleet.tracing.runtime.Span
import fleet.tracing.runtime.SpanStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * Runs [body] with this span as [currentSpan], then restores the previous one.
 */
fun <T> Span.withCurrentSpan(body: () -> T): T {
    val previous = currentSpanLocal.get()
    currentSpanLocal.set(this)
    try {
        return body()
    } finally {
        currentSpanLocal.set(previous)
    }
}

/**
 * Runs [body] in a child span of [currentSpan] named [name], completed with Success or, when body
 * throws, Failed. With tracing off, body runs alone.
 */
fun <T> span(name: String, info: SpanInfoBuilder.() -> Unit = {}, body: () -> T): T {
    val parent = currentSpan
    if (parent == Span.Noop) return body()
    val child = parent.startChild(SpanInfoBuilder(name, parent.job, false).apply(info).build())
    return child.completing { child.withCurrentSpan(body) }
}

/**
 * Runs [body] in a coroutine scope whose coroutines see a child span of [currentSpan] named [name].
 */
suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T {
    val parent = currentSpan
    if (parent == Span.Noop) return coroutineScope(body)
    val child = parent.startChild(SpanInfoBuilder(name, currentCoroutineContext()[Job], true).build())
    return child.completing { withContext(currentSpanLocal.asContextElement(child), body) }
}

private inline fun <T> CompletableSpan.completing(body: () -> T): T =
    try {
        body().also { complete(SpanStatus.Success, null) }
    } catch (t: Throwable) {
        complete(SpanStatus.Failed, t)
        throw t
    }
