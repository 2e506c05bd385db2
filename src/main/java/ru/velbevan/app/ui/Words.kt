/*
 * Small wording and formatting helpers: Russian plural forms for counts, short display names, name
 * colours taken from the avatar palette, a birthday date picker and a single photo page for a
 * viewer.
 */
package ru.velbevan.app.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import ru.velbevan.app.User
import androidx.compose.ui.platform.LocalContext
import ru.velbevan.app.serverOrigin

/** Русское множественное число: 1 участник, 2 участника, 5 участников. */
private fun plural(n: Int, one: String, few: String, many: String): String {
    // Examples: 21 gives one (m10 is 1, m100 is 21), 23 gives few, 11 gives many, and 112 gives
    // many because m100 is 12. A negative n has negative remainders and always takes many.
    val m10 = n % 10; val m100 = n % 100
    val w = when {
        m10 == 1 && m100 != 11 -> one
        m10 in 2..4 && m100 !in 12..14 -> few
        else -> many
    }
    return "$n $w"
}

/**
 * Each wrapper fixes the three forms for one noun; for example, membersWord(3) gives «3
 * участника».
 */
fun membersWord(n: Int) = plural(n, "участник", "участника", "участников")
fun subscribersWord(n: Int) = plural(n, "подписчик", "подписчика", "подписчиков")
fun commentsWord(n: Int) = plural(n, "комментарий", "комментария", "комментариев")
fun storyViewersLabel(n: Int) = plural(n, "просмотр", "просмотра", "просмотров")

/** Первое слово имени — подпись под кружком истории. */
fun displayFirst(name: String): String = name.trim().substringBefore(' ').ifEmpty { name }

/** Имя с эмодзи-статусом пользователя, если он есть. */
fun withStatus(name: String, user: User): String = user.emojiStatus?.let { "$name $it" } ?: name

/** Цвет имени отправителя — второй цвет градиента его аватара. */
fun nameColor(id: Int): Color = avatarGradients[Math.floorMod(id, avatarGradients.size)].second

/** Выбор даты рождения; пишет её в [birthday] как «гггг-мм-дд». */
fun pickBirthday(context: Context, birthday: MutableState<String>) {
    val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").find(birthday.value)?.destructured
    // An empty or malformed value opens the picker at 2000-01-01. The month is shifted down here
    // and back up on write, because DatePickerDialog counts months from 0.
    val (y, mo, d) = m?.let { (a, b, c) -> Triple(a.toInt(), b.toInt() - 1, c.toInt()) } ?: Triple(2000, 0, 1)
    // The picker writes back zero-padded values, so 2001-03-07 stays in the form the regex above
    // reads.
    DatePickerDialog(context, { _, year, month, day ->
        birthday.value = "%04d-%02d-%02d".format(year, month + 1, day)
    }, y, mo, d).show()
}

/** Страница просмотрщика фото профиля: фото [list][page] целиком. */
@Composable
fun photoPage(list: List<String>, page: Int) {
    // page must be a valid index into list, or the lookup throws.
    AsyncImage(model = serverOrigin(LocalContext.current) + list[page], contentDescription = null,
        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
}
