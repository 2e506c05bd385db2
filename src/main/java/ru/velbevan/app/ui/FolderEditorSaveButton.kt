/*
 * Draws the folder editor's top-bar done action, greyed and unclickable unless canSave is true; a
 * tap saves the edited folder through the view model with its title trimmed. TopBar is a RowScope
 * extension, so it must be called inside a Row.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.ChatFolder

internal class FolderEditorSaveButton(
    private val canSave: Boolean,
    private val vm: AppViewModel,
    private val f: MutableState<ChatFolder>,
) {
    @Composable
    fun RowScope.TopBar() {
        val color = if (canSave) C.accentText else C.muted
        // The remembered click lambda is rebuilt only when vm or f change, and it reads f.value at
        // click time, so the latest edits are saved.
        Text(
            "Готово",
            color = color,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(RoundedCornerShape(10.dp))
                .clickable(enabled = canSave, onClick = remember(vm, f) { { vm.saveFolder(f.value.copy(title = f.value.title.trim())) } })
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}
