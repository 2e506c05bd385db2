/*
 * Draws the sticker bottom sheet in Compose. One sheet shows one of three screens, picked by the
 * view model's stickerPackView string: an empty string shows the pack manager, an "edit:" prefix
 * opens the editor for one of the user's own packs, and any other value views the pack with that
 * id. The screens keep no pack data of their own. They read stickerAll, stickerPacks,
 * recentStickers and stickerBusy from the view model and send every change back through its
 * methods. Setting stickerPackView to null closes the sheet, and several actions do that after
 * they run. Sticker images go through stickerModel, and counts in labels go through stickersWord.
 */
package ru.velbevan.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.BitmapFactoryDecoder
import coil.request.ImageRequest
import ru.velbevan.app.AppSettings
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R
import ru.velbevan.app.StickerPack
import ru.velbevan.app.serverOrigin

// Без анимаций стикер декодируется как статичная картинка и кешируется под отдельным ключом
@Composable
fun stickerModel(url: String): Any {
    val context = LocalContext.current
    val anim = AppSettings.emojiAnimations
    // The request is remembered per url and per animation setting, so turning the setting on or
    // off rebuilds it. Without anim in the key, the old animated or static request would stay in
    // use.
    return remember(url, anim) {
        val builder = ImageRequest.Builder(context).data(serverOrigin(context) + url)
        if (!anim) {
            // BitmapFactory decodes a single still bitmap, so animated stickers show as one frame.
            builder.decoderFactory(BitmapFactoryDecoder.Factory())
            // For example, "/s/a.gif" is cached as "/s/a.gif#static". Its still bitmap then never
            // fills the slot that the animated version uses under the plain url.
            builder.memoryCacheKey("$url#static")
        }
        builder.build()
    }
}

/**
 * Picks the Russian plural form from the last one and two digits. 1 and 21 give "стикер". 3 and 22
 * give "стикера". 0, 5, 11 and 12 give "стикеров". A negative n leaves negative remainders, so it
 * always falls through to "стикеров".
 */
fun stickersWord(n: Int): String {
    val d10 = n % 10
    val d100 = n % 100
    return when {
        d10 == 1 && d100 != 11 -> "$n стикер"
        // The d100 check keeps 12, 13 and 14 out of this form. For 12, d10 is 2 but d100 is 12, so
        // it falls to "12 стикеров".
        d10 in 2..4 && (d100 < 12 || d100 > 14) -> "$n стикера"
        else -> "$n стикеров"
    }
}

/**
 * Hosts every sticker screen in one modal sheet. While stickerPackView is null, nothing is drawn.
 */
@Composable
fun StickerSheets(vm: AppViewModel) {
    val view = vm.stickerPackView ?: return
    // Keyed on view, so the effect runs again each time the sheet switches screen. It loads only
    // while the full catalogue (stickerAll) is still null.
    LaunchedEffect(view) { if (vm.stickerAll == null) vm.loadStickers(true) }
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val st = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { vm.stickerPackView = null },
        sheetState = st,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp, bottomStart = 0.dp, bottomEnd = 0.dp),
        containerColor = menuBg,
    ) {
        // The empty string is tested first. An "edit:" value has its prefix removed, and what
        // remains is passed on as the pack id.
        when {
            view.isEmpty() -> StickerManager(vm)
            view.startsWith("edit:") -> MyPackEditor(vm, view.removePrefix("edit:"))
            else -> PackView(vm, view)
        }
    }
}

