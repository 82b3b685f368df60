/*
 * Tests scrollContainer in a real composition whose update queue runs each update at once. A 300
 * by 300 content sits in a container limited to 100 by 100, realized for the viewport 0,0,100,100
 * during composition. Each test seeds the ScrollState, composes, and checks the container node,
 * the content's position and what was written back to the state. It also covers a density change
 * and a pass inside a read-only snapshot.
 */
package elnovia.ui.core

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import elnovia.Elnovia
import elnovia.elnovia
import elnovia.ui.layout.internal.LayoutNode
import elnovia.ui.layout.internal.LayoutThunk
import elnovia.ui.layout.internal.NodeWithOverlays
import elnovia.ui.layout.internal.realizeThunk
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ScrollContainerTest {
    private val contentNode = LayoutNode(IntSize(300, 300))
    private val state = mutableStateOf(ScrollState())
    /**
     * The density is a state read during composition, so changing it recomposes the container.
     */
    private val density = mutableStateOf(Density(1f))
    private lateinit var realized: NodeWithOverlays
    private var composition: Elnovia? = null

    @AfterEach
    fun dispose() {
        composition?.dispose()
    }

    private fun compose(direction: ScrollDirection = ScrollDirection.VERTICAL, readOnly: Boolean = false) =
        elnovia({ it() }) {
            val thunk = scrollContainer(direction, state, Constraints(maxWidth = 100, maxHeight = 100), density.value) { _, _ ->
                LayoutThunk(300, 300) { _, _ -> NodeWithOverlays(contentNode, emptyList()) }
            }
            // When asked for, a read-only snapshot makes the realization run where no state may be
            // written.
            val snapshot = if (readOnly) Snapshot.takeSnapshot() else null
            // The thunk is realized inside the composable, since the container's realization opens
            // composer groups.
            realized = snapshot?.enter { realizeThunk(thunk, IntRect(0, 0, 100, 100)) } ?: realizeThunk(thunk, IntRect(0, 0, 100, 100))
            // Disposing ends the read-only snapshot; it has nothing to apply.
            snapshot?.dispose()
        }.also { composition = it }

    @Test
    fun `the container shows its content at minus the scroll position and stores the sizes`() {
        state.value = ScrollState(DpOffset(0.dp, 50.dp))
        compose()
        val node = realized.node as ScrollLayoutNode
        assertEquals(IntSize(100, 100), node.size)
        assertEquals(contentNode, node.child)
        // Scrolled by 50 dp at density 1, the content is placed 50 px up.
        assertEquals(IntOffset(0, -50), contentNode.position)
        // The write-back adds the content size of 300 by 300 and the viewport size of 100 by 100,
        // both in dp.
        assertEquals(ScrollState(DpOffset(0.dp, 50.dp), DpSize(300.dp, 300.dp), DpSize(100.dp, 100.dp)), state.value)
    }

    @Test
    fun `a horizontal container reads y as 0 and clamps a position past the end`() {
        state.value = ScrollState(DpOffset(500.dp, 20.dp))
        compose(ScrollDirection.HORIZONTAL)
        // Horizontal ignores the y of 20 and clamps the x of 500 to 300 - 100 = 200, so the
        // content is placed at -200.
        assertEquals(IntOffset(-200, 0), contentNode.position)
        // The clamped position is also written back in dp.
        assertEquals(DpOffset(200.dp, 0.dp), state.value.position)
    }

    @Test
    fun `after a density change the position keeps its fraction of the content`() {
        state.value = ScrollState(DpOffset(0.dp, 50.dp))
        val elnovia = compose()
        // At density 2 the 300 px content measures 150 dp and the viewport 50 dp, and the position
        // goes from 50 to 25 dp, staying at a sixth of the content.
        density.value = Density(2f)
        // The write outside a snapshot reaches the change set at once through the immediate queue,
        // and update() then recomposes with the new density.
        elnovia.update()
        assertEquals(ScrollState(DpOffset(0.dp, 25.dp), DpSize(150.dp, 150.dp), DpSize(50.dp, 50.dp)), state.value)
    }

    @Test
    fun `a read-only pass writes nothing`() {
        state.value = ScrollState(DpOffset(0.dp, 500.dp))
        compose(readOnly = true)
        // Placement still clamps 500 to a position of -200 px, but the state keeps the position it
        // was given and gets no sizes.
        assertEquals(IntOffset(0, -200), contentNode.position)
        assertEquals(ScrollState(DpOffset(0.dp, 500.dp)), state.value)
    }
}
