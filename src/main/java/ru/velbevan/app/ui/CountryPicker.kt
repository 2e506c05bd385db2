/*
 * Holds a fixed country list with dial codes, turns free-form phone input into a "+<dial><digits>"
 * string, and provides a pill and a search dialog for picking a country. countryFromDigits guesses
 * a country from typed digits, fullPhone builds the number, and phoneLooksValid checks the digit
 * counts of fullPhone's result against the raw input. The list order matters in three places:
 * countryByIso falls back to the first entry, ties on dial code resolve to the earlier entry, and
 * the dialog shows entries in list order.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// Common countries: CIS first, then the rest.
val Countries = listOf(
    Country("ru", "Россия", "7"),
    Country("kz", "Казахстан", "7"),
    Country("by", "Беларусь", "375"),
    Country("ua", "Украина", "380"),
    Country("uz", "Узбекистан", "998"),
    Country("kg", "Кыргызстан", "996"),
    Country("tj", "Таджикистан", "992"),
    Country("am", "Армения", "374"),
    Country("az", "Азербайджан", "994"),
    Country("ge", "Грузия", "995"),
    Country("md", "Молдова", "373"),
    Country("tm", "Туркменистан", "993"),
    Country("us", "США", "1"),
    Country("ca", "Канада", "1"),
    Country("gb", "Великобритания", "44"),
    Country("de", "Германия", "49"),
    Country("fr", "Франция", "33"),
    Country("it", "Италия", "39"),
    Country("es", "Испания", "34"),
    Country("pl", "Польша", "48"),
    Country("cz", "Чехия", "420"),
    Country("rs", "Сербия", "381"),
    Country("me", "Черногория", "382"),
    Country("lv", "Латвия", "371"),
    Country("lt", "Литва", "370"),
    Country("ee", "Эстония", "372"),
    Country("fi", "Финляндия", "358"),
    Country("cy", "Кипр", "357"),
    Country("tr", "Турция", "90"),
    Country("ae", "ОАЭ", "971"),
    Country("il", "Израиль", "972"),
    Country("cn", "Китай", "86"),
    Country("in", "Индия", "91"),
    Country("th", "Таиланд", "66"),
    Country("vn", "Вьетнам", "84"),
    Country("mn", "Монголия", "976"),
)

fun countryByIso(iso: String?): Country {
    // A null or unknown iso falls back to Countries[0], the "ru" entry, so callers always get a
    // Country.
    return Countries.find { it.iso == iso } ?: Countries[0]
}

// Longest matching dial code wins; "7" followed by 6 or 7 is treated as Kazakhstan.
fun countryFromDigits(digits: String): Country? =
    Countries.filter { digits.startsWith(it.dial) }
        .maxByOrNull { it.dial.length }
        ?.let {
            // Both "ru" and "kz" match "7" with length 1, and maxByOrNull keeps the first maximum,
            // so "ru" wins before this override. For example, "77012345678" becomes "kz" and
            // "79991234567" stays "ru". "12025550123" resolves to "us" over "ca" in the same way.
            // Input with no matching dial code gives null.
            if (it.dial == "7" && digits.length > 1 && digits[1] in "67") countryByIso("kz") else it
        }

/**
 * The two dial codes with a sample format get one. Every other code gets a generic prompt.
 */
fun phonePlaceholder(c: Country): String = when (c.dial) {
    "7" -> "999 123-45-67"
    "1" -> "201 555-0123"
    else -> "Номер телефона"
}

// Builds the +<country><national digits> string from a country + a (possibly unformatted) input.
// For dial code 7, an 11-digit input starting with 8 or 7 has that leading digit dropped.
fun fullPhone(c: Country, national: String): String {
    // Spaces, brackets, dashes and any "+" are dropped, so "8 (999) 123-45-67" becomes
    // "89991234567".
    val raw = national.filter { it.isDigit() }
    var n = raw

    if (c.dial == "7") {
        if (n.length == 11 && (n[0] == '8' || n[0] == '7')) {
            // Continuing the example, this leaves "9991234567" and the result is "+79991234567".
            // Shorter inputs and other dial codes keep every digit, including any leading trunk
            // zero.
            n = n.drop(1)
        }
    }

    return "+" + c.dial + n
}

// Must have >= 4 local digits AND 10..15 total digits in the full number.
fun phoneLooksValid(c: Country, national: String): Boolean {
    val e164 = fullPhone(c, national)
    // This count includes the dial code digits, because it is taken from the built string.
    val total = e164.count { it.isDigit() }
    // This counts the national digits before the leading 8 or 7 is dropped. For "89991234567" it
    // is 11, while total is also 11.
    val nat = national.count { it.isDigit() }
    
    // at least 4 digits for the local part
    if (nat < 4 || total < 10 || total > 15) return false
    
    // for RU/KZ, a valid full number is usually +7XXXXXXXXXX (11 digits total)
    if (c.dial == "7" && total != 11) return false
    
    return true
}

// The country pill that opens the picker.
@Composable fun CountryChip(country: Country, onClick: () -> Unit) { val bShape = RoundedCornerShape(12.dp)
    // clip comes before background so the fill follows the rounded shape. clickable comes before
    // padding, so the padded area also responds to taps.
    Row(Modifier.height(56.dp).clip(bShape).background(C.bg).border(1.dp, C.searchBorder, bShape).clickable(onClick = onClick)
        .padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(country.flag, fontSize = 22.sp); Spacer(Modifier.width(6.dp))
        Text("+${country.dial}", color = C.text, fontSize = 16.sp); Spacer(Modifier.width(4.dp))
        Text("▾", color = C.muted, fontSize = 12.sp)
    }
}

// Searchable country list dialog (by name or dial code).
@Composable fun CountryPickerDialog(current: Country, onPick: (Country) -> Unit, onDismiss: () -> Unit) { var q by remember { mutableStateOf("") }
    // The query is normalized so "+37", " 37" and "37" all match dial codes starting with 37.
    // Names are compared in lowercase.
    val s = q.trim().lowercase().removePrefix("+")
    // The filter is recomputed on every recomposition from q, so typing updates the list
    // immediately. An empty query shows every country.
    val shown = Countries.filter { s.isEmpty() || it.name.lowercase().contains(s) || it.dial.startsWith(s) }
    // heightIn caps the dialog, so a long list scrolls inside the LazyColumn instead of growing
    // the window.
    Dialog(onDismissRequest = onDismiss) { Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).clip(RoundedCornerShape(18.dp))
            .background(C.panel).border(1.dp, C.border, RoundedCornerShape(18.dp))) {
            Text("Выберите страну", color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 18.dp, top = 18.dp, bottom = 10.dp))
            Field(q, { q = it }, "Поиск страны или кода", Modifier.padding(horizontal = 14.dp)); Spacer(Modifier.height(6.dp))
            LazyColumn {
                if (shown.isEmpty()) item { Text("Ничего не найдено", color = C.muted, fontSize = 14.sp, modifier = Modifier.padding(18.dp)) }
                // Keys use iso because dial codes repeat ("7", "1"). LazyColumn requires unique
                // keys, so each iso must appear only once in Countries.
                items(shown, key = { it.iso }) { c ->
                    Row(Modifier.fillMaxWidth().clickable { onPick(c) }.padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(c.flag, fontSize = 20.sp); Spacer(Modifier.width(12.dp))
                        Text(c.name, color = C.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // Only the entry equal to current gets the accent color. Picking a row
                        // calls onPick and does not dismiss the dialog itself.
                        Text("+" + c.dial, color = if (c == current) C.accent else C.muted, fontSize = 14.sp)
                    } }
            }
        } }
}
