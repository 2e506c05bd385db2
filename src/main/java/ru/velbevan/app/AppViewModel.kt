/*
 * Holds the messenger's screen state as Compose state and turns user actions and realtime events
 * into calls on Api. Most actions go through act, which launches in viewModelScope and turns an
 * ApiException into a toast; sign-in steps use runBusy instead, which puts the message into error
 * and always clears busy. The init block subscribes to the realtime event and connection flows and
 * then calls startSession, which loads the saved user and hands off to signedIn to start the
 * channel and fill chats, folders and stories. Messages of the open chat live in messages and are
 * kept in order by merge, which sending, paging and incoming events all use, while chats holds
 * summaries that chatGotMessage and handleEvent keep current. switchAccount and addAccount clear
 * per-account state through clearSession before another token is used.
 */
package ru.velbevan.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.webrtc.PeerConnection
import ru.velbevan.app.ui.countryFromDigits
import ru.velbevan.app.ui.RecentStickers

/** Emoji values offered for dice. */
val DICE_EMOJI = listOf("🎲", "🎯", "🏀", "⚽", "🎳", "🎰")

/** Вкладки главного экрана. */
enum class MainTab { Chats, Calls, Contacts, Settings, Profile }

/** Всплывающее уведомление о сообщении в другом чате. */
data class InAppBanner(val chatId: Int, val at: Long, val face: User?, val title: String, val text: String)

/** Черновик истории до публикации. */
data class StoryDraft(val uri: Uri, val isVideo: Boolean)

