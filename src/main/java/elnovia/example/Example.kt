/*
 * Runs the headless window manager, with its event handler registry, as the coroutine context of a
 * render loop that composes one window's content. The content reads a color state, registers a
 * drawer that clears the canvas to that color, and reports each color it drew on a channel. The
 * loop's block switches the state to blue and waits until a blue drawing has been reported. After
 * that, the window's surface is encoded to PNG and written to the file.
 */
package elnovia.example

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import elnovia.ui.core.LocalWindow
import elnovia.ui.events.windowSubscription
import elnovia.ui.loop.withRenderLoopAndFrameClock
import elnovia.ui.loop.windowContent
import elnovia.windowManagement.api.EventHandlerResult
import elnovia.windowManagement.headless.HeadlessWindowManager
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Color
import org.jetbrains.skia.EncodedImageFormat

/**
 * Draws a window's content from a state on the headless window manager, changes the state, and
 * writes the redrawn window to the PNG file named by the first argument.
 */
fun main(args: Array<String>) {
    val png = File(args.firstOrNull() ?: error("usage: Example <png path>"))
    val windowManager = HeadlessWindowManager()
    val window = windowManager.createWindow(160, 90)
    val color = mutableStateOf(Color.RED)
    // Unlimited capacity means trySend from the drawer always succeeds, without suspending or
    // dropping a color.
    val painted = Channel<Int>(Channel.UNLIMITED)
    // The manager and its registry together form the context, so code run under it can find both.
    runBlocking(windowManager + windowManager.eventHandlerRegistry) {
        withRenderLoopAndFrameClock({ elnovia ->
            CompositionLocalProvider(LocalWindow provides window) {
                // Reading the state during composition makes a later write recompose this place,
                // which registers a drawer capturing the new color.
                val fill = color.value
                elnovia.windowContent { canvas ->
                    canvas.clear(fill)
                    painted.trySend(fill)
                }
                elnovia.windowSubscription { event ->
                    println("window ${event.data.windowId} got a redraw event: ${event.data.redraw}")
                    EventHandlerResult.Unhandled
                }
            }
        }) {
            color.value = Color.BLUE
            // Red drawings may be reported before the first blue one, so colors are taken until
            // blue shows up.
            while (painted.receive() != Color.BLUE) continue
            println("window ${window.id} was painted blue")
        }
    }
    // The image is taken only after runBlocking has returned, when the blue drawing has already
    // been reported.
    png.writeBytes(window.surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    println("wrote $png")
}
