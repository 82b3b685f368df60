/*
 * Splits layout into measuring and realizing. A LayoutBuilder measures content under constraints
 * into a LayoutThunk that knows only its size. Realizing that thunk for a viewport makes the
 * placed LayoutNodes and hands overlays up beside the node. rememberNode keeps a node in the
 * composition until its key changes, so a position set by place stays on the same instance across
 * passes.
 */
package elnovia.ui.layout.internal

import androidx.compose.runtime.cache
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import elnovia.ElnoviaContext

/**
 * A placed piece of the UI with its size in pixels and its position in its parent.
 */
open class LayoutNode(val size: IntSize) {
    /**
     * Set only by place; the parent chooses it. For example, a scroll container puts its content
     * at minus the scroll position.
     */
    var position: IntOffset = IntOffset.Zero
        private set

    fun place(offset: IntOffset) {
        position = offset
    }
}

/**
 * A realized node with the overlay nodes that it passes up to be drawn above the rest.
 */
class NodeWithOverlays(val node: LayoutNode, val overlays: List<LayoutNode>)

fun childOverlays(child: NodeWithOverlays): List<LayoutNode> = child.overlays

/**
 * A measured layout: its size is known, its nodes are made only when it is realized for a viewport,
 * the part of it in view.
 */
class LayoutThunk(
    val measuredWidth: Int,
    val measuredHeight: Int,
    val realize: (ElnoviaContext, IntRect) -> NodeWithOverlays,
)

/**
 * Measures a content under the given constraints.
 */
typealias LayoutBuilder = (ElnoviaContext, Constraints) -> LayoutThunk

fun ElnoviaContext.performLayout(builder: LayoutBuilder, constraints: Constraints): LayoutThunk =
    builder(this, constraints)

fun ElnoviaContext.realizeThunk(thunk: LayoutThunk, viewport: IntRect): NodeWithOverlays =
    thunk.realize(this, viewport)

/**
 * The node that [factory] made at this place of the composition, made again when [key] changes.
 */
fun <N : LayoutNode> ElnoviaContext.rememberNode(key: Any?, factory: () -> N): N =
    currentComposer.cache(currentComposer.changed(key), factory)
