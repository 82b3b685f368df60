/*
 * Holds a scroll container's state in dp, together with the pixel arithmetic behind it: which part
 * of the content a viewport shows after scrolling, and how far a position may go. The sizes stay
 * null until a layout writes them. The conversions between dp and pixel offsets take the density
 * as a context parameter.
 */
package elnovia.ui.core

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * Where a scroll container is scrolled to, and the sizes of its content and of its viewport
 * ([scrollSize]) once it was laid out.
 */
data class ScrollState(
    val position: DpOffset = DpOffset(0.dp, 0.dp),
    val contentSize: DpSize? = null,
    val scrollSize: DpSize? = null,
)

enum class ScrollDirection { HORIZONTAL, VERTICAL, BOTH }

/**
 * The part of the content, in its own coordinates, that [viewport] shows when the content is scrolled
 * by [scrollOffset]; null when no part of it shows.
 */
fun contentViewport(scrollOffset: IntOffset, measuredSize: IntSize, contentSize: IntSize, viewport: IntRect): IntRect? {
    // The viewport is moved into content coordinates by the offset, then cut to both the measured
    // and the content size. A viewport 0,0,100,100 scrolled by 0,50 over a 300 by 300 content
    // gives 0,50,100,150.
    val shown = viewport.translate(scrollOffset)
        .intersect(IntRect(IntOffset.Zero, measuredSize))
        .intersect(IntRect(IntOffset.Zero, contentSize))
    // An empty intersection, such as a viewport lying wholly past the content, gives null rather
    // than an empty rectangle.
    return if (shown.isEmpty) null else shown
}

/**
 * [position] kept, on each axis, from 0 to the content's size less the viewport's.
 */
fun clampScrollPosition(position: IntOffset, contentSize: IntSize, viewportSize: IntSize): IntOffset = IntOffset(
    position.x.coerceIn(0, maxOf(0, contentSize.width - viewportSize.width)),
    position.y.coerceIn(0, maxOf(0, contentSize.height - viewportSize.height)),
)

/**
 * Multiplies each axis by the density: 50 dp at density 2 is 100 px.
 */
context(density: Density)
fun DpOffset.toOffset(): Offset = with(density) { Offset(x.toPx(), y.toPx()) }

/**
 * The inverse conversion: 100 px at density 2 is 50 dp.
 */
context(density: Density)
fun Offset.toDpOffset(): DpOffset = with(density) { DpOffset(x.toDp(), y.toDp()) }
