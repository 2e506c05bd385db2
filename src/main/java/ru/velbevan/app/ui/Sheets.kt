/*
 * Builds two Material 3 modal bottom sheets: an attachment picker and a report form. The picker
 * holds no state of its own. Each of its nine tiles is an AttachButton that calls one of the
 * caller's callbacks, laid out in three rows of four slots. The report sheet is shown only while
 * vm.reportTarget is non-null. It keeps the chosen reason code and the comment in local state tied
 * to that target, and passes both to vm.sendReport. Dismissing the sheet clears reportTarget, so
 * the next composition removes it.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R
import ru.velbevan.app.ReportTarget
import ru.velbevan.app.ReportReasons

/**
 * Лист «Прикрепить»: три ряда плиток-вложений.
 */
@Composable
fun AttachSheet(
    onDismiss: () -> Unit,
    onPhoto: () -> Unit,
    onCamera: (Boolean) -> Unit,
    onFile: () -> Unit,
    onRound: () -> Unit = {},
    onPoll: () -> Unit = {},
    onLocation: () -> Unit = {},
    onContact: () -> Unit = {},
    onDice: () -> Unit = {},
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-height stop first.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = state,
        containerColor = menuBg,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
    ) {
        // navigationBarsPadding keeps the bottom row of tiles above the system navigation bar.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 8.dp)) {
            // Ряд 1: галерея / фото / видео / файл.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                AttachButton(R.drawable.ic_image, "Галерея",
                    Color(0xFF3D8BFF), Color(0xFF2563EB)) { onPhoto() }
                // Photo and video share one callback, and the Boolean selects the mode: false for
                // a still photo, true for video.
                AttachButton(R.drawable.ic_camera, "Фото",
                    Color(0xFFFF8A3D), Color(0xFFE5532C)) { onCamera(false) }
                AttachButton(R.drawable.ic_videocam, "Видео",
                    Color(0xFFB462FF), Color(0xFF7B3FE4)) { onCamera(true) }
                AttachButton(R.drawable.ic_file, "Файл",
                    Color(0xFF2BC38F), Color(0xFF13997A)) { onFile() }
            }
            // Ряд 2: кружок / опрос / гео / контакт.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // This tile reuses the video camera icon, but it calls onRound, not onCamera.
                AttachButton(R.drawable.ic_videocam, "Кружок",
                    Color(0xFFFF5C7A), Color(0xFFD6336C)) { onRound() }
                AttachButton(R.drawable.ic_poll, "Опрос",
                    Color(0xFFFFC233), Color(0xFFE59A12)) { onPoll() }
                AttachButton(R.drawable.ic_location, "Место",
                    Color(0xFF34C759), Color(0xFF1E9E48)) { onLocation() }
                AttachButton(R.drawable.ic_person, "Контакт",
                    Color(0xFF2EB8E6), Color(0xFF1A8FC2)) { onContact() }
            }
            // Ряд 3: игры и пустые места, чтобы плитка стояла в той же сетке.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                AttachButton(R.drawable.ic_dice, "Игры",
                    Color(0xFFFF6B6B), Color(0xFFE03131)) { onDice() }
                // Three 64 dp spacers fill the width of the three absent tiles. With SpaceEvenly,
                // this puts the dice tile in the first column, under the first tiles of the rows
                // above. Without the spacers it would be centred on its own.
                Spacer(Modifier.width(64.dp))
                Spacer(Modifier.width(64.dp))
                Spacer(Modifier.width(64.dp))
            }
        }
    }
}

/** Кнопка-плитка: круг с градиентом и иконкой, подпись 11sp под ним. */
@Composable
private fun AttachButton(icon: Int, label: String, startColor: Color, endColor: Color, onClick: () -> Unit) {
    // The fixed 64 dp width matches the spacers in row three. clip comes before clickable, so the
    // press ripple stays inside the rounded corners. padding comes after clickable, so the padded
    // area is tappable too.
    Column(
        Modifier.width(64.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // shadow comes before clip, so the tinted shadow is drawn outside the circle instead of
        // being cut off. The default linearGradient runs from startColor at the top-left to
        // endColor at the bottom-right.
        Box(
            Modifier.size(44.dp)
                .shadow(5.dp, CircleShape, ambientColor = startColor, spotColor = startColor)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(startColor, endColor))),
            contentAlignment = Alignment.Center,
        ) { Ico(icon, Color.White, 22.dp) }
        Spacer(Modifier.height(4.dp))
        // softWrap = false and maxLines = 1 keep each label on a single line inside the 64 dp
        // column.
        Text(label, color = C.text, fontSize = 11.sp, softWrap = false, maxLines = 1)
    }
}

