/*
 * Supplies the keyboard modifier state to composables through a static composition local; when
 * nothing is provided, no modifiers are held.
 */
package elnovia.ui.events

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import elnovia.windowManagement.api.ModifiersState

val LocalKeyboardModifiers: ProvidableCompositionLocal<State<ModifiersState>> = staticCompositionLocalOf { mutableStateOf(ModifiersState(emptySet())) }
