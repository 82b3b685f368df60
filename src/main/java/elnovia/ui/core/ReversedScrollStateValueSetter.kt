/*
 * Function object that stores each scroll state it receives into the owner's value.
 */
package elnovia.ui.core

import androidx.compose.runtime.MutableState

private class ReversedScrollStateValueSetter(private val owner: MutableState<ScrollState>) :
    (ScrollState) -> Unit by { it: ScrollState ->
    owner.value = it
}
