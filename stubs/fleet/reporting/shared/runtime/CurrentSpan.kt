// Stand-in for the maker's tracing library (fleet.reporting.shared.runtime), which is not published:
// the span of the running code, kept per thread and carried by coroutines.
package fleet.reporting.shared.runtime

import fleet.tracing.runtime.Span

internal val currentSpanLocal: ThreadLocal<Span> = ThreadLocal.withInitial { Span.Noop }

/**
 * The span of the running code; [Span.Noop] when there is none, that is, with tracing off.
 */
val currentSpan: Span
    get() = currentSpanLocal.get()
