package ru.velbevan.app

import android.content.Context
import android.provider.ContactsContract

/**
 * Чтение телефонной книги с дедупом и нормализацией номеров под E.164.
 *
 * Правила нормализации — минимум, без попытки быть идеальным libphonenumber:
 *   1. оставляем только цифры; меньше 7 цифр — не номер
 *   2. если исходная строка начинается с `+` — цифры берём как есть
 *   3. иначе:
 *      - `00` в начале (старая международная форма) → отбрасываем
 *      - MY_DIAL = "7", длина 11 и первая цифра 8 или 7 → меняем на 7
 *      - длина не больше 10 → prepend MY_DIAL
 *   4. если после этого длина не между 10 и 15 → null (контакт пропускается)
 */
object PhoneBook {

    /**
     * @param context — для contentResolver.
     * @param myDial — код моей страны (без `+`), например "7".
     */
    fun read(context: Context, myDial: String): List<PhoneContact> {
        val seen = LinkedHashMap<String, String>()  // e164 → name

        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )

        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection, null, null, null,
        )?.use { cursor ->
            val nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext()) {
                val num = if (numIdx >= 0) cursor.getString(numIdx) else null
                val name = if (nameIdx >= 0) cursor.getString(nameIdx) else null
                if (num == null) continue
                val e164 = normalize(num, myDial) ?: continue
                // The first name seen for a number wins. Later contacts with the same normalized
                // number are dropped, and cursor order is kept.
                if (e164 !in seen) {
                    // A contact without a display name is kept with an empty name.
                    seen[e164] = name ?: ""
                }
            }
        }

        return seen.map { (phone, name) -> PhoneContact(name = name, phone = phone) }
    }

    /** Чистая функция, без зависимостей от Android. */
    fun normalize(raw: String, myDial: String): String? {
        val trimmed = raw.trim()
        val cleaned = trimmed.filter { it.isDigit() }
        if (cleaned.length < 7) return null  // не номер

        val full: String = when {
            // Tested on the trimmed string because filtering to digits drops the plus.
            trimmed.startsWith("+") -> cleaned
            cleaned.startsWith("00") -> cleaned.drop(2)
            // Must come before the length-10 branch. For example, "8 912 345-67-89" cleans to
            // 89123456789 and becomes +79123456789.
            myDial == "7" && cleaned.length == 11 && (cleaned[0] == '8' || cleaned[0] == '7') ->
                "7" + cleaned.drop(1)
            cleaned.length <= 10 -> myDial + cleaned
            else -> cleaned
        }
        // Checked after the prefix is added, so with myDial "7" a 7-digit local number becomes 8
        // digits and is rejected.
        if (full.length !in 10..15) return null
        return "+$full"
    }
}
