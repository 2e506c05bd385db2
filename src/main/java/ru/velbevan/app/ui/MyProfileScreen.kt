/*
 * Draws the signed-in user's own profile tab from vm state. It shows a tappable avatar with a
 * photo menu, the name and a presence line, info cards, links to photos and the story archive, and
 * a stories strip. The image picker launcher is created up front so the photo menu can launch it.
 * A picked uri goes to vm.uploadAvatar, and a cancelled pick yields null and does nothing. Stories
 * are requested per user id, and the strip appears only once vm.profileStories holds something.
 */
package ru.velbevan.app.ui

import android.content.ClipData
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel

import ru.velbevan.app.MainTab
import ru.velbevan.app.R
import ru.velbevan.app.SettingsPage

// ── Мой профиль (вкладка «Профиль») ──────────────────────────────────────────

@Composable
fun MyProfileScreen(vm: AppViewModel) {
    val me = vm.me
    val clipboard = LocalClipboardManager.current
    // Open flag for the avatar dropdown. The avatar click sets it, the menu's dismiss clears it,
    // and it is passed to ProfilePhotoMenuItems so the items can close the menu themselves.
    val photoMenu = remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { vm.uploadAvatar(it) } }
    // Keyed on me?.id, so the stories load again when the signed-in user changes. Nothing is
    // requested while me is null.
    LaunchedEffect(me?.id) { me?.let { vm.loadProfileStoriesOf(it.id) } }
    Column(Modifier.fillMaxSize().background(C.screen)) {
        // The edit link switches to the Settings tab and selects SettingsPage.Edit, which
        // SettingsScreen renders as EditProfilePage.
        TopBar("Мой профиль", color = C.screen, right = {
            LinkButton("Изменить") { vm.tab = MainTab.Settings; vm.settingsPage = SettingsPage.Edit }
            Spacer(Modifier.padding(4.dp))
        })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box {
                    Box(Modifier.clickable { photoMenu.value = true }) { Avatar(me, 104.dp, false) }
                    DropdownMenu(photoMenu.value, { photoMenu.value = false }) {
                        ProfilePhotoMenuItems({ picker.launch("image/*") }, vm, photoMenu)
                    }
                }
                Spacer(Modifier.height(10.dp))
                val name = me?.name.orEmpty()
                // withStatus needs a non-null user, so without me only the plain (possibly empty)
                // name is shown. The colour falls back to C.text when me has no colour or its key
                // is missing from profileColors.
                Text(me?.let { withStatus(name, it) } ?: name, color = me?.color?.let { profileColors[it] } ?: C.text,
                    fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                // While vm.avatarBusy is true, the presence line is replaced by an upload notice.
                Text(if (vm.avatarBusy) "загрузка фото…" else "в сети", color = C.muted, fontSize = 14.sp)
            }
            // MyProfileCardContent returns a ColumnScope lambda, which is invoked here with the
            // card's own receiver.
            CardBox { MyProfileCardContent(me, clipboard, vm)(this) }
            CardBox {
                SettingsRow("Фото профиля", R.drawable.ic_image, IconColors.Pink) { me?.let { vm.openPhotos(it) } }
                RowDivider()
                SettingsRow("Архив историй", R.drawable.ic_history, IconColors.Gray) { vm.storyArchiveOpen = true }
            }
            // The strip needs both a loaded user and at least one story, so an empty result draws
            // neither it nor its spacer.
            if (me != null && vm.profileStories.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                ProfileStoriesRow(vm, me)
            }
            Spacer(Modifier.height(navSpace))
        }
    }
}
