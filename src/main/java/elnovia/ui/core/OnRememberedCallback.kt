/*
 * Calls onRemembered on a remembered object through a plain function value, so it can be passed
 * wherever a callback is expected, and logs any failure through the runtime's logger.
 */
package elnovia.ui.core

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

/**
 * The cast and the callback run inside the try, so a failure of either is logged rather than
 * thrown.
 */
private class OnRememberedCallback(private val remembered: Any) : () -> Unit {
    override fun invoke() {
        try {
            (remembered as RememberObserver).onRemembered()
        } catch (throwable: Throwable) {
            RuntimeLogger.logger.error(throwable, "Failed to call onRemembered on $remembered")
        }
    }
}
