/*
 * Holds on/off flags for photo, video and file items plus megabyte caps for the latter two,
 * round-trips them through a five-integer comma string, and renders a Russian summary.
 */
package ru.velbevan.app

data class AutoDl(
    val photo: Boolean,
    val video: Boolean,
    val videoMb: Int,
    val files: Boolean,
    val filesMb: Int,
) {
    val any: Boolean get() = photo || video || files

    fun encode(): String {
        val b = { v: Boolean -> if (v) 1 else 0 }
        // MOBILE encodes as "1,1,10,1,1".
        return listOf(b(photo), b(video), videoMb, b(files), filesMb).joinToString(",")
    }

    fun summary(): String {
        val parts = mutableListOf<String>()
        if (photo) parts.add("Фото")
        if (video) parts.add("Видео ($videoMb МБ)")
        if (files) parts.add("Файлы ($filesMb МБ)")
        return parts.joinToString(", ").ifEmpty { "Выключена" }
    }

    companion object {
        val MOBILE = AutoDl(photo = true, video = true, videoMb = 10, files = true, filesMb = 1)
        val WIFI = AutoDl(photo = true, video = true, videoMb = 15, files = true, filesMb = 3)
        val ROAMING = AutoDl(photo = true, video = false, videoMb = 1, files = false, filesMb = 1)
        val SIZES = listOf(1, 3, 5, 10, 15, 25, 50, 100, 300, 1000)

        fun decode(s: String?, def: AutoDl): AutoDl {
            if (s == null) return def
            // Unparsable pieces are dropped rather than rejected, so "1,x,0,5,1,3" still yields
            // five values; only a count other than five falls back to def.
            val p = s.split(",").mapNotNull { it.toIntOrNull() }
            if (p.size != 5) return def
            // A flag counts as true only when it is exactly 1.
            return AutoDl(p[0] == 1, p[1] == 1, p[2], p[3] == 1, p[4])
        }
    }
}
