/*
 * Holds every argument of the chat input bar in one object that can itself be invoked as a
 * composable, so the bar can be passed wherever a composable lambda is expected. Invoking it
 * forwards the stored values to chatScreenInputBar, with gifPanel and onSendLong left null unless
 * the caller supplies them.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.TextFieldValue

class ChatScreenInputContent(
    private val onBack: () -> Unit,
    private val onAttach: () -> Unit,
    private val onEmojiPick: (String) -> Unit,
    private val value: TextFieldValue,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val onSend: () -> Unit,
    private val enabled: Boolean,
    private val onTyping: (Boolean) -> Unit,
    private val onVoice: () -> Unit,
    private val onCamera: () -> Unit,
    private val onGallery: () -> Unit,
    private val onSticker: () -> Unit,
    private val onMention: (String) -> Unit,
    private val sending: Boolean,
    private val replyPreview: String?,
    private val maxLength: Int,
    private val minLines: Int,
    private val maxLines: Int,
    private val gifPanel: (@Composable () -> Unit)? = null,
    private val onSendLong: (() -> Unit)? = null,
) : @Composable () -> Unit {
    /**
     * Arguments are passed by position, so their order here must stay in step with
     * chatScreenInputBar's parameter list.
     */
    @Composable
    override fun invoke() = chatScreenInputBar(
        onBack, onAttach, onEmojiPick, value, onValueChange, onSend, enabled,
        onTyping, onVoice, onCamera, onGallery, onSticker, onMention, sending,
        replyPreview, maxLength, minLines, maxLines, gifPanel, onSendLong
    )
}
