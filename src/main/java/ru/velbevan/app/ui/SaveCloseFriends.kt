/*
 * Copies the chosen ids, awaits vm.saveCloseFriends with them, then clears closeFriendsOpen. If
 * saving throws, the flag stays set.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.velbevan.app.AppViewModel

private suspend fun saveCloseFriendsAndClose(vm: AppViewModel, chosen: SnapshotStateList<Int>) {
    val ids = chosen.toList()
    vm.saveCloseFriends(ids)
    vm.closeFriendsOpen = false
}
