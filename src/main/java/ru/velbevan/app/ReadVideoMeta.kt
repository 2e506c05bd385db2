/*
 * Delegates reading video metadata for a Uri to Media.videoMeta.
 */
package ru.velbevan.app

import android.app.Application
import android.net.Uri

internal fun readVideoMeta(ctx: Application, src: Uri) = Media.videoMeta(ctx, src)
