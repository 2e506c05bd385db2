/*
 * Compose pieces for a chat's extra settings and extras: choosing which identity to post as, a row
 * of similar channels, the chat translation language, the chat wallpaper (pattern, colour or own
 * photo) and the interface language. Every piece reads its current values from AppViewModel and
 * hands the user's choice back through a view-model method instead of changing shared state
 * itself. Values being edited but not yet applied live in local remember state and reach the view
 * model only on an explicit action. themePattern and themeColor turn a stored ChatTheme's strings
 * into a pattern and a colour, and give null when a value is unset or cannot be used.
 */
package ru.velbevan.app.ui

import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.Chat
import ru.velbevan.app.ChatTheme
import ru.velbevan.app.I18n
import ru.velbevan.app.User
import ru.velbevan.app.serverOrigin

/**
 * Draws the avatar of the identity currently used for posting in the active chat. Tapping it opens
 * a menu whose entries call vm.pickSendAs with the chat id and either an option's chatId or null
 * for the user's own name.
 */
@Composable
fun SendAsButton(vm: AppViewModel) {
    // Without an active chat, or with no send-as options for it, the button is not rendered at
    // all.
    val chatId = vm.activeChatId ?: return
    // A chat with no entry in sendAsOptions becomes an empty list through orEmpty, so it is
    // treated the same as a chat with no options.
    val options = vm.sendAsOptions[chatId].orEmpty()
    if (options.isEmpty()) return
    // This is null when nothing is picked or the saved id is not among the options. In both cases
    // the "own name" entry gets the check mark.
    val current = vm.sendAsOf[chatId]?.let { id -> options.firstOrNull { it.chatId == id } }
    // open is local to this composable and only controls the dropdown's visibility. Every menu
    // action sets it back to false before passing on the choice.
    var open by remember { mutableStateOf(false) }
    Box(modifier = Modifier.padding(end = 6.dp, bottom = 4.dp)) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .clickable { open = true }
        ) {
            // When nothing is chosen, the user's own profile is shown. If vm.me is null, a
            // placeholder User with id 0 and name "Я" is shown instead.
            val who = if (current != null)
                // The chosen chat is drawn through Avatar as a User whose id is the negated chat
                // id. SimilarChannels uses the same negated-id convention.
                User(id = -current.chatId, name = current.title.orEmpty(), avatar = current.avatar)
            else vm.me ?: User(0, "Я")
            Avatar(who, 36.dp, false)
        }
        // Exactly one entry carries the check mark, because current is either null or matches one
        // option's chatId.
        SvoiMenu(expanded = open, onDismiss = { open = false }) {
            DropdownMenuItem(
                text = { Text((if (current == null) "✓  " else "     ") + "От своего имени") },
                onClick = { open = false; vm.pickSendAs(chatId, null) },
            )
            // The options appear in the order the view model holds them, below the fixed "own
            // name" entry.
            options.forEach { o ->
                DropdownMenuItem(
                    text = { Text((if (current?.chatId == o.chatId) "✓  " else "     ") + o.title) },
                    onClick = { open = false; vm.pickSendAs(chatId, o.chatId) },
                )
            }
        }
    }
}

/**
 * «Похожие каналы»: горизонтальный список, загружается по chatId.
 */
@Composable
fun SimilarChannels(vm: AppViewModel, chatId: Int) {
    // Keyed on chatId, so the list is reloaded whenever the shown chat changes.
    LaunchedEffect(chatId) { vm.loadSimilar(chatId) }
    // vm.similar is a single list and is not keyed by chat here. The row shows whatever the latest
    // load stored, and an empty result hides the whole block.
    val list = vm.similar
    if (list.isEmpty()) return // пустой список — блок не показываем
    Column(modifier = Modifier.padding(top = 16.dp)) {
        Text(
            "Похожие каналы",
            color = C.gray,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
        )
        // Each item is 58dp of title width plus 6dp padding on each side. Longer titles are cut to
        // one line with an ellipsis.
        androidx.compose.foundation.lazy.LazyRow(
            modifier = Modifier.padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keys must be unique: a LazyRow throws if two items share a chatId.
            items(list, key = { it.chatId }) { s ->
                val su = User(id = -s.chatId, name = s.title.orEmpty(), avatar = s.avatar)
                // The whole cell, avatar and title together, is the tap target.
                Box(
                    modifier = Modifier
                        .clickable {
                            // viewProfile receives the negated id, matching the User built above.
                            vm.viewProfile(su.id)
                        }
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.padding(horizontal = 6.dp)) {
                        Avatar(su, 48.dp, false)
                        Spacer(Modifier.height(4.dp))
                        Text(s.title.orEmpty(), fontSize = 11.sp, color = C.text,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.width(58.dp))
                    }
                }
            }
        }
    }
}

