// Stand-in for the Compose runtime's logger, which the served runtime does not have: logs through
// java.util.logging.
package androidx.compose.runtime

import java.util.logging.Level
import java.util.logging.Logger

object RuntimeLogger {
    val logger = ErrorLogger(Logger.getLogger("androidx.compose.runtime"))

    class ErrorLogger(private val logger: Logger) {
        fun error(throwable: Throwable, message: String) = logger.log(Level.SEVERE, message, throwable)
    }
}
