/*
 * Supports wheel scrolling in Compose pointer input. A scroll event is recognised by its type and,
 * unless asked otherwise, only while none of its changes is consumed. A suspending wait skips
 * every other event. A policy maps the already negated wheel delta to the delta that is applied.
 */
package elnovia.ui.core

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Turns a wheel delta, already negated, into the delta that scrolling applies.
 */
fun interface ScrollHandlingPolicy {
    fun actualDelta(dx: Float, dy: Float): Offset

    companion object {
        /**
         * Passes both axes through unchanged, so (0, -64) stays (0, -64).
         */
        val Default = ScrollHandlingPolicy { dx, dy -> Offset(dx, dy) }
    }
}

/**
 * True for a scroll event; with [unconsumedOnly], only while none of its changes is consumed.
 */
fun isScroll(event: PointerEvent, unconsumedOnly: Boolean = true): Boolean =
    event.type == PointerEventType.Scroll && (!unconsumedOnly || event.changes.none { it.isConsumed })

/**
 * Waits, in the Main pass, for the next scroll event that nothing has consumed.
 */
suspend fun AwaitPointerEventScope.awaitScrollEvent(): PointerEvent {
    while (true) {
        val event = awaitPointerEvent()
        // Other events, and scroll events with a consumed change, are skipped, so the loop returns
        // only an unconsumed scroll event.
        if (isScroll(event)) return event
    }
}

/**
 * Where the pointer is. Pointer input gives positions in the element only, which stand for the screen's
 * while the element keeps its place.
 */
val PointerInputChange.positionOnScreen: Offset
    get() = position

val PointerInputChange.previousPositionOnScreen: Offset
    get() = previousPosition
