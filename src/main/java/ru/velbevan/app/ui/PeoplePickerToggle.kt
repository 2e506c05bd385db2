/*
 * Flips one user's selection in the chosen map, which is keyed by user id.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.MutableState
import ru.velbevan.app.User

/** `onClick` toggle of one person's selection. */
class PeoplePickerToggle(
    private val on: Boolean,
    private val u: User,
    private val chosen: MutableState<Map<Int, User>>,
) : () -> Unit {
    override fun invoke() {
        // The on flag is fixed at construction, and plus and minus produce a new map.
        chosen.value = if (on) chosen.value - u.id else chosen.value + (u.id to u)
    }
}
