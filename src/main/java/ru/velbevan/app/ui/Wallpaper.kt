/*
 * Draws the chat background and turns message text into a styled AnnotatedString with clickable
 * spans, and opens clicked links. ChatWallpaper paints a base color first. On top of it goes
 * either a cropped photo with a dimming veil, or an accent gradient with a repeated drawable tile.
 * richText walks FormatRe matches to style code, bold, italic, strike, bracket-link and spoiler
 * spans. Plain gaps and the bold, italic and strike bodies go through appendLinks, which merges
 * URL, mention and hashtag hits sorted by start. openLink tries AppLinks.handler, then Custom
 * Tabs, then a system view intent, and stops at the first that succeeds.
 */
package ru.velbevan.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import ru.velbevan.app.R

/** Фон чата: цвет, поверх — фото-обои (с затемнением) либо градиент с плиткой паттерна
 *  масштаба [scale]. */
@Composable
fun ChatWallpaper(
    modifier: Modifier = Modifier,
    pattern: WallPattern = ChatLook.pattern,
    scale: Float = 1f,
    color: Color? = null,
) {
    val dark = C.isDark
    val accent = C.accent
    // The base fill always paints first, so a Photo pattern whose file does not exist shows only
    // this color, because that branch draws nothing else.
    Box(modifier.background(color ?: C.chatBg)) {
        when (pattern) {
            WallPattern.Photo -> {
                val context = LocalContext.current
                val file = ChatLook.wallpaperFile(context)
                if (file.exists()) {
                    // Both cache keys include ChatLook.photoVersion, so a new version value makes
                    // Coil skip images cached under the old key for the same file. Blur is added
                    // only on API 31 and above, where Modifier.blur takes effect.
                    coil.compose.AsyncImage(
                        model = coil.request.ImageRequest.Builder(context).data(file)
                            .memoryCacheKey("wall_${ChatLook.photoVersion}")
                            .diskCacheKey("wall_${ChatLook.photoVersion}").build(),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize().then(
                            if (ChatLook.wallBlur && android.os.Build.VERSION.SDK_INT >= 31)
                                Modifier.blur(18.dp) else Modifier
                        ),
                    )
                    // The veil over the photo is black at 35% alpha in dark mode and white at 12%
                    // otherwise.
                    Box(Modifier.fillMaxSize().background(
                        (if (dark) Color.Black else Color.White).copy(alpha = if (dark) 0.35f else 0.12f)))
                }
            }
            else -> {
                // лёгкий «воздушный» градиент вместо плоского цвета
                Box(Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to accent.copy(alpha = if (dark) 0.16f else 0.10f),
                            0.45f to Color.Transparent,
                            1f to accent.copy(alpha = if (dark) 0.10f else 0.06f),
                        )
                    )
                ))
                // Only Doodles, Space and Geometry map to a tile drawable. Any other non-Photo
                // pattern gets the gradient alone.
                val res = when (pattern) {
                    WallPattern.Doodles -> R.drawable.wall_doodles
                    WallPattern.Space -> R.drawable.wall_space
                    WallPattern.Geometry -> R.drawable.wall_geometry
                    else -> null
                }
                if (res != null) {
                    val painter = painterResource(res)
                    // The tint filter is rebuilt only when accent or dark changes, not on every
                    // recomposition.
                    val tint = remember(accent, dark) {
                        ColorFilter.tint(accent.copy(alpha = if (dark) 0.13f else 0.14f))
                    }
                    // плитка паттерна на всю площадь; нечётные ряды сдвинуты на полплитки
                    Canvas(Modifier.fillMaxSize()) {
                        // Tile side in pixels, scaled by scale. For example, at density 2 and
                        // scale 1.5, base = 240 * 2 * 1.5 = 720 px.
                        val base = 240.dp.toPx() * scale
                        var r = 0
                        var y = 0f
                        // Rows continue while their top edge is inside the canvas, so the last row
                        // may overhang the bottom edge.
                        while (y < size.height) {
                            // Odd rows start half a tile left of the edge, so the shifted row
                            // still covers x = 0. With base 720, rows start at x = 0, -360, 0,
                            // -360.
                            var x = if (r % 2 == 1) -base / 2 else 0f
                            while (x < size.width) {
                                // translate сдвигает плитку на её место
                                translate(x, y) {
                                    with(painter) {
                                        // The painter fills a base-by-base square at the
                                        // translated origin, so its intrinsic size is ignored and
                                        // every tile has the same side.
                                        draw(androidx.compose.ui.geometry.Size(base, base), colorFilter = tint)
                                    }
                                }
                                x += base
                            }
                            y += base
                            r++
                        }
                    }
                }
            }
        }
    }
}

