/*
 * Types events and delivers them. An EventType ties an identifier to the type of the event's data,
 * and letIfIs casts an event once its type matches. An EventHandlerRegistry, kept in the coroutine
 * context under its companion key, offers each event to its handlers in registration order and
 * stops at the first one that answers Handled.
 */
package elnovia.windowManagement.api

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The key of a kind of event, whose data is a [T].
 */
open class EventType<T>(val identifier: String)

class Event<T>(val type: EventType<T>, val data: T) {
    val identifier: String
        get() = type.identifier

    /**
     * Types are compared with equals, which EventType leaves as identity, so two EventType objects
     * with the same identifier are different types.
     */
    fun isOfType(type: EventType<*>): Boolean = this.type == type

    override fun toString() = "Event($identifier, $data)"
}

/**
 * [block] of this event when it is of [type], else null.
 */
fun <T, R> Event<*>.letIfIs(type: EventType<T>, block: (Event<T>) -> R): R? =
    @Suppress("UNCHECKED_CAST")
    if (isOfType(type)) block(this as Event<T>) else null

enum class EventHandlerResult { Handled, Unhandled }

fun interface EventHandlerRegistration {
    fun cancel()
}

/**
 * The event handlers of a host, in the order they registered.
 */
class EventHandlerRegistry : AbstractCoroutineContextElement(EventHandlerRegistry) {
    companion object Key : CoroutineContext.Key<EventHandlerRegistry>

    /**
     * Copy-on-write lets handlers register or cancel during a dispatch, even from inside a
     * handler, while that dispatch goes on over the list as it was when it started.
     */
    private val handlers = CopyOnWriteArrayList<(Event<*>) -> EventHandlerResult>()

    fun registerHandler(handler: (Event<*>) -> EventHandlerResult): EventHandlerRegistration {
        handlers.add(handler)
        /**
         * remove takes out one equal handler, so a function registered twice needs two cancels.
         */
        return EventHandlerRegistration { handlers.remove(handler) }
    }

    /**
     * Hands [event] to each handler in order until one answers Handled.
     */
    fun dispatch(event: Event<*>): EventHandlerResult =
        if (handlers.any { it(event) == EventHandlerResult.Handled }) EventHandlerResult.Handled
        else EventHandlerResult.Unhandled
}

/**
 * Throws when the context has no registry, rather than returning null.
 */
val CoroutineContext.eventHandlerRegistry: EventHandlerRegistry
    get() = get(EventHandlerRegistry) ?: error("EventHandlerRegistry is not in the coroutine context")

/**
 * The keyboard modifiers that are held down.
 */
data class ModifiersState(val pressed: Set<Modifier>) {
    enum class Modifier { Shift, Control, Alt, Meta }
}
