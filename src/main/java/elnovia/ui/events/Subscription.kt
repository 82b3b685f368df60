/*
 * Connects composable event handlers to the event handler registry and ties their lifetime to the
 * composition. subscription wraps each call in a per-event tracing span and the callback
 * interceptor, and turns any thrown exception into a logged Unhandled result. windowSubscription
 * narrows this to window events whose window id matches the current window. onDestroy cancels the
 * registration before it completes the subscription span.
 */
package elnovia.ui.events

import androidx.compose.runtime.Composable
import fleet.reporting.shared.runtime.currentSpan
import fleet.reporting.shared.tracing.span
import fleet.reporting.shared.tracing.withCurrentSpan
import fleet.tracing.SpanInfoBuilder
import fleet.tracing.runtime.CompletableSpan
import fleet.tracing.runtime.Span
import fleet.tracing.runtime.SpanStatus
import elnovia.CallbackInterceptorCompositionLocal
import elnovia.ElnoviaContext
import elnovia.onDestroy
import elnovia.remember
import elnovia.ui.core.LocalWindow
import elnovia.ui.loop.LocalEventHandlerRegistry
import elnovia.windowManagement.api.Event
import elnovia.windowManagement.api.EventHandlerResult
import elnovia.windowManagement.api.letIfIs
import elnovia.windowManagement.extensions.WindowEvent
import java.util.logging.Level
import java.util.logging.Logger

@Composable
fun ElnoviaContext.subscription(eventHandler: (Event<*>) -> EventHandlerResult) {
    // These locals are read here, during composition, because the handler lambda later runs
    // outside of it.
    val eventHandlerRegistry = LocalEventHandlerRegistry.current
    val interceptor = CallbackInterceptorCompositionLocal.current
    val parentSpan = currentSpan
    // A child span lives as long as the subscription; no span is started when tracing is off.
    val subscriptionSpan: CompletableSpan = remember {
        if (parentSpan == Span.Noop) Span.Noop
        else parentSpan.startChild(SpanInfoBuilder("subscription", parentSpan.job, false).build())
    }
    // Kept in remember so that the registration is made once and stays available for cancellation
    // in onDestroy.
    val registration = remember {
        eventHandlerRegistry.registerHandler { event ->
            subscriptionSpan.withCurrentSpan {
                // Exceptions from the interceptor or the handler are caught here, so a failing
                // handler reports Unhandled instead of propagating into dispatch.
                runCatching {
                    // Each event gets its own userEvent span, tagged with the event identifier and
                    // nested under the subscription span.
                    span(
                        "userEvent",
                        {
                            set("event", event.identifier)
                        },
                    ) {
                        interceptor.intercept {
                            eventHandler(event)
                        }
                    }
                }.getOrElse {
                    Subscription.logger.error(it) { "failed handling event $event" }
                    EventHandlerResult.Unhandled
                }
            }
        }
    }
    // Cancelling first stops events from reaching the handler before its span is marked complete.
    onDestroy {
        registration.cancel()
        subscriptionSpan.complete(SpanStatus.Success, null)
    }
}

@Composable
fun ElnoviaContext.windowSubscription(
    eventHandler: (Event<WindowEvent>) -> EventHandlerResult,
) {
    val window = LocalWindow.current
    subscription {
        // When letIfIs returns null, the elvis below reports Unhandled.
        it.letIfIs(WindowEvent) { windowEvent ->
            // Only events addressed to this window reach the handler.
            if (windowEvent.data.windowId == window.id) eventHandler(windowEvent) else EventHandlerResult.Unhandled
        } ?: EventHandlerResult.Unhandled
    }
}

internal object Subscription {
    val logger: Logger = Logger.getLogger(Subscription::class.java.name)
}

/**
 * Uses the Supplier overload of log at SEVERE, so the message is built only if SEVERE is loggable.
 */
internal fun Logger.error(throwable: Throwable, message: () -> String) = log(Level.SEVERE, throwable, message)
