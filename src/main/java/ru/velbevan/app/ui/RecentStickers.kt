/*
 * Stores recent stickers as a JSON list under "stickers" in the same "emoji" preferences file,
 * newest first, unique by id and capped at 20.
 */
package ru.velbevan.app.ui

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import ru.velbevan.app.Sticker
import ru.velbevan.app.appJson

/** Недавние стикеры (макс 20). */
object RecentStickers {
  /**
   * Any read or decode failure, such as malformed stored JSON, yields an empty list instead of
   * throwing.
   */
  fun get(ctx: Context): List<Sticker> = runCatching {
    val raw = ctx.getSharedPreferences("emoji", Context.MODE_PRIVATE).getString("stickers", null) ?: return emptyList()
    appJson.decodeFromString(ListSerializer(Sticker.serializer()), raw)
  }.getOrDefault(emptyList())
  fun add(ctx: Context, st: Sticker) {
    // Adding B to [A, B, C] gives [B, A, C].
    val list = (listOf(st) + get(ctx).filter { it.id != st.id }).take(20)
    ctx.getSharedPreferences("emoji", Context.MODE_PRIVATE).edit()
      .putString("stickers", appJson.encodeToString(ListSerializer(Sticker.serializer()), list)).apply()
  }
  fun clear(ctx: Context) {
    // Removes only the sticker key, so recent emoji survive.
    ctx.getSharedPreferences("emoji", Context.MODE_PRIVATE).edit().remove("stickers").apply()
  }
}
