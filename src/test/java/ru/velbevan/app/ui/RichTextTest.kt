/*
 * Passes one string holding every markup form richText handles and checks the result. Markers are
 * stripped from the visible text, each marked part carries a span of its style, and clickable
 * parts expose their tag through link annotations. The lambda only collects opened tags and is not
 * invoked here.
 */
package ru.velbevan.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RichTextTest {
    @Test
    fun markupBecomesStylesAndLinks() {
        val src = "```\nval x = 1\n``` `ls` **жирный** __курсив__ ~~зачёркнуто~~ ||тайна|| " +
            "[сайт](https://site.example/a) см. https://x.example/p, @ivan_p и #новости"
        val opened = mutableListOf<String>()
        val s = richText(src, Color.Blue) { opened += it }

        // The code fence's newlines and all markers disappear, leaving single spaces between
        // parts; link text replaces the bracket form, while the bare address, @name and hashtag
        // stay as written.
        assertEquals(
            "val x = 1 ls жирный курсив зачёркнуто тайна сайт см. https://x.example/p, @ivan_p и #новости",
            s.text,
        )
        // Only spans covering exactly the first occurrence of part count, so a style spread over a
        // wider range would not match.
        fun styleOf(part: String) = s.spanStyles.filter { it.start == s.text.indexOf(part) && it.end == s.text.indexOf(part) + part.length }.map { it.item }
        assertTrue(styleOf("val x = 1").any { it.fontFamily == FontFamily.Monospace })
        assertTrue(styleOf("ls").any { it.fontFamily == FontFamily.Monospace && it.color == Color.Blue })
        assertTrue(styleOf("жирный").any { it.fontWeight == FontWeight.Bold })
        assertTrue(styleOf("курсив").any { it.fontStyle == FontStyle.Italic })
        assertTrue(styleOf("зачёркнуто").any { it.textDecoration == TextDecoration.LineThrough })

        // Ссылки: текст ссылки, адрес без завершающей запятой, @имя, хэштег; скрытый спойлер — тоже кликабелен.
        val links = s.getLinkAnnotations(0, s.text.length)
            .associate { s.text.substring(it.start, it.end) to (it.item as LinkAnnotation.Clickable).tag }
        // Spoilers get the fixed tag "spoiler". Mentions and hashtags get the velbevan-tag: prefix
        // with their text percent-encoded as UTF-8, so @ becomes %40 and # becomes %23.
        assertEquals(
            mapOf(
                "тайна" to "spoiler",
                "сайт" to "https://site.example/a",
                "https://x.example/p" to "https://x.example/p",
                "@ivan_p" to "velbevan-tag:%40ivan_p",
                "#новости" to "velbevan-tag:%23%D0%BD%D0%BE%D0%B2%D0%BE%D1%81%D1%82%D0%B8",
            ),
            links,
        )
    }
}
