/*
 * Builds the "My profile" info rows from the optional current user. Each present field becomes a
 * deferred composable in a list, and the list is then drawn with dividers between entries. Phone
 * and username rows copy their shown text through copy(), which writes the clipboard and then
 * shows a toast.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.User

/** Информационные строки «Мой профиль» (телефон, @username, «О себе», дата рождения). */
internal class MyProfileCardContent(
    private val me: User?,
    private val clipboard: ClipboardManager,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(cardBox: ColumnScope) {
        val phone = me?.phone
        val username = me?.username
        // A blank bio counts as absent, like null, so no empty "О себе" row is drawn.
        val bio = me?.bio?.takeIf { it.isNotBlank() }
        // An empty string from Fmt.birthday, including for a null birthday, is treated as no
        // birthday.
        val birthday = Fmt.birthday(me?.birthday).takeIf { it.isNotEmpty() }

        // Rows are collected first so that dividers go only between rows that are actually shown.
        val lines = mutableListOf<@Composable () -> Unit>()
        if (phone != null) lines += {
            InfoLine(
                phone,
                "Мобильный",
                onCopy = { copy(clipboard, vm, phone) },
            )
        }
        if (username != null) lines += {
            InfoLine(
                "@$username",
                "Имя пользователя",
                onCopy = { copy(clipboard, vm, "@$username") },
            )
        }
        if (bio != null) lines += { InfoLine(bio, "О себе") }
        if (birthday != null) lines += { InfoLine(birthday, "День рождения") }

        // With no user, or no filled fields, a single prompt row is shown instead.
        if (lines.isEmpty()) {
            InfoLine("Расскажите о себе", "Нажмите «Изменить»")
        } else {
            // A divider goes before every row except the first: with phone and birthday, that is
            // two rows and one divider.
            lines.forEachIndexed { idx, line ->
                if (idx > 0) RowDivider(18.dp)
                line()
            }
        }
    }
}

// Копирует строку и сообщает об этом тостом.
private fun copy(manager: ClipboardManager, vm: AppViewModel, s: String) {
    manager.setText(AnnotatedString(s))
    vm.toast("Скопировано")
}
