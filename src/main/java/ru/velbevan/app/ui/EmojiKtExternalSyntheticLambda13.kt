/*
 * Holds nineteen values captured when the emoji panel composable was first called, so that Compose
 * can later run it again as a function of a composer and update flags.
 */
package ru.velbevan.app.ui

import androidx.compose.runtime.Composer

/** Restarts the emoji panel composition with the arguments it was first called with. */
class EmojiKtExternalSyntheticLambda13(
    val callback1: Function1<*, *>?,
    val list1: List<*>?,
    val callback2: Function1<*, *>?,
    val callback3: Function1<*, *>?,
    val action1: Function0<*>?,
    val list2: List<*>?,
    val action2: Function0<*>?,
    val list3: List<*>?,
    val action3: Function0<*>?,
    val callback4: Function1<*, *>?,
    val callback5: Function1<*, *>?,
    val action4: Function0<*>?,
    val text: String?,
    val callback6: Function1<*, *>?,
    val list4: List<*>?,
    val callback7: Function1<*, *>?,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Passes the stored values in constructor order, then the composer and updateChanged, to a
     * function in EmojiKt, and returns its result; the order must match that function's
     * parameters.
     */
    override fun invoke(composer: Composer, updateChanged: Int): Any? =
        EmojiKt.`$r8$lambda$iUVCuWsz2l9tphCu_ScOQmo5tDs`(
            callback1, list1, callback2, callback3, action1, list2, action2, list3, action3, callback4,
            callback5, action4, text, callback6, list4, callback7, changed, changed1, defaults,
            composer, updateChanged
        )
}
