/*
 * Renders a chat statistics screen from a ChatStats snapshot that the view model loads
 * asynchronously, showing a spinner until it arrives. StatsPage lays out four summary tiles and
 * then optional cards for growth, views and recent posts, skipping any card whose list is empty.
 * Chart draws one day-series, either as a line over a shaded area or as bars. Its first and last
 * day labels, like the since date, go through dayLabel, which keeps the raw string when it cannot
 * parse it.
 */
package ru.velbevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.max

import ru.velbevan.app.AppViewModel
import ru.velbevan.app.ChatStats
import ru.velbevan.app.StatDay

private val dayFmt = DateTimeFormatter.ofPattern("d MMM", Locale("ru"))

/**
 * Parses an ISO yyyy-MM-dd string and formats it as a day number plus an abbreviated Russian
 * month. Any parse failure is caught, and the input is returned unchanged.
 */
private fun dayLabel(d: String) = runCatching { LocalDate.parse(d).format(dayFmt) }.getOrElse { d }

/** Statistics page: summary tiles, growth chart, views chart and recent posts. */
@Composable
fun StatsPage(vm: AppViewModel, chatId: Int, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // A chat missing from the map counts as not a channel, so the tiles and titles use the
    // participant wording.
    val isChannel = vm.chats[chatId]?.isChannel == true
    // Starts as null, which shows the spinner. The producer coroutine is keyed on chatId, so
    // switching chats reloads the stats.
    val stats by produceState<ChatStats?>(null, chatId) { value = vm.chatStats(chatId) }
    Column(
        Modifier.fillMaxSize().background(C.screen),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        TopBar("Статистика", onBack, C.screen)
        // Copied to a local because a delegated state property cannot be smart-cast after the null
        // check.
        val s = stats
        if (s == null) {
            CircularProgressIndicator(Modifier.padding(24.dp), color = C.accent)
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // Net change over the last seven entries of growth, or over fewer if the list is
                // shorter. For example, days with joined/left of 5/2 and 1/4 give 3 + (-3) = 0.
                val delta = s.growth.takeLast(7).sumOf { it.joined - it.left }
                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Tile(s.subscribers.toString(), if (isChannel) "подписчиков" else "участников", Modifier.weight(1f))
                    // A plus sign is added only for zero or positive values, because negative
                    // numbers already print their own minus, so -4 shows as "-4" and 3 as "+3".
                    Tile("${if (delta >= 0) "+" else ""}$delta", "за 7 дней", Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Tile(s.avgViews.toString(), "просмотров на пост", Modifier.weight(1f))
                    Tile("${s.notificationsOn}%", "с уведомлениями", Modifier.weight(1f))
                }
                // Each card appears only for a non-empty list, which also meets Chart's
                // requirement that its list has at least one element.
                if (s.growth.isNotEmpty()) {
                    CardTitle(if (isChannel) "Подписчики, 30 дней" else "Участники, 30 дней")
                    CardBox {
                        Chart(s.growth, filled = true) { it.subscribers }
                    }
                    // Unlike the seven-day tile, these totals cover every entry in growth.
                    val joined = s.growth.sumOf { it.joined }
                    val left = s.growth.sumOf { it.left }
                    CardNote("За 30 дней: пришло $joined, ушло $left. Данные собираются с ${dayLabel(s.since)}.")
                }
                if (s.views.isNotEmpty()) {
                    CardTitle("Просмотры постов по дням")
                    CardBox { Chart(s.views, filled = false) { it.views } }
                }
                if (s.posts.isNotEmpty()) {
                    CardTitle("Последние посты")
                    CardBox {
                        // A divider is placed before every row except the first, so it only ever
                        // separates two posts.
                        s.posts.forEachIndexed { k, p ->
                            if (k > 0) RowDivider(16.dp)
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // An empty post text falls back to a fixed label, and long text is
                                // cut to one ellipsized line.
                                Text(
                                    p.text.ifEmpty { "Пост" }, Modifier.weight(1f),
                                    color = C.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                                Spacer(Modifier.width(8.dp))
                                // The comment count is appended only when it is positive, while
                                // views and reactions always show.
                                Text(
                                    "👁 ${p.views}  ❤ ${p.reactions}" + if (p.comments > 0) "  💬 ${p.comments}" else "",
                                    color = C.muted, fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * The caller passes Modifier.weight so that the two tiles share a row equally. Clip comes before
 * background so that the card colour gets rounded corners.
 */
@Composable
private fun Tile(value: String, label: String, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(C.card)
            .padding(14.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(value, color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(label, color = C.muted, fontSize = 12.sp)
    }
}

/** Chart of daily values: a filled line when [filled] is true, bars otherwise. */
@Composable
private fun Chart(list: List<StatDay>, filled: Boolean, value: (StatDay) -> Int) {
    // Each day is mapped once through the selector, so the same Chart can plot subscribers or
    // views.
    val vals = list.map(value)
    // The top value is at least 1, so an all-zero series still has a non-zero scale.
    val hi = max(vals.maxOrNull() ?: 1, 1)
    // Line charts scale from the series minimum, while bars always start from zero.
    val lo = if (filled) (vals.minOrNull() ?: 0) else 0
    // This is clamped to 1 so that a flat series avoids division by zero. For example, values 100,
    // 120 and 110 give lo 100 and diff 20, which puts 110 at half height.
    val diff = max(hi - lo, 1)
    val accent = C.accent
    val hair = C.hair
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(hi.toString(), color = C.muted, fontSize = 11.sp)
        Canvas(Modifier.fillMaxWidth().height(140.dp).padding(vertical = 4.dp)) {
            val w = size.width
            val h = size.height
            // The baseline is drawn first, so it stays visible even when nothing else is drawn.
            drawLine(hair, Offset(0f, h), Offset(w, h), strokeWidth = 2f)
            val n = vals.size
            if (n == 0) return@Canvas
            // A single point is centred. Otherwise the points are spread evenly from the left edge
            // to the right edge.
            fun x(v: Int) = if (n == 1) w / 2 else v * w / (n - 1)
            // Canvas y grows downward, so the value lo sits on the baseline and hi reaches the
            // top.
            fun y(v: Int) = h - ((v - lo) * h / diff)
            if (filled) {
                val line = Path()
                vals.forEachIndexed { k, v -> if (k == 0) line.moveTo(x(k), y(v)) else line.lineTo(x(k), y(v)) }
                // The line is closed down to the baseline at both ends to form the shaded area
                // under it.
                val area = Path().apply {
                    addPath(line)
                    lineTo(x(n - 1), h)
                    lineTo(x(0), h)
                    close()
                }
                drawPath(area, accent.copy(alpha = 0.15f))
                drawPath(line, accent, style = Stroke(width = 5f))
            } else {
                // Each bar fills its slot minus a 4-pixel gap, but is never narrower than 3
                // pixels.
                val barW = max(w / n - 4f, 3f)
                vals.forEachIndexed { k, v ->
                    val barH = v * h / hi
                    drawRoundRect(
                        accent,
                        topLeft = Offset((k + 0.5f) * w / n - barW / 2, h - barH),
                        size = Size(barW, barH),
                        cornerRadius = CornerRadius(3f),
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // first() and last() require a non-empty list, which StatsPage guarantees by checking
            // before it calls Chart.
            Text(dayLabel(list.first().day), Modifier.weight(1f), color = C.muted, fontSize = 11.sp)
            Text(dayLabel(list.last().day), color = C.muted, fontSize = 11.sp)
        }
    }
}
