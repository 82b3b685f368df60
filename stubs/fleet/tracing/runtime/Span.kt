// Stand-in for the maker's tracing library (fleet.tracing.runtime), which is not published:
// a span keeps its name, attributes, children and status.
package fleet.tracing.runtime

import fleet.tracing.SpanInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job

open class Span(info: SpanInfo) {
    val name: String = info.name
    val job: Job? = info.job
    val attributes: MutableMap<String, String> = ConcurrentHashMap(info.attributes)
    val children: MutableList<CompletableSpan> = CopyOnWriteArrayList()

    fun startChild(info: SpanInfo): CompletableSpan = CompletableSpan(info).also { children.add(it) }

    companion object {
        /**
         * The span of code that runs with tracing off.
         */
        val Noop: CompletableSpan = CompletableSpan(SpanInfo("noop", null, false, emptyMap()))
    }
}

class CompletableSpan(info: SpanInfo) : Span(info) {
    @Volatile
    var status: SpanStatus? = null
        private set

    fun complete(status: SpanStatus, cause: Throwable?) {
        this.status = status
    }
}

enum class SpanStatus { Success, Failed }
