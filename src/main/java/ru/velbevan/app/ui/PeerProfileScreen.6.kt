package ru.velbevan.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Attachment
import ru.velbevan.app.Message

// Small state setters and recomposition wrappers that re-invoke the screen and its rows.

private fun setAttachmentState(state: MutableState<Attachment?>, attachment: Attachment) {
    // Writing to a MutableState makes Compose recompose every composable that read it, so the new
    // attachment shows up after the write.
    state.value = attachment
}

private fun setIntegerState(state: MutableState<Int>, integer: Int) {
    // As with the attachment setter, readers of this state recompose after the write.
    state.value = integer
}

@Composable
private fun recomposeFileRow(message: Message, flag: Boolean, flag2: Boolean, fraction: Float, onClick: () -> Unit) {
    FileRow(message, flag, flag2, fraction, onClick)
}

@Composable
private fun recomposeFileRowAgain(message: Message, flag: Boolean, flag2: Boolean, fraction: Float, onClick: () -> Unit) {
    // This body is the same as recomposeFileRow; the two differ only in name, so editing one does
    // not change the other.
    FileRow(message, flag, flag2, fraction, onClick)
}

@Composable
private fun recomposeLinkRow(message: Message, onClick: (String) -> Unit) {
    LinkRow(message, onClick)
}

@Composable
private fun recomposeLinkRowAgain(message: Message, onClick: (String) -> Unit) {
    LinkRow(message, onClick)
}

@Composable
private fun recomposePeerProfileScreen(vm: AppViewModel, index: Int) {
    PeerProfileScreen(vm, index)
}

@Composable
private fun recomposePeerProfileScreenAgain(vm: AppViewModel, index: Int) {
    // Same as recomposePeerProfileScreen; keep both in step by hand.
    PeerProfileScreen(vm, index)
}

@Composable
private fun recomposePeerSection(vm: AppViewModel, index: Int, onClick: () -> Unit, onAttachmentClick: (Attachment) -> Unit, onLinkClick: (String) -> Unit, context: Context) {
    PeerSection(vm, index, onClick, onAttachmentClick, onLinkClick, context)
}

@Composable
private fun recomposePhotoGrid(list: List<Message>, onClick: (Attachment) -> Unit) {
    PhotoGrid(list, onClick)
}

@Composable
private fun recomposeSectionRow(count: Int, title: String, list: List<*>, onClick: () -> Unit) {
    SectionRow(count, title, list, onClick)
}
