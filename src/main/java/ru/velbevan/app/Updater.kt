package ru.velbevan.app

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest

/** Скачивание установщика обновления. */
object Updater {
    /** Сведения о последней версии лежат рядом с установщиком: /download/version.json. */
    fun latest(ctx: Context, http: OkHttpClient): UpdateInfo =
        http.newCall(Request.Builder().url("${serverOrigin(ctx)}/download/version.json").build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiException(r.code, "HTTP ${r.code}")
            appJson.decodeFromString(UpdateInfo.serializer(), r.body!!.string())
        }

    /** Версия установленного приложения. */
    fun installed(ctx: Context): Long = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode

    /** Скачивает APK версии [info] в кэш, сверяет SHA-256 (если он передан); [onProgress] — доля 0..1. */
    fun download(ctx: Context, http: OkHttpClient, info: UpdateInfo, onProgress: (Float) -> Unit): File {
        val dir = File(ctx.cacheDir, "update").apply { mkdirs() }
        val f = File(dir, "velbevan-${info.versionCode}.apk")
        val req = Request.Builder().url("${serverOrigin(ctx)}/download/velbevan.apk").build()
        val md = MessageDigest.getInstance("SHA-256")
        http.downloadTo(req, f, info.size, onProgress) { buf, n -> md.update(buf, 0, n) }
        val sum = md.digest().joinToString("") { "%02x".format(it) }
        if (info.sha256 != null && !info.sha256.equals(sum, ignoreCase = true)) {
            f.delete()
            throw ApiException(0, "Файл обновления повреждён")
        }
        return f
    }
}
