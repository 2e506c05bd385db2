/*
 * Renders one pager page: the photo at that index, fitted to the screen.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

// Страница HorizontalPager: фото целиком, по размеру экрана.
private class PhotosViewerPage(private val urls: List<String>) {
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {
        // Entries are relative paths appended to a fixed media host prefix; an out-of-range page
        // throws.
        val url = "https://media.example" + urls[page]
        // Fit letterboxes the photo rather than cropping it.
        AsyncImage(model = url, contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
    }
}
