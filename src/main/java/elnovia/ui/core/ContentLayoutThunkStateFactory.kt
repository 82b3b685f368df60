/*
 * Produces a layout thunk by running performLayout on the given context with the stored layout
 * builder and constraints.
 */
package elnovia.ui.core

import androidx.compose.ui.unit.Constraints

import elnovia.ElnoviaContext
import elnovia.ui.layout.internal.LayoutBuilder
import elnovia.ui.layout.internal.LayoutThunk
import elnovia.ui.layout.internal.performLayout

internal class ContentLayoutThunkStateFactory(
    private val contentLayoutBuilder: LayoutBuilder,
    private val contentConstraints: Constraints
) : (ElnoviaContext) -> LayoutThunk {
    override fun invoke(elnovia: ElnoviaContext): LayoutThunk {
        // Unlike ContentLayoutThunkFactory, this call is not wrapped in a scope enter and exit.
        return elnovia.performLayout(
            contentLayoutBuilder,
            contentConstraints
        )
    }
}
