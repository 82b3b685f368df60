/*
 * Identity function object that returns the given millisecond value unchanged.
 */
package elnovia.ui.core

private object AnimateScrollMillis : (Long) -> Long {
    override fun invoke(millis: Long) = millis
}
