/*
 * Loops forever reading mouse-wheel events and turning each into a delta with the scroll config
 * and the handling policy. An event is consumed when its delta points along the resisted axis or
 * when the wheel callback accepts it. The shared flag records whether the latest nonzero delta was
 * consumed. While the flag is set, a pointer move of more than 5 pixels, or an event that passes
 * the second isScroll check, clears the flag without handling that event.
 */
package elnovia.ui.core

import androidx.compose.foundation.gestures.ScrollConfig
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal suspend fun PointerInputScope.mouseWheelInput(
    consumedLatestRelevantScrollEvent: MutableState<Boolean>,
    scrollConfig: ScrollConfig,
    resistDirection: ScrollDirection?,
    scrollHandlingPolicy: ScrollHandlingPolicy,
    currentOnMouseWheel: State<(Density, Offset) -> Boolean>,
) = awaitPointerEventScope {
    while (true) {
        val scrollEvent: PointerEvent
        // While the flag is set, events are read in the Initial pass, so this handler sees them
        // before descendant nodes do.
        if (consumedLatestRelevantScrollEvent.value) {
            val potentialEvent = awaitPointerEvent(PointerEventPass.Initial)
            if (isScroll(potentialEvent)) {
                scrollEvent = potentialEvent
            } else if (
                // A noticeable pointer move ends the run of consumed scroll events
                potentialEvent.changes.any {
                    (it.previousPositionOnScreen - it.positionOnScreen).getDistance() > 5f
                } || isScroll(potentialEvent, false)
            ) {
                consumedLatestRelevantScrollEvent.value = false
                continue
            } else {
                continue
            }
        } else {
            scrollEvent = awaitScrollEvent()
        }
        val wheelDelta = with(scrollConfig) { calculateMouseWheelScroll(scrollEvent, size) }
        val actualDelta = scrollHandlingPolicy.actualDelta(-wheelDelta.x, -wheelDelta.y)
        // With HORIZONTAL resisted, any vertical component counts as wrong. For example, a delta
        // of (0, 12) is consumed, and the callback is never invoked because of the short-circuit.
        val isWrongDirection = when (resistDirection) {
            null -> false
            ScrollDirection.HORIZONTAL -> actualDelta.y != 0f
            ScrollDirection.VERTICAL -> actualDelta.x != 0f
            ScrollDirection.BOTH -> false
        }
        val shouldConsume = isWrongDirection || currentOnMouseWheel.value(this, actualDelta)
        if (shouldConsume) {
            scrollEvent.changes[0].consume()
        }
        // A zero delta leaves the flag unchanged, so empty wheel events do not end a consumed run.
        if (actualDelta != Offset.Zero) {
            consumedLatestRelevantScrollEvent.value = shouldConsume
        }
    }
}
