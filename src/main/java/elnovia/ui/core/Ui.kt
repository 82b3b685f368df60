/*
 * Provides the window that the UI is in to compositions, failing when none is provided, and times
 * the render loop's reconcile pass with a monotonic clock.
 */
package elnovia.ui.core

import androidx.compose.runtime.staticCompositionLocalOf
import elnovia.windowManagement.api.Window
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * The window that the UI is in.
 */
val LocalWindow = staticCompositionLocalOf<Window> { error("Window is not provided") }

/**
 * Times the render loop's reconcile passes.
 */
class RenderPerfMetrics {
    private var reconcileStart: TimeMark? = null

    var lastReconcileDuration: Duration = Duration.ZERO
        private set

    fun startReconcile() {
        reconcileStart = TimeSource.Monotonic.markNow()
    }

    fun endReconcile() {
        // Without an earlier startReconcile the duration is zero, and a second endReconcile
        // measures again from the same old mark.
        lastReconcileDuration = reconcileStart?.elapsedNow() ?: Duration.ZERO
    }
}
