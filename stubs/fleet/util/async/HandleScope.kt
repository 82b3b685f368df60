// Stand-in for the maker's coroutine utilities (fleet.util.async), which are not published.
package fleet.util.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Runs [body] in a scope that returns once body and every coroutine it launched have finished.
 */
suspend fun <T> handleScope(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
