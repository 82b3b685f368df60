package elnovia.ui.core

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrain
import androidx.compose.ui.unit.toOffset

import kotlin.math.abs
import kotlin.math.roundToInt

import elnovia.ElnoviaContext
import elnovia.isReadOnly
import elnovia.remember
import elnovia.impl.RTenterScope
import elnovia.impl.RTexitScope
import elnovia.ui.layout.internal.LayoutThunk
import elnovia.ui.layout.internal.NodeWithOverlays
import elnovia.ui.layout.internal.childOverlays
import elnovia.ui.layout.internal.realizeThunk
import elnovia.ui.layout.internal.rememberNode

/**
 * Layout of a scroll container: realizes the content for the visible viewport,
 * clamps the scroll position to the content bounds and wraps the content into
 * a scroll layout node.
 *
 * @param density Density for DP/pixel conversion
 * @param constrainedScrollState Scroll state read for positioning
 * @param contentLayoutThunk Layout thunk of the content
 * @param contentWidth Width of the content
 * @param contentHeight Height of the content
 * @param constraints Incoming layout constraints
 * @param scrollState Scroll state updated with measured sizes and clamped position
 * @param scrollContainerId ID of this container
 */
internal class ScrollLayoutLambda(
    private val density: Density,
    private val constrainedScrollState: MutableState<ScrollState>,
    private val contentLayoutThunk: LayoutThunk,
    private val contentWidth: Int,
    private val contentHeight: Int,
    private val constraints: Constraints,
    private val scrollState: MutableState<ScrollState>,
    private val scrollContainerId: Int,
) : (ElnoviaContext, IntRect) -> NodeWithOverlays {

    override fun invoke(elnovia: ElnoviaContext, viewport: IntRect): NodeWithOverlays {
            // Get current scroll state
            val currentScrollState = constrainedScrollState.value
            // Scroll positions are stored in Dp, so every comparison and clamp below converts to
            // pixels first and rounds. For example, 10.4dp at density 2 is 20.8px, which rounds to
            // 21.
            val positionPx = with(density) {
                currentScrollState.position.toOffset()
            }
            val scrollOffset = IntOffset(positionPx.x.roundToInt(), positionPx.y.roundToInt())

            // Calculate viewport for content realization
            val contentViewport = contentViewport(
                scrollOffset,
                IntSize(contentLayoutThunk.measuredWidth, contentLayoutThunk.measuredHeight),
                IntSize(contentWidth, contentHeight),
                viewport,
            ) ?: run {
                // Nothing visible — use an empty viewport at the scroll position
                val positionPx = with(density) {
                    currentScrollState.position.toOffset()
                }
                // When contentViewport returns null, a zero-size rect at the scroll position is
                // used, so the content is still realized and measured.
                IntRect(
                    offset = IntOffset(positionPx.x.roundToInt(), positionPx.y.roundToInt()),
                    size = IntSize.Zero,
                )
            }

            // Realize content with calculated viewport
            val contentLayoutNodeWithOverlays =
                elnovia.realizeThunk(
                    contentLayoutThunk,
                    contentViewport
                )

            // Measure the viewport size from the realized content size
            val contentSize = contentLayoutNodeWithOverlays.node.size
            // The content keeps its own size, which may exceed the constraints. The constrained
            // size becomes the viewport size, and the difference is the scrollable range.
            val constrainedSize = constraints.constrain(contentSize)
            val contentSizeDp = with(density) {
                DpSize(
                    contentSize.width.toDp(),
                    contentSize.height.toDp()
                )
            }
            val viewportSizeDp = with(density) {
                DpSize(
                    constrainedSize.width.toDp(),
                    constrainedSize.height.toDp(),
                )
            }

            // Clamp scroll position to valid 2D bounds (calculated AFTER realizing content)
            val currentPositionPx = with(density) {
                currentScrollState.position.toOffset()
            }
            val currentPositionInt = IntOffset(currentPositionPx.x.roundToInt(), currentPositionPx.y.roundToInt())
            // Clamping needs the realized content size, so it can only happen after realizeThunk.
            // The content is placed with this offset even when the state write below is skipped.
            val clampedOffset = clampScrollPosition(
                currentPositionInt,
                contentSize,
                constrainedSize,
            )

            // Density used for the last stored content size
            RTenterScope(elnovia, 538)
            // This starts at the current density, so the first pass never rescales. It changes
            // only when a rescale happens below. Each RTenterScope must be matched by RTexitScope.
            var previousDensity by elnovia.remember { mutableStateOf(density) }
            RTexitScope(elnovia)

            // Update ScrollState with measured sizes and corrected scroll
            // position if sizes or position changed
            if (!elnovia.isReadOnly()) {
                // State is only written outside read-only passes.
                val statePositionPx = with(density) {
                    currentScrollState.position.toOffset()
                }
                val positionChanged = IntOffset(statePositionPx.x.roundToInt(), statePositionPx.y.roundToInt()) != clampedOffset
                val sizeChanged = viewportSizeDp != currentScrollState.scrollSize ||
                                 contentSizeDp != currentScrollState.contentSize

                // Writing only on a change avoids a state write on every layout pass.
                if (positionChanged || sizeChanged) {
                    // The state is read again instead of reusing currentScrollState, so any value
                    // set since this pass began is the one adjusted.
                    val latestScrollState = constrainedScrollState.value
                    val latestContentSize = latestScrollState.contentSize

                    // On a density change the position keeps its fraction of the content. For
                    // example, 50dp in 200dp-wide content is 0.25, which becomes 75dp in
                    // 300dp-wide content.
                    val position = if (latestContentSize != null && density != previousDensity) {
                        // Density changed - scale position pro rata
                        previousDensity = density
                        val scaleX = latestScrollState.position.x / latestContentSize.width
                        val scaleY = latestScrollState.position.y / latestContentSize.height
                        latestScrollState.position.copy(
                            x = contentSizeDp.width * scaleX,
                            y = contentSizeDp.height * scaleY
                        )
                    } else {
                        // Normal case - use stored position
                        latestScrollState.position
                    }

                    // Only specified and finite positions are applied
                    val isValidPosition = with(density) {
                        // NaN or infinite values, for instance from a zero content width in the
                        // scaling above, fail these checks, and then nothing is written.
                        position != DpOffset.Unspecified &&
                                abs(position.toOffset().x) <= Float.MAX_VALUE &&
                                abs(position.toOffset().y) <= Float.MAX_VALUE
                    }

                    if (isValidPosition) {
                        // Clamp to valid bounds and update
                        val safePositionPx = with(density) {
                            position.toOffset()
                        }
                        val safePositionInt = IntOffset(safePositionPx.x.roundToInt(), safePositionPx.y.roundToInt())
                        // The position is clamped again because it may have been rescaled or
                        // changed since the first clamp.
                        val safeClampedOffset = clampScrollPosition(
                            safePositionInt,
                            contentSize,
                            constrainedSize,
                        )

                        // The write goes to scrollState, while reads come from
                        // constrainedScrollState. Sizes are stored in Dp so they compare directly
                        // with contentSizeDp and viewportSizeDp on the next pass.
                        scrollState.value = with(density) {
                            latestScrollState.copy(
                                position = safeClampedOffset.toOffset().toDpOffset(),
                                contentSize = DpSize(
                                    contentSize.width.toDp(),
                                    contentSize.height.toDp()
                                ),
                                scrollSize = DpSize(
                                    constrainedSize.width.toDp(),
                                    constrainedSize.height.toDp()
                                )
                            )
                        }
                    }
                }
            }

            // Create scroll layout node
            RTenterScope(elnovia, 539)
            val scrollLayoutNode: ScrollLayoutNode = elnovia.rememberNode(
                constrainedSize,
                ScrollNodeFactory(
                    constrainedSize,
                    scrollContainerId,
                    constrainedScrollState,
                ),
            )
            RTexitScope(elnovia)

            // Add content as child of scroll layout node
            scrollLayoutNode.run {
                // The content is the only child. It is placed at the negated clamped offset:
                // scrolled to (30, 40), it sits at (-30, -40).
                elnovia.SingleChild(contentLayoutNodeWithOverlays.node)
            }
            // Apply negative offset to content placement
            contentLayoutNodeWithOverlays.node.place(IntOffset(-clampedOffset.x, -clampedOffset.y))

            // The content's overlays are passed up with the scroll node.
            return NodeWithOverlays(scrollLayoutNode, childOverlays(contentLayoutNodeWithOverlays))
        }
}