/** Размечает [text] по FormatRe и добавляет ссылки из UrlRe/MentionRe/HashtagRe.
 *  [revealed] — спойлеры показаны; клик по скрытому спойлеру вызывает [onSpoiler],
 *  по ссылке — [onLink]. */
fun richText(
    text: String,
    linkColor: Color,
    revealed: Boolean = false,
    onSpoiler: () -> Unit = {},
    onLink: (String) -> Unit,
): AnnotatedString = buildAnnotatedString {
    // pos is the index just past the last consumed match. Text between matches is plain and only
    // gets link detection.
    var pos = 0
    // At a given start, FormatRe tries its alternatives in order, so a fenced block wins over
    // inline code. Code contents are appended without appendLinks, so they never become links.
    for (m in FormatRe.findAll(text)) {
        appendLinks(text.substring(pos, m.range.first), linkColor, onLink)
        val g = m.groups
        when {
            g[1] != null -> { // моноширинный блок с фоном
                pushStyle(SpanStyle(fontFamily = FontFamily.Monospace,
                    background = linkColor.copy(alpha = 0.12f)))
                // Leading and trailing newlines are stripped so a fence written on its own lines
                // renders without blank lines. For example, ```\nx\n``` yields x.
                append(g[1]!!.value.trim(*charArrayOf('\n', '\r')))
                pop()
            }
            g[2] != null -> { // моноширинный фрагмент цветом ссылки
                pushStyle(SpanStyle(color = linkColor, fontFamily = FontFamily.Monospace,
                    background = linkColor.copy(alpha = 0.12f)))
                append(g[2]!!.value); pop()
            }
            g[3] != null -> { pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                // Bold, italic and strike bodies still get URL, mention and hashtag links.
                // Formatting markers nested inside them stay literal, since appendLinks does not
                // apply FormatRe.
                appendLinks(g[3]!!.value, linkColor, onLink); pop() }
            g[4] != null -> { pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                appendLinks(g[4]!!.value, linkColor, onLink); pop() }
            g[5] != null -> { pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
                appendLinks(g[5]!!.value, linkColor, onLink); pop() }
            // группа 8 — адрес, группа 7 — видимый текст ссылки
            g[7] != null && g[8] != null -> {
                // The bracket link's label is appended as-is. FormatRe already requires an http or
                // https scheme for group 8, so the URL goes to onLink without the https prefixing
                // done in appendLinks.
                val u = g[8]!!.value
                withLink(LinkAnnotation.Clickable(u,
                    styles = TextLinkStyles(style = SpanStyle(color = linkColor,
                        textDecoration = TextDecoration.Underline)),
                    linkInteractionListener = { onLink(u) })) {
                    append(g[7]!!.value) }
            }
            // revealed applies to every spoiler in the text at once. No state is kept for an
            // individual spoiler.
            g[6] != null -> if (revealed) {
                // раскрытый спойлер — текст на лёгком фоне
                pushStyle(SpanStyle(background = linkColor.copy(alpha = 0.10f)))
                append(g[6]!!.value); pop()
            } else {
                // скрытый спойлер: прозрачный текст на фоне-завесе; клик вызывает onSpoiler
                val bg = Color(0xFF8B9BB0).copy(alpha = 0.55f)
                // Hidden text keeps its characters but is drawn transparent over the veil color.
                // Every hidden spoiler shares the tag "spoiler" and calls onSpoiler with no
                // argument, so the callback cannot tell which one was tapped.
                withLink(LinkAnnotation.Clickable("spoiler",
                    styles = TextLinkStyles(style = SpanStyle(color = Color.Transparent, background = bg)),
                    linkInteractionListener = { onSpoiler() })) { append(g[6]!!.value) }
            }
        }
        // IntRange.last is inclusive, hence the +1 to resume right after the match.
        pos = m.range.last + 1
    }
    // Appends the text after the last match, or the whole text if FormatRe found nothing.
    appendLinks(text.substring(pos), linkColor, onLink)
}

