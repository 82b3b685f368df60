/*
 * Wraps a shared scroll-state holder so that reads zero out the offset axis the scroll direction
 * does not allow, while writes pass through unchanged. Destructuring gives the filtered value and
 * a setter that writes back through this wrapper.
 */
package elnovia.ui.core

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

internal class ConstrainedScrollState(
    private val scrollDirection: ScrollDirection,
    private val scrollState: MutableState<ScrollState>,
) : MutableState<ScrollState> {
    override var value: ScrollState
        get() = when (scrollDirection) {
            ScrollDirection.HORIZONTAL -> scrollState.value.run {
                copy(position = DpOffset(position.x, 0.dp))
            }
            ScrollDirection.VERTICAL -> scrollState.value.run {
                copy(position = DpOffset(0.dp, position.y))
            }
            ScrollDirection.BOTH -> scrollState.value
        }
        set(value) { scrollState.value = value }

    override fun component1() = value

    /**
     * Created once, so component2 returns the same lambda on every call.
     */
    private val valueSetter = { it: ScrollState -> value = it }

    override fun component2() = valueSetter
}