/** Языки для перевода: код языка + подпись. Пусто = выключено. */
private val TrLangs = listOf(
    "" to "Выключить",
    "ru" to "Русский", "en" to "English", "de" to "Deutsch", "fr" to "Français",
    "es" to "Español", "it" to "Italiano", "tr" to "Türkçe", "uk" to "Українська",
    "kk" to "Қазақша", "zh" to "中文", "ar" to "العربية",
)

/** Диалог «Перевод чата»: выбор языка. */
@Composable
fun TranslateChatDialog(vm: AppViewModel, chatId: Int) {
    // A missing chat or a null translateTo becomes "", which matches the "off" entry, so that
    // entry is checked.
    val cur = vm.chats[chatId]?.translateTo.orEmpty()
    // Dismissing the dialog, whether from outside or with the button, only clears
    // vm.translateDialog. The chat's language is left unchanged.
    AlertDialog(
        onDismissRequest = { vm.translateDialog = null },
        containerColor = C.card,
        confirmButton = {
            TextButton(onClick = { vm.translateDialog = null }) { Text("Закрыть") }
        },
        title = { Text("Перевод чата") },
        text = {
            Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState())) {
                // This notice states that message text is sent to a translation service when a
                // language is on.
                Text(
                    "Сообщения будут показываться в переводе. " +
                        "Нажмите «🌐 перевод» под сообщением, чтобы увидеть оригинал. " +
                        "Текст уходит в сервис перевода.",
                    color = C.muted, fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // Each TrLangs entry becomes a tappable row. Tapping closes the dialog and calls
                // setTranslateTo with the row's code. For example, "Deutsch" sends "de", and
                // "Выключить" sends the empty string.
                TrLangs.forEach { (code, label) ->
                    val selected = cur == code
                    Text(
                        (if (selected) "✓  " else "     ") + label,
                        color = if (selected) C.accentText else C.text,
                        fontSize = 16.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { vm.translateDialog = null; vm.setTranslateTo(chatId, code) }
                            .padding(vertical = 9.dp),
                    )
                }
            }
        },
    )
}

/** Обои чата — полноэкранное фото. blur — размытие (только API 31; на старых без него). */
@Composable
fun ChatPhotoWall(image: String, dim: Int, blur: Boolean, modifier: Modifier = Modifier) {
    // The caller's modifier sets the wallpaper's size and position. The image and the optional dim
    // layer both fill that box, with the dim layer stacked above the image.
    Box(modifier = modifier) {
        // image is appended directly to the server origin with no separator added, so it must be a
        // path on that server. ContentScale.Crop fills the box and trims whatever overflows.
        AsyncImage(
            model = serverOrigin(LocalContext.current) + image,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
                .then(if (blur && Build.VERSION.SDK_INT >= 31)
                    Modifier.blur(16.dp) else Modifier),
        )
        // dim is a percentage turned into overlay alpha. For example, 20 gives 0.2 black; the
        // slider's maximum of 70 gives 0.7. At 0 no overlay is drawn.
        if (dim > 0) Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = dim / 100f))
        )
    }
}

/** Узор и цвет темы чата; null — как в настройках оформления. */
fun themePattern(t: ChatTheme?): WallPattern? = WallPattern.entries.firstOrNull { it.name == t?.pattern }
/**
 * parseColor throws on a string it cannot read, and runCatching turns that into null. A null theme
 * or a null colour also gives null. themePattern matches the stored name against the enum names
 * exactly, so an unknown name gives null as well.
 */
fun themeColor(t: ChatTheme?): Color? = t?.color?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }

/** Тема чата: узор и цвет фона — у себя или у обоих. */
@Composable
fun ChatThemeSection(vm: AppViewModel, chat: Chat, onDone: () -> Unit) {
    // The start value is the chat's own pattern. It falls back to the global ChatLook.pattern when
    // the chat has no theme or names an unknown pattern.
    var pattern by remember { mutableStateOf(themePattern(chat.theme) ?: ChatLook.pattern) }
    // This holds a "#RRGGBB" string, or "" when the theme has no colour. It stays "" until a
    // swatch is tapped.
    var color by remember { mutableStateOf(chat.theme?.color.orEmpty()) }
    // The "for both" choice is never pre-filled from the saved theme and always starts unchecked.
    var forBoth by remember { mutableStateOf(false) }
    Text("Узор", color = C.muted, fontSize = 13.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Photo is not offered as a pattern here. The photo wallpaper has its own section below.
        WallPattern.entries.filter { it != WallPattern.Photo }.forEach { p ->
            Text(p.title, color = if (p == pattern) C.accentText else C.text, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(if (p == pattern) C.segmentSel else C.field)
                    .clickable { pattern = p }.padding(horizontal = 8.dp, vertical = 6.dp))
        }
    }
    Text("Цвет", color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each wallColors entry is a dark/light pair, and the swatch follows the current mode. The
        // index goes into the test tag so that a swatch can be found by position.
        wallColors.forEachIndexed { i, (dark, light) ->
            val hex = "#%06X".format((if (C.isDark) dark else light).toArgb() and 0xFFFFFF)
            Box(Modifier.size(28.dp).clip(CircleShape).background(if (C.isDark) dark else light)
                .border(2.dp, if (hex == color) C.accent else C.muted, CircleShape).clickable { color = hex }.testTag("theme_color_$i"))
        }
    }
    // Both the row and the checkbox toggle forBoth, so tapping the label works too.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { forBoth = !forBoth }) {
        Checkbox(checked = forBoth, onCheckedChange = { forBoth = it })
        Text("Для обоих", color = C.text, fontSize = 14.sp)
    }
    // onDone runs before setChatTheme is called. The view model receives the pattern's enum name,
    // the colour string (possibly ""), and whether to apply the theme for both sides.
    Text("Применить тему", color = C.accentText, fontSize = 15.sp,
        modifier = Modifier.clickable { onDone(); vm.setChatTheme(chat.id, pattern.name, color, forBoth) }.padding(vertical = 4.dp))
}

