/*
 * Adapts MediaCache.usage to a suspend function type: the scope argument is unused, and only the
 * stored context is passed.
 */
package ru.velbevan.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import ru.velbevan.app.MediaCache

class DataUsageLoader(private val context: Context) : suspend (CoroutineScope) -> Map<String, Long> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, Long> = MediaCache.usage(context)
}
