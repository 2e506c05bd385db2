/*
 * Checks that Robolectric serves the app's own resources: a string value, and the send icon
 * decoded into a bitmap 48 pixels wide.
 */
package ru.velbevan.app

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appResourcesComeFromTheAaptTable() {
        val res = RuntimeEnvironment.getApplication().resources
        assertEquals("Отмена", res.getString(R.string.cancel))
        // decodeResource returns null when the drawable cannot be decoded, so the null check comes
        // before width is read.
        val icon = BitmapFactory.decodeResource(res, R.drawable.ic_send)
        assertNotNull(icon)
        assertEquals(48, icon.width)
    }
}