/** Свое фото обоев из галереи: выбор + затемнение (%) + размытие. */
@Composable
fun OwnPhotoWallSection(vm: AppViewModel, chat: Chat, onDone: () -> Unit) {
    // th is read once here to seed the starting slider and checkbox values.
    val th = chat.theme
    // remember has no key, so dim and blur take the theme's values only on first composition.
    // Without a theme they default to 20% and no blur.
    var dim by remember { mutableFloatStateOf((th?.dim ?: 20).toFloat()) }
    var blur by remember { mutableStateOf(th?.blur ?: false) }
    // uri is null when the picker is cancelled, and then nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // onDone runs before the upload call. Dim and blur are taken as they were when the
            // photo was picked.
            onDone()
            // The slider value is truncated, so 34.8 is stored as 34.
            vm.setWallpaperPhoto(chat.id, uri, dim.toInt(), blur)
        }
    }
    Text("Своё фото", color = C.muted, fontSize = 13.sp)
    // The label reads "replace" when the theme already has an image and "choose" otherwise. Both
    // launch the same picker, limited to image MIME types.
    Text(
        if (chat.theme?.image != null) "🖼 Заменить своё фото" else "🖼 Выбрать фото из галереи",
        modifier = Modifier.clickable { picker.launch("image/*") }.padding(vertical = 4.dp),
        color = C.accentText, fontSize = 15.sp,
    )
    // The label has a fixed 100dp width, and the slider takes the rest of the row through weight.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Затемнение", color = C.text, fontSize = 14.sp,
            modifier = Modifier.width(100.dp))
        // The 0–70 range keeps the overlay in ChatPhotoWall at or below 0.7 alpha.
        Slider(
            value = dim, onValueChange = { dim = it },
            valueRange = 0f..70f,
            modifier = Modifier.weight(1f),
        )
    }
    // Both the row and the checkbox toggle blur, so tapping the label works too.
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable { blur = !blur }) {
        Checkbox(checked = blur, onCheckedChange = { blur = it })
        Text("Размыть", color = C.text, fontSize = 14.sp)
    }
    // The remove option appears only when the theme already has an image.
    if (chat.theme?.image != null) {
        // onDone runs first, and then the view model removes the photo for this chat.
        Text("Убрать своё фото",
            modifier = Modifier
                .clickable { onDone(); vm.removeWallpaperPhoto(chat.id) }
                .padding(vertical = 4.dp),
            color = C.danger, fontSize = 15.sp)
    }
}

/** Диалог выбора языка интерфейса. При смене языка Activity пересоздаётся. */
@Composable
fun LanguageDialog(onDismiss: () -> Unit) {
    // The context is captured during composition so the click handler can store the language and
    // recreate the Activity.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = C.card,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Язык") },
        text = {
            Column {
                // The interface offers just these two languages, unlike the wider list used for
                // chat translation.
                for ((code, label) in listOf("ru" to "Русский", "en" to "English")) {
                    // The comparison is against the language I18n holds at composition time, which
                    // decides both the check mark and whether a tap does anything beyond closing.
                    val selected = I18n.lang == code
                    androidx.compose.material3.Text(
                        (if (selected) "✓  " else "     ") + label,
                        color = if (selected) C.accentText else C.text,
                        fontSize = 17.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable {
                                // The dialog is dismissed before the language is applied, so it
                                // closes even when the Activity is then recreated.
                                onDismiss()
                                // Picking the current language only closes the dialog. Otherwise
                                // the language is stored and the Activity is recreated to apply
                                // it.
                                if (!selected) {
                                    // Recreation happens only when the context is an Activity
                                    // itself. With any other context the language is stored but
                                    // the screen is not rebuilt.
                                    I18n.set(context, code)
                                    (context as? Activity)?.recreate()
                                }
                            }
                            .padding(vertical = 10.dp),
                    )
                }
                // This footnote separates the interface language from chat message translation,
                // which is set per chat in the translation dialog.
                Text(
                    "Сообщения людей не переводятся — для этого есть «Перевод чата».",
                    color = C.muted, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        },
    )
}
