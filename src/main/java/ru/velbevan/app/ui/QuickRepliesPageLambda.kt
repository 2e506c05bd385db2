/*
 * Supplies the save button for a quick reply. It passes q's id, or null when q is null, along with
 * the current sc and tx text to saveQuickReply.
 */
package ru.velbevan.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.QuickReplyItem

private class QuickRepliesPageLambda(
  private val vm: AppViewModel,
  private val q: QuickReplyItem?,
  private val sc: MutableState<String>,
  private val tx: MutableState<String>,
  private val close: () -> Unit,
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
                TextButton(
                  onClick = {
                    vm.saveQuickReply(q?.id, sc.value, tx.value) {
                      // close runs only from saveQuickReply's callback, not directly from the
                      // click.
                      close()
                    }
                  },
                  content = quickReplyButtonContent
                )
              }
}
