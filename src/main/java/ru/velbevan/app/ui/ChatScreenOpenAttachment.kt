/*
 * Forwards each attachment it is given to openAttachment, along with the view model and the
 * playing and viewing state holders it captured.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.MutableState
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Attachment

class ChatScreenOpenAttachment(private val vm: AppViewModel, private val playing: MutableState<Attachment?>, private val viewing: MutableState<Attachment?>) : (Attachment) -> Unit {
    override fun invoke(it: Attachment) {
        openAttachment(vm, playing, viewing, it)
    }

}
