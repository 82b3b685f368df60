// Stand-in for the maker's tracing library (fleet.tracing), which is not published: what a new span
// is made of.
package fleet.tracing

import kotlinx.coroutines.Job

class SpanInfo(val name: String, val job: Job?, val isScope: Boolean, val attributes: Map<String, String>)

class SpanInfoBuilder(private val name: String, private val job: Job?, private val isScope: Boolean) {
    private val attributes = HashMap<String, String>()

    fun set(key: String, value: String) {
        attributes[key] = value
    }

    fun build(): SpanInfo = SpanInfo(name, job, isScope, attributes.toMap())
}
