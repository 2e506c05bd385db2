/*
 * Draws a chat action's text inside a row: the delete wording when deleteChat is true, else the
 * clear wording.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class ClearChatLabel(private val deleteChat: Boolean) {
  @Composable
  operator fun RowScope.invoke() {
                  Text(
                    text = if (deleteChat) "Удалить" else "Очистить",
                    color = C.danger
                  )
                }
}
