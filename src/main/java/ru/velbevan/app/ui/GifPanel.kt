/*
 * Shows the GIF tab of the emoji panel: a search field over a three-column grid. While the query
 * is non-blank the grid lists search hits; otherwise it shows an upload tile and the saved GIFs.
 * Saved GIFs load once on entry, and typing triggers a debounced search. A tap sends a GIF, and
 * removeAsk, set from EmojiPanelGifItem, opens a removal prompt.
 */
package ru.velbevan.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.SavedGif

/** Вкладка GIF панели эмодзи: поиск, загрузка и свои GIF; нажатие отправляет, долгое — удалить. */
@Composable
fun GifPanel(vm: AppViewModel) {
    var q by remember { mutableStateOf("") }
    // A non-null value is the GIF awaiting removal, and it keeps the confirmation dialog open.
    val removeAsk = remember { mutableStateOf<SavedGif?>(null) }
    // A cancelled pick returns a null uri and uploads nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) vm.uploadGif(uri) }
    LaunchedEffect(Unit) { vm.loadGifs() }
    // Each change of q cancels the previous coroutine, so searchGifs runs only after typing pauses
    // for 300 ms. It also runs once with the empty initial query.
    LaunchedEffect(q) { kotlinx.coroutines.delay(300); vm.searchGifs(q) }
    val onGif = { g: SavedGif -> vm.sendGif(g.url, g.width, g.height) }
    Column(Modifier.fillMaxWidth().height(240.dp).padding(horizontal = 6.dp)) {
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(C.inputBg).padding(horizontal = 12.dp, vertical = 8.dp)) {
            if (q.isEmpty()) Text("Поиск GIF", color = C.placeholder, fontSize = 15.sp)
            BasicTextField(q, { q = it }, singleLine = true, textStyle = TextStyle(color = C.text, fontSize = 15.sp),
                cursorBrush = SolidColor(C.accent), modifier = Modifier.fillMaxWidth().testTag("gif_search"))
        }
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxWidth().weight(1f)) {
            // A query of only spaces shows the saved list, though it is still passed to
            // searchGifs.
            if (q.isNotBlank()) {
                val hits = vm.gifHits
                // Hits use their own send lambda; with no hits, a full-width notice takes the
                // first row.
                if (hits.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle("Ничего не найдено") }
                items(hits.size) { i -> EmojiPanelHitItem(hits, { h -> vm.sendGif(h.url, h.width, h.height) }).invoke(this, i) }
            } else {
                val gifs = vm.savedGifs
                // The upload tile always occupies the first full row and opens the picker filtered
                // to image/gif.
                item(span = { GridItemSpan(maxLineSpan) }) { UploadGifItem { pick.launch("image/gif") } }
                if (gifs.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle("Мои GIF") }
                // Items are keyed by URL so that each cell keeps its identity when the saved list
                // changes.
                items(gifs.size, key = { "g" + gifs[it].url }) { i -> EmojiPanelGifItem(gifs, onGif, removeAsk).invoke(this, i) }
            }
        }
    }
    removeAsk.value?.let { g ->
        AlertDialog(
            onDismissRequest = { removeAsk.value = null },
            confirmButton = { RemoveGifButton({ vm.removeGif(it) }, g, removeAsk) { Text("Удалить", color = C.danger) } },
            dismissButton = { TextButton(onClick = { removeAsk.value = null }) { Text("Отмена") } },
            title = { Text("Удалить GIF из сохранённых?", color = C.text) },
        )
    }
}
