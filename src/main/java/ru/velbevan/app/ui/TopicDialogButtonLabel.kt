/*
 * Picks the confirm button's text: "Создать" when no topic is given, otherwise "Сохранить" for an
 * existing one.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.Topic

private class TopicDialogButtonLabel(
    private val topic: Topic?,
    ) {
    @Composable operator fun invoke(rowScope: RowScope) {
        Text(if (topic == null) "Создать" else "Сохранить")
    }
}
