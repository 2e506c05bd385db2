/*
 * Chooses one screen from the view model's screen, tab and chat state and stacks dialogs and
 * overlays above it, all inside one Box. It also turns view-model requests into Android toasts and
 * runtime permission prompts. Box draws its children in order, so everything after the screen
 * block paints over the screens. Later BackHandlers take priority over earlier ones, so call
 * overlays override the screen-level back handling.
 */
package ru.velbevan.app

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ru.velbevan.app.ui.AuthScreen
import ru.velbevan.app.ui.C
import ru.velbevan.app.ui.CallOverlay
import ru.velbevan.app.ui.CallsScreen
import ru.velbevan.app.ui.ChatListScreen
import ru.velbevan.app.ui.ChatScreen
import ru.velbevan.app.ui.ChatSoundDialog
import ru.velbevan.app.ui.CloseFriendsSheet
import ru.velbevan.app.ui.BotDialogs
import ru.velbevan.app.ui.ConsentScreen
import ru.velbevan.app.ui.ContactPickerSheet
import ru.velbevan.app.ui.ContactsScreen
import ru.velbevan.app.ui.EffectLayer
import ru.velbevan.app.ui.FloatingNav
import ru.velbevan.app.ui.FolderLinkDialog
import ru.velbevan.app.ui.GroupCallOverlay
import ru.velbevan.app.ui.GroupProfileScreen
import ru.velbevan.app.ui.InAppBannerHost
import ru.velbevan.app.ui.InviteDialog
import ru.velbevan.app.ui.LoadingScreen
import ru.velbevan.app.ui.LocationSheet
import ru.velbevan.app.ui.MyProfileScreen
import ru.velbevan.app.ui.PeerProfileScreen
import ru.velbevan.app.ui.PollComposerSheet
import ru.velbevan.app.ui.ProfileScreen
import ru.velbevan.app.ui.QrConfirmDialog
import ru.velbevan.app.ui.QrScanScreen
import ru.velbevan.app.ui.ReportDialog
import ru.velbevan.app.ui.RoundRecorder
import ru.velbevan.app.ui.ScreenEnter
import ru.velbevan.app.ui.SettingsScreen
import ru.velbevan.app.ui.ShareSheet
import ru.velbevan.app.ui.TransferPhotosArchiveDialogs
import ru.velbevan.app.ui.StickerSheets
import ru.velbevan.app.ui.StoryComposer
import ru.velbevan.app.ui.StoryViewer
import ru.velbevan.app.ui.UpdateDialog
import ru.velbevan.app.ui.WebAppHost