private val UrlRe = Regex("""\b(?:https?://|www\.)[^\s<>"]+""", RegexOption.IGNORE_CASE)
/**
 * The lookbehind rejects an @ preceded by a word character or another @, so user@host gives no
 * mention. Names are 1 to 32 ASCII letters, digits or underscores.
 */
private val MentionRe = Regex("""(?<![\w@])@[A-Za-z0-9_]{1,32}""")
/**
 * Unicode letters and digits are allowed after #. A # preceded by a letter, digit, underscore or #
 * is skipped, so ##tag yields no hashtag.
 */
private val HashtagRe = Regex("""(?<![\p{L}\p{N}_#])#[\p{L}\p{N}_]+""")
/**
 * Groups are 1 fenced code, 2 inline code, 3 bold, 4 double-underscore italic, 5 strikethrough, 6
 * spoiler, and 7 and 8 the label and URL of a bracket link. Lazy quantifiers end each span at the
 * nearest closing marker. The label is capped at 200 characters and the URL at 500.
 */
private val FormatRe = Regex("""```([\s\S]+?)```|`([^`\n]+)`|\*\*([\s\S]+?)\*\*|__([\s\S]+?)__|~~([\s\S]+?)~~|\|\|([\s\S]+?)\|\||\[([^\]\n]{1,200})\]\((https?://[^\s)]{1,500})\)""")

/**
 * Hits from all three regexes are sorted by start. Any hit that starts before the end of the last
 * kept hit is dropped, and every gap between kept hits is appended as plain text.
 */
private fun AnnotatedString.Builder.appendLinks(part: String, linkColor: Color, onLink: (String) -> Unit) {
    // Кликабельная ссылка: внешняя, @имя или хэштег со схемой "velbevan-tag:".
    data class Hit(val range: IntRange, val url: String)

    // last is the index in part just past the last appended hit.
    var last = 0
    (UrlRe.findAll(part).map { m ->
            val v = m.value.trimEnd(*charArrayOf('.', ',', '!', '?', ':', ';', ')', '"', '\''))
            Hit(m.range.first until m.range.first + v.length, v)
        } + MentionRe.findAll(part).map { Hit(it.range, "velbevan-tag:${Uri.encode(it.value)}") }
        + HashtagRe.findAll(part).map { Hit(it.range, "velbevan-tag:${Uri.encode(it.value)}") })
        .sortedBy { it.range.first }.forEach { h ->
            if (h.range.first < last) return@forEach // перекрывается с уже добавленным хитом
            append(part.substring(last, h.range.first))
            val t = part.substring(h.range.first, h.range.last + 1)
            val u = if (h.url.startsWith("velbevan-tag:") || h.url.startsWith("http", ignoreCase = true))
                h.url else "https://${h.url}"
            val internalTag = u.startsWith("velbevan-tag:")
            withLink(LinkAnnotation.Clickable(u,
                styles = TextLinkStyles(style = SpanStyle(color = linkColor,
                    textDecoration = if (internalTag) TextDecoration.None else TextDecoration.Underline)),
                linkInteractionListener = { onLink(u) })) { append(t) }
            last = h.range.last + 1
        }
    // Appends the text after the last hit, or all of part when there were none.
    append(part.substring(last))
}

fun openLink(ctx: Context, url: String) {
    // If parsing throws, the call ends with nothing opened.
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
    // A null handler, or a result other than true, falls through to the next option.
    if (AppLinks.handler?.invoke(uri) == true) return
    // встроенный браузер (Custom Tabs) для http/https
    if (ChatLook.inAppBrowser && (uri.scheme == "http" || uri.scheme == "https")) {
        val opened = runCatching {
            androidx.browser.customtabs.CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setDefaultColorSchemeParams(
                    androidx.browser.customtabs.CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(C.bar.toArgb()).build())
                .build().launchUrl(ctx, uri)
        }.isSuccess
        // A failed Custom Tabs launch falls through to the plain view intent instead of dropping
        // the click.
        if (opened) return
    }
    // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context. A failure such as
    // ActivityNotFoundException is swallowed by runCatching.
    val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { ctx.startActivity(intent) }
}
