/*
 * Handles events that web app JavaScript posts through the WebView. The optional JSON payload is
 * parsed, then the event type picks an action: open a link, reply with theme colors, close the web
 * app, send data to st's bot, or set the main button's text and active state.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.appJson

class WebAppBridge(
  private val view: WebView,
  private val vm: AppViewModel,
  private val bgColor: Int,
  private val textColor: Int,
  private val accentColor: Int,
  private val st: AppViewModel.WebAppState,
  private val ctx: Context,
  private val webRef: MutableState<WebView?>,
  private val mainText: MutableState<String?>,
  private val mainActive: MutableState<Boolean>
) {
  @JavascriptInterface
  fun postEvent(type: String, dataJson: String?) {
    // Missing, malformed or non-object JSON gives null data, so handlers that need a field do
    // nothing.
    val data = runCatching { appJson.parseToJsonElement(dataJson ?: "{}") as? JsonObject }.getOrNull()
    // JavascriptInterface calls run off the main thread, so handling is posted to the view.
    view.post {
      when (type) {
        // tg.openLink(url): открываем ссылку вовне через openLink.
        "web_app_open_link" -> data?.get("url")?.jsonPrimitive?.contentOrNull?.let { openLink(ctx, it) }
        "web_app_request_theme" -> send(webRef, "theme_changed", """{"theme_params":{"bg_color":"${hex(bgColor)}","text_color":"${hex(textColor)}","button_color":"${hex(accentColor)}","button_text_color":"#FFFFFF","link_color":"${hex(accentColor)}"}}""")
        "web_app_close" -> vm.webApp = null
        "web_app_data_send" -> data?.get("data")?.jsonPrimitive?.contentOrNull?.let { vm.webAppSend(st.botId, it) }
        "web_app_setup_main_button" -> {
          // The button stays hidden (null) unless is_visible is true, and a missing text falls
          // back to the default label.
          mainText.value = if (data?.get("is_visible")?.jsonPrimitive?.contentOrNull == "true") data?.get("text")?.jsonPrimitive?.contentOrNull ?: "Продолжить" else null
          // Any value but false, including no value, leaves the button active.
          mainActive.value = data?.get("is_active")?.jsonPrimitive?.contentOrNull != "false"
        }
      }
    }
  }
}