@Composable
fun AppRoot(vm: AppViewModel) {
    val ctx = LocalContext.current
    // Single-fire UI signals from the VM (toasts etc).
    LaunchedEffect(Unit) { vm.toasts.collect { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() } }

    // Microphone permission bridge: fires the system prompt on demand.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { vm.onMicResult(it) }
    // The effect restarts only when micRequest changes value, so setting it to a new non-null
    // value opens one prompt. Setting it to an equal value does not prompt again, and the granted
    // flag comes back through onMicResult.
    LaunchedEffect(vm.micRequest) { if (vm.micRequest != null) micLauncher.launch(Manifest.permission.RECORD_AUDIO) }

    // Camera permission bridge, same as the microphone one.
    val camLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { vm.onCamResult(it) }
    LaunchedEffect(vm.camRequest) { if (vm.camRequest != null) camLauncher.launch(Manifest.permission.CAMERA) }

    // Background is applied before the paddings, so C.bg also fills the system-bar and keyboard
    // areas while the content is inset from them.
    Box(Modifier.fillMaxSize().background(C.bg).systemBarsPadding().imePadding()) {
        UpdateDialog(vm)
        ChatSoundDialog(vm)
        ReportDialog(vm)
        InviteDialog(vm)
        FolderLinkDialog(vm)
        WebAppHost(vm) // mini-app host
        // Consent takes over only Main and Profile; Loading and Auth still show even when
        // needsConsent is true.
        if (vm.needsConsent && (vm.screen == Screen.Main || vm.screen == Screen.Profile)) {
            ConsentScreen(vm)
        } else {
            when (vm.screen) {
                Screen.Loading -> LoadingScreen()
                Screen.Auth    -> AuthScreen(vm)
                Screen.Profile -> ProfileScreen(vm, true)
                // The Triple holds the three values that decide which page below is shown: active
                // chat, peer-profile flag and settings page.
                Screen.Main    -> ScreenEnter(Triple(vm.activeChatId, vm.peerProfileOpen, vm.settingsPage)) {
                    val activeId = vm.activeChatId
                    // peerProfileOpen counts only while a chat is active; with no active chat the
                    // flag is ignored and the tab shell shows.
                    if (activeId != null && vm.peerProfileOpen) {
                        BackHandler { vm.closePeerProfile() }
                        val ch = vm.chats[activeId]
                        // If the chat is missing from the map, ch is null and the peer profile is
                        // shown rather than the group one.
                        if (ch?.isGroup == true) GroupProfileScreen(vm, activeId)
                        else PeerProfileScreen(vm, activeId)
                    } else if (activeId != null) {
                        BackHandler { vm.backFromChat() }
                        ChatScreen(vm, activeId)
                    } else {
                        Box(Modifier.fillMaxSize()) {
                            // Включаем перехват системной кнопки "Назад" только для
                            // НЕ-основных вкладок таб-бара — там Назад возвращает на
                            // "Чаты" (с профиля — в настройки).
                            // На основной вкладке (.Chats) Назад остаётся штатным
                            // («свернуть/выйти») без блокировки.
                            if (vm.tab != MainTab.Chats) {
                                // Clears the settings page, then Profile goes back to Settings
                                // while Calls, Contacts and Settings go back to Chats. For
                                // example, Profile then back gives Settings, and back again gives
                                // Chats.
                                BackHandler {
                                    vm.settingsPage = null
                                    vm.tab = if (vm.tab == MainTab.Profile) MainTab.Settings else MainTab.Chats
                                }
                            }
                            when (vm.tab) {
                                MainTab.Chats    -> ChatListScreen(vm)
                                MainTab.Calls    -> CallsScreen(vm)
                                MainTab.Contacts -> ContactsScreen(vm)
                                MainTab.Settings -> SettingsScreen(vm)
                                MainTab.Profile  -> MyProfileScreen(vm)
                            }
                            // Плавающий таб-бар поверх контента.
                            FloatingNav(
                                vm,
                                Modifier.align(Alignment.BottomCenter),
                            )
                        }
                    }
                }
            }
        }

        // overlays (render above the screens)
        RoundRecorder(vm)
        // Each sheet and overlay decides from vm whether it shows anything, and later ones paint
        // above earlier ones.
        PollComposerSheet(vm)
        LocationSheet(vm)
        StoryComposer(vm)
        BotDialogs(vm)
        ContactPickerSheet(vm)
        StickerSheets(vm)
        EffectLayer(vm)
        QrScanScreen(vm)
        QrConfirmDialog(vm)
        // hovering in-app notification banner, only on the main shell (not over
        // auth/profile screens which aren't inside Screen.Main)
        if (vm.screen == Screen.Main) InAppBannerHost(vm, Modifier.align(Alignment.TopCenter))
        if (vm.screen == Screen.Main) ShareSheet(vm) // global «Поделиться» picker
        TransferPhotosArchiveDialogs(vm)
        StoryViewer(vm)
        if (vm.storyDraft == null) CloseFriendsSheet(vm) // выбор близких друзей, пока нет черновика истории
        // Composed after the screen-level handlers, so this empty handler takes priority and back
        // does nothing during a call.
        if (vm.call != null) {
            BackHandler { } // in-call: swallow back
            CallOverlay(vm)
        }
        // Group call overlay is shown unless the call is minimized.
        if (vm.gcall != null && !vm.gcMinimized) {
            // If a one-to-one call and a group call are both present, this handler is registered
            // last, so back minimizes the group call first.
            BackHandler { vm.gcMinimized = true } // back minimizes instead of exiting the call
            GroupCallOverlay(vm)
        }
    }
}
