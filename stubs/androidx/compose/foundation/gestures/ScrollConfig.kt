// Stand-in for Compose foundation's scroll config, which foundation keeps internal: turns a mouse
// wheel event into a scroll distance in pixels.
package androidx.compose.foundation.gestures

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

interface ScrollConfig {
    fun Density.calculateMouseWheelScroll(event: PointerEvent, bounds: IntSize): Offset
}

/**
 * Scrolls 64dp for each unit of wheel rotation, whatever the bounds.
 */
object LinearScrollConfig : ScrollConfig {
    override fun Density.calculateMouseWheelScroll(event: PointerEvent, bounds: IntSize): Offset =
        event.changes.fold(Offset.Zero) { sum, change -> sum + change.scrollDelta } * 64.dp.toPx()
}