// ---- просмотр набора ----
@Composable
private fun PackView(vm: AppViewModel, view: String) {
    val id = view
    // packById may return null while the catalogue is loading or when the id is unknown.
    val pack = vm.packById(id)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(bottom = 10.dp),
    ) {
        Text(
            pack?.title ?: "Набор стикеров",
            color = C.text,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        )
        if (pack == null) {
            // Null stickerAll means the catalogue has not arrived yet, so a missing pack shows as
            // loading rather than not found.
            Text(
                if (vm.stickerAll == null) "Загрузка…" else "Набор не найден",
                color = C.muted,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(24.dp),
            )
            return@Column
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(horizontal = 10.dp),
        ) {
            // PackViewItemContent returns a content lambda that is called with the grid item scope
            // and the index of each sticker.
            items(pack.stickers.size) { i -> PackViewItemContent(pack.stickers, vm).invoke(this, i) }
        }
        if (pack.mine) {
            Text(
                "✏️ Изменить набор",
                color = C.accentText, fontSize = 15.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clickable { vm.openMyPack(pack.id) }.padding(10.dp),
            )
        }
        // The pack counts as installed only if its own flag is set and its id is also in
        // stickerPacks. While stickerPacks is null, the "== true" comparison gives false.
        val installed = pack.installed && vm.stickerPacks?.any { it.id == pack.id } == true
        // The button flips the installed state and then closes the sheet by setting
        // stickerPackView to null.
        Box(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .then(
                    if (installed) Modifier.background(C.danger.copy(alpha = 0.12f))
                    else Modifier.background(accentGradient),
                )
                .clickable { vm.setStickerPack(pack.id, !installed); vm.stickerPackView = null }
                .padding(vertical = 13.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (installed) "Убрать набор" else "Добавить ${stickersWord(pack.stickers.size)}",
                color = if (installed) C.danger else Color.White,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// ---- управление наборами ----
@Composable
private fun StickerManager(vm: AppViewModel) {
    // Before the full catalogue loads, this falls back to the installed list. In that case every
    // pack is installed, and "available" comes out empty.
    val all = vm.stickerAll ?: vm.stickerPacks
    val installed = vm.stickerPacks ?: emptyList()
    // Leaves out every pack whose id is already installed, by checking each pack against the whole
    // installed list.
    val available = (all ?: emptyList()).filter { p -> installed.none { it.id == p.id } }
    var naming by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 10.dp),
    ) {
        Text("Стикеры", color = C.text, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp))

        CardBox(Modifier.padding(horizontal = 12.dp)) {
            SettingsRow("Создать свой набор из картинок", R.drawable.ic_add, IconColors.Blue) { naming = true }
        }
        // The dialog starts with the default name. Confirming closes it first and then asks the
        // view model to create the set.
        if (naming) NameDialog("Новый набор", "Мои стикеры", onDismiss = { naming = false }) { n ->
            naming = false; vm.createStickerSet(n)
        }

        // Недавние стикеры: нажатие отправляет, как в окне набора.
        if (vm.recentStickers.isNotEmpty()) {
            CardTitle("Недавние")
            Row(Modifier.padding(horizontal = 12.dp).horizontalScroll(rememberScrollState())) {
                // A recent sticker can be tapped only while a chat is open. PackViewSendSticker
                // builds the click handler that sends it.
                vm.recentStickers.forEach { st ->
                    AsyncImage(model = stickerModel(st.url), contentDescription = st.title,
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp))
                            .clickable(enabled = vm.activeChatId != null, onClick = PackViewSendSticker(vm, st)).padding(4.dp))
                }
            }
        }

        CardTitle("Мои наборы")
        CardBox(Modifier.padding(horizontal = 12.dp)) {
            if (installed.isEmpty()) {
                Text("Пока пусто — добавьте набор ниже", color = C.muted, modifier = Modifier.padding(16.dp))
            }
            // A divider goes before every row except the first. Its 70dp inset matches PackRow's
            // 12dp start padding, 46dp image and 12dp spacer.
            installed.forEachIndexed { i, p ->
                if (i > 0) RowDivider(start = 70.dp)
                // StickerManagerActions builds the trailing controls of each installed pack, using
                // its index and the installed list.
                PackRow(vm, p) { StickerManagerActions(p, vm, i, installed).invoke() }
            }
        }

        if (available.isNotEmpty()) {
            CardTitle("Ещё наборы")
            CardBox(Modifier.padding(horizontal = 12.dp)) {
                available.forEachIndexed { i, p ->
                    if (i > 0) RowDivider(start = 70.dp)
                    // Tapping "＋" installs the pack but leaves the sheet open on the manager.
                    PackRow(vm, p) {
                        Text("＋", color = C.accentText, fontSize = 18.sp,
                            modifier = Modifier.clickable { vm.setStickerPack(p.id, true) }.padding(8.dp))
                    }
                }
            }
        }

        // The clear button appears only while there are recent stickers.
        if (vm.recentStickers.isNotEmpty()) {
            Spacer(Modifier.size(12.dp))
            CardBox(Modifier.padding(horizontal = 12.dp)) {
                SettingsRow("Очистить недавние", R.drawable.ic_delete, IconColors.Red,
                    color = C.danger) { vm.clearRecentStickers() }
            }
        }

        CardNote("Нажмите на стикер в чате, чтобы посмотреть весь набор. Свой набор можно собрать из картинок с телефона: PNG с прозрачным фоном, JPG, WebP или GIF (будет анимированным).")
    }
}

