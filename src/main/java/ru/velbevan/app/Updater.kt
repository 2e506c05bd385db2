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
        val f = apk(ctx, info)
        val req = Request.Builder().url("${serverOrigin(ctx)}/download/velbevan.apk").build()
        val md = MessageDigest.getInstance("SHA-256")
        http.downloadTo(req, f, info.size, onProgress) { buf, n -> md.update(buf, 0, n) }
        if (!matches(info, md)) {
            f.delete()
            throw ApiException(0, "Файл обновления повреждён")
        }
        return f
    }

    /** Уже скачанный целиком установщик версии [info] с верной суммой или null. */
    fun downloaded(ctx: Context, info: UpdateInfo): File? {
        val f = apk(ctx, info)
        if (!f.exists() || f.length() != info.size) return null
        val md = MessageDigest.getInstance("SHA-256")
        f.forEachBlock { buf, n -> md.update(buf, 0, n) }
        return f.takeIf { matches(info, md) }
    }

    private fun apk(ctx: Context, info: UpdateInfo) = File(File(ctx.cacheDir, "update").apply { mkdirs() }, "velbevan-${info.versionCode}.apk")

    private fun matches(info: UpdateInfo, md: MessageDigest): Boolean {
        val sum = md.digest().joinToString("") { "%02x".format(it) }
        return info.sha256 == null || info.sha256.equals(sum, ignoreCase = true)
    }
}
