/*
 * Builds the scrollable body of the topic dialog from state the caller owns: a title field, an
 * emoji picker grid, and optional close and delete actions. Edits are written straight into the
 * title and emoji MutableState holders, so the caller reads their current values when it saves.
 * Delete does not act here; it only sets askDelete, leaving confirmation to whatever observes that
 * flag. Close appears only when both a handler and an existing topic are present.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.Topic

private class TopicDialogContent(
    private val onClose: (() -> Unit)?,
    private val topic: Topic?,
    private val onDelete: (() -> Unit)?,
    private val title: MutableState<String>,
    private val emoji: MutableState<String>,
    private val askDelete: MutableState<Boolean>,
    ) : @Composable (() -> Unit) {
    @Composable override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
            // Every change is cut to its first 128 characters, so pasting a 200-character name
            // keeps only the first 128.
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it.take(128) },
                label = { Text("Название темы") },
                singleLine = true,
            )
            Text("Значок", color = C.muted, fontSize = 13.sp)
            // Сетка значков: 8 в ряд; повторный тап снимает выбор.
            for (row in TopicEmojis.chunked(8)) {
                // With 20 emojis, chunked(8) yields rows of 8, 8 and 4, and the last row is simply
                // shorter.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (e in row) {
                        // Each cell is a 32 dp circle, and only the emoji equal to emoji.value
                        // gets the segmentSel background. Deselecting stores an empty string
                        // rather than null.
                        Box(
                            modifier = Modifier.size(32.dp).clip(CircleShape)
                                .background(
                                    if (e == emoji.value) C.segmentSel else Color.Transparent,
                                )
                                .clickable { emoji.value = if (emoji.value == e) "" else e },
                            contentAlignment = Alignment.Center,
                        ) { Text(e, fontSize = 18.sp) }
                    }
                }
            }
            // Закрытие темы — только для существующей темы.
            if (onClose != null && topic != null) {
                // The label follows topic.closed, so a closed topic offers "Открыть тему" and an
                // open one offers closing. The tap calls onClose in both cases.
                Text(
                    if (topic.closed) "Открыть тему" else "Закрыть тему (писать смогут только админы)",
                    color = C.accentText,
                    fontSize = 15.sp,
                    modifier = Modifier.clickable { onClose() }.padding(vertical = 6.dp),
                )
            }
            // Delete is shown for any non-null handler, even when topic is null. The tap only
            // raises askDelete and never calls onDelete itself.
            if (onDelete != null) {
                Text(
                    "Удалить тему",
                    color = C.danger,
                    fontSize = 15.sp,
                    modifier = Modifier.clickable { askDelete.value = true }.padding(vertical = 6.dp),
                )
            }
        }
    }
}