/**
 * Initializers run top to bottom, so every field a method reads during init must be declared above
 * the init block; that is why init sits near the end.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /** Входящее «Поделиться»: текст и файлы. */
    data class ShareData(val text: String, val uris: List<Uri>)

    /** Открытое мини-приложение бота. */
    data class WebAppState(val botId: Int, val chatId: Int, val messageId: Int?, val url: String, val initData: String, val title: String)

    /**
     * Built first because api and rt read the server URL and token from it.
     */
    val prefs = Prefs(app)
    /**
     * The server URL comes from prefs and falls back to the string resource; the token is handed
     * over as a lambda over prefs.token, so whoever calls it sees the current value rather than
     * the one at construction.
     */
    val api = Api(prefs.serverUrl ?: app.getString(R.string.server_url)) { prefs.token }
    /**
     * Same token lambda as api, so after an account switch the realtime client sees the new token
     * without being rebuilt.
     */
    val rt = RealtimeClient(api) { prefs.token }
    val calls = CallSounds(app)
    private val player = VoicePlayer(app)

    // Сообщения ждут, пока AppRoot начнёт их собирать (ссылка может прийти раньше, при запуске).
    private val _toasts = Channel<String>(16)
    /**
     * receiveAsFlow delivers each toast to only one collector, so a second collector would split
     * the toasts instead of seeing them all.
     */
    val toasts: Flow<String> = _toasts.receiveAsFlow()

    /**
     * trySend does not suspend; with the 16-slot buffer full the toast is dropped. A null message
     * is ignored, which lets callers pass an exception message directly.
     */
    fun toast(msg: String?) { if (msg != null) _toasts.trySend(msg) }

    /** Запрос к серверу в фоне; ошибка сервера — тост. */
    private fun act(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch {
        // Only ApiException becomes a toast; other exceptions propagate to the scope. The launched
        // Job is returned, so a caller such as openStickerPack can join it.
        try { block() } catch (e: ApiException) { toast(e.message) }
    }

    // ---------------------------------------------------------------- auth / accounts
    var screen by mutableStateOf(Screen.Loading); private set
    /**
     * Starts at the phone step; codeSent, verified and changePhone move it.
     */
    var authStep by mutableStateOf(AuthStep.Phone); private set
    var authPhone by mutableStateOf(""); private set
    /**
     * Plain field, not state: only resendCode and submitEmail need it, and submitPhone resets it
     * so a resend after a new phone does not reuse an old email.
     */
    private var authEmail: String? = null
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var codeChannel by mutableStateOf("email"); private set
    /**
     * Number of digits the code screen expects, taken from the server reply in codeSent.
     */
    var codeLength by mutableStateOf(6); private set
    var emailMasked by mutableStateOf<String?>(null); private set
    var phoneMasked by mutableStateOf<String?>(null); private set
    /**
     * Seconds left before a resend is allowed; counted down by resendJob.
     */
    var resendIn by mutableStateOf(0); private set
    private var resendJob: Job? = null
    /**
     * Holds the reply that asked for a password, including the ticket that submitPassword and
     * forgotPassword send back.
     */
    var passwordStep by mutableStateOf<VerifyResponse?>(null); private set
    var me by mutableStateOf<User?>(null); private set
    /**
     * Snapshot of saved accounts; every write to the saved list is followed by re-reading it here
     * so the UI shows what was stored.
     */
    var accounts by mutableStateOf(SavedAccount.list(prefs)); private set
    /**
     * Chat id to open after a restart, or 0 for none; only switchAccountById sets it.
     */
    var restartApp by mutableStateOf<Int?>(null); private set
    var consentSending by mutableStateOf(false); private set
    /**
     * True only when the server names a legal version and the accepted consentVersion differs;
     * with no user it is false.
     */
    val needsConsent: Boolean
        get() = me?.let { it.legalVersion != null && it.consentVersion != it.legalVersion } ?: false
    var avatarBusy by mutableStateOf(false); private set

    /** Сохранённый токен выбирает экран: вход или главный (профиль — для нового аккаунта). */
    private var sessionJob: Job? = null

    /**
     * Without a token the auth screen is shown at once. Otherwise the loop asks for the current
     * user: 401 drops the account, any other ApiException waits 3 s and tries again until it
     * succeeds. Cancelling the previous sessionJob keeps two loops from running at once.
     */
    private fun startSession() {
        if (prefs.token == null) { screen = Screen.Auth; return }
        screen = Screen.Loading
        sessionJob?.cancel()
        sessionJob = viewModelScope.launch {
            while (true) {
                try {
                    val u = api.me()
                    // A blank name marks a fresh account, which goes to the profile screen before
                    // the main one.
                    signedIn(u, u.name.isBlank())
                    return@launch
                } catch (e: ApiException) {
                    if (e.status == 401) { dropAccount(); return@launch }
                    delay(3000)
                }
            }
        }
    }

    /**
     * me is set before rememberAccount because that reads it. The realtime channel starts before
     * the loads, and each load sits in its own runCatching so one failing request neither stops
     * the others nor undoes the switch to the main screen.
     */
    private suspend fun signedIn(u: User, needsProfile: Boolean) {
        me = u
        rememberAccount()
        screen = if (needsProfile) Screen.Profile else Screen.Main
        rt.start()
        runCatching { loadChats() }
        runCatching { loadChatsFolders() }
        runCatching { loadChatsStories() }
        runCatching { quickReplies = api.quickReplies() }
        runCatching { loadFeatures() }
        // A push token is registered only when one was stored earlier.
        prefs.fcmToken?.let { registerPushToken(this, it) }
    }

    /**
     * Moves the current account to the front of the saved list and replaces any older entry with
     * the same id, e.g. saved [B, A] with A signed in becomes [A, B]. Without a user or a token it
     * does nothing.
     */
    private fun rememberAccount() {
        val u = me ?: return
        val t = prefs.token ?: return
        val acc = SavedAccount(u.id, t, u.name, u.phone, u.avatar)
        val list = listOf(acc) + SavedAccount.list(prefs).filter { it.id != u.id }
        SavedAccount.save(prefs, list)
        // Re-read from prefs rather than using list, so the state matches what SavedAccount.save
        // kept.
        accounts = SavedAccount.list(prefs)
    }

    /** Сбросить всё, что принадлежит текущему аккаунту. */
    private fun clearSession() {
        // Cancelling the session loop first stops a pending retry from signing the old account
        // back in after the state is wiped.
        sessionJob?.cancel()
        rt.stop()
        me = null
        // Per-account caches are emptied in place, keeping the same observable instances;
        // prefs.token is left to the caller.
        chats.clear(); messages.clear(); typing.clear(); members.clear(); topicsOf.clear(); topicOf.clear()
        gcalls.clear(); sendAsOf.clear(); sendAsOptions.clear(); membersAsked.clear()
        activeChatId = null; peerProfileOpen = false; folders = emptyList(); stories = emptyList()
        call = null; gcall = null; banner = null; contacts = null; tab = MainTab.Chats; settingsPage = null
        authStep = AuthStep.Phone; passwordStep = null; error = null
    }

    /**
     * Removes the entry by user id and also any entry holding the current token, so a 401 during
     * startSession, before me was ever set, still removes the dead account.
     */
    private fun dropAccount() {
        val gone = me?.id
        val t = prefs.token
        SavedAccount.save(prefs, SavedAccount.list(prefs).filter { it.id != gone && it.token != t })
        accounts = SavedAccount.list(prefs)
        // The token is cleared only after the filter above has read it.
        prefs.token = null
        clearSession()
        screen = Screen.Auth
    }

    fun showError(msg: String) { error = msg }

    /**
     * Stores how and where the code was sent; needEmail moves to the email step instead of the
     * code step. The countdown restarts from the server's value, e.g. 30 ticks down once a second
     * to 0, and the previous countdown is cancelled so two never decrement together.
     */
    private fun codeSent(r: RequestCodeResponse) {
        codeChannel = r.channel; codeLength = r.codeLength
        emailMasked = r.emailMasked; phoneMasked = r.phoneMasked
        authStep = if (r.needEmail) AuthStep.Email else AuthStep.Code
        resendJob?.cancel()
        resendIn = r.resendIn
        resendJob = viewModelScope.launch { while (resendIn > 0) { delay(1000); resendIn-- } }
    }

    /**
     * Sets busy before launching so the button is disabled at once; runBusy clears it when the
     * request ends either way.
     */
    fun submitPhone(phone: String) {
        authPhone = phone; authEmail = null; error = null; busy = true
        viewModelScope.launch { runBusy { codeSent(api.requestCode(phone, null)) } }
    }

    fun submitEmail(email: String) {
        authEmail = email; error = null; busy = true
        viewModelScope.launch { runBusy { codeSent(api.requestCode(authPhone, email)) } }
    }

    /**
     * Reuses the stored phone and, when one was entered, the stored email.
     */
    fun resendCode() {
        error = null; busy = true
        viewModelScope.launch { runBusy { codeSent(api.requestCode(authPhone, authEmail)) } }
    }

    /**
     * Returns to phone entry and forgets a pending password step; the resend countdown keeps
     * running.
     */
    fun changePhone() { authStep = AuthStep.Phone; error = null; passwordStep = null }

    /**
     * A password requirement pauses sign-in at the password step, keeping the reply for its
     * ticket. A reply without a token becomes an ApiException with status 0, which runBusy shows
     * in error. When the reply has no user, one more me request fetches it.
     */
    private suspend fun verified(r: VerifyResponse) {
        if (r.needPassword) { passwordStep = r; authStep = AuthStep.Password; return }
        val t = r.token ?: throw ApiException(0, "Сервер не выдал токен")
        prefs.token = t
        signedIn(r.user ?: api.me(), r.needsProfile)
    }

    /**
     * The phone is the one stored by submitPhone, so the code is checked against the number it was
     * sent to.
     */
    fun verify(code: String) {
        error = null; busy = true
        viewModelScope.launch { runBusy { verified(api.verify(authPhone, code)) } }
    }

    /**
     * Without a pending password ticket there is nothing to submit, so the call is ignored.
     */
    fun submitPassword(password: String) {
        val ticket = passwordStep?.ticket ?: return
        error = null; busy = true
        viewModelScope.launch { runBusy { verified(api.loginPassword(ticket, password)) } }
    }

    /**
     * If the reset reply carries a token, sign-in completes as usual. Otherwise the password step
     * stays with the new reply, keeping the old ticket and hint wherever the reply leaves them
     * empty.
     */
    fun forgotPassword() {
        val ticket = passwordStep?.ticket ?: return
        error = null; busy = true
        viewModelScope.launch {
            runBusy {
                val r = api.resetPassword(ticket)
                if (r.token != null) verified(r) else passwordStep = r.copy(ticket = r.ticket ?: ticket, hint = r.hint.ifEmpty { passwordStep?.hint.orEmpty() })
            }
        }
    }

    /**
     * The saved account entry is refreshed with the new name; the screen moves on only from the
     * first-run profile screen, so editing later stays where it is.
     */
    fun saveProfile(name: String, username: String) {
        error = null; busy = true
        viewModelScope.launch {
            runBusy {
                me = api.updateMe(name, username)
                rememberAccount()
                if (screen == Screen.Profile) screen = Screen.Main
            }
        }
    }

    /**
     * Without a legal version there is nothing to accept. consentSending is reset in finally, so a
     * failed request still re-enables the button while act shows the error.
     */
    fun acceptConsent() {
        val v = me?.legalVersion ?: return
        consentSending = true
        act { try { me = api.consent(v) } finally { consentSending = false } }
    }

    /**
     * The server logout is best effort: its failure is ignored so local sign-out still happens.
     * Afterwards the first remaining saved account, if any, is switched to; otherwise the auth
     * screen from dropAccount stays.
     */
    fun logout() {
        viewModelScope.launch {
            runCatching { api.logout() }
            dropAccount()
            accounts.firstOrNull()?.let { switchAccount(it) }
        }
    }

    /** Добавить аккаунт: текущий остаётся в списке, открывается вход. */
    fun addAccount() {
        // Refuses once SavedAccount.MAX accounts are saved, with a toast.
        if (accounts.size >= SavedAccount.MAX) { toast("Можно добавить не больше ${SavedAccount.MAX} аккаунтов"); return }
        // The current account is saved before its token is cleared, so it stays in the list to
        // switch back to.
        rememberAccount()
        prefs.token = null
        clearSession()
        screen = Screen.Auth
    }

    /**
     * rememberAccount must run before clearSession, which nulls me; then the stored token is
     * replaced and startSession signs the chosen account in.
     */
    fun switchAccount(acc: SavedAccount) {
        rememberAccount()
        clearSession()
        prefs.token = acc.token
        startSession()
    }

    /**
     * Does not clear the session: it only stores the target's token when it differs from the
     * current user and sets restartApp to the chat id or 0, leaving the restart to whatever
     * observes restartApp. An unknown user id does nothing.
     */
    fun switchAccountById(userId: Int, chatId: Int?) {
        val acc = accounts.firstOrNull { it.id == userId } ?: return
        if (me?.id != userId) {
            rememberAccount()
            prefs.token = acc.token
        }
        restartApp = chatId ?: 0
    }

    /**
     * The image is read on the IO dispatcher; a null result becomes an ApiException with status 0,
     * which act shows as a toast. avatarBusy is cleared in finally on success and failure.
     */
    fun uploadAvatar(uri: Uri) {
        avatarBusy = true
        act {
            try {
                val bytes = withContext(Dispatchers.IO) { readAvatarBytes(getApplication(), uri) }
                    ?: throw ApiException(0, "Не удалось прочитать фото")
                me = api.uploadAvatar(bytes)
                rememberAccount()
            } finally { avatarBusy = false }
        }
    }

    fun deleteAvatar() {
        avatarBusy = true
        act { try { me = api.deleteAvatar() } finally { avatarBusy = false } }
    }

    /** Байты выбранной картинки для загрузки; при ошибке — null. */
    private fun readAvatarBytes(ctx: Application, uri: Uri): ByteArray? =
        runCatching { Images.forUpload(ctx, uri) }.getOrNull()

    /** Окно удаления аккаунта: куда отправлен код (null — окно закрыто). */
    var deleteAccountSentTo by mutableStateOf<String?>(null); private set

    /**
     * A null reply falls back to a fixed label; any non-null value opens the dialog.
     */
    fun requestDeleteAccount() = act { deleteAccountSentTo = api.requestDelete() ?: "почту" }

    fun cancelDeleteAccount() { deleteAccountSentTo = null; error = null }

    /**
     * The account is dropped only after the server accepts the code; an error leaves the dialog
     * open with the message in error.
     */
    fun confirmDeleteAccount(code: String) {
        error = null; busy = true
        viewModelScope.launch { runBusy { api.deleteAccount(code); deleteAccountSentTo = null; dropAccount() } }
    }

    /**
     * Callers set busy to true before launching; this always sets it back. An ApiException message
     * goes to error rather than a toast, for display on the auth screens.
     */
    private suspend fun runBusy(block: suspend () -> Unit) { try { block() } catch (e: ApiException) { error = e.message } finally { busy = false } }

    /** Вход на другом устройстве по QR, ждущий подтверждения: токен и устройство. */
    var qrConfirm by mutableStateOf<Pair<String, QrInfo>?>(null)

    /** Ссылка velbevan://login?token=… из QR-кода. */
    fun onQrScanned(link: String) {
        // A link without a token query parameter is ignored.
        val token = Uri.parse(link).getQueryParameter("token") ?: return
        // qrConfirm is set only after qrInfo succeeds, so the confirmation dialog never opens
        // without device details.
        act { qrConfirm = token to api.qrInfo(token) }
    }

    fun approveQr() {
        // Takes the pending token and device details; with none pending, nothing happens.
        val (token, info) = qrConfirm ?: return
        // Cleared before the request so the dialog closes at once; a failure still shows as a
        // toast through act.
        qrConfirm = null
        // The toast names the device, or the platform when the device name is blank.
        act { api.qrApprove(token); toast("Вход выполнен: ${info.device.ifBlank { info.platform }}") }
    }

    // ---------------------------------------------------------------- profile
    var photos by mutableStateOf<List<ProfilePhoto>>(emptyList()); private set
    /**
     * User whose photo gallery is open; mainPhoto reloads this user's photos.
     */
    var photosOf by mutableStateOf<User?>(null)
    var quickReplies by mutableStateOf<List<QuickReplyItem>>(emptyList()); private set

    /**
     * The list is emptied first so the previous user's photos don't flash while the new ones load.
     */
    fun openPhotos(user: User) {
        photosOf = user; photos = emptyList()
        act { photos = api.userPhotos(user.id) }
    }

    /**
     * The server returns the updated user; the local list is filtered rather than fetched again.
     */
    fun deletePhoto(p: ProfilePhoto) = act {
        me = api.deletePhoto(p.id)
        photos = photos.filter { it.id != p.id }
    }

    /**
     * After setting the main photo, the open gallery is fetched again, if one is open.
     */
    fun mainPhoto(p: ProfilePhoto) = act {
        me = api.mainPhoto(p.id)
        photosOf?.let { photos = api.userPhotos(it.id) }
    }

    /**
     * onDone runs only after both the save and the reload succeed; on error act shows a toast and
     * onDone is skipped.
     */
    fun saveQuickReply(id: Int?, shortcut: String, text: String, onDone: () -> Unit) = act {
        api.saveQuickReply(id, shortcut, text)
        quickReplies = api.quickReplies()
        onDone()
    }

    fun setDiscoverable(on: Boolean) = act { me = api.setDiscoverable(on) }

    // ---------------------------------------------------------------- settings / privacy
    var settingsPage by mutableStateOf<SettingsPage?>(null)
    var tab by mutableStateOf(MainTab.Chats)
    /**
     * Mirrors prefs.themeMode as Compose state so the UI recomposes; the setter below writes prefs
     * first and then this.
     */
    private var themeModeState by mutableStateOf(prefs.themeMode)
    /** Режим темы; запись сохраняется в настройках. */
    var themeMode: String
        get() = themeModeState
        set(v) { prefs.themeMode = v; themeModeState = v }
    /**
     * Null until loadPrivacyEx; savePrivacyEx reloads it from the server after saving.
     */
    var privacyEx by mutableStateOf<Map<String, PrivacyEx>?>(null); private set
    var blocked by mutableStateOf<List<User>?>(null); private set
    var sessions by mutableStateOf<List<SessionInfo>?>(null); private set
    var closeFriendsOpen by mutableStateOf(false)

    fun setPrivacy(key: String, value: String) = act { me = api.setPrivacy(key, value) }
    fun setSelfDestruct(months: Int) = act { me = api.setSelfDestruct(months) }
    /**
     * The returned user replaces the open peer profile when it is the same person.
     */
    fun setBlocked(userId: Int, on: Boolean) = act {
        val u = api.block(userId, on)
        if (peerProfile?.id == userId) peerProfile = u
        // The list is touched only once loaded (null stays null): blocking removes any existing
        // entry and appends the returned user, unblocking just removes it.
        blocked = blocked?.let { l -> if (on) l.filter { it.id != userId } + u else l.filter { it.id != userId } }
    }
    fun loadBlocked() = act { blocked = api.blocked() }
    fun loadPrivacyEx() = act { privacyEx = api.privacyExceptions() }
    fun savePrivacyEx(key: String, allow: List<Int>, deny: List<Int>) = act {
        api.setPrivacyExceptions(key, allow, deny)
        privacyEx = api.privacyExceptions()
    }
    /**
     * Suspends for the caller; an error is shown as a toast and not rethrown.
     */
    suspend fun saveCloseFriends(ids: List<Int>) {
        try { api.setCloseFriends(ids) } catch (e: ApiException) { toast(e.message) }
    }
    fun setNotifyType(
        private: Boolean? = null, groups: Boolean? = null, channels: Boolean? = null,
        stories: Boolean? = null, reactions: Boolean? = null,
    ) = act {
        // Every key is put in the map, with null for the flags not passed.
        me = api.setNotify(mapOf("private" to private, "groups" to groups, "channels" to channels, "stories" to stories, "reactions" to reactions))
    }
    fun resetNotifyExceptions() {
        // Ids of muted chats come from the local map; the package-qualified call targets the
        // top-level function of the same name rather than this member.
        val muted = chats.values.filter { it.muted }.map { it.id }
        viewModelScope.launch { ru.velbevan.app.resetNotifyExceptions(this@AppViewModel, muted) }
    }
    fun openDevices() {
        // The page opens at once; sessions keeps its previous value until the reply arrives.
        settingsPage = SettingsPage.Devices
        act { sessions = api.sessions() }
    }
    /**
     * Requires adminLink, declared further down, to exist before this runs; it does, since methods
     * run after construction.
     */
    fun makeAdminLink() = act { adminLink = api.adminLink() }
    /** Выгрузить мои данные (профиль и список чатов) в файл JSON. */
    fun exportData() = act {
        // Fetches the current user and chat list from the server rather than using local state.
        val data = buildJsonObject {
            put("user", appJson.encodeToJsonElement(User.serializer(), api.me()))
            put("chats", appJson.encodeToJsonElement(ListSerializer(Chat.serializer()), api.chats()))
        }
        val app = getApplication<Application>()
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // storage is used then; every export uses the same file name.
        val f = File(app.getExternalFilesDir(null) ?: app.filesDir, "velbevan-data.json")
        withContext(Dispatchers.IO) { ExportChatWriter(f, data.toString().toByteArray()).write() }
        toast("Данные сохранены: ${f.path}")
    }
    /**
     * Uses a saved-messages chat already in the map; otherwise asks the server and caches the
     * result in chats.
     */
    private suspend fun savedChatId(): Int = chats.values.firstOrNull { it.isSaved }?.id ?: api.savedChat().also { chats[it.id] = it }.id

    fun openUrl(url: String) {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the Application
        // context, not from an Activity.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no app can handle the link, startActivity throws and a toast is shown instead.
        runCatching { getApplication<Application>().startActivity(i) }.onFailure { toast("Нет приложения, чтобы открыть ссылку") }
    }

    // ---------------------------------------------------------------- updates
    var autoUpdate by mutableStateOf(prefs.autoUpdate); private set
    /**
     * Newest available release, or null when the installed one is current.
     */
    var update by mutableStateOf<UpdateInfo?>(null); private set
    var updateDialog by mutableStateOf(false)
    /**
     * Installer file matching update; checkForUpdate and runUpdateDownload set it.
     */
    var updateFile by mutableStateOf<File?>(null)
    /**
     * Download fraction 0..1 while downloading, null when no download runs.
     */
    var updateProgress by mutableStateOf<Float?>(null)
    /**
     * Read at construction and re-read by refreshInstallPermission when the user returns.
     */
    var updateNeedsPermission by mutableStateOf(!app.packageManager.canRequestPackageInstalls()); private set

    /**
     * Written to prefs and state together so the toggle survives restarts.
     */
    fun setAutoUpdateOn(on: Boolean) { prefs.autoUpdate = on; autoUpdate = on }

    /** Вернулись в приложение: разрешение на установку перечитывается; дали его при открытом окне — установка продолжается сама. */
    fun refreshInstallPermission() {
        // Compares against the old value so installation resumes only on the change from missing
        // to granted.
        val was = updateNeedsPermission
        updateNeedsPermission = !getApplication<Application>().packageManager.canRequestPackageInstalls()
        if (was && !updateNeedsPermission && updateDialog) installUpdate()
    }

    /**
     * Any exception is swallowed; only manual checks report the outcome with a toast.
     */
    fun checkForUpdate(manual: Boolean = false) {
        viewModelScope.launch {
            try {
                val info = withContext(Dispatchers.IO) { Updater.latest(getApplication(), api.http) }
                // A newer release is one with a higher versionCode than the installed build.
                if (info.versionCode > Updater.installed(getApplication())) {
                    // Файл годится только своей версии (в том числе скачанный UpdateWorker'ом на Wi-Fi).
                    updateFile = withContext(Dispatchers.IO) { Updater.downloaded(getApplication(), info) }
                    update = info
                    // updateNotified holds the last version whose dialog was shown, so automatic
                    // checks show each version's dialog once while a manual check always shows it.
                    if (manual || prefs.updateNotified != info.versionCode) { updateDialog = true; prefs.updateNotified = info.versionCode }
                } else { update = null; if (manual) toast("Установлена последняя версия") }
            } catch (e: Exception) { if (manual) toast("Не удалось проверить обновления") }
        }
    }

    /**
     * Progress starts at 0 so the bar appears before the first chunk arrives; the download runs on
     * the IO dispatcher.
     */
    fun startUpdate() {
        val info = update ?: return
        updateProgress = 0f
        viewModelScope.launch(Dispatchers.IO) { runUpdateDownload(getApplication(), info) }
    }

    /** Скачать установщик обновления и поставить его. */
    private suspend fun runUpdateDownload(ctx: Application, info: UpdateInfo) {
        try {
            // Each progress value is posted through viewModelScope, which runs on the main thread,
            // before it touches Compose state.
            val file = Updater.download(ctx, api.http, info) { p -> viewModelScope.launch { updateProgress = p } }
            updateFile = file
            installUpdate()
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception has no message.
            toast("Не удалось скачать обновление: ${e.message ?: "ошибка сети"}")
        } finally {
            // Clears the progress indicator on success and on failure, queued after the progress
            // updates so that a late one can't bring it back.
            viewModelScope.launch { updateProgress = null }
        }
    }

    /**
     * Needs a downloaded file. Without install permission it only shows the dialog, from which the
     * user can grant it; refreshInstallPermission then calls this again. Otherwise the APK is
     * handed to MediaCache.open with the package MIME type, and false gives a toast.
     */
    fun installUpdate() {
        val f = updateFile ?: return
        if (updateNeedsPermission) { updateDialog = true; return }
        if (!MediaCache.open(getApplication(), f, "application/vnd.android.package-archive")) toast("Не удалось начать установку")
    }

    /**
     * Opens the dialog and installs a file already downloaded, or runs a manual check to find one.
     */
    fun installFromNotification() {
        updateDialog = true
        if (updateFile != null) installUpdate() else checkForUpdate(manual = true)
    }

    fun openInstallPermission() {
        // Opens the per-app screen for installing unknown apps, addressed by this package's name.
        val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getApplication<Application>().packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { getApplication<Application>().startActivity(i) }
    }

    /**
     * Opens the server's download page in a browser.
     */
    fun openDownloadPage() = openUrl(api.baseUrl + "/download/")

    // ---------------------------------------------------------------- calls (1:1)
    var call by mutableStateOf<CallInfo?>(null)
    /**
     * True once this device takes part in the call; false for a ringing or adopted call not yet
     * joined.
     */
    var callJoined by mutableStateOf(false)
    var callConnected by mutableStateOf(false)
    /**
     * End-of-call text shown briefly by finishCall before call is cleared.
     */
    var callEndText by mutableStateOf<String?>(null)
    var callMuted by mutableStateOf(false)
    var callCamera by mutableStateOf(false)
    var peerCamera by mutableStateOf(false)
    var callScreen by mutableStateOf(false); private set
    var callSpeaker by mutableStateOf(false); private set
    /**
     * ICE servers from the server's call reply; newEngine passes them to each engine it builds.
     */
    var callIce: List<IceServerDto> = emptyList()
    /** Сигналы собеседника, пришедшие раньше движка: offer звонящего может обогнать ответ на accept. */
    val earlySignals = mutableListOf<JsonObject>()
    /**
     * Whether the camera should go on as soon as an engine exists.
     */
    var wantCamera = false
    /**
     * Bumped on every assignment to callEngine, including null, so UI keyed on it rebuilds.
     */
    var engineVersion by mutableStateOf(0); private set
    private var callEngineState by mutableStateOf<CallEngine?>(null)
    /** Движок текущего звонка; замена движка меняет engineVersion. */
    var callEngine: CallEngine?
        get() = callEngineState
        set(v) { callEngineState = v; engineVersion++ }
    var recentCalls by mutableStateOf<List<CallInfo>?>(null); private set
    /**
     * Time of a pending camera permission request, or null; a fresh timestamp makes a repeated
     * request a new value, and onCamResult clears it.
     */
    var camRequest by mutableStateOf<Long?>(null); private set
    /**
     * Same as camRequest, for the microphone; onMicResult clears it.
     */
    var micRequest by mutableStateOf<Long?>(null); private set

    /**
     * Launches so the UI can call it directly; errors are handled inside startCallBody.
     */
    fun startCall(chatId: Int, video: Boolean = false) { viewModelScope.launch { startCallBody(chatId, video) } }

    /** Начать исходящий звонок. */
    private suspend fun startCallBody(chatId: Int, video: Boolean) {
        try {
            val r = api.startCall(chatId, video)
            // A reply without a call ends silently.
            val c = r.call ?: return
            call = c
            wantCamera = video
            callCamera = false; peerCamera = false
            callJoined = true
            callConnected = false; callEndText = null; callMuted = false
            callIce = r.iceServers
            // A busy reply ends at once with the end text, before any ringback or service starts.
            if (c.status == "busy") { finishCall("Линия занята"); return }
            calls.startOutgoing()
            // The foreground service is titled with the peer or chat name from callTitle.
            CallService.start(getApplication<Application>(), callTitle(c))
        } catch (e: ApiException) { toast(e.message) }
    }

    /**
     * With no known call nothing happens; wantCamera is stored before the accept routine runs.
     */
    fun acceptCall(video: Boolean = false) {
        val c = call ?: return
        wantCamera = video
        viewModelScope.launch { AcceptCallCoroutine(this@AppViewModel, c).run() }
    }

    /**
     * Prefers the peer's display name, then the chat title, then a fixed fallback.
     */
    fun callTitle(c: CallInfo): String =
        c.peer?.let { displayName(it) } ?: chats[c.chatId]?.let { chatTitle(it) } ?: "Звонок"

    fun newEngine(): CallEngine {
        // The call id is captured once; signals from this engine keep that id even if call
        // changes, and it is 0 when no call is set.
        val id = call?.id ?: 0
        return CallEngine(
            getApplication(), callIce,
            onSignal = { data -> rt.send(buildJsonObject { put("type", "call.signal"); put("call_id", id); put("data", data) }) },
            onState = { s -> viewModelScope.launch(Dispatchers.Main) { peerStateChanged(s) } },
        ).also { it.onScreenStopped = { viewModelScope.launch(Dispatchers.Main) { stopScreenShareIfCalling() } } }
    }

    /** Сообщить собеседнику, что у нас с камерой, экраном и микрофоном. */
    fun sendMediaState() {
        // With no call there is no peer to tell, so nothing is sent.
        val c = call ?: return
        rt.send(buildJsonObject {
            put("type", "call.media"); put("call_id", c.id)
            // Sends the current camera, screen and mute flags together; the peer reads them in its
            // call.media handler.
            put("camera", callCamera); put("screen", callScreen); put("muted", callMuted)
        })
    }

    /**
     * True when the runtime permission is granted to the app.
     */
    private fun hasPermission(p: String) =
        ContextCompat.checkSelfPermission(getApplication(), p) == PackageManager.PERMISSION_GRANTED

    fun applyCamera(on: Boolean) {
        // Without an engine nothing changes.
        val e = callEngine ?: return
        // Turning on without CAMERA permission only records a request time and returns;
        // onCamResult calls back with applyCamera(true) once granted.
        if (on && !hasPermission(Manifest.permission.CAMERA)) { camRequest = System.currentTimeMillis(); return }
        // callCamera is true only when on was asked and the engine reports success, e.g.
        // setCamera(false) returning true still yields false.
        callCamera = e.setCamera(on) && on
        sendMediaState()
    }

    /**
     * Clears the pending request. A denial toasts; a grant goes to the group call when only a
     * group call is active, otherwise to the 1:1 camera.
     */
    fun onCamResult(granted: Boolean) {
        camRequest = null
        if (!granted) { toast("Нет доступа к камере"); return }
        if (gcall != null && call == null) gcToggleCamera() else applyCamera(true)
    }

    /**
     * A grant resumes unmuting only for a group call that is still muted; a denial toasts.
     */
    fun onMicResult(granted: Boolean) {
        micRequest = null
        if (!granted) toast("Нет доступа к микрофону") else if (gcall != null && gcMuted) gcToggleMic()
    }

    fun toggleCamera() = applyCamera(!callCamera)
    fun switchCamera() { callEngine?.switchCamera() }
    /**
     * The flag flips even without an engine, so mute chosen before the engine exists can be
     * applied later from callMuted.
     */
    fun toggleMute() {
        callMuted = !callMuted
        callEngine?.setMuted(callMuted)
        sendMediaState()
    }
    /**
     * Speaker state is kept here and applied to call audio.
     */
    fun toggleSpeaker() { callSpeaker = !callSpeaker; calls.setSpeaker(callSpeaker) }

    fun startScreenShare(data: Intent) {
        // Without an engine there is nothing to capture into.
        val e = callEngine ?: return
        val app = getApplication<Application>()
        // С Android 14 захват экрана начинается только при сервисе звонка в foreground с типом mediaProjection.
        CallService.start(app, call?.let { callTitle(it) } ?: "Звонок", screen = true) {
            // Runs once the service has started; capture uses the full display size in pixels.
            val dm = app.resources.displayMetrics
            callScreen = e.startScreen(data, dm.widthPixels, dm.heightPixels)
            // A failed start toasts, and the media state is sent either way so the peer sees the
            // real flag.
            if (!callScreen) toast("Не удалось начать демонстрацию экрана")
            sendMediaState()
        }
    }

    fun stopScreenShare() {
        // Stops capture in the engine, then clears the flag and tells the peer.
        callEngine?.stopScreen()
        callScreen = false
        sendMediaState()
    }

    /** Звонок окончен: закрыть движок и показать причину ([reason] null — без текста). */
    fun finishCall(reason: String?) {
        // Audio and the foreground service stop and the engine closes before call state changes.
        calls.stopCallAudio()
        CallService.stop(getApplication())
        callEngine?.close(); callEngine = null
        callScreen = false; callSpeaker = false; callConnected = false
        // A null reason clears the call at once; otherwise the call stays with callEndText so the
        // end screen shows.
        if (reason == null) call = null else callEndText = reason
        if (reason != null) viewModelScope.launch {
            delay(2000)
            // After 2 s the call is cleared only if callEndText still equals this reason, so a
            // newer finish or a new call that reset the text keeps its own state.
            if (callEndText == reason) { call = null; callEndText = null }
        }
    }

    fun hangupCall() {
        val c = call ?: return
        // finishCall sits in finally, so the call ends locally even when the server request fails,
        // which act still reports.
        act { try { api.endCall(c.id) } finally { finishCall("Звонок завершён") } }
    }

    fun declineCall() {
        val c = call ?: return
        // Ringing stops before the request so the sound ends at once; the null reason skips the
        // end screen.
        calls.stopRinging()
        act { try { api.declineCall(c.id) } finally { finishCall(null) } }
    }

    fun checkActiveCall() = act {
        // Adopts the server's active call only when none is tracked here; callJoined false leaves
        // joining to the user.
        val c = api.activeCall().call ?: return@act
        // activeCall is requested a second time here to read its ICE servers.
        if (call == null) { call = c; callIce = api.activeCall().iceServers; callJoined = false; callEndText = null }
    }

    fun openRecentCalls() {
        // Null marks loading until the list arrives.
        recentCalls = null
        act { recentCalls = api.recentCalls() }
    }

    /**
     * Maps a final status and direction to end text, e.g. missed on an outgoing call reads as not
     * answered; any unknown status gets the generic end text.
     */
    private fun endText(c: CallInfo) = when (c.status) {
        "declined" -> if (c.outgoing) "Звонок отклонён" else "Вы отклонили звонок"
        "busy" -> "Линия занята"
        "missed" -> if (c.outgoing) "Не ответили" else "Пропущенный звонок"
        "cancelled" -> if (c.outgoing) "Звонок отменён" else "Пропущенный звонок"
        else -> "Звонок завершён"
    }

    /** Событие о звонке: входящий, принят, окончен. */
    private suspend fun onCallEvent(c: CallInfo) {
        // Snapshot of the current call so the branches below compare against one value.
        val cur = call
        when {
            // For a call other than the tracked one, only an incoming ringing call while idle is
            // adopted; anything else for another id is ignored.
            cur == null || cur.id != c.id -> if (c.status == "ringing" && !c.outgoing && cur == null) {
                call = c; callJoined = false; callEndText = null; callConnected = false
                // earlySignals is emptied so offers buffered for an older call don't reach the new
                // engine.
                peerCamera = false; callCamera = false; callMuted = false; earlySignals.clear()
                calls.startIncoming()
            }
            // Branches below apply only to events for the tracked call.
            c.status == "active" -> {
                call = c
                // The engine check keeps repeated active updates from building a second engine;
                // only the calling side builds it here.
                if (c.outgoing && callEngine == null) {
                    calls.stopRinging(); calls.startCallAudio()
                    val e = newEngine()
                    callEngine = e
                    // The camera is enabled before the offer is started when the call was placed
                    // as video.
                    if (wantCamera) applyCamera(true)
                    startCallOffer(e)
                }
            }
            // Once the call is no longer live, it ends with the text matching its final status.
            !c.live -> finishCall(endText(c))
            else -> call = c
        }
    }

    // ---------------------------------------------------------------- group calls
    var gcall by mutableStateOf<GroupCallInfo?>(null)
    /**
     * Group calls known per chat id, used for in-chat banners even when not joined.
     */
    val gcalls = mutableStateMapOf<Int, GroupCallInfo>()
    var gcEngine by mutableStateOf<GroupCallEngine?>(null)
    /**
     * Joined as a listener: mic and camera toggles are refused and no call service is started.
     */
    var gcListener by mutableStateOf(false)
    var gcMinimized by mutableStateOf(false)
    var gcMuted by mutableStateOf(false)
    var gcCamera by mutableStateOf(false)
    /**
     * Bumped on each group-call change so UI keyed on it recomposes.
     */
    var gcVersion by mutableStateOf(0)
    /**
     * Connection state name per peer user id, written on the main dispatcher by the engine
     * callback.
     */
    val gcPeerStates = mutableStateMapOf<Int, String>()

    /**
     * Audio is reported as the inverse of gcMuted; with no group call nothing is sent.
     */
    private fun sendGcMedia() {
        val g = gcall ?: return
        rt.send(buildJsonObject {
            put("type", "gcall.media"); put("call_id", g.id)
            put("audio", !gcMuted); put("video", gcCamera)
        })
    }

    /**
     * Listener mode is decided by the server reply, not by this call.
     */
    fun joinGroupCall(chatId: Int) {
        viewModelScope.launch {
            try {
                // The engine gets a sender that addresses one peer by user id and a state callback
                // posted to the main dispatcher.
                val j = api.joinGroupCall(chatId, false)
                val eng = GroupCallEngine(getApplication<Application>(), j.iceServers,
                    { to, data ->
                        rt.send(buildJsonObject {
                            put("type", "gcall.signal")
                            put("call_id", j.call.id); put("to", to); put("data", data)
                        })
                    },
                    { uid, st -> viewModelScope.launch(Dispatchers.Main) { gcPeerStates[uid] = st.name } },
                    j.listener)
                gcListener = j.listener
                gcEngine = eng; gcall = j.call
                gcalls[chatId] = j.call
                // Flags start fresh on each join; gcVersion is bumped so the UI picks up the new
                // call.
                gcMuted = false; gcCamera = false; gcMinimized = false; gcVersion++
                calls.startCallAudio(); calls.setSpeaker(true)
                // Speaker is on by default. Only non-listeners start the foreground service;
                // listeners start muted.
                if (!j.listener) CallService.start(getApplication<Application>(), chats[chatId]?.title ?: "Групповой звонок")
                else gcMuted = true
                // Each peer already present is called on its own IO coroutine; a failure with one
                // peer does not stop the others.
                j.peers.forEach { uid ->
                    launch(Dispatchers.IO) { runCatching { eng.call(uid) } }
                }
            } catch (e: ApiException) {
                toast(e.message)
            }
        }
    }

    fun gcToggleMic() {
        // Without an engine or as a listener the toggle is ignored.
        val e = gcEngine ?: return
        if (gcListener) return
        // Unmuting without RECORD_AUDIO only records a request; onMicResult toggles again once
        // granted.
        if (gcMuted && !hasPermission(Manifest.permission.RECORD_AUDIO)) { micRequest = System.currentTimeMillis(); return }
        gcMuted = !gcMuted
        e.setMuted(gcMuted)
        gcVersion++
        sendGcMedia()
    }

    fun gcToggleCamera() {
        val e = gcEngine ?: return
        if (gcListener) return
        // Turning the camera on without permission records a request; onCamResult calls back once
        // granted.
        if (!gcCamera && !hasPermission(Manifest.permission.CAMERA)) { camRequest = System.currentTimeMillis(); return }
        // Both sides use the old gcCamera: off becomes on only if setCamera(true) succeeds, while
        // on always becomes off.
        gcCamera = e.setCamera(!gcCamera) && !gcCamera
        gcVersion++
        sendGcMedia()
    }

    fun gcSwitchCamera() { gcEngine?.switchCamera() }

    fun leaveGroupCall() {
        // Local teardown runs first so the UI leaves at once, whatever the server does.
        val g = gcall ?: return
        gcEngine?.close(); gcEngine = null
        gcall = null; gcPeerStates.clear(); gcMinimized = false; gcCamera = false; gcVersion++
        calls.stopCallAudio()
        CallService.stop(getApplication())
        // After leaving, the chat's group call is fetched again so the banner stays when the call
        // goes on without this user.
        act { api.leaveGroupCall(g.id); gcalls.remove(g.chatId); api.groupCall(g.chatId)?.let { gcalls[g.chatId] = it } }
    }

    private fun onGroupCallEvent(chatId: Int, g: GroupCallInfo?) {
        // The per-chat map is always updated; a null call removes the entry.
        if (g == null) gcalls.remove(chatId) else gcalls[chatId] = g
        val mine = gcall
        if (mine != null && mine.chatId == chatId) {
            // A null call or a different id in our chat means our call ended, so it is left
            // locally and on the server.
            if (g == null || g.id != mine.id) { leaveGroupCall(); return }
            // Peers missing from the new participant list are dropped from the engine, e.g. old
            // {1, 2, 3} and new {1, 3} removes 2.
            val gone = mine.participants.map { it.userId }.toSet() - g.participants.map { it.userId }.toSet()
            gone.forEach { gcEngine?.removePeer(it); gcPeerStates.remove(it) }
            gcall = g
            gcVersion++
        }
    }

    // ---------------------------------------------------------------- chats
    val chats = mutableStateMapOf<Int, Chat>()
    /**
     * Id of the chat whose messages are in messages; merge ignores messages of other chats.
     */
    var activeChatId by mutableStateOf<Int?>(null); private set
    val messages = mutableStateListOf<UiMsg>()
    /**
     * Set when a page of older messages comes back empty; reset when another chat or topic opens.
     */
    private var olderDone = false
    val typing = mutableStateMapOf<Int, Boolean>()
    /**
     * Timers that clear a typing flag 6 s after the last typing event; a plain map, not observed
     * by the UI.
     */
    private val typingJobs = HashMap<Int, Job>()
    var banner by mutableStateOf<InAppBanner?>(null)
    var similar by mutableStateOf<List<InviteInfo>>(emptyList()); private set
    var highlightId by mutableStateOf<Int?>(null); private set
    /**
     * Index the list should scroll to, or null.
     */
    var jumpIndex by mutableStateOf<Int?>(null); private set
    var chatSearchOpen by mutableStateOf(false)
    /**
     * Code and details for the join dialog; the code starts with c: for a public channel.
     */
    var joinCard by mutableStateOf<Pair<String, InviteInfo>?>(null)
    /**
     * Realtime connection state; setConnected compares against it to detect a reconnect.
     */
    var rtOnline by mutableStateOf(false); private set

    suspend fun loadChats() {
        // Fetched before any change, so a failed request leaves the map untouched.
        val list = api.chats()
        // Chats no longer on the server are dropped and the rest are upserted, keeping the same
        // map instance for observers.
        chats.keys.retainAll(list.map { it.id }.toSet())
        list.forEach { chats[it.id] = it }
    }

    fun sortedChats(): List<Chat> = chats.values.sortedWith(
        SortedChatsIdComparator(SortedChatsUpdatedComparator(SortedChatsPinnedComparator(chatPinnedDescendingComparator)))
    )

    /**
     * Saved messages and groups get fixed names; a private chat shows the peer's display name,
     * then the chat title, then empty.
     */
    fun chatTitle(c: Chat): String = when {
        c.isSaved -> "Избранное"
        c.isGroup -> c.title ?: "Группа"
        else -> c.peer?.let { displayName(it) } ?: c.title ?: ""
    }

    /** Лицо чата для аватарки: собеседник или сам чат. */
    fun chatFace(c: Chat): User = c.peer ?: User(-c.id, name = c.title ?: "", avatar = c.avatar)

    fun memberName(chatId: Int, userId: Int): String {
        // The current user's own name comes from me.
        if (userId == me?.id) return me?.name ?: ""
        members[chatId]?.firstOrNull { it.user.id == userId }?.let { return displayName(it.user) }
        chats[chatId]?.peer?.takeIf { it.id == userId }?.let { return displayName(it) }
        // Участников группы загружаем, когда имя понадобилось: раз на чат и отправителя.
        if (chats[chatId]?.isGroup == true && membersAsked.add(chatId to userId)) {
            viewModelScope.launch { runCatching { members[chatId] = api.members(chatId) } }
        }
        // A contact name is tried last, then a fixed placeholder.
        return contacts?.firstOrNull { it.user.id == userId }?.contactName ?: "Участник"
    }

    fun setConnected(connected: Boolean) {
        // Compared below so catch-up runs only on the change from offline to online with a user
        // signed in.
        val was = rtOnline
        rtOnline = connected
        // После переподключения — догнать пропущенное.
        if (connected && !was && me != null) act {
            loadChats()
            // Fetches the open chat's messages after the newest one with a server id and merges
            // them, within the selected topic.
            activeChatId?.let { id -> messages.lastOrNull { it.id != null }?.id?.let { after -> api.messages(id, afterId = after, topicId = topicSel(id)).forEach { merge(it) } } }
        }
    }

    fun openChat(chatId: Int) {
        // Switching chats clears the list, paging flag and per-chat composer state; reopening the
        // same chat keeps them.
        if (activeChatId != chatId) { messages.clear(); olderDone = false; selected.clear(); editing = null; replyTo = null; mentionQueue = emptyList() }
        activeChatId = chatId
        peerProfileOpen = false
        // A banner for this chat is dismissed since the chat is now on screen.
        if (banner?.chatId == chatId) banner = null
        // Read before loading because markRead below zeroes the unread mention count.
        val mentioned = (chats[chatId]?.unreadMentions ?: 0) > 0
        act {
            // A chat not yet in the map is fetched first so title and flags are available.
            if (chats[chatId] == null) chats[chatId] = api.chat(chatId)
            val list = api.messages(chatId, topicId = topicSel(chatId))
            // If the user switched to another chat while the request ran, the result is dropped.
            if (activeChatId != chatId) return@act
            list.forEach { merge(it) }
            // Непрочитанные упоминания запоминаются до отметки о прочтении — для кнопки «@».
            if (mentioned) mentionQueue = runCatching { api.mentions(chatId) }.getOrDefault(mentionQueue)
            // Marks read up to the newest loaded message.
            markRead(chatId)
            // Send-as options are loaded only for channels; failure is ignored.
            if (chats[chatId]?.isChannel == true) runCatching { sendAsOptions[chatId] = api.sendAsOptions(chatId) }
            // Звонок или трансляция, уже идущие в группе: баннер сразу, не дожидаясь gcall.update.
            if (chats[chatId]?.isGroup == true) runCatching { api.groupCall(chatId) }.onSuccess { g ->
                if (g == null) gcalls.remove(chatId) else gcalls[chatId] = g
            }
        }
    }

    /**
     * Opens or creates the private chat with this user.
     */
    fun openChat(user: User) = openChatWith(user.id)

    fun openChatWith(userId: Int) = act {
        // The server returns the private chat with this user; it is cached and the chats tab
        // selected before opening.
        val c = api.openChat(userId)
        chats[c.id] = c
        tab = MainTab.Chats
        openChat(c.id)
    }

    /**
     * Resolves the saved-messages chat, fetching it once when not cached.
     */
    fun openSaved() = act { openChat(savedChatId()) }

    /**
     * Switches to the chats tab so the opened chat is visible.
     */
    fun openFromNotification(chatId: Int) { tab = MainTab.Chats; openChat(chatId) }

    fun openAt(chatId: Int, messageId: Int) {
        // Opens the chat normally, then loads around the target separately.
        openChat(chatId)
        act {
            // Asks for up to 30 messages before messageId + 1, e.g. target 500 requests beforeId
            // 501.
            val around = api.messages(chatId, beforeId = messageId + 1, limit = 30)
            around.forEach { merge(it) }
            highlightId = messageId
            // Null when the target is not in the loaded list, so no jump happens.
            jumpIndex = messages.indexOfFirst { it.id == messageId }.takeIf { it >= 0 }
            delay(1500)
            // The highlight clears after 1.5 s unless another target has replaced it.
            if (highlightId == messageId) highlightId = null
        }
    }

    /**
     * Ids of unread mentions, consumed front to back by jumpToNextMention.
     */
    var mentionQueue by mutableStateOf<List<Int>>(emptyList()); private set
    fun jumpToNextMention(chatId: Int) {
        // Takes the oldest queued mention and removes it before jumping.
        val id = mentionQueue.firstOrNull() ?: return
        mentionQueue = mentionQueue.drop(1)
        openAt(chatId, id)
    }

    /**
     * Out-of-range indices are ignored.
     */
    fun jumpTo(index: Int) {
        if (index !in messages.indices) return
        jumpIndex = index; highlightId = messages[index].id
    }

    /**
     * replyTo is not cleared here; openChat clears it when another chat opens.
     */
    fun closeChat() { activeChatId = null; messages.clear(); selected.clear(); editing = null }
    fun backFromChat() {
        val id = activeChatId
        // In a forum with a topic selected, back returns to the topic list instead of closing the
        // chat.
        if (id != null && topicsOf.containsKey(id) && topicOf.containsKey(id)) { backToTopics(id); return }
        closeChat()
    }

    /**
     * Closes the profile panel so the search bar is shown.
     */
    fun openChatSearch() { peerProfileOpen = false; chatSearchOpen = true }

    fun openChannel(name: String) = act {
        // A leading @ is stripped before resolving.
        val r = api.resolve(name.removePrefix("@"))
        when (r.type) {
            "user", "bot" -> openChatWith(r.id)
            else -> {
                val c = runCatching { api.chat(r.id) }.getOrNull()
                // When the chat can be loaded it opens; otherwise a join card is built from public
                // channel info under a code with the c: prefix that joinByToken treats as a
                // channel.
                if (c != null) { chats[c.id] = c; openChat(c.id) } else showJoinCard("c:${r.username ?: name.removePrefix("@")}", api.channelInfo(r.username ?: name.removePrefix("@")))
            }
        }
    }

    fun viewProfile(id: Int) {
        // A negative id stands for a chat (see chatFace); a known chat opens with its profile, an
        // unknown one just opens.
        if (id < 0) { chats[-id]?.let { openChat(it.id); openPeerProfile() } ?: openChat(-id); return }
        act {
            // A positive id is a user: their private chat opens with the profile panel.
            val c = api.openChat(id)
            chats[c.id] = c
            openChat(c.id)
            openPeerProfile()
        }
    }

    fun openInvite(code: String) = act {
        // A c: prefix marks a public channel name, anything else an invite code.
        val info = if (code.startsWith("c:")) api.channelInfo(code.removePrefix("c:")) else api.inviteInfo(code)
        // Members go straight into the chat; others see the join card.
        if (info.isMember) { chats[info.chatId] = api.chat(info.chatId); openChat(info.chatId) } else showJoinCard(code, info)
    }

    fun showJoinCard(code: String, info: InviteInfo) { joinCard = code to info }

    fun joinFromCard() {
        // The card closes before joining, so a failure shows only as a toast.
        val (code, _) = joinCard ?: return
        joinCard = null
        viewModelScope.launch { joinByToken(code) }
    }

    private suspend fun joinByToken(t: String) { try {
        // The c: prefix joins a public channel by name, otherwise an invite token.
        val chat = if (t.startsWith("c:")) api.joinChannel(t.removePrefix("c:")) else api.joinInvite(t)
        // A null chat means the request awaits approval, which is announced in a toast.
        if (chat != null) { chats[chat.id] = chat; openChat(chat.id) } else toast("Заявка отправлена — администратор её рассмотрит")
    } catch (e: ApiException) { toast(e.message) } }

    /** Ссылки приложения: /app/u/<имя>, /app/s/<набор>, /app/folder/<папка>, приглашения. */
    fun openAppLink(uri: Uri): Boolean {
        // @имя и #хэштег из текста сообщения: человек или канал, поиск по хэштегу.
        if (uri.scheme == "velbevan-tag") {
            // @name opens a user or channel; anything else becomes a hashtag search in the chat
            // list.
            val t = uri.schemeSpecificPart
            if (t.startsWith("@")) openChannel(t) else { closeChat(); tab = MainTab.Chats; searchTag = t }
            return true
        }
        val segs = uri.pathSegments
        // Paths need at least three segments with app first, e.g. /app/u/name gives [app, u,
        // name]; anything else is not handled and returns false.
        if (segs.size < 3 || segs[0] != "app") return false
        when (segs[1]) {
            "u" -> openChannel(segs[2])
            "s" -> { stickerPackView = segs[2]; loadStickers(true) }
            "folder" -> act { folderLinkOpen = segs[2] to api.folderLink(segs[2]) }
            "join" -> openInvite(segs[2])
            "c" -> openInvite("c:" + segs[2])
            else -> return false
        }
        // Returning true tells the caller the link was consumed.
        return true
    }

    // Хэштег, запрошенный из переписки: список чатов открывает по нему поиск.
    var searchTag by mutableStateOf<String?>(null)

    /**
     * After clearing, the chat is either removed locally or fetched again for its new state.
     */
    fun clearChat(chatId: Int, forAll: Boolean, deleteChat: Boolean) = act {
        api.clearChat(chatId, forAll, deleteChat)
        if (activeChatId == chatId) messages.clear()
        // Deleting the open chat also closes it.
        if (deleteChat) { chats.remove(chatId); if (activeChatId == chatId) closeChat() } else chats[chatId] = api.chat(chatId)
    }

    fun importChat(chatId: Int, uri: Uri) = act {
        val app = getApplication<Application>()
        // Reading happens on the IO dispatcher.
        val bytes = withContext(Dispatchers.IO) { app.readChatBytes(uri) }
        // The file name comes from the last path segment, with a default when there is none.
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: "chat.txt"
        val r = api.importChat(chatId, bytes, name)
        // Reports the imported count from the reply, 0 when missing.
        toast("Импортировано сообщений: ${r["imported"]?.jsonPrimitive?.intOrNull ?: 0}")
        // Only the open chat is refreshed, with the default page.
        if (activeChatId == chatId) api.messages(chatId).forEach { merge(it) }
    }

    /** Считывает байты файла по URI. */
    private fun Application.readChatBytes(uri: Uri): ByteArray =
        contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * Loads similar channels for the channel screen.
     */
    fun loadSimilar(chatId: Int) = act { similar = api.similarChannels(chatId) }

    fun toggleMute(chatId: Int) = act {
        // An unknown chat is skipped since its current mute state is not known.
        val c = chats[chatId] ?: return@act
        // Flips the local mute flag; the server's chat replaces the local one.
        chats[chatId] = api.muteChat(chatId, !c.muted, null)
    }

    private suspend fun markRead(chatId: Int) {
        // Uses the newest message with a server id in the open list for that chat; none loaded
        // means nothing to mark.
        val last = messages.lastOrNull { it.id != null && it.chatId == chatId }?.id ?: return
        // Skips the request when already read up to that id with no unread left.
        if ((chats[chatId]?.myLastRead ?: 0) >= last && chats[chatId]?.unreadCount == 0) return
        // A failed read request is ignored and the local counters are cleared anyway.
        runCatching { api.read(chatId, last) }
        chats[chatId]?.let { chats[chatId] = it.copy(unreadCount = 0, unreadMentions = 0, myLastRead = last) }
    }

    // ---------------------------------------------------------------- messages
    var editing by mutableStateOf<UiMsg?>(null); private set
    /**
     * The message being replied to, possibly from another chat; pendingMsg consumes it.
     */
    var replyTo by mutableStateOf<UiMsg?>(null); private set
    /**
     * Server ids of selected messages; selection mode lasts while it is non-empty.
     */
    val selected = mutableStateListOf<Int>()
    val selecting: Boolean get() = selected.isNotEmpty()
    /**
     * Message ids waiting for a target chat; startReplyElsewhere reuses it for one message.
     */
    var forwardIds by mutableStateOf<List<Int>?>(null); private set
    // Ответ в другом чате: сообщение, на которое отвечают; чат выбирается, как при пересылке.
    var replyElsewhere by mutableStateOf<UiMsg?>(null); private set
    /**
     * Message id and its readers, with null readers while loading.
     */
    var readersOf by mutableStateOf<Pair<Int, Readers?>?>(null)
    var reportTarget by mutableStateOf<ReportTarget?>(null)
    /**
     * Cleared in finally so the button re-enables after any outcome.
     */
    var reportSending by mutableStateOf(false); private set

    /** Вставить или заменить сообщение открытого чата (по id или clientId), сохраняя порядок. */
    private fun merge(m: Message) {
        // Messages for any chat other than the open one are ignored.
        if (m.chatId != activeChatId) return
        // В форуме — только сообщения открытой темы; без темы — общая тема (0).
        if (chats[m.chatId]?.forum == true && !m.deleted && (m.topicId ?: 0) != (topicSel(m.chatId) ?: 0)) return
        // Converted once and used for both insert and replace.
        val u = m.toUi()
        // Matches by server id or by clientId, so the server copy of a pending message replaces
        // its placeholder instead of duplicating it.
        val i = messages.indexOfFirst { (it.id != null && it.id == m.id) || (m.clientId != null && it.clientId == m.clientId) }
        // A deleted message is removed if present and never added.
        if (m.deleted) { if (i >= 0) messages.removeAt(i); return }
        // The local file uri is kept so a just-sent attachment keeps showing from the device.
        if (i >= 0) messages[i] = u.copy(localUri = messages[i].localUri) else messages.add(u)
        // Re-sorted only when appended or when the id changed (a pending null becoming a server
        // id); an in-place update keeps its position.
        if (i < 0 || messages[i].id != u.id) messages.sortWith(MessageIdComparator())
    }

    fun loadOlder() {
        // Paging needs an open chat and stops once an empty page was seen.
        val id = activeChatId ?: return
        if (olderDone) return
        // Pages backward from the oldest message with a server id.
        val first = messages.firstOrNull { it.id != null }?.id ?: return
        act {
            val older = api.messages(id, beforeId = first, topicId = topicSel(id))
            // An empty page stops further paging until another chat or topic opens.
            if (older.isEmpty()) olderDone = true
            older.forEach { merge(it) }
        }
    }

    /**
     * No chat or no pins gives an empty list.
     */
    fun pinIdsOf(chat: Chat?): List<Int> = chat?.pinnedIds.orEmpty()

    /**
     * The chat is fetched again to pick up its new pinned list.
     */
    fun pinMessage(chatId: Int, messageId: Int?) = act { api.pin(chatId, messageId); chats[chatId] = api.chat(chatId) }
    fun unpinMessage(chatId: Int, messageId: Int?) = act { api.pin(chatId, messageId, unpin = true); chats[chatId] = api.chat(chatId) }

    fun react(m: UiMsg, emoji: String) {
        // Unsent messages have no id and cannot take reactions.
        val id = m.id ?: return
        act {
            val r = api.react(m.chatId, id, emoji)
            // The reply's reactions are applied only when present.
            r["reactions"]?.let { el -> reactionsChanged(m.chatId, id, appJson.decodeFromJsonElement(ListSerializer(Reaction.serializer()), el)) }
        }
    }

    private fun reactionsChanged(chatId: Int, id: Int, list: List<Reaction>) {
        // Only the open chat's list holds messages to update.
        if (chatId != activeChatId) return
        val i = messages.indexOfFirst { it.id == id }
        if (i >= 0) messages[i] = messages[i].copy(reactions = list)
    }

    /**
     * Editing and replying exclude each other.
     */
    fun startEdit(m: UiMsg) { editing = m; replyTo = null }
    /**
     * The quoted fragment is stored on the copy, and pendingMsg sends it with the reply.
     */
    fun startReply(m: UiMsg, quote: String? = null) { replyTo = m.copy(quote = quote); editing = null }
    fun startSelectIds(ids: List<Int>) { selected.clear(); selected.addAll(ids) }
    fun toggleSelectMany(ids: List<Int>) {
        // If every id is already selected they are all deselected; otherwise the missing ones are
        // added without duplicates.
        if (ids.all { it in selected }) selected.removeAll(ids) else ids.forEach { if (it !in selected) selected.add(it) }
    }
    fun startForward(ids: List<Int>) { forwardIds = ids }
    /**
     * Reuses the forward picker: forwardIds is set only to open it, since forwardTo handles
     * replyElsewhere first.
     */
    fun startReplyElsewhere(m: UiMsg) { replyElsewhere = m; forwardIds = listOfNotNull(m.id) }

    fun forwardTo(chatId: Int) {
        // Instead of forwarding, the target chat opens and the reply is set after openChat, which
        // clears replyTo when the chat changes; pendingMsg then builds a cross-chat reply because
        // the chat ids differ.
        replyElsewhere?.let { r -> replyElsewhere = null; forwardIds = null; openChat(chatId); replyTo = r; return }
        val ids = forwardIds ?: return
        val from = activeChatId ?: return
        // Picker and selection clear before the request.
        forwardIds = null; selected.clear()
        act {
            api.forward(chatId, from, ids)
            // The target chat is fetched for its new last message before opening it.
            chats[chatId] = api.chat(chatId)
            openChat(chatId)
        }
    }

    fun saveDraft(chatId: Int, text: String) {
        // Unchanged text skips the request, with no draft counting as empty.
        if ((chats[chatId]?.draft?.text ?: "") == text) return
        // Empty text stores no draft locally.
        act { api.saveDraft(chatId, text); chats[chatId]?.let { chats[chatId] = it.copy(draft = if (text.isEmpty()) null else Draft(text)) } }
    }

    fun deleteAllDrafts() {
        // Chats with a non-empty draft, collected before the launch.
        val ids = chats.values.filter { !it.draft?.text.isNullOrEmpty() }.map { it.id }
        viewModelScope.launch {
            DeleteAllDraftsAction(ids, this@AppViewModel).run()
            // Local drafts are cleared after the helper returns.
            ids.forEach { id -> chats[id]?.let { chats[id] = it.copy(draft = null) } }
        }
    }

    /**
     * Opening runs on the IO dispatcher.
     */
    fun openFile(att: Attachment) { viewModelScope.launch(Dispatchers.IO) { openFileAttachment(getApplication(), att) } }

    fun sendReport(reason: String, comment: String) {
        val t = reportTarget ?: return
        reportSending = true
        act {
            // reportTarget clears only on success, so a failed report keeps the dialog open.
            try { api.report(t, reason, comment); reportTarget = null; toast("Жалоба отправлена") } finally { reportSending = false }
        }
    }

    private fun newClientId() = UUID.randomUUID().toString()

    /**
     * Builds a pending placeholder with null id, a new clientId and the current time. A replyTo in
     * the same chat becomes a ReplyPreview; one from another chat becomes replyExt with its chat
     * and message ids. Quote, topic and send-as come from the current selection, and replyTo is
     * consumed.
     */
    private fun pendingMsg(chatId: Int, text: String, att: Attachment? = null, localUri: String? = null) = UiMsg(
        null, chatId, me?.id ?: 0, text, newClientId(), java.time.Instant.now().toString(), pending = true,
        attachment = att, localUri = localUri, replyTo = replyTo?.takeIf { it.chatId == chatId }?.let { r -> r.id?.let { ReplyPreview(it, r.senderId, r.text) } },
        quote = replyTo?.quote, replyExt = replyTo?.takeIf { it.chatId != chatId }?.let { r -> r.id?.let { ReplyExt(r.chatId, it) } },
        topicId = topicSel(chatId), sendAs = sendAsOf[chatId],
    ).also { replyTo = null }

    /** Отправить сообщение: вложение загружается, затем уходит само сообщение. Ошибка — наружу. */
    suspend fun doSend(m: UiMsg) {
        // An existing clientId is reused, so a retry replaces the same row instead of adding one.
        val clientId = m.clientId ?: newClientId()
        val msg = m.copy(clientId = clientId, pending = true, error = false)
        // The row is shown or updated only when its chat is open.
        if (msg.chatId == activeChatId) {
            val i = messages.indexOfFirst { it.clientId == clientId }
            if (i >= 0) messages[i] = msg else messages.add(msg)
        }
        try {
            // A local file is uploaded only when no uploadId is set yet.
            val uploadId = msg.uploadId ?: msg.localUri?.let { upload(msg, Uri.parse(it)) }
            val sent = api.send(
                msg.chatId, msg.text, clientId, replyToId = msg.replyTo?.id, uploadId = uploadId, groupId = msg.groupId,
                silent = msg.silent, sticker = msg.stickerId, effect = msg.effect, spoiler = msg.spoiler, once = msg.once,
                gifUrl = msg.gifUrl, topicId = msg.topicId, quote = msg.quote, replyExt = msg.replyExt,
                dice = msg.attachment?.takeIf { it.isDice }?.emoji, sendAs = msg.sendAs,
            )
            // Progress entries for this message are dropped once it is sent.
            uploadProgress.remove(clientId); uploadStage.remove(clientId)
            if (AppSettings.chatSound && msg.chatId == activeChatId) UiSounds.sent(getApplication())
            // The server copy replaces the placeholder by clientId, and the chat summary is
            // updated.
            merge(sent)
            chatGotMessage(sent)
        } catch (e: ApiException) {
            val i = messages.indexOfFirst { it.clientId == clientId }
            // On failure the row is kept and marked with an error so retry can send it again.
            if (i >= 0) messages[i] = messages[i].copy(pending = false, error = true)
            toast(e.message)
            // Rethrown so a caller can stop; the toast is already shown.
            throw e
        }
    }

    /**
     * The failure was already shown by doSend, so runCatching only absorbs the rethrow.
     */
    private fun sendNow(m: UiMsg) { viewModelScope.launch { runCatching { doSend(m) } } }

    fun retry(m: UiMsg) = sendNow(m)

    /**
     * Dice go as an attachment with only an emoji and empty text.
     */
    fun sendDice(emoji: String) {
        val id = activeChatId ?: return
        sendNow(pendingMsg(id, "", Attachment(kind = "dice", emoji = emoji)))
    }

    fun sendSticker(st: Sticker) {
        val id = activeChatId ?: return
        // The sticker id goes both on the message and on the attachment used for the local
        // preview.
        sendNow(pendingMsg(id, "").copy(stickerId = st.id, attachment = Attachment(kind = "sticker", url = st.url, stickerId = st.id)))
        RecentStickers.add(getApplication(), st)
        // The recent list is re-read at once so the picker shows the sticker.
        recentStickers = RecentStickers.get(getApplication())
    }

    // GIF: свои сохранённые и поиск.
    var savedGifs by mutableStateOf<List<SavedGif>>(emptyList()); private set
    var gifHits by mutableStateOf<List<GifHit>>(emptyList()); private set
    fun loadGifs() = act { savedGifs = api.gifs() }
    /**
     * A blank query clears hits without a request; the query is trimmed before searching.
     */
    fun searchGifs(q: String) = act { gifHits = if (q.isBlank()) emptyList() else api.gifSearch(q.trim()).results }
    /**
     * Removed on the server by url, then filtered locally.
     */
    fun removeGif(g: SavedGif) = act { api.removeGif(g.url); savedGifs = savedGifs.filter { it.url != g.url } }

    fun sendGif(url: String, width: Int? = null, height: Int? = null) {
        val id = activeChatId ?: return
        // The gif url goes with the message, and the attachment is only for the local preview.
        sendNow(pendingMsg(id, "").copy(gifUrl = url, attachment = Attachment(kind = "image", gif = true, url = url, name = "gif", mime = "image/gif", width = width, height = height)))
    }

    /** Загрузить GIF с устройства и сохранить его в свои. */
    fun uploadGif(uri: Uri) = act {
        // Uploading needs an open chat to attach to, so nothing happens without one.
        val id = activeChatId ?: return@act
        val bytes = withContext(Dispatchers.IO) { getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            ?: throw ApiException(0, "Не удалось прочитать файл")
        // A reply without an attachment is turned into an error toast.
        val att = api.upload(id, "animation.gif", bytes.toRequestBody("image/gif".toMediaTypeOrNull())).attachment
            ?: throw ApiException(0, "Сервер не вернул файл")
        // The uploaded gif is saved by its url and size, then the list is fetched again.
        api.saveGif(att.url, att.width, att.height)
        savedGifs = api.gifs()
    }

    fun sendContact(u: User) {
        val id = activeChatId ?: return
        // The picker closes before the request.
        contactPicker = false
        // Sent directly rather than as a pending row; the server message is merged when it
        // arrives.
        act { merge(api.sendContact(id, newClientId(), u.id)) }
    }

    fun sendRound(file: File, durationSec: Double) {
        val id = activeChatId ?: return
        roundOpen = false
        // Duration comes from the recorder in seconds; the file is uploaded from its local uri.
        val att = Attachment(kind = "round", name = file.name, size = file.length(), mime = "video/mp4", duration = durationSec)
        sendNow(pendingMsg(id, "", att, Uri.fromFile(file).toString()))
    }

    // ---------------------------------------------------------------- uploads
    val uploadProgress = mutableStateMapOf<String, Float>()
    /**
     * Stage label per clientId, shown next to the progress.
     */
    val uploadStage = mutableStateMapOf<String, String>()
    val fileProgress = mutableStateMapOf<String, Float>()

    /** Загрузить вложение сообщения; крупные файлы — частями, с докачкой. */
    private suspend fun upload(m: UiMsg, uri: Uri): Int {
        // Without an attachment, the file is named after the uri's last path segment.
        val att = m.attachment ?: Attachment(name = uri.lastPathSegment ?: "file")
        // doSend always sets clientId before calling, so the non-null assertion holds there.
        val clientId = m.clientId!!
        val ctx = getApplication<Application>()
        // Video metadata is read only for videos and round videos; a failure gives null, which
        // also rules out the chunked path below.
        val meta = if (att.isVideo || att.isRound) withContext(Dispatchers.IO) { runCatching { uploadMetaFrom(ctx, uri) }.getOrNull() } else null
        // Chunked upload applies only above 8 MiB and with metadata, e.g. a 20 MiB video with
        // metadata goes in parts, a 20 MiB document in one request.
        val r = if (att.size > CHUNKED_FROM && meta != null) {
            UploadProgressUpdate(this, clientId, 0, "Загрузка").run()
            // The init token identifies the upload, and uploadStatus returns the offset the server
            // already has, so an interrupted upload resumes instead of restarting.
            val token = api.uploadInit(m.chatId, att.name, att.size, att.mime)
            val offset = Ref.LongRef().apply { element = api.uploadStatus(token) }
            // Ref holders are shared with the helper classes so they can advance the offset and
            // hold the stream.
            val stream = Ref.ObjectRef<InputStream?>()
            withContext(Dispatchers.IO) {
                // The stream is opened for the stored offset; a null stream becomes an
                // ApiException.
                stream.element = ChunkSkipOpener(ctx, uri, offset).open() ?: throw ApiException(0, "Не удалось прочитать файл")
                try {
                    // Loops until the server's offset reaches the size; the offset returned by the
                    // server becomes the next start.
                    while (offset.element < att.size) {
                        val chunk = ChunkBufferReader(att.size, offset, stream).read()
                        // An empty read ends the loop early.
                        if (chunk.isEmpty()) break
                        offset.element = api.uploadChunk(token, offset.element, chunk)
                        // Percent of bytes confirmed, e.g. 3 MiB of 12 MiB gives 25.
                        val pct = (offset.element * 100 / att.size).toInt()
                        withContext(Dispatchers.Main) { UploadProgressUpdate(this@AppViewModel, clientId, pct, "Загрузка").run() }
                    }
                } finally { StreamCloser(stream).close() }
            }
            // Finishes with the metadata, the round flag and any video edits.
            uploadFinishFrom(token, meta, att, m.videoEdit)
        } else {
            // GIFs and files sent as files skip photo preparation.
            val body = withContext(Dispatchers.IO) { uploadBodyFrom(att, att.gif || m.asFile, ctx, uri) }
            // Progress is reported only when the total is known; each fraction is posted through
            // viewModelScope.
            api.upload(m.chatId, att.name, body, asFile = m.asFile, video = meta, voice = att.takeIf { it.isVoice }, round = att.isRound,
                onProgress = { done, total -> if (total > 0) viewModelScope.launch { uploadSmallProgress(clientId, done.toFloat() / total) } },
                edit = m.videoEdit)
        }
        return r.uploadId
    }

    /** Тело загрузки: фото (кроме GIF и фото без сжатия) подготавливается через [Images.forUpload],
     *  остальное читается из [uri] через [UriBody]. */
    private fun uploadBodyFrom(att: Attachment, gif: Boolean, ctx: android.app.Application, uri: android.net.Uri): RequestBody = if (att.isImage && !gif) {
            // Photos are prepared by Images.forUpload; a failure becomes an ApiException with
            // status 0.
            val bytes = runCatching { Images.forUpload(ctx, uri) }.getOrNull()
                ?: throw ApiException(0, "Не удалось прочитать фото")
            // Without a MIME type the prepared photo is sent as JPEG.
            bytes.toRequestBody((att.mime ?: "image/jpeg").toMediaTypeOrNull())
        } else {
            // GIFs and uncompressed photos bypass photo preparation and are sent unchanged.
            UriBody(ctx, uri, att.mime, att.size)
        }

    /** Чтение метаданных видео. */
    private fun uploadMetaFrom(ctx: android.app.Application, uri: android.net.Uri) = Media.videoMeta(ctx, uri)

    /** Завершение загрузки блоба [s] с метаданными видео и правками. */
    private suspend fun uploadFinishFrom(s: String, meta: VideoMeta, attachment: Attachment, edit: VideoEdit?) = api.uploadFinish(s, video = meta, round = attachment.isRound, edit = edit)

    /** Обновляет прогресс загрузки вложения [clientId]. */
    private fun uploadSmallProgress(clientId: String, p: Float) { uploadProgress[clientId] = p }

    // ---------------------------------------------------------------- send preview / share-in
    var sendPreview by mutableStateOf<List<PreviewItem>?>(null); private set
    /**
     * Incoming share waiting for a target chat.
     */
    var pendingShare by mutableStateOf<ShareData?>(null)

    fun openSendPreview(items: List<PreviewItem>) { sendPreview = items }
    fun closeSendPreview() { sendPreview = null }

    fun removeMedia(index: Int, scope: String) {
        val l = sendPreview ?: return
        // Only the message scope removes an item; removing the last one closes the preview by
        // setting null.
        if (scope == "message") sendPreview = l.filterIndexed { i, _ -> i != index }.ifEmpty { null }
    }

    fun replacePreviewItem(index: Int, uri: Uri) {
        val l = sendPreview ?: return
        val it = l.getOrNull(index) ?: return
        // A replacement gets its new uri and size and drops any edit made to the old item.
        sendPreview = l.toMutableList().also { m -> m[index] = it.copy(uri = uri.toString(), size = readSize(getApplication(), uri), edit = null) }
    }

    fun setPreviewEdit(index: Int, edit: VideoEdit?) {
        val l = sendPreview ?: return
        // Out-of-range indices are ignored.
        if (index !in l.indices) return
        sendPreview = l.toMutableList().also { it[index] = it[index].copy(edit = edit) }
    }

    fun confirmSendSelected(compress: Boolean, asFile: Boolean, spoiler: Boolean, once: Boolean, onDone: () -> Unit) {
        val chatId = activeChatId
        val items = sendPreview
        // onDone still runs when there is nothing to send.
        if (chatId == null || items == null) { onDone(); return }
        // Items share a group id only when there are several and they are not sent as files.
        val group = if (items.size > 1 && !asFile) newClientId() else null
        val msgs = items.map { p ->
            val kind = when { asFile -> "file"; p.kind == "image" || p.kind == "video" -> p.kind; else -> "file" }
            pendingMsg(chatId, "", Attachment(kind = kind, name = p.name, size = p.size, mime = p.mime), p.uri)
                .copy(asFile = asFile || !compress && p.kind == "image", groupId = group, videoEdit = p.edit, spoiler = spoiler, once = once)
        }
        // The preview closes before sending; onDone runs after sending, even when an item failed.
        sendPreview = null
        viewModelScope.launch {
            runCatching { sendPreviewItems(this@AppViewModel, msgs) }
            onDone()
        }
    }

    // ---------------------------------------------------------------- comments & stats
    var commentsPost by mutableStateOf<Pair<Int, Int>?>(null); private set
    /**
     * Null while loading.
     */
    var commentsPage by mutableStateOf<CommentsPage?>(null); private set

    fun openComments(chatId: Int, postId: Int?) {
        // Without a post id there is nothing to open.
        if (postId == null) return
        // The old page is cleared so it does not show for another post.
        commentsPost = chatId to postId; commentsPage = null
        act { commentsPage = api.comments(chatId, postId) }
    }

    fun closeComments() { commentsPost = null; commentsPage = null }

    fun sendComment(text: String) {
        val (chatId, postId) = commentsPost ?: return
        act {
            val m = api.sendComment(chatId, postId, text, newClientId())
            // The new comment is appended locally instead of reloading the page.
            commentsPage = commentsPage?.let { it.copy(comments = it.comments + m) }
        }
    }

    /**
     * Returns null after showing the error as a toast.
     */
    suspend fun chatStats(chatId: Int): ChatStats? = try { api.chatStats(chatId) } catch (e: ApiException) { toast(e.message); null }

    // ---------------------------------------------------------------- composer extras
    var contactPicker by mutableStateOf(false)
    var dicePicker by mutableStateOf(false)
    /**
     * Plain set, not observed by the UI.
     */
    val diceShown = HashSet<String>()
    var roundOpen by mutableStateOf(false)
    /**
     * Chat id to the chosen send-as chat id.
     */
    val sendAsOf = mutableStateMapOf<Int, Int>()
    val sendAsOptions = mutableStateMapOf<Int, List<SendAsOption>>()
    var translateDialog by mutableStateOf<Int?>(null)

    /**
     * Null removes the choice so the default sender is used.
     */
    fun pickSendAs(chatId: Int, sendAsChatId: Int?) { if (sendAsChatId == null) sendAsOf.remove(chatId) else sendAsOf[chatId] = sendAsChatId }

    /**
     * The dialog closes only after the server accepts.
     */
    fun setTranslateTo(chatId: Int, lang: String) = act { chats[chatId] = api.setTranslateTo(chatId, lang); translateDialog = null }

    fun setWallpaperPhoto(chatId: Int, uri: Uri, dim: Int, blur: Boolean) = act {
        // Bytes are read on the IO dispatcher.
        val bytes = withContext(Dispatchers.IO) { readWallpaperBytes(this@AppViewModel, uri) }
        val theme = api.uploadWallpaper(chatId, bytes, dim, blur)
        // The theme is applied only when the chat is in the map.
        chats[chatId]?.let { chats[chatId] = it.copy(theme = theme) }
    }

    fun setChatTheme(chatId: Int, pattern: String, color: String, forBoth: Boolean) = act {
        val theme = api.setChatTheme(chatId, pattern, color, forBoth)
        chats[chatId]?.let { chats[chatId] = it.copy(theme = theme) }
    }

    fun removeWallpaperPhoto(chatId: Int) = act {
        val theme = api.deleteWallpaper(chatId)
        chats[chatId]?.let { chats[chatId] = it.copy(theme = theme) }
    }

    // ---------------------------------------------------------------- audio / voice player
    var playingVoice by mutableStateOf<String?>(null); private set
    var voicePaused by mutableStateOf(false); private set
    var voiceProgress by mutableStateOf(0f); private set
    /**
     * Tracks in order; playIdx points at the current one.
     */
    var playQueue by mutableStateOf<List<UiMsg>>(emptyList()); private set
    var playIdx by mutableStateOf(0); private set
    var playlistOpen by mutableStateOf(false)
    /**
     * The queue item at playIdx, but only when it is what the player is playing.
     */
    val nowPlaying: UiMsg? get() = playQueue.getOrNull(playIdx)?.takeIf { playingVoice == keyOf(it) }
    private var progressJob: Job? = null

    /**
     * Player key built from the message id.
     */
    private fun keyOf(m: UiMsg) = "v${m.id}"

    fun playVoice(key: String, att: Attachment, onDone: () -> Unit = {}) = viewModelScope.launch {
        try {
            // The file is fetched through the media cache on the IO dispatcher with the current
            // token.
            val f = withContext(Dispatchers.IO) { MediaCache.fetch(getApplication(), api.http, prefs.token, att) {} }
            // The player gets the key, the path, an error callback that toasts and a completion
            // callback that clears the playing state and runs onDone.
            player.toggle(key, f.path, { toast(it) }, { playingVoice = null; voiceProgress = 0f; onDone() })
            // Mirrors the player's key after toggling.
            playingVoice = player.key
            voicePaused = playingVoice != null && !player.isPlaying
            progressJob?.cancel()
            // Replaces any earlier poll: every 200 ms while something is loaded, progress and
            // pause state are read from the player, e.g. position 3000 of 12000 ms gives 0.25.
            progressJob = viewModelScope.launch {
                while (playingVoice != null) {
                    val d = player.duration
                    if (d > 0) voiceProgress = player.position.toFloat() / d
                    voicePaused = !player.isPlaying
                    delay(200)
                }
            }
        } catch (e: Exception) { toast("Не удалось загрузить запись") }
    }

    fun toggleVoice(m: UiMsg) {
        // Only messages with an attachment can play.
        val att = m.attachment ?: return
        playVoice(keyOf(m), att)
    }

    fun playList(list: List<UiMsg>, start: Int) {
        // The queue is replaced before starting at the chosen index.
        playQueue = list; playAt(start)
    }

    fun playAt(index: Int) {
        // An index past the end stops advancing, which ends the queue.
        val m = playQueue.getOrNull(index) ?: return
        val att = m.attachment ?: return
        playIdx = index
        // A different track that is loaded is stopped before the new one starts.
        if (playingVoice != null && playingVoice != keyOf(m)) player.stop()
        // Completion advances only while playIdx still equals this index, so a manual skip during
        // playback does not advance twice.
        playVoice(keyOf(m), att) { if (playIdx == index) playAt(index + 1) }
    }

    /**
     * Clamped to the queue, e.g. three tracks at index 2 with delta 1 stays at 2; an empty queue
     * gives 0, which playAt ignores.
     */
    fun stepTrack(delta: Int) = playAt((playIdx + delta).coerceIn(0, (playQueue.size - 1).coerceAtLeast(0)))

    fun stopMusic() {
        // Stops the player and clears every playback field and the queue.
        player.stop(); playingVoice = null; voicePaused = false; voiceProgress = 0f
        playQueue = emptyList(); playlistOpen = false
    }

    // ---------------------------------------------------------------- peer profile
    var peerProfileOpen by mutableStateOf(false); private set
    var peerProfile by mutableStateOf<User?>(null); private set
    var peerPhotos by mutableStateOf<List<Message>?>(null); private set
    var peerFiles by mutableStateOf<List<Message>?>(null); private set
    var peerLinks by mutableStateOf<List<Message>?>(null); private set
    var peerMusic by mutableStateOf<List<Message>?>(null); private set
    var peerVoice by mutableStateOf<List<Message>?>(null); private set
    var peerGroups by mutableStateOf<List<Chat>?>(null); private set

    fun openPeerProfile() {
        // Needs an open chat that is in the map.
        val id = activeChatId ?: return
        val c = chats[id] ?: return
        peerProfileOpen = true
        // The cached peer shows at once while every list resets to null for loading.
        peerProfile = c.peer; peerPhotos = null; peerFiles = null; peerLinks = null; peerMusic = null; peerVoice = null; peerGroups = null
        act {
            // The peer is refreshed from the server together with common groups.
            c.peer?.let { p -> peerProfile = api.user(p.id); peerGroups = api.commonGroups(p.id) }
            // Group members are loaded for groups; failure is ignored.
            if (c.isGroup) runCatching { members[id] = api.members(id) }
            // Media lists load one after another; a failure stops the rest and shows a toast
            // through act.
            peerPhotos = api.media(id, "media")
            peerFiles = api.media(id, "file")
            peerLinks = api.media(id, "link")
            peerMusic = api.media(id, "music")
            peerVoice = api.media(id, "voice")
            // Stories of the peer load last and fall back to empty on failure.
            if (c.peer != null) loadProfileStories(c.peer.id)
        }
    }

    /**
     * Only hides the panel; the loaded data stays.
     */
    fun closePeerProfile() { peerProfileOpen = false }

    // ---------------------------------------------------------------- groups admin / forum / invites
    val members = mutableStateMapOf<Int, List<GroupMember>>()
    /**
     * Chat and user pairs whose members fetch memberName has already started.
     */
    private val membersAsked = mutableSetOf<Pair<Int, Int>>()
    var groupBans by mutableStateOf<List<BanEntry>?>(null); private set
    var groupLog by mutableStateOf<List<ChatLogEntry>?>(null); private set
    var inviteLinks by mutableStateOf<List<InviteLinkInfo>?>(null); private set
    var inviteJoined by mutableStateOf<List<InviteJoined>?>(null); private set
    var joinRequests by mutableStateOf<List<JoinRequest>?>(null); private set
    /**
     * Chat whose join requests are shown.
     */
    var joinRequestsOf by mutableStateOf<Int?>(null); private set
    /**
     * Topics per forum chat.
     */
    val topicsOf = mutableStateMapOf<Int, List<Topic>>()
    /**
     * Selected topic per forum chat; no entry means the topic list is shown.
     */
    val topicOf = mutableStateMapOf<Int, Int>()
    /**
     * Chat and user waiting for the ownership transfer password.
     */
    var transferAsk by mutableStateOf<Pair<Int, Int>?>(null)

    /**
     * The server returns the chat with its new settings.
     */
    fun groupSettings(chatId: Int, values: Map<String, Any>) = act { chats[chatId] = api.groupSettings(chatId, values) }
    fun setAnonymous(chatId: Int, on: Boolean) = act { chats[chatId] = api.setAnonymous(chatId, on) }
    fun setReactions(chatId: Int, list: List<String>?) = act { chats[chatId] = api.setReactions(chatId, list) }
    fun setRole(chatId: Int, userId: Int, role: String, rights: Set<String>? = null, title: String? = null) = act {
        // The server returns the updated member list.
        members[chatId] = api.setRole(chatId, userId, role, rights?.toList(), title)
    }
    fun removeMember(chatId: Int, userId: Int, ban: Boolean = false) = act {
        api.removeMember(chatId, userId, ban)
        // Removing oneself means leaving: the chat is dropped and closed if open. Otherwise the
        // member is filtered out locally.
        if (userId == me?.id) { chats.remove(chatId); if (activeChatId == chatId) closeChat() }
        else members[chatId] = members[chatId].orEmpty().filter { it.user.id != userId }
    }
    fun restrictMember(chatId: Int, userId: Int, hours: Int?, forever: Boolean = false, noMedia: Boolean? = null) = act {
        api.restrict(chatId, userId, hours, forever, noMedia)
        // Members are fetched again to show the new restriction.
        members[chatId] = api.members(chatId)
    }
    /**
     * Null marks loading.
     */
    fun loadBans(chatId: Int) { groupBans = null; act { groupBans = api.bans(chatId) } }
    /**
     * The ban list is fetched again after unbanning.
     */
    fun unbanMember(chatId: Int, userId: Int) = act { api.unban(chatId, userId); groupBans = api.bans(chatId) }
    fun loadLog(chatId: Int) { groupLog = null; act { groupLog = api.chatLog(chatId) } }
    fun deleteGroup(chatId: Int) = act { api.deleteGroup(chatId); chats.remove(chatId); if (activeChatId == chatId) closeChat() }
    fun requestTransfer(chatId: Int, target: GroupMember) { transferAsk = chatId to target.user.id }
    fun transferOwner(chatId: Int, userId: Int, password: String) = act {
        // An empty password is sent as null.
        chats[chatId] = api.transferOwner(chatId, userId, password.ifEmpty { null })
        // The dialog closes only after success.
        transferAsk = null
        members[chatId] = api.members(chatId)
    }

    /**
     * Invite link on the server's base URL.
     */
    fun inviteUrl(token: String): String = "${api.baseUrl}/app/join/$token"
    /**
     * Errors become a toast rather than being thrown.
     */
    suspend fun loadInviteLinks(chatId: Int) { try { inviteLinks = api.inviteLinks(chatId) } catch (e: ApiException) { toast(e.message) } }
    /**
     * The list is reloaded before the new link's url is handed to onUrl.
     */
    fun createInviteLink(chatId: Int, title: String, hours: Int?, limit: Int, approval: Boolean, onUrl: (String) -> Unit) = act {
        val l = api.createInviteLink(chatId, title, hours, limit, approval)
        loadInviteLinks(chatId)
        onUrl(inviteUrl(l.token))
    }
    /**
     * Package-qualified to call the top-level helper rather than this member.
     */
    fun revokeInviteLink(chatId: Int, link: InviteLinkInfo) { viewModelScope.launch { ru.velbevan.app.revokeInviteLink(this@AppViewModel, link, chatId) } }
    /**
     * Null marks loading.
     */
    fun loadInviteJoined(chatId: Int, link: InviteLinkInfo) { inviteJoined = null; act { inviteJoined = api.inviteJoined(chatId, link.id) } }

    /**
     * Remembers the chat and clears the old list before loading.
     */
    fun loadJoinRequests(chatId: Int) { joinRequestsOf = chatId; joinRequests = null; act { joinRequests = api.joinRequests(chatId) } }
    fun decideJoin(chatId: Int, userId: Int, approve: Boolean) = act {
        api.decideJoin(chatId, userId, approve)
        // The decided request is removed locally.
        joinRequests = joinRequests?.filter { it.user.id != userId }
        // The chat is fetched again for its new counts.
        chats[chatId] = api.chat(chatId)
    }

    /**
     * Replaces the topic list for this chat.
     */
    fun loadTopics(chatId: Int) = act { topicsOf[chatId] = api.topics(chatId) }
    /**
     * Selected topic, or null for none; requests and typing events use it.
     */
    fun topicSel(chatId: Int): Int? = topicOf[chatId]
    /**
     * The selected topic's details, or null when either the selection or the list is missing.
     */
    fun currentTopic(chatId: Int): Topic? = topicOf[chatId]?.let { id -> topicsOf[chatId]?.firstOrNull { it.id == id } }
    fun selectTopic(chatId: Int, topicId: Int) { topicOf[chatId] = topicId }
    /**
     * activeChatId is set to null first so openChat sees a change and clears the composer state.
     */
    fun openTopic(chatId: Int, topicId: Int) {
        topicOf[chatId] = topicId
        // The list is cleared only when this chat is already open, so the old topic's messages go.
        if (activeChatId == chatId) { messages.clear(); olderDone = false }
        activeChatId = null
        openChat(chatId)
    }
    /**
     * Removing the selection returns to the topic list, which is reloaded.
     */
    fun backToTopics(chatId: Int) { topicOf.remove(chatId); messages.clear(); olderDone = false; loadTopics(chatId) }
    /**
     * Topics are fetched again after creating.
     */
    fun createTopic(chatId: Int, title: String, emoji: String) = act { api.createTopic(chatId, title, emoji); topicsOf[chatId] = api.topics(chatId) }
    fun editTopic(chatId: Int, id: Int, title: String? = null, emoji: String? = null, closed: Boolean? = null) = act {
        api.editTopic(chatId, id, title, emoji, closed); topicsOf[chatId] = api.topics(chatId)
    }
    /**
     * Deleting the selected topic also clears the selection.
     */
    fun deleteTopic(chatId: Int, id: Int) = act {
        api.deleteTopic(chatId, id)
        if (topicOf[chatId] == id) topicOf.remove(chatId)
        topicsOf[chatId] = api.topics(chatId)
    }

    // ---------------------------------------------------------------- folders
    var folders by mutableStateOf<List<ChatFolder>>(emptyList())
    /**
     * Folder open in the editor; deleteFolder clears it.
     */
    var editingFolder by mutableStateOf<ChatFolder?>(null)
    /**
     * Folder filter on the chat list, or null for all chats.
     */
    var folderTab by mutableStateOf<Int?>(null)
    /**
     * Token and details of an opened folder link.
     */
    var folderLinkOpen by mutableStateOf<Pair<String, FolderLinkInfo>?>(null)

    /**
     * Suspends and throws on error; callers decide how to report.
     */
    suspend fun loadFolders() { folders = api.folders() }
    /**
     * Package-qualified to call the top-level helper rather than this member.
     */
    fun shareFolder(folderId: Int, onUrl: (FolderShare) -> Unit) { viewModelScope.launch { ru.velbevan.app.shareFolder(this@AppViewModel, folderId, onUrl) } }
    /**
     * Package-qualified to call the top-level helper rather than this member.
     */
    fun saveFolder(f: ChatFolder) { viewModelScope.launch { ru.velbevan.app.saveFolder(this@AppViewModel, f) } }
    fun addFolderLink(token: String, chatIds: List<Int>) = act {
        api.addFolderLink(token, chatIds)
        // The dialog closes, then folders and chats reload to show the new chats.
        folderLinkOpen = null
        loadFolders(); loadChats()
    }

    // ---------------------------------------------------------------- stories
    var stories by mutableStateOf<List<StoryGroup>>(emptyList()); private set
    var profileStories by mutableStateOf<List<Story>>(emptyList()); private set
    /**
     * Null until loaded.
     */
    var storyArchive by mutableStateOf<List<Story>?>(null); private set
    var storyArchiveOpen by mutableStateOf(false)
    var storyDraft by mutableStateOf<StoryDraft?>(null)
    /**
     * Set by postStory; the posting routine owns its clearing.
     */
    var storyPosting by mutableStateOf(false)
    var storyProgress by mutableStateOf(0f)
    /** Открытый просмотр историй: автор, его истории и текущая. */
    var storyView by mutableStateOf<Triple<User, List<Story>, Int>?>(null); private set

    /**
     * Throws on error; callers wrap it.
     */
    suspend fun loadStories() { stories = api.stories() }

    /**
     * Any failure gives an empty list.
     */
    private suspend fun loadProfileStories(userId: Int) { profileStories = runCatching { api.userStories(userId).stories }.getOrDefault(emptyList()) }

    /**
     * Null marks loading.
     */
    fun loadStoryArchive() { storyArchive = null; act { storyArchive = api.storyArchive() } }

    fun setStoryArchive(on: Boolean) = act { me = api.setStoryArchive(on) }

    fun openStoryList(user: User, list: List<Story>, index: Int) {
        // An empty list opens nothing.
        if (list.isEmpty()) return
        // The start index is clamped into the list.
        storyView = Triple(user, list, index.coerceIn(list.indices))
    }

    /**
     * Loaded groups start at the first unviewed story, or 0 when all are viewed; an unknown user's
     * stories are fetched and start at 0.
     */
    fun openStories(userId: Int) {
        val g = stories.firstOrNull { it.user.id == userId }
        if (g != null) openStoryList(g.user, g.stories, g.stories.indexOfFirst { !it.viewed }.coerceAtLeast(0))
        else act { val us = api.userStories(userId); openStoryList(us.user ?: return@act, us.stories, 0) }
    }

    fun openStories(user: User, pinnedOnly: Boolean) = act {
        // With pinnedOnly, only pinned stories remain.
        val list = api.userStories(user.id).stories.filter { !pinnedOnly || it.pinned }
        if (list.isEmpty()) toast("Историй нет") else openStoryList(user, list, 0)
    }

    /**
     * Stories reload first so the pushed author's group is found locally.
     */
    fun openStoriesFromPush(id: Int) = act { loadStories(); openStories(id) }

    fun openArchivedStory(item: Story) {
        val u = me ?: return
        // Without a loaded archive, only the tapped story is shown.
        val list = storyArchive ?: listOf(item)
        storyArchiveOpen = false
        // Starts at the tapped story, or 0 when it is not in the list.
        openStoryList(u, list, list.indexOfFirst { it.id == item.id }.coerceAtLeast(0))
    }

    fun closeStories() { storyView = null }

    /** Истёк ли срок показа истории (сутки) — для архива. */
    fun isDayOldForMode(item: Story, me: User): Boolean =
        item.userId == me.id && (item.expired || runCatching { java.time.Instant.parse(item.expiresAt) < java.time.Instant.now() }.getOrDefault(false))

    fun postStory(isVideo: Boolean, uri: Uri, caption: String, close: Boolean) {
        // Posting state resets before the action starts.
        storyPosting = true; storyProgress = 0f
        viewModelScope.launch { PostStoryAction(isVideo, uri, this@AppViewModel, getApplication(), caption, close).run() }
    }

    // ---------------------------------------------------------------- stickers
    var stickerPacks by mutableStateOf<List<StickerPack>?>(null); private set
    /**
     * Every pack, installed or not; loaded when all is true.
     */
    var stickerAll by mutableStateOf<List<StickerPack>?>(null); private set
    /**
     * Read from storage at construction.
     */
    var recentStickers by mutableStateOf(RecentStickers.get(app)); private set
    /**
     * Progress text while stickers upload; null when idle.
     */
    var stickerBusy by mutableStateOf<String?>(null); private set
    /**
     * Pack id being viewed, edit: followed by an id for editing one's own pack, or empty after
     * deleting one.
     */
    var stickerPackView by mutableStateOf<String?>(null)

    /**
     * Returns the Job so openStickerPack can wait for it.
     */
    fun loadStickers(all: Boolean) = act {
        stickerPacks = api.stickerPacks()
        // The full catalog is loaded only when asked for.
        if (all) stickerAll = api.stickersAll()
    }
    /**
     * Searches installed packs first, then the full catalog.
     */
    fun packById(id: String): StickerPack? = stickerPacks?.firstOrNull { it.id == id } ?: stickerAll?.firstOrNull { it.id == id }
    /**
     * Only installed packs are kept in stickerPacks; the full list is reloaded.
     */
    fun setStickerPack(id: String, on: Boolean) = act { stickerPacks = api.stickerPackSet(id, on).filter { it.installed }; stickerAll = api.stickersAll() }
    fun moveStickerPack(id: String, delta: Int) {
        // Works on installed pack ids.
        val l = stickerPacks?.map { it.id }?.toMutableList() ?: return
        val i = l.indexOf(id)
        val j = i + delta
        // Unknown ids and moves past either end are ignored.
        if (i < 0 || j !in l.indices) return
        // Moves the id, e.g. [a, b, c] moving c by -1 gives [a, c, b]; the shown order comes from
        // the server reply.
        l.add(j, l.removeAt(i))
        act { stickerPacks = api.stickerOrder(l).filter { it.installed } }
    }
    /**
     * Cleared in storage and state together.
     */
    fun clearRecentStickers() { RecentStickers.clear(getApplication()); recentStickers = emptyList() }
    fun openMyPack(id: String) { stickerPackView = "edit:$id" }
    /** Нажатие на стикер в чате: открыть набор, в котором он есть. */
    fun openStickerPack(stickerId: String) = act {
        // Waits for the catalog so the search below sees it.
        loadStickers(true).join()
        // Opens the first pack holding the sticker; none found does nothing.
        stickerAll?.firstOrNull { p -> p.stickers.any { it.id == stickerId } }?.let { stickerPackView = it.id }
    }
    fun stickerSetLink(id: String): String = "${api.baseUrl}/app/s/$id"
    /**
     * The reload is launched, not awaited, and the new pack opens for editing at once.
     */
    fun createStickerSet(title: String) = act { val p = api.createStickerSet(title); loadStickers(true); openMyPack(p.id) }
    fun renameStickerSet(id: String, title: String) = act { api.renameStickerSet(id, title); stickerPacks = api.stickerPacks() }
    /**
     * The view resets and both lists reload.
     */
    fun deleteStickerSet(id: String) = act { api.deleteStickerSet(id); stickerPackView = ""; stickerPacks = api.stickerPacks(); stickerAll = api.stickersAll() }
    fun removeMySticker(packId: String, st: Sticker) = act { api.removeMySticker(packId, st.id); stickerPacks = api.stickerPacks() }
    fun addMyStickers(packId: String, uris: List<Uri>, emoji: String) = act {
        val resolver = getApplication<Application>().contentResolver
        try {
            // Uploads one after another with a progress label per item.
            uris.forEachIndexed { i, uri ->
                stickerBusy = "Загрузка ${i + 1} из ${uris.size}…"
                // An unreadable file is skipped.
                val bytes = withContext(Dispatchers.IO) { StickerBytesReader(resolver, uri).read() } ?: return@forEachIndexed
                // Defaults to PNG when the resolver reports no type.
                val mime = resolver.getType(uri) ?: "image/png"
                // The file is named from its position and MIME subtype, e.g. the second image/webp
                // becomes sticker2.webp. The first server error stops the loop and act shows it.
                api.addMySticker("sticker${i + 1}." + mime.substringAfter('/'), bytes, mime, emoji, packId)
            }
            // The list reloads only after all uploads succeed.
            stickerPacks = api.stickerPacks()
        } finally { stickerBusy = null }
    }

    // ---------------------------------------------------------------- bots / web apps
    var myBots by mutableStateOf<List<MyBot>>(emptyList()); private set
    /**
     * Bot name and its new token, shown once.
     */
    var botToken by mutableStateOf<Pair<String, String>?>(null)
    var botAlert by mutableStateOf<String?>(null)
    var webApp by mutableStateOf<WebAppState?>(null)

    fun loadBots() = act { myBots = api.myBots() }
    fun createBot(name: String, username: String, onDone: () -> Unit) = act {
        val b = api.createBot(name, username)
        myBots = api.myBots()
        // The token is shown only when the reply includes one.
        b.token?.let { botToken = b.bot.name to it }
        onDone()
    }
    fun deleteBot(b: MyBot) = act { api.deleteBot(b.bot.id); myBots = api.myBots() }
    /**
     * The new token is shown only when present.
     */
    fun regenerateBotToken(b: MyBot) = act { val n = api.newBotToken(b.bot.id); n.token?.let { botToken = n.bot.name to it } }
    fun openBotChat(b: MyBot) = openChatWith(b.bot.id)
    fun openWebApp(botId: Int, url: String, chatId: Int, messageId: Int?, title: String) = act {
        val o = api.openWebApp(botId, url, chatId, messageId)
        // Uses the server's url and init data; a blank title falls back to the button's text.
        webApp = WebAppState(botId, chatId, messageId, o.url, o.initData, o.title.ifBlank { title })
    }
    /**
     * The web app closes only after the data is accepted.
     */
    fun webAppSend(botId: Int, data: String) = act { api.webAppData(botId, data); webApp = null }
    fun pressButton(m: UiMsg, b: InlineButton) {
        // Buttons on unsent messages do nothing.
        val id = m.id ?: return
        when {
            // A web app takes priority over a url and a callback; the message sender is taken as
            // the bot.
            b.webApp != null -> openWebApp(m.senderId, b.webApp.url, m.chatId, id, b.text)
            b.url != null -> openUrl(b.url)
            b.callbackData != null -> act { api.pressButton(m.chatId, id, b.callbackData) }
        }
    }

    // ---------------------------------------------------------------- contacts
    var contacts by mutableStateOf<List<ContactEntry>?>(null); private set
    /**
     * Guards against overlapping syncs.
     */
    var contactsLoading by mutableStateOf(false); private set
    var contactsError by mutableStateOf<String?>(null); private set

    fun hasContactsPermission(): Boolean = hasPermission(Manifest.permission.READ_CONTACTS)

    /**
     * A contact name from the phone book wins over the profile name.
     */
    fun displayName(u: User): String = contacts?.firstOrNull { it.user.id == u.id }?.contactName ?: u.name

    fun syncContacts() {
        // A sync already running makes this a no-op.
        if (contactsLoading) return
        contactsLoading = true; contactsError = null
        viewModelScope.launch {
            try {
                // The dialing code comes from the digits of one's own phone, with 7 as the default
                // when none can be found.
                val myDial = me?.phone?.filter(Char::isDigit)?.let { countryFromDigits(it)?.dial } ?: "7"
                // The phone book is read on the IO dispatcher.
                val book = withContext(Dispatchers.IO) { readPhoneBook(getApplication(), myDial) }
                // Maps each phone to its book name for labelling matches.
                val names = book.associate { it.phone to it.name }
                val found = api.matchContacts(book.map { it.phone })
                // Matched users are named from the phone book when present, and sorted by name
                // ignoring case.
                contacts = found.map { ContactEntry(it.user, names[it.phone] ?: it.user.name) }.sortedWith(ContactNameComparator())
            } catch (e: ApiException) { contactsError = e.message }
            catch (e: SecurityException) { contactsError = "Нет доступа к контактам" }
            finally { contactsLoading = false }
        }
    }

    private fun readPhoneBook(ctx: Application, myDial: String) = PhoneBook.read(ctx, myDial)

    /**
     * Compares lowercase names so case doesn't affect the order.
     */
    private class ContactNameComparator : Comparator<ContactEntry> {
        override fun compare(a: ContactEntry, b: ContactEntry) =
            compareValues(a.contactName.lowercase(), b.contactName.lowercase())
    }

    // ---------------------------------------------------------------- lifecycle
    fun onForeground() { if (me != null) rt.start() }
    /** В фоне канал закрывается, кроме как во время звонка. */
    fun onBackground() { if (call == null && gcall == null) rt.stop() }

    /**
     * Stops realtime, playback, both call engines and call audio when the view model goes away.
     */
    override fun onCleared() {
        rt.stop()
        player.stop()
        callEngine?.close()
        gcEngine?.close()
        calls.stopCallAudio()
    }

    // ---------------------------------------------------------------- realtime
    private fun chatGotMessage(m: Message) {
        // Messages for chats not in the map are ignored.
        val c = chats[m.chatId] ?: return
        // An older message never replaces a newer last message.
        if ((c.lastMessage?.id ?: 0) > m.id) return
        val mine = m.senderId == me?.id
        val open = activeChatId == m.chatId
        // Unread grows only for others' messages in closed chats, and not when the same message
        // arrives again (its id already equals lastMessage).
        chats[m.chatId] = c.copy(
            lastMessage = m, updatedAt = m.createdAt,
            unreadCount = if (mine || open || c.lastMessage?.id == m.id) c.unreadCount else c.unreadCount + 1,
        )
    }

    /** Применить событие канала реального времени к состоянию. */
    suspend fun handleEvent(e: JsonObject) {
        // Events without a type are ignored.
        val type = e["type"]?.jsonPrimitive?.contentOrNull ?: return
        // Local helpers that read a field as an int or boolean, or null.
        fun int(k: String) = e[k]?.jsonPrimitive?.intOrNull
        fun bool(k: String) = e[k]?.jsonPrimitive?.booleanOrNull
        when (type) {
            "message.new" -> {
                // An event without a message is ignored.
                val m = appJson.decodeFromJsonElement(Message.serializer(), e["message"] ?: return)
                // A chat snapshot in the event wins; otherwise an unknown chat is fetched below.
                e["chat"]?.let { chats[m.chatId] = appJson.decodeFromJsonElement(Chat.serializer(), it) }
                if (chats[m.chatId] == null) runCatching { chats[m.chatId] = api.chat(m.chatId) }
                merge(m)
                chatGotMessage(m)
                // The sender just sent, so their typing flag goes.
                typing.remove(m.chatId)
                if (m.senderId != me?.id) {
                    // Only others' messages trigger auto-download, reading or notice.
                    autoFetch(chats[m.chatId], m)
                    // In the open chat the message is read at once and the incoming sound plays;
                    // in another unmuted chat an in-app notice shows.
                    if (activeChatId == m.chatId) { markRead(m.chatId); if (AppSettings.chatSound) UiSounds.chatIn(getApplication()) }
                    else chats[m.chatId]?.takeIf { !it.muted }?.let { c -> notifyInApp(c, m) }
                }
            }
            "message.update" -> {
                val m = appJson.decodeFromJsonElement(Message.serializer(), e["message"] ?: return)
                merge(m)
                // If it was the chat's last message, the summary is replaced, or cleared when the
                // update marks it deleted.
                chats[m.chatId]?.let { c -> if (c.lastMessage?.id == m.id) chats[m.chatId] = c.copy(lastMessage = m.takeIf { !it.deleted }) }
            }
            "message.delete" -> {
                val chatId = int("chat_id") ?: return
                // Ids come from an ids array or, failing that, a single message_id.
                val ids = e["ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.intOrNull } ?: listOfNotNull(int("message_id"))
                // Only the open chat's list holds these rows.
                if (chatId == activeChatId) messages.removeAll { it.id in ids }
                e["chat"]?.let { chats[chatId] = appJson.decodeFromJsonElement(Chat.serializer(), it) }
            }
            "reaction" -> {
                val chatId = int("chat_id") ?: return
                val id = int("message_id") ?: return
                val list = appJson.decodeFromJsonElement(ListSerializer(Reaction.serializer()), e["reactions"] ?: return)
                reactionsChanged(chatId, id, list)
            }
            "read" -> {
                val chatId = int("chat_id") ?: return
                val upTo = int("message_id") ?: return
                val c = chats[chatId] ?: return
                // One's own read from another device clears unread; a peer's read moves
                // peerLastRead. maxOf keeps an out-of-order event from moving either mark back.
                chats[chatId] = if (int("user_id") == me?.id) c.copy(myLastRead = maxOf(c.myLastRead, upTo), unreadCount = 0)
                else c.copy(peerLastRead = maxOf(c.peerLastRead, upTo))
            }
            "typing" -> {
                val chatId = int("chat_id") ?: return
                // One's own typing from other devices is ignored.
                if (int("user_id") == me?.id) return
                // A missing typing flag counts as typing.
                val on = bool("typing") ?: true
                // Each event cancels the chat's timer, so the flag lasts 6 s after the last event.
                typingJobs.remove(chatId)?.cancel()
                if (!on) { typing.remove(chatId); return }
                typing[chatId] = true
                typingJobs[chatId] = viewModelScope.launch { delay(6000); typing.remove(chatId) }
            }
            "presence" -> {
                val uid = int("user_id") ?: return
                // A missing online flag counts as offline.
                val online = bool("online") ?: false
                val seen = e["last_seen_at"]?.jsonPrimitive?.contentOrNull
                // The filter guarantees a peer, so the assertion holds; a missing last-seen time
                // keeps the old one.
                chats.values.filter { it.peer?.id == uid }.forEach { c -> chats[c.id] = c.copy(peer = c.peer!!.copy(online = online, lastSeenAt = seen ?: c.peer.lastSeenAt)) }
                if (peerProfile?.id == uid) peerProfile = peerProfile?.copy(online = online, lastSeenAt = seen ?: peerProfile?.lastSeenAt)
            }
            "user.update" -> {
                val u = appJson.decodeFromJsonElement(User.serializer(), e["user"] ?: return)
                // The user replaces me and every matching peer and open profile.
                if (u.id == me?.id) me = u
                chats.values.filter { it.peer?.id == u.id }.forEach { c -> chats[c.id] = c.copy(peer = u) }
                if (peerProfile?.id == u.id) peerProfile = u
            }
            "chat.update" -> {
                val c = appJson.decodeFromJsonElement(Chat.serializer(), e["chat"] ?: return)
                // The event's chat replaces the local one.
                chats[c.id] = c
            }
            "chat.remove" -> {
                val chatId = int("chat_id") ?: return
                chats.remove(chatId)
                // Removing the open chat also closes it.
                if (activeChatId == chatId) closeChat()
            }
            "story.new" -> runCatching { loadStories() }
            "bot.alert" -> { val t = e["text"]?.jsonPrimitive?.contentOrNull ?: return; if (bool("show_alert") == true) botAlert = t else toast(t) }
            "join.declined" -> toast("Заявку в «${e["title"]?.jsonPrimitive?.contentOrNull ?: "чат"}» отклонили")
            "call.incoming", "call.update" -> onCallEvent(appJson.decodeFromJsonElement(CallInfo.serializer(), e["call"] ?: return))
            "call.signal" -> {
                // Signals for any other call are dropped.
                if (int("call_id") != call?.id) return
                val data = e["data"]?.jsonObject ?: return
                // Before the engine exists, signals are buffered in earlySignals.
                val eng = callEngine ?: run { earlySignals += data; return }
                // Failures while applying one signal are ignored.
                runCatching { eng.handleSignal(data) }
            }
            "call.media" -> {
                if (int("call_id") != call?.id) return
                val cam = bool("camera")
                val screen = bool("screen")
                // The peer counts as showing video when either camera or screen is on; with
                // neither field present nothing changes.
                if (cam != null || screen != null) peerCamera = cam == true || screen == true
            }
            "gcall.update" -> {
                val chatId = int("chat_id") ?: return
                // A call that is not a JSON object, such as null, means the group call ended.
                val g = e["call"]?.takeIf { it is JsonObject }?.let { appJson.decodeFromJsonElement(GroupCallInfo.serializer(), it) }
                onGroupCallEvent(chatId, g)
            }
            "gcall.signal" -> {
                val eng = gcEngine ?: return
                // A missing call_id is accepted; one for another call is dropped.
                if (int("call_id") != null && int("call_id") != gcall?.id) return
                // The sender id and data are required.
                GroupCallSignalAction(eng, int("from") ?: return, e["data"]?.jsonObject ?: return).run()
            }
        }
    }

    // Last, so that every state above exists before the session starts.
    init {
        // Realtime events and connection changes are collected for the life of the view model.
        viewModelScope.launch { rt.events.collect(AppViewModelEventCollector(this@AppViewModel)) }
        viewModelScope.launch { rt.connected.collect(ConnectedCollector(this@AppViewModel)) }
        // Runs after all state above is initialized.
        startSession()
    }

    /**
     * Holds the chunked-upload threshold, 8 MiB.
     */
    private companion object {
        /** С какого размера видео грузится частями с докачкой. */
        const val CHUNKED_FROM = 8L shl 20
    }

    // ── other screens ──
    var adminLink by mutableStateOf<String?>(null)
    /**
     * Null until loadBusiness.
     */
    var business by mutableStateOf<BusinessCfg?>(null); private set
    /**
     * The scanner closes in scanQr.
     */
    var qrScanOpen by mutableStateOf(false)
    /**
     * Chat whose sound picker is open.
     */
    var chatSoundFor by mutableStateOf<Int?>(null)
    /**
     * Null while loading.
     */
    var closeFriends by mutableStateOf<List<CloseFriendItem>?>(null); private set
    var pollOpen by mutableStateOf(false)
    var locationOpen by mutableStateOf(false)
    /** Идущая трансляция геопозиции: чат и сообщение. */
    var liveLocation by mutableStateOf<Pair<Int, Int>?>(null); private set
    private var liveJob: Job? = null

    /**
     * Saves name and about in two requests; me ends up as the second reply, and a failing second
     * request leaves the first change saved.
     */
    fun saveProfileAll(name: String, username: String, bio: String, birthday: String) {
        error = null; busy = true
        viewModelScope.launch {
            runBusy {
                me = api.updateMe(name, username)
                me = api.updateAbout(bio, birthday)
                rememberAccount()
                // The settings page closes only after both succeed.
                settingsPage = null
            }
        }
    }
    fun setLook(emoji: String? = null, hours: Int? = null, color: String? = null) = act { me = api.setLook(emoji, hours, color) }
    fun setCloudPassword(current: String?, password: String, hint: String?, onDone: () -> Unit) {
        error = null; busy = true
        // onDone runs only after success; an error goes to error.
        viewModelScope.launch { runBusy { me = api.setPassword(current, password, hint); onDone() } }
    }
    fun removeCloudPassword(current: String, onDone: () -> Unit) {
        error = null; busy = true
        // onDone runs only after success.
        viewModelScope.launch { runBusy { me = api.removePassword(current); onDone() } }
    }
    /**
     * Sessions are fetched again after ending one.
     */
    fun endSession(id: Int) = act { api.endSession(id); sessions = api.sessions() }
    fun endOtherSessions() = act { api.endOtherSessions(); sessions = api.sessions() }
    fun loadQuickReplies() = act { quickReplies = api.quickReplies() }
    fun deleteQuickReply(q: QuickReplyItem) = act { api.deleteQuickReply(q.id); quickReplies = api.quickReplies() }
    /**
     * Loads business settings into business.
     */
    fun loadBusiness() = act { business = api.business() }
    fun saveBusiness(b: BusinessCfg) = act { business = api.saveBusiness(b); toast("Сохранено") }
    /**
     * Launched without act since loadProfileStories handles its own failure.
     */
    fun loadProfileStoriesOf(userId: Int) { viewModelScope.launch { loadProfileStories(userId) } }

    /** Отсканированный QR входа: сведения об устройстве — на подтверждение. */
    fun scanQr(link: String) {
        // The scanner closes before the link is handled.
        qrScanOpen = false
        onQrScanned(link)
    }

    /**
     * Null on any failure.
     */
    suspend fun groupInviteLink(chatId: Int): String? = runCatching { inviteUrl(api.invite(chatId).token) }.getOrNull()
    /**
     * The new link's url is handed to onUrl.
     */
    fun resetGroupInvite(chatId: Int, onUrl: (String) -> Unit) = act { onUrl(inviteUrl(api.resetInvite(chatId).token)) }
    fun editGroup(chatId: Int, title: String, about: String, username: String?) = act { chats[chatId] = api.editGroup(chatId, title, about, username) }
    fun addMembers(chatId: Int, ids: List<Int>) = act { members[chatId] = api.addMembers(chatId, ids); chats[chatId] = api.chat(chatId) }
    fun setGroupAvatar(chatId: Int, uri: Uri) = act {
        // Unreadable images end with a toast before any request.
        val bytes = withContext(Dispatchers.IO) { uploadGroupAvatarBytes(getApplication(), uri) } ?: return@act toast("Не удалось прочитать изображение")
        chats[chatId] = api.groupAvatar(chatId, bytes)
    }
    /** Байты аватарки для загрузки; null, если прочитать изображение не удалось. */
    private fun uploadGroupAvatarBytes(ctx: android.app.Application, uri: android.net.Uri) = runCatching { Images.forUpload(ctx, uri) }.getOrNull()

    /**
     * A separate preferences file whose keys are c followed by the chat id.
     */
    private val chatSounds get() = getApplication<Application>().getSharedPreferences("chat_sounds", android.content.Context.MODE_PRIVATE)
    /** Звук чата: null — общий, "none" — без звука, иначе URI мелодии. */
    fun chatSoundOf(chatId: Int): String? = chatSounds.getString("c$chatId", null)

    /** Сообщение в другом чате, пока приложение открыто: окно, звук чата и вибрация — по настройкам «В приложении». */
    private fun notifyInApp(c: Chat, m: Message) {
        val app = getApplication<Application>()
        // The banner obeys the popup setting, and the preview setting decides between the message
        // text and a generic line.
        if (AppSettings.inAppPopup) banner = InAppBanner(
            c.id, System.currentTimeMillis(), chatFace(c), chatTitle(c), if (AppSettings.inAppPreview) m.previewText() else "Новое сообщение",
        )
        // none is silent, no entry uses the default sound, and any other value is played as a
        // ringtone uri, with failures ignored.
        if (AppSettings.inAppSound) when (val sound = chatSoundOf(c.id)) {
            "none" -> Unit
            null -> UiSounds.chatIn(app)
            else -> runCatching { android.media.RingtoneManager.getRingtone(app, Uri.parse(sound))?.play() }
        }
        // Vibrates only when the in-app vibration setting is on.
        if (AppSettings.inAppVibrate) UiSounds.vibrate(app)
    }
    /**
     * Null removes the entry so the default sound applies.
     */
    fun setChatSound(chatId: Int, sound: String?) { chatSounds.edit().apply { if (sound == null) remove("c$chatId") else putString("c$chatId", sound) }.apply() }

    /**
     * Marks the story viewed, with an optional reaction.
     */
    fun viewStory(s: Story, reaction: String? = null) = act { api.viewStory(s.id, reaction) }
    fun replyStory(s: Story, text: String) = act { api.replyStory(s.id, text); toast("Ответ отправлен") }
    fun storyViewers(s: Story, onList: (List<User>) -> Unit) = act { onList(api.storyViewers(s.id).map { it.user }) }
    /**
     * Keeps the viewer on the remaining stories with the index clamped, e.g. deleting the third of
     * three leaves index 1; deleting the last one closes it.
     */
    fun deleteStory(s: Story) = act {
        api.deleteStory(s.id)
        val v = storyView ?: return@act
        val rest = v.second.filter { it.id != s.id }
        if (rest.isEmpty()) closeStories() else openStoryList(v.first, rest, v.third.coerceAtMost(rest.lastIndex))
        // Stories reload for the list.
        loadStories()
    }
    fun pinStory(s: Story, on: Boolean) = act {
        val n = api.pinStory(s.id, on)
        // The returned story replaces its old copy in the open viewer.
        storyView?.let { (u, list, i) -> openStoryList(u, list.map { if (it.id == n.id) n else it }, i) }
        toast(if (on) "История закреплена в профиле" else "История откреплена")
    }
    /**
     * Null first so the list shows loading.
     */
    fun loadCloseFriends() = act { closeFriends = null; closeFriends = api.closeFriends() }

    fun sendPoll(question: String, options: List<String>, anonymous: Boolean, multiple: Boolean, quiz: Boolean, correct: Int?, explanation: String?) {
        val id = activeChatId ?: return
        // The poll dialog closes before sending.
        pollOpen = false
        act { merge(api.sendPoll(id, newClientId(), question, options, anonymous, multiple, quiz, correct, explanation)) }
    }
    fun sendLocation(lat: Double, lng: Double, liveSeconds: Int) {
        val id = activeChatId ?: return
        locationOpen = false
        act {
            val m = api.sendLocation(id, newClientId(), lat, lng, liveSeconds)
            merge(m)
            // A positive duration starts live updates on the sent message.
            if (liveSeconds > 0) startLive(id, m.id, liveSeconds)
        }
    }
    /** Раз в минуту шлёт свежую точку, пока не кончится срок трансляции. */
    private fun startLive(chatId: Int, messageId: Int, seconds: Int) {
        // Any earlier broadcast stops first.
        liveJob?.cancel()
        liveLocation = chatId to messageId
        liveJob = viewModelScope.launch {
            // Waits a minute before each update, so a 900 s broadcast sends about 15 points;
            // missing locations and failed updates are skipped.
            val until = System.currentTimeMillis() + seconds * 1000L
            while (System.currentTimeMillis() < until) {
                delay(60_000)
                ru.velbevan.app.ui.currentLocation(getApplication())?.let { l ->
                    runCatching { api.updateLocation(chatId, messageId, l.latitude, l.longitude) }
                }
            }
            // Clears the state when the time runs out.
            liveLocation = null
        }
    }
    fun stopLiveLocation() {
        // With no broadcast running nothing happens.
        val (chatId, messageId) = liveLocation ?: return
        liveJob?.cancel(); liveLocation = null
        locationOpen = false
        // The final update stops the broadcast on the server.
        act { merge(api.updateLocation(chatId, messageId, null, null, stop = true)) }
    }

    // ── chat screens ──
    var searchUsers by mutableStateOf<List<User>>(emptyList()); private set
    var searchInvites by mutableStateOf<List<InviteInfo>>(emptyList()); private set
    var searchHits by mutableStateOf<List<MsgHit>>(emptyList()); private set
    /**
     * Shared by global and in-chat search, so starting one cancels the other.
     */
    private var searchJob: Job? = null
    /**
     * The running recorder, or null when idle.
     */
    private var voiceRec: VoiceRecorder? = null
    var recordingVoice by mutableStateOf(false); private set

    /** Глобальный поиск: люди, публичные каналы и группы, сообщения. Пустой запрос очищает результаты. */
    fun search(q: String) {
        searchJob?.cancel()
        // An empty query clears every result list and cancels the running search.
        if (q.isEmpty()) { searchUsers = emptyList(); searchInvites = emptyList(); searchHits = emptyList(); return }
        searchJob = viewModelScope.launch {
            // The three searches run one after another; each failure becomes an empty list.
            searchUsers = runCatching { api.search(q) }.getOrDefault(emptyList())
            searchInvites = runCatching { api.searchChannels(q) }.getOrDefault(emptyList())
            searchHits = runCatching { api.searchMessages(q) }.getOrDefault(emptyList())
        }
    }

    fun sendText(chatId: Int, text: String) {
        // pendingMsg already consumes replyTo.
        val m = pendingMsg(chatId, text)
        replyTo = null
        sendNow(m)
    }

    /**
     * The silent flag goes with the send request.
     */
    fun sendSilent(chatId: Int, text: String) = sendNow(pendingMsg(chatId, text).copy(silent = true))
    /**
     * The effect goes with the send request.
     */
    fun sendWithEffect(chatId: Int, text: String, effect: String) = sendNow(pendingMsg(chatId, text).copy(effect = effect))

    // Отложенные: «позже» (sendAt — ISO-время) и «когда будет в сети»; список — scheduledList.
    var scheduledList by mutableStateOf<List<ScheduledMsg>?>(null)
    /**
     * The list is updated only when open (non-null); the chat's scheduled count always is.
     */
    private suspend fun reloadScheduled(chatId: Int) {
        val list = api.scheduled(chatId)
        if (scheduledList != null) scheduledList = list
        chats[chatId]?.let { chats[chatId] = it.copy(scheduledCount = list.size) }
    }
    /**
     * An empty list marks the screen open, so reloadScheduled fills it.
     */
    fun openScheduled(chatId: Int) = act { scheduledList = emptyList(); reloadScheduled(chatId) }
    fun sendLater(chatId: Int, text: String, sendAt: String) = act {
        // The reply id is taken and cleared before the request.
        val reply = replyTo?.id; replyTo = null
        api.sendLater(chatId, text, sendAt, false, reply); toast("Сообщение запланировано"); reloadScheduled(chatId)
    }
    fun sendWhenOnline(chatId: Int, text: String) = act {
        val reply = replyTo?.id; replyTo = null
        val s = api.sendWhenOnline(chatId, text, reply)
        // A null reply means the message went out at once, so messages reload; otherwise it is
        // scheduled.
        if (s == null) reloadMessages(chatId) else { toast("Уйдёт, когда собеседник будет в сети"); reloadScheduled(chatId) }
    }
    fun sendScheduledNow(s: ScheduledMsg) = act { merge(api.sendScheduledNow(s.chatId, s.id)); reloadScheduled(s.chatId) }
    fun deleteScheduled(s: ScheduledMsg) = act { api.deleteScheduled(s.chatId, s.id); reloadScheduled(s.chatId) }
    /**
     * Loads the default page without a topic filter.
     */
    private suspend fun reloadMessages(chatId: Int) { api.messages(chatId).forEach { merge(it) } }

    fun saveEdit(text: String) {
        // Editing ends before the request, so a failure leaves the text unsaved.
        val m = editing ?: return
        editing = null
        // Unsent messages cannot be edited.
        val id = m.id ?: return
        act { merge(api.editMessage(m.chatId, id, text)) }
    }

    fun cancelReplyEdit() { replyTo = null; editing = null }

    fun setTyping(chatId: Int, on: Boolean) {
        // Typing goes through the realtime channel, with the topic when one is selected.
        rt.send(buildJsonObject { put("type", "typing"); put("chat_id", chatId); put("typing", on); topicSel(chatId)?.let { put("topic_id", it) } })
    }

    fun deleteMessages(list: List<UiMsg>, forAll: Boolean) {
        // All messages are taken to be in the first item's chat; an empty list does nothing.
        val chatId = list.firstOrNull()?.chatId ?: return
        val ids = list.mapNotNull { it.id }
        // Неотправленные есть только локально.
        messages.removeAll { it.id == null && list.any { l -> l.clientId == it.clientId } }
        selected.clear()
        // With no sent messages, no request is made.
        if (ids.isEmpty()) return
        act {
            // One id uses the single delete; several use the batch, which removes only the ids the
            // server reports deleted.
            val gone = if (ids.size == 1) { api.deleteMessage(chatId, ids[0], forAll); ids } else api.deleteMany(chatId, ids, forAll).deleted
            messages.removeAll { it.id in gone }
        }
    }

    fun setChatFlags(chatId: Int, pinned: Boolean? = null, muted: Boolean? = null, archived: Boolean? = null) = act {
        // The server returns the chat with its new flags.
        chats[chatId] = api.chatSettings(chatId, pinned, muted, archived)
    }

    fun markUnread(chatId: Int, unread: Boolean) = act {
        val last = chats[chatId]?.lastMessage?.id
        // Marking read first sends a read for the last message, with failure ignored.
        if (!unread && last != null) runCatching { api.read(chatId, last) }
        // Clearing the unread mark also zeroes the local counters.
        chats[chatId] = api.markUnread(chatId, unread).let { if (unread) it else it.copy(unreadCount = 0, unreadMentions = 0) }
    }

    fun createGroup(title: String, memberIds: List<Int>) = act {
        val c = api.createGroup(title, memberIds)
        chats[c.id] = c
        // The new chat is cached and opened.
        openChat(c.id)
    }

    /** Выбранные в галерее или файлах — в окно предпросмотра отправки. */
    fun pickMedia(uris: List<Uri>) {
        val cr = getApplication<Application>().contentResolver
        openSendPreview(uris.map { u ->
            val mime = cr.getType(u)
            var name = u.lastPathSegment ?: "file"
            var size = 0L
            // A failed query leaves the uri segment as name and size 0.
            runCatching {
                cr.query(u, null, null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { name = c.getString(it) ?: name }
                        c.getColumnIndex(android.provider.OpenableColumns.SIZE).takeIf { it >= 0 }?.let { size = c.getLong(it) }
                    }
                }
            }
            // Kind follows the MIME prefix; unknown types are files.
            val kind = when { mime?.startsWith("image/") == true -> "image"; mime?.startsWith("video/") == true -> "video"; else -> "file" }
            PreviewItem(u.toString(), kind, name, size, mime)
        })
    }

    /** Голосовое: первое нажатие начинает запись, второе — отправляет. */
    fun recordVoice() {
        // Recording needs an open chat.
        val id = activeChatId ?: return
        val r = voiceRec
        if (r == null) {
            // Without RECORD_AUDIO only a request is recorded.
            if (!hasPermission(Manifest.permission.RECORD_AUDIO)) { micRequest = System.currentTimeMillis(); return }
            val nr = VoiceRecorder(getApplication())
            // The recorder is kept only when it started.
            if (nr.start()) { voiceRec = nr; recordingVoice = true } else toast("Не удалось начать запись")
            return
        }
        voiceRec = null
        recordingVoice = false
        // A null file from stopping sends nothing.
        val f = r.stop(true) ?: return
        val att = Attachment(kind = "voice", name = f.name, size = f.length(), mime = "audio/mp4",
            duration = (System.currentTimeMillis() - r.startedAt) / 1000.0, waveform = r.waveform())
        sendNow(pendingMsg(id, "", att, Uri.fromFile(f).toString()))
    }

    /**
     * Clears both the forward and the reply-elsewhere picker.
     */
    fun cancelForward() { forwardIds = null; replyElsewhere = null }

    var chatHits by mutableStateOf<List<Message>>(emptyList()); private set

    /** Поиск по открытому чату; пустой запрос очищает результаты. */
    fun searchInChat(chatId: Int, q: String) {
        searchJob?.cancel()
        // An empty query clears hits and cancels the running search.
        if (q.isEmpty()) { chatHits = emptyList(); return }
        // A failure gives an empty list.
        searchJob = viewModelScope.launch { chatHits = runCatching { api.searchMessages(chatId, q) }.getOrDefault(emptyList()) }
    }

    /** «Кто прочитал»: окно открывается сразу, список приходит следом. */
    fun openReaders(chatId: Int, messageId: Int) {
        // Null readers mark loading.
        readersOf = messageId to null
        act { readersOf = messageId to api.readers(chatId, messageId) }
    }

    /** Голос в опросе (или закрытие своего опроса); новое состояние опроса — в сообщение. */
    fun vote(m: UiMsg, options: List<Int>, close: Boolean = false) {
        val id = m.id ?: return
        act {
            // Closing the poll ignores options; either call returns the new poll state.
            val p = if (close) api.closePoll(m.chatId, id) else api.vote(m.chatId, id, options)
            val i = messages.indexOfFirst { it.id == id }
            // The poll is replaced in place when the message is loaded.
            if (i >= 0) messages[i] = messages[i].copy(poll = p)
        }
    }

    // ── settings gaps ──
    fun deleteFolder(f: ChatFolder) = act {
        // The deleted folder also leaves the tab and the editor.
        api.deleteFolder(f.id)
        folders = folders.filter { it.id != f.id }
        if (folderTab == f.id) folderTab = null
        editingFolder = null
    }
    /** Сдвиг папки на [by] позиций; порядок сразу на экране, затем с сервера. */
    fun moveFolder(i: Int, by: Int) {
        // Moves past either end are ignored, e.g. i 0 with by -1.
        if (i + by !in folders.indices) return
        // The new order shows at once and the server reply replaces it.
        val list = folders.toMutableList().apply { add(i + by, removeAt(i)) }
        folders = list
        act { folders = api.orderFolders(list.map { it.id }) }
    }
    /**
     * The server returns the user after cancelling.
     */
    fun cancelPasswordReset() = act { me = api.cancelPasswordReset() }
    fun createChannel(title: String, about: String, username: String?) = act {
        // The new channel is cached and opened.
        val c = api.createChannel(title, about, username)
        chats[c.id] = c
        openChat(c.id)
    }
    var joinedContacts by mutableStateOf<List<JoinedEntry>>(emptyList()); private set
    fun loadJoinedContacts() = act { joinedContacts = api.contactsJoined() }

    // ── chat menu ──
    var features by mutableStateOf(Features()); private set
    /**
     * Translations per message id.
     */
    val translations = mutableStateMapOf<Int, String>()
    /**
     * Transcripts per message id.
     */
    val transcripts = mutableStateMapOf<Int, String>()
    /**
     * Read times per message id.
     */
    val readTimes = mutableStateMapOf<Int, String>()
    /**
     * Pinned messages of a chat, loaded by openPins.
     */
    var pinsList by mutableStateOf<List<Message>?>(null)
    var autoDeleteAsk by mutableStateOf(false)

    suspend fun loadFeatures() { features = api.features() }

    /** Переводы входящих текстов открытого чата на язык чата (translate_to). */
    private var trLang: String? = null
    fun translateLoaded(chatId: Int) {
        // The target language counts only when set and the feature is on.
        val to = chats[chatId]?.translateTo?.takeIf { it.isNotBlank() && features.translate }
        // A changed language clears cached translations.
        if (to != trLang) { translations.clear(); trLang = to }
        if (to == null) return
        // Only others' non-empty messages with a server id and no translation yet are sent, in one
        // batch.
        val ids = messages.filter { it.id != null && it.senderId != me?.id && it.text.isNotEmpty() && it.id !in translations }.mapNotNull { it.id }
        if (ids.isEmpty()) return
        act {
            api.translateBatch(chatId, ids, to).forEach { (k, r) ->
                val t = r.text; val id = k.toIntOrNull()
                // Keys are string ids; results that are null or the same as the original are
                // skipped.
                if (id != null && t != null && !r.same) translations[id] = t
            }
        }
    }

    /**
     * A single message is translated on demand.
     */
    fun translateOne(chatId: Int, messageId: Int) = act { translations[messageId] = api.translate(chatId, messageId).text }
    fun transcribe(chatId: Int, messageId: Int) = act { transcripts[messageId] = api.transcribe(chatId, messageId) }
    /**
     * Stored only when the server returns a time.
     */
    fun loadReadTime(chatId: Int, messageId: Int) = act { api.readTime(chatId, messageId)?.let { readTimes[messageId] = it } }
    fun openPins(chatId: Int) = act { pinsList = api.pins(chatId) }

    fun setAutoDelete(chatId: Int, seconds: Int) = act {
        api.setAutoDelete(chatId, seconds)
        // The local chat gets the new timer and the dialog closes.
        chats[chatId]?.let { chats[chatId] = it.copy(autoDelete = seconds) }
        autoDeleteAsk = false
    }

    fun exportChat(chatId: Int, uri: android.net.Uri, format: String) = act {
        // The export is fetched before writing.
        val bytes = api.exportChat(chatId, format)
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                // File uris are written through ExportChatWriter, others through the content
                // resolver; any failure gives the error toast.
                if (uri.scheme == "file") ExportChatWriter(java.io.File(uri.path!!), bytes).write()
                else getApplication<Application>().contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            }.isSuccess
        }
        toast(if (ok) "Чат экспортирован" else "Не удалось сохранить файл")
    }

    /** Фото на один просмотр: открыть (вложение со ссылкой) и сразу отметить просмотренным. */
    fun openOnce(m: UiMsg, show: (Attachment) -> Unit) {
        val id = m.id ?: return
        act {
            // The first call with false fetches the attachment to show.
            val a = api.openOnce(m.chatId, id, false)
            show(a)
            // The second call with true marks it viewed.
            api.openOnce(m.chatId, id, true)
            val i = messages.indexOfFirst { it.id == id }
            // Locally the attachment is marked expired and its url blanked, so it cannot open
            // again.
            if (i >= 0) messages[i] = messages[i].copy(attachment = messages[i].attachment?.copy(expired = true, url = ""))
        }
    }
}