@Composable
private fun PackRow(vm: AppViewModel, p: StickerPack, trailing: @Composable () -> Unit) {
    // Tapping the row puts the pack id in stickerPackView, which turns the same sheet into that
    // pack's view.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { vm.stickerPackView = p.id }
            .padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A pack with no stickers passes only the server origin as the image model.
        AsyncImage(model = serverOrigin(LocalContext.current) + (p.stickers.firstOrNull()?.url ?: ""), contentDescription = null, modifier = Modifier.size(46.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(p.title, color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            // For example, 5 animated stickers read "5 стикеров · анимированные".
            Text("${stickersWord(p.stickers.size)}${if (p.animated) " · анимированные" else ""}", color = C.muted, fontSize = 13.sp)
        }
        trailing()
    }
}

@Composable
private fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onOk: (String) -> Unit) {
    // remember has no key, so initial is read only the first time the dialog is composed.
    var v by remember { mutableStateOf(initial) }
    // Input is cut to 64 characters. Confirm is disabled while the text is blank, and it passes
    // the text exactly as typed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = C.text) },
        text = { OutlinedTextField(value = v, onValueChange = { v = it.take(64) }, label = { Text("Название") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onOk(v) }, enabled = v.isNotBlank()) { Text("Принять") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        containerColor = C.card,
    )
}

@Composable
private fun MyPackEditor(vm: AppViewModel, id: String) {
    val ctx = LocalContext.current
    val pack = vm.packById(id)
    // The emoji typed here is attached to every image picked in the next batch.
    var emoji by remember { mutableStateOf("") }
    var renaming by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }

    // Reads emoji when the picker returns. If the user cancels, GetMultipleContents returns an
    // empty list, and that list is still passed on.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        vm.addMyStickers(id, uris, emoji)
    }

    Column(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 10.dp),
    ) {
        Text(pack?.title ?: "Мой набор", color = C.text, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))

        // There is no separate "not found" text here, unlike the pack view.
        if (pack == null) {
            Text("Загрузка…", color = C.muted, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(24.dp))
            return@Column
        }

        if (pack.stickers.isEmpty()) {
            Text("Пока пусто. Добавьте картинки — каждая станет стикером.", color = C.muted, fontSize = 14.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(16.dp))
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).padding(horizontal = 10.dp),
        ) {
            // MyPackEditorItemContent also receives the pack id, so each cell can act on this set.
            items(pack.stickers.size) { i -> MyPackEditorItemContent(pack.stickers, vm, id).invoke(this, i) }
        }

        // take(8) counts Char units, not whole emoji.
        OutlinedTextField(
            value = emoji, onValueChange = { emoji = it.take(8) }, singleLine = true,
            label = { Text("Эмодзи к добавляемым (необязательно)") },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        )
        // A non-null stickerBusy text replaces the button label and disables picking until the
        // view model clears it.
        val busy = vm.stickerBusy
        Box(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(accentGradient)
                .clickable(enabled = busy == null) { picker.launch("image/*") }
                .padding(vertical = 13.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (busy == null) "＋ Добавить картинки" else busy, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            Text("🔗 Поделиться", color = C.accentText, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).clickable {
                    // Shares plain text made of the pack title and the link from stickerSetLink,
                    // through the system chooser.
                    val send = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(android.content.Intent.EXTRA_TEXT, "Мои стикеры «${pack.title}» в СВОЙГРАМ: " + vm.stickerSetLink(id))
                    ctx.startActivity(android.content.Intent.createChooser(send, "Поделиться набором"))
                }.padding(10.dp))
            Text("✏️ Название", color = C.accentText, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).clickable { renaming = true }.padding(10.dp))
            Text("🗑 Удалить", color = C.danger, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).clickable { askDelete = true }.padding(10.dp))
        }
    }

    // Drawn outside the Column, so it checks for a null pack again. The field starts with the
    // current title.
    if (renaming && pack != null) NameDialog("Название набора", pack.title, onDismiss = { renaming = false }) { t ->
        renaming = false; vm.renameStickerSet(id, t)
    }
    // Deleting calls deleteStickerSet. The sheet itself is not closed here.
    if (askDelete) AlertDialog(
        onDismissRequest = { askDelete = false },
        title = { Text("Удалить набор?", color = C.text) },
        text = { Text("Набор и все его стикеры будут удалены.", color = C.text) },
        confirmButton = { TextButton(onClick = { askDelete = false; vm.deleteStickerSet(id) }) { Text("Удалить") } },
        dismissButton = { TextButton(onClick = { askDelete = false }) { Text("Отмена") } },
        containerColor = C.card,
    )
}
