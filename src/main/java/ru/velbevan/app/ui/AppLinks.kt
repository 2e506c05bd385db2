/*
 * Shares one settable Uri callback across the app; it stays null until some code assigns it.
 */
package ru.velbevan.app.ui

import android.net.Uri

object AppLinks {
    var handler: ((Uri) -> Boolean)? = null
}
