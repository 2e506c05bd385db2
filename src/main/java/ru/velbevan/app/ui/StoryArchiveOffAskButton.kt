/*
 * Shows a button that brings questions back by setting the shared offAsk state to false.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StoryArchiveOffAskButton(
    private val offAsk: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    TextButton(onClick = { offAsk.value = false }) { Text("Вернуть вопросы") }
  }
}
