/*
 * Identity function object that returns the given millisecond value unchanged.
 */
package elnovia.ui.core

private object AnimateScrollStartTime : (Long) -> Long {
    override fun invoke(millis: Long) = millis
}
