/*
 * Hosts a bot mini-app in a WebView while vm.webApp is set. The page loads with its init data in
 * the URL fragment, and a bridge object is exposed to it as TelegramWebviewProxy. Events go back
 * to the page through send, which evaluates JavaScript on the WebView held in webRef. Clearing
 * vm.webApp removes the view, and its onRelease then destroys the WebView and empties webRef.
 */
package ru.velbevan.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject
import ru.velbevan.app.AppViewModel

private class WebAppUrlClient(private val ctx: Context) : WebViewClient() {
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    val url = request.url
    // Не-http(s) схемы (tg://, sms:, intent: и т. п.) — в системный роутер Android,
    // а не внутрь встроенного WebView (иначе он бы пытался рендерить их как страницу).
    return if (url.scheme == "https" || url.scheme == "http") {
      false // обычная http-навигация — WebView справится сам
    } else {
      // runCatching swallows the failure when no app handles the scheme. True is returned either
      // way, so the WebView never tries to load such a link itself.
      runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, url)) }
      true
    }
  }
}

// ── Мини-приложение бота во встроенном WebView ──────────────────────────────

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebAppHost(vm: AppViewModel) {
    val st = vm.webApp ?: return
    val ctx = LocalContext.current
    // All three states are keyed on st, so a new webApp value starts with no WebView reference, no
    // main button and the button enabled.
    val webRef = remember(st) { mutableStateOf<WebView?>(null) }
    // Главная кнопка, которую настраивает само мини-приложение (web_app_setup_main_button).
    val mainText = remember(st) { mutableStateOf<String?>(null) }
    val mainActive = remember(st) { mutableStateOf(true) }
    // The colours are converted on each composition, but factory runs only when the view is
    // created, so the bridge and the page background keep the values from that moment.
    val bg = C.bg.toArgb(); val text = C.text.toArgb(); val accent = C.accent.toArgb()
    BackHandler { vm.webApp = null }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        TopBar(st.title, { vm.webApp = null }, C.bg)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(
                factory = { c ->
                    WebView(c).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        setBackgroundColor(bg)
                        webViewClient = WebAppUrlClient(c)
                        addJavascriptInterface(WebAppBridge(this, vm, bg, text, accent, st, ctx, webRef, mainText, mainActive), "TelegramWebviewProxy")
                        webRef.value = this
                        // An empty initData loads the URL unchanged; otherwise initData is
                        // Uri-encoded and appended as #tgWebAppData=.
                        loadUrl(if (st.initData.isEmpty()) st.url else st.url + "#tgWebAppData=" + Uri.encode(st.initData))
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.destroy(); webRef.value = null },
            )
        }
        // The button exists only while mainText is non-null. Pressing it sends main_button_pressed
        // with an empty object to the page.
        mainText.value?.let { label ->
            Button(
                onClick = { send(webRef, "main_button_pressed", "{}") },
                enabled = mainActive.value,
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = C.accent),
            ) { Text(label) }
        }
    }
}

/** Событие в мини-приложение: window.Telegram.WebView.receiveEvent(type, data). */
internal fun send(webRef: MutableState<WebView?>, type: String, json: String) {
    // Does nothing when no WebView is held. The type is quoted as a JS string, but json is pasted
    // in as is, so it must already be a valid JavaScript expression. The && chain skips the call
    // when the page has no receiveEvent.
    webRef.value?.evaluateJavascript("window.Telegram&&window.Telegram.WebView&&window.Telegram.WebView.receiveEvent(${JSONObject.quote(type)},$json)", null)
}

/** Цвет в виде #RRGGBB для theme_params. */
internal fun hex(color: Int): String = String.format("#%06X", color and 0xFFFFFF)
