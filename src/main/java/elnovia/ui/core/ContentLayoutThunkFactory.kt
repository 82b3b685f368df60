/*
 * Produces a layout thunk for content from a context by calling boundaryLayoutThunk with the
 * stored id, thunk state and constraints.
 */
package elnovia.ui.core

import androidx.compose.ui.unit.Constraints

import elnovia.ElnoviaContext
import elnovia.impl.RTenterScope
import elnovia.impl.RTexitScope
import elnovia.ui.layout.internal.LayoutThunk

internal class ContentLayoutThunkFactory(
    private val contentId: Int,
    private val contentLayoutThunkState: LayoutThunkState,
    private val contentConstraints: Constraints,
) : (ElnoviaContext) -> LayoutThunk {
    override fun invoke(elnovia: ElnoviaContext): LayoutThunk {
        RTenterScope(elnovia, 536)
        val thunk = elnovia.boundaryLayoutThunk(
            contentId,
            contentLayoutThunkState,
            contentConstraints
        )
        // Closes the scope opened just before the call, so each invocation leaves the enter and
        // exit calls paired.
        RTexitScope(elnovia)
        return thunk
    }
}
