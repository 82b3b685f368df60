/*
 * Builds scroll containers on layout thunks. The content is measured with the scroll axis
 * unbounded and kept in a LayoutThunkState. It is then wrapped in a thunk that realizes it inside
 * a composition group of its own. The container's thunk takes the content's measured size clamped
 * to the outer constraints. It hands realization to ScrollLayoutLambda, which receives the content
 * thunk, both measured sizes, the density and the state to write back to. Realization yields a
 * ScrollLayoutNode whose single child is the content's node, and ScrollNodeFactory makes such
 * nodes.
 */
package elnovia.ui.core

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import elnovia.ElnoviaContext
import elnovia.impl.RTenterScope
import elnovia.impl.RTexitScope
import elnovia.ui.layout.internal.LayoutBuilder
import elnovia.ui.layout.internal.LayoutNode
import elnovia.ui.layout.internal.LayoutThunk
import elnovia.ui.layout.internal.realizeThunk

/**
 * A scroll container: lays [content] out free along the scroll axis and gives the container's layout,
 * whose realization shows the part of the content at the position in [scrollState] and writes the
 * sizes and the clamped position back to it.
 */
fun ElnoviaContext.scrollContainer(
    scrollDirection: ScrollDirection,
    scrollState: MutableState<ScrollState>,
    constraints: Constraints,
    density: Density,
    content: LayoutBuilder,
): LayoutThunk {
    // The key is the identity of the state object, not its value, so it stays the same across
    // recompositions as long as the same MutableState is passed.
    val id = System.identityHashCode(scrollState)
    // Only the scroll axis is freed. With outer bounds 0..100 by 0..100, VERTICAL gives the
    // content width 0..100 and height 0..Infinity, while BOTH drops every bound.
    val contentConstraints = when (scrollDirection) {
        ScrollDirection.HORIZONTAL -> constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity)
        ScrollDirection.VERTICAL -> constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity)
        ScrollDirection.BOTH -> Constraints()
    }
    // ContentLayoutThunkStateFactory is invoked with this context to give the content's thunk
    // under the freed constraints, and the state holds it.
    val contentState = LayoutThunkState(ContentLayoutThunkStateFactory(content, contentConstraints)(this))
    val contentThunk = ContentLayoutThunkFactory(id, contentState, contentConstraints)(this)
    // The container is as large as its content allows within the outer constraints, so a 300 by
    // 300 content under a maximum of 100 by 100 gives a 100 by 100 container.
    return LayoutThunk(
        constraints.constrainWidth(contentThunk.measuredWidth),
        constraints.constrainHeight(contentThunk.measuredHeight),
        ScrollLayoutLambda(
            density,
            ConstrainedScrollState(scrollDirection, scrollState),
            contentThunk,
            contentThunk.measuredWidth,
            contentThunk.measuredHeight,
            constraints,
            scrollState,
            id,
        ),
    )
}

/**
 * The layout of a content, kept apart from the layouts that contain it.
 */
class LayoutThunkState(val thunk: LayoutThunk)

/**
 * The layout in [state] bounded by [constraints], realized in a group of its own under [id].
 */
fun ElnoviaContext.boundaryLayoutThunk(id: Int, state: LayoutThunkState, constraints: Constraints): LayoutThunk =
    LayoutThunk(
        constraints.constrainWidth(state.thunk.measuredWidth),
        constraints.constrainHeight(state.thunk.measuredHeight),
    ) { elnovia, viewport ->
        RTenterScope(elnovia, id)
        /**
         * Realizing between enter and exit places what the content remembers in a group keyed by
         * id, so it is found by this key rather than by its position among sibling calls.
         */
        val realized = elnovia.realizeThunk(state.thunk, viewport)
        RTexitScope(elnovia)
        realized
    }

/**
 * The node of a scroll container, with its content as the single child.
 */
class ScrollLayoutNode(
    size: IntSize,
    val scrollContainerId: Int,
    val scrollState: MutableState<ScrollState>,
) : LayoutNode(size) {
    /**
     * Set only through SingleChild and null until it is called; a later call replaces the earlier
     * child.
     */
    var child: LayoutNode? = null
        private set

    fun ElnoviaContext.SingleChild(node: LayoutNode) {
        child = node
    }
}

/**
 * A function object that makes a new ScrollLayoutNode on each call, from the size, id and state it
 * was built with.
 */
internal class ScrollNodeFactory(
    private val size: IntSize,
    private val scrollContainerId: Int,
    private val scrollState: MutableState<ScrollState>,
) : () -> ScrollLayoutNode {
    override fun invoke() = ScrollLayoutNode(size, scrollContainerId, scrollState)
}
