/*
 * Shows a full-screen comment thread for one post, with all data taken from AppViewModel:
 * commentsPost picks the open post, commentsPage holds the loaded post and its comments, and me
 * identifies the current user. While commentsPage is null a spinner is shown. Once it is loaded, a
 * LazyColumn shows a post card with a caption, then one CommentRow per comment. A bottom bar keeps
 * the draft in local state and passes it to vm.sendComment. CommentRow sets each row's side,
 * avatar and colours from whether the sender is the current user.
 */
package ru.velbevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Message
import ru.velbevan.app.R
import ru.velbevan.app.User
import ru.velbevan.app.previewText

/** Экран комментариев к посту. */
@Composable
fun CommentsScreen(vm: AppViewModel) {
    // With no open post the screen emits nothing and returns, so everything below can treat open
    // as non-null.
    val open = vm.commentsPost ?: return
    // Only the first component of the open post is taken, as the channel id used for the chat
    // title and member names.
    val (channelId) = open
    val data = vm.commentsPage
    val context = LocalContext.current
    val myId = vm.me?.id
    // The draft lives in plain remembered state, not rememberSaveable, so it is kept across
    // recompositions but not across configuration changes.
    var input by remember { mutableStateOf("") }
    val list = rememberLazyListState()

    // System back closes the comments through the view model, the same call the top bar's back
    // arrow makes.
    BackHandler { vm.closeComments() }

    // Keyed on the comment count, so this reruns when the page loads or the count changes. Index
    // count is the last comment because index 0 is the post item: with 3 comments they sit at
    // indices 1 to 3. Null data yields 0, and no scroll happens.
    LaunchedEffect(data?.comments?.size) {
        val count = data?.comments?.size ?: 0
        if (count > 0) list.animateScrollToItem(count)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg),
    ) {
        // "Комментарии" is used both before loading and for an empty list. Only a non-zero count
        // goes through commentsWord.
        TopBar(
            title = data?.comments?.let { if (it.size == 0) "Комментарии" else commentsWord(it.size) } ?: "Комментарии",
            onBack = { vm.closeComments() },
        )
        HorizontalDivider(color = C.hair)

        // weight(1f) gives this area all the height left between the top bar and the input bar.
        // The wallpaper fills it behind the list.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            ChatWallpaper(Modifier.matchParentSize())
            // A null page means the data has not loaded yet.
            if (data == null) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = C.accent,
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = list,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The post card and its caption form one item with the fixed key "post". It
                    // always stays at index 0, which the scroll effect above relies on.
                    item(key = "post") {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(C.card)
                                .padding(14.dp),
                        ) {
                            // The channel name comes from vm.chats. If that channel is not in the
                            // map, an empty string is shown.
                            Text(
                                vm.chats[channelId]?.let { vm.chatTitle(it) } ?: "",
                                color = C.accentText,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // When the post text is empty, previewText supplies the text. Links
                            // inside it open through openLink with the current context.
                            Text(
                                richText(
                                    data.post.text.ifEmpty { data.post.previewText() },
                                    C.accentText,
                                ) { openLink(context, it) },
                                color = C.text,
                                fontSize = ChatLook.textSize.sp,
                                lineHeight = (ChatLook.textSize * 1.3f).sp,
                            )
                            Text(
                                Fmt.time(data.post.createdAt),
                                modifier = Modifier.align(Alignment.End),
                                color = C.muted,
                                fontSize = 11.sp,
                            )
                        }
                        // The caption invites the first comment when the list is empty. Otherwise
                        // it marks where the discussion starts.
                        Text(
                            text = if (data.comments.isEmpty()) {
                                "Комментариев пока нет — будьте первым"
                            } else {
                                "Начало обсуждения"
                            },
                            modifier = Modifier
                                .padding(top = 10.dp)
                                .fillMaxWidth()
                                .padding(horizontal = 60.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.Black.copy(alpha = 0.3f))
                                .padding(vertical = 4.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Rows are keyed by comment id, and LazyColumn requires keys to be unique
                    // within the list. A row counts as the user's own only when me is known and
                    // its id matches senderId, so while me is null every comment shows on the
                    // left.
                    items(data.comments, key = { it.id }) { item ->
                        CommentRow(vm, channelId, item, myId != null && item.senderId == myId)
                    }
                }
            }
        }
        HorizontalDivider(color = C.hair)
        Row(
            Modifier
                .fillMaxWidth()
                .background(C.bg)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(C.field)
                    .padding(horizontal = 14.dp, vertical = 11.dp),
            ) {
                if (input.isEmpty()) {
                    Text("Комментарий…", color = C.muted, fontSize = 16.sp)
                }
                // Input is cut to the first 4096 characters, so a longer paste is truncated.
                // maxLines caps the field at five visible lines.
                BasicTextField(
                    value = input,
                    onValueChange = { input = it.take(4096) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = C.text, fontSize = 16.sp),
                    cursorBrush = SolidColor(C.accent),
                    maxLines = 5,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Blank input, whether empty or whitespace only, disables the click and uses the plain
            // field colour. Any visible character switches to the accent gradient.
            Box(
                Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(
                        if (input.isBlank()) SolidColor(C.field) else accentGradient,
                    )
                    .clickable(enabled = input.isNotBlank()) {
                        // The untrimmed draft is sent and then cleared at once, without waiting
                        // for any result from sendComment.
                        vm.sendComment(input)
                        input = ""
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The icon's tint follows the same blank check as the background, so the button
                // looks inactive exactly when it cannot be clicked.
                Ico(R.drawable.ic_send, if (input.isBlank()) C.muted else Color.White, 22.dp)
            }
        }
    }
}

/** Одна строка комментария: чужие слева с аватаром и именем, свои справа. */
@Composable
private fun CommentRow(vm: AppViewModel, chatId: Int, message: Message, mine: Boolean) {
    // The context is captured here so link taps in this row can call openLink.
    val context = LocalContext.current
    // Own comments align to the end and others to the start. Bottom alignment keeps the avatar
    // level with the last line of the bubble.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        if (!mine) {
            // The avatar gets a User built on the spot from the sender id and the name
            // vm.memberName resolves for this chat.
            Avatar(User(message.senderId, vm.memberName(chatId, message.senderId)), 32.dp, false)
            Spacer(Modifier.width(6.dp))
        }
        // Bubble width is capped at 290dp, and its corner radius follows ChatLook.corners. Own and
        // others' bubbles use separate brushes.
        Column(
            Modifier
                .widthIn(max = 290.dp)
                .clip(RoundedCornerShape(ChatLook.corners.dp))
                .background(
                    if (mine) C.bubbleOutBrush else C.bubbleInBrush,
                )
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            // The sender name is shown only on others' bubbles, coloured by nameColor from the
            // sender id.
            if (!mine) {
                Text(
                    vm.memberName(chatId, message.senderId),
                    color = nameColor(message.senderId),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // As with the post, empty text falls back to previewText. The link colour changes with
            // the side so links stand out on both bubble brushes.
            Text(
                richText(
                    message.text.ifEmpty { message.previewText() },
                    if (mine) C.outAccent else C.accentText,
                ) { openLink(context, it) },
                color = if (mine) C.outText else C.inText,
                fontSize = ChatLook.textSize.sp,
                lineHeight = (ChatLook.textSize * 1.3f).sp,
            )
            // The timestamp is right-aligned inside the bubble, and its colour depends on the
            // side.
            Text(
                Fmt.time(message.createdAt),
                modifier = Modifier.align(Alignment.End),
                color = if (mine) C.outMeta else C.inMeta,
                fontSize = 11.sp,
            )
        }
    }
}
