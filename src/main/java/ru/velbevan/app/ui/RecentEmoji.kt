package ru.velbevan.app.ui

import android.content.Context

/** Последние использованные эмоджи (MRU, макс 32). */
object RecentEmoji {
  private const val KEY = "recent"
  fun get(ctx: Context): List<String> {
    val raw = ctx.getSharedPreferences("emoji", Context.MODE_PRIVATE).getString(KEY, "") ?: ""
    // Dropping empty pieces makes a missing value yield an empty list.
    return raw.split('\u0001').filter { it.isNotEmpty() }
  }
  fun add(ctx: Context, e: String) {
    // Newest first, earlier copy removed, cut to 32.
    val list = (listOf(e) + get(ctx).filter { it != e }).take(32)
    ctx.getSharedPreferences("emoji", Context.MODE_PRIVATE).edit().putString(KEY, list.joinToString("\u0001")).apply()
  }
}
