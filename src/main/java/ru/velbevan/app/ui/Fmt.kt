/*
 * Turns ISO-8601 UTC timestamps and user records into short Russian labels for the chat list, day
 * headers, presence and event times. Each timestamp goes through parse into the system zone or
 * becomes null. Most labels then branch on daysAgoFromNow, a calendar-day difference from today,
 * so results depend on the current clock and zone.
 */
package ru.velbevan.app.ui

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

import ru.velbevan.app.User

/** Форматирование дат и статуса «в сети». */
object Fmt {
    private val ru: Locale = Locale("ru")
    private val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val WEEKDAY: DateTimeFormatter = DateTimeFormatter.ofPattern("EE", ru)
    private val SHORT_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yy")
    private val DAY_MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM", ru)
    private val DAY_MONTH_YEAR: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", ru)

    private val MONTHS = listOf("января","февраля","марта","апреля","мая","июня",
        "июля","августа","сентября","октября","ноября","декабря")

    /**
     * Counts calendar days, not 24-hour spans: 23:50 yesterday gives 1 even a few minutes later,
     * and a future date gives a negative number.
     */
    private fun ZonedDateTime.daysAgoFromNow(): Long =
        ChronoUnit.DAYS.between(this.toLocalDate(), LocalDate.now(ZoneId.systemDefault()))

    /** ISO-таймштамп (UTC) -> ZonedDateTime в локальной зоне, или null. */
    fun parse(iso: String?): ZonedDateTime? {
        if (iso == null) return null
        // Any parse failure yields null, so callers fall back to an empty or default label.
        return try {
            Instant.parse(iso).atZone(ZoneId.systemDefault())
        } catch (e: Throwable) {
            null
        }
    }

    fun time(iso: String?): String =
        parse(iso)?.format(HHMM) ?: ""

    /** Время для списка чатов: время сегодня, пн–вс за неделю, иначе короткая дата. */
    fun listTime(iso: String?): String {
        val d = parse(iso) ?: return ""
        val days = d.daysAgoFromNow()
        return when {
            days == 0L -> d.format(HHMM)
            // Future times give negative counts, which also land here and show a weekday.
            days < 7 -> d.format(WEEKDAY)
            else -> d.format(SHORT_DATE)
        }
    }

    fun dayLabel(d: ZonedDateTime): String {
        val days = d.daysAgoFromNow()
        return when {
            days == 0L -> "Сегодня"
            days == 1L -> "Вчера"
            else -> d.format(if (d.year == LocalDate.now().year) DAY_MONTH else DAY_MONTH_YEAR)
        }
    }

    fun lastSeen(user: User?): String {
        if (user == null) return ""
        if (user.isBot) return "бот"
        if (user.online) return "в сети"
        val d = parse(user.lastSeenAt) ?: return "был(а) недавно"
        // A future lastSeenAt gives negative minutes and reads as just now; 90 minutes ago falls
        // through to the calendar-day branch.
        val mins = Duration.between(d.toInstant(), Instant.now()).toMinutes()
        if (mins < 1) return "был(а) только что"
        if (mins < 60) return "был(а) $mins мин назад"
        return when (d.daysAgoFromNow()) {
            0L -> "был(а) сегодня в ${d.format(HHMM)}"
            1L -> "был(а) вчера в ${d.format(HHMM)}"
            else -> "был(а) ${d.format(DAY_MONTH)}"
        }
    }

    /** День рождения: «5 сентября 1990 (35)». Год "-" -> без года. */
    fun birthday(b: String?): String {
        // Expects year-month-day with a two-digit month and day, or '-' as the year; '-' fails
        // toIntOrNull below, so only the day and month are printed.
        val m = Regex("^(\\d{4}|-)-(\\d{2})-(\\d{2})$").find(b ?: "") ?: return ""
        val (y, mo, d) = m.destructured
        val month = mo.toInt()
        val day = d.toInt()
        if (month !in 1..12) return ""
        var out = "$day ${MONTHS[month - 1]}"
        val year = y.toIntOrNull()
        if (year != null) {
            val now = LocalDate.now()
            var age = now.year - year
            // Subtracts one until this year's birthday month and day are reached: born in
            // September, checked in March 35 years later, gives 34.
            if (now.monthValue < month || (now.monthValue == month && now.dayOfMonth < day)) age -= 1
            out += " $year ($age)"
        }
        return out
    }

    fun whenLabel(iso: String?): String {
        val d = parse(iso) ?: return ""
        val days = d.daysAgoFromNow()
        // Days count backwards here, so -1 is tomorrow; past days fall to the dated branch.
        return when (days) {
            0L -> "сегодня в ${d.format(HHMM)}"
            -1L -> "завтра в ${d.format(HHMM)}"
            else -> "${d.format(DAY_MONTH)} в ${d.format(HHMM)}"
        }
    }

    fun initials(name: String?): String {
        // Null, blank or whitespace-only names give '?'; 'anna maria' gives 'AM', and a single
        // word gives one letter.
        val parts = (name ?: "?").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val a = parts.getOrNull(0)?.firstOrNull() ?: '?'
        val b = parts.getOrNull(1)?.firstOrNull()?.toString() ?: ""
        return "$a$b".uppercase()
    }
}
