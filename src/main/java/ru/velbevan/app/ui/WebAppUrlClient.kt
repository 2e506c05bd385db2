package ru.velbevan.app.ui

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

private class WebAppUrlClient(private val ctx: Context) : WebViewClient() {
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    val url = request.url
    // Не-http(s) схемы (tg://, sms:, intent: и т. п.) — в системный роутер Android,
    // а не внутрь встроенного WebView (иначе он бы пытался рендерить их как страницу).
    return if (url.scheme == "https" || url.scheme == "http") {
      false // обычная http-навигация — WebView справится сам
    } else {
      runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, url)) }
      true
    }
  }
}
