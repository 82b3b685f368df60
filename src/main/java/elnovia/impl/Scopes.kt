/*
 * Exposes the composer's replace-group calls under the RT names, and a composition local for the
 * coroutine context that effects read, which fails when nothing provides it.
 */
package elnovia.impl

import androidx.compose.runtime.staticCompositionLocalOf
import elnovia.ElnoviaContext
import kotlin.coroutines.CoroutineContext

/**
 * Opens a group of the composition under [key], so that what is remembered inside keeps its place.
 * Each call is matched by [RTexitScope].
 */
fun RTenterScope(elnovia: ElnoviaContext, key: Int) = elnovia.currentComposer.startReplaceGroup(key)

/**
 * Closes the group opened by the matching RTenterScope. The two must pair up on every path, or the
 * composer's group stack goes out of balance.
 */
fun RTexitScope(elnovia: ElnoviaContext) = elnovia.currentComposer.endReplaceGroup()

/**
 * The coroutine context that the UI's effects run in.
 */
val effectCoroutineContextCompositionLocal =
    staticCompositionLocalOf<CoroutineContext> { error("Effect coroutine context is not provided") }
