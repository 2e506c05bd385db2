package ru.velbevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.CallInfo

internal class CallsItemsRowContent(private val items: List<CallInfo>, private val vm: AppViewModel) {
    // Row content for the calls list: draws the call at position i.
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items. scope is not used here.
        val c = items[i]
        CallRow(vm, c)
    }
}
