/*
 * Sets currentPalette to the light and then the dark themed palette and checks values read from C
 * after each: the accent takes the light or dark variant of ChatLook.accent, and the chat
 * background takes the second, then the first, color of wallColors[0].
 */
package ru.velbevan.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PaletteTest {
    @Test
    fun paletteFollowsTheThemeMode() {
        currentPalette.value = themedPalette(dark = false)
        assertFalse(C.isDark)
        val lightBg = C.bg
        assertEquals(ChatLook.accent.accentLight, C.accent)
        assertEquals(wallColors[0].second, C.chatBg)

        currentPalette.value = themedPalette(dark = true)
        assertTrue(C.isDark)
        assertNotEquals(lightBg, C.bg)
        assertEquals(ChatLook.accent.accentDark, C.accent)
        assertEquals(wallColors[0].first, C.chatBg)
    }
}