/** Модальный лист жалобы на сообщение или пользователя; не показывается, пока reportTarget == null. */
@Composable
fun ReportDialog(vm: AppViewModel) {
    // When reportTarget is null, nothing below is composed. Setting it to null anywhere hides the
    // sheet.
    val target = vm.reportTarget ?: return
    // Код выбранной причины; его получает sendReport.
    var reason by remember(target) { mutableStateOf<String?>(null) }
    // Because remember is keyed on target, reason and comment reset whenever a different target is
    // reported. A new report never inherits the previous choice or text.
    var comment by remember(target) { mutableStateOf("") }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A swipe down or a tap outside only clears reportTarget. The typed comment and the chosen
    // reason are dropped along with the composition.
    ModalBottomSheet(onDismissRequest = { vm.reportTarget = null }, sheetState = sheetState, containerColor = menuBg,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)) {
        // verticalScroll lets the reason list, comment box and button scroll when they are taller
        // than the sheet, for example when the keyboard is open.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Ico(R.drawable.ic_flag, C.danger, 24.dp)
                Spacer(Modifier.width(10.dp))
                // messageId is checked first, so a target that carries both a message and a user
                // gets the message title. A target with neither gets the generic title.
                Text(when {
                    target.messageId != null -> "Жалоба на сообщение"
                    target.userId != null -> "Жалоба на пользователя"
                    else -> "Жалоба"
                }, color = C.text, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            }
            Text("Жалобу увидят только модераторы СВОЙГРАМ. Тот, на кого вы жалуетесь, не узнает, кто её отправил.",
                color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp, bottom = 12.dp))

            // Список причин с выбором одной.
            Column(Modifier.clip(RoundedCornerShape(14.dp)).background(C.field)) {
                // Each entry splits into a code, which is what sendReport receives, and a label
                // that is shown. A hairline divider goes before every row except the first, inset
                // 52 dp.
                ReportReasons.forEachIndexed { idx, (code, label) ->
                    if (idx > 0) Box(Modifier.fillMaxWidth().padding(start = 52.dp).height(0.5.dp).background(C.hair))
                    // A tap anywhere in the row stores its code. Only one code is held at a time,
                    // so picking a row deselects the previous one.
                    Row(Modifier.fillMaxWidth().clickable { reason = code }.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Radio(reason == code)
                        Spacer(Modifier.width(16.dp))
                        Text(label, color = C.text, fontSize = 16.sp)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth().heightIn(min = 76.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(C.field)
                .border(0.5.dp, C.hair, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp)) {
                // The hint sits in the same Box under the text field and shows only while the
                // comment is empty, because BasicTextField draws no placeholder of its own.
                if (comment.isEmpty()) Text("Комментарий (необязательно)", color = C.muted, fontSize = 15.sp)
                // take(500) caps the comment length. Pasting 600 characters keeps the first 500.
                BasicTextField(value = comment, onValueChange = { comment = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = C.text, fontSize = 15.sp),
                    cursorBrush = SolidColor(C.accent))
            }

            Spacer(Modifier.height(16.dp))
            // The button needs a chosen reason and no send in progress. This stops a second
            // submission while vm.reportSending is true.
            val enabled = reason != null && !vm.reportSending
            // When disabled, a faded solid fill replaces the gradient and clickable ignores taps.
            // reason?.let re-reads the delegated state inside the handler, because a delegated var
            // cannot be smart-cast to non-null.
            Box(Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(14.dp))
                .background(if (enabled) Brush.linearGradient(listOf(C.danger, Color(0xFFC93450)))
                            else SolidColor(C.danger.copy(alpha = 0.35f)))
                .clickable(enabled = enabled) { reason?.let { vm.sendReport(it, comment) } },
                contentAlignment = Alignment.Center) {
                // The label follows vm.reportSending, so it changes back once the view model
                // clears the flag.
                Text(if (vm.reportSending) "Отправляем…" else "Отправить жалобу",
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
