package com.zensanor.app

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/* ZensaNor — общий (не привязанный к xray) лог приложения. Каждая запись
 * уходит в Android Log.i и в память: последние записи хранятся в
 * ArrayDeque (≤400), файл журнала не пишется. */
object AppLog {
    private const val RECENT_MAX = 400
    @Volatile private var cleaned = false
    private val recent = ArrayDeque<String>()

    /** Однократно убираем оставшийся файл журнала filesDir/journal.log. */
    fun init(ctx: Context) {
        // Only the first call in the process deletes the file; later calls return at once.
        if (cleaned) return
        cleaned = true
        runCatching { File(ctx.filesDir, "journal.log").delete() }
    }

    @Synchronized
    fun add(tag: String, message: String) {
        // The system log gets the entry even if the in-memory append below fails.
        Log.i("ZensaNor/$tag", message)
        // Только в память: старые записи вытесняются при превышении RECENT_MAX.
        runCatching {
            // Dropping the oldest entry before adding keeps the buffer at 400 or fewer: the 401st
            // entry pushes out the first.
            if (recent.size >= RECENT_MAX) recent.removeFirst()
            // Locale.US keeps the timestamp digits ASCII whatever the device locale.
            recent.addLast(SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) +
                "  [$tag] $message")
        }
    }

    /** Журнал приложения как файл не пишется, поэтому всегда пусто;
     *  записи доступны через [recentText]. */
    fun read(ctx: Context): String = ""

    /** Последние записи в памяти (≤400), по строке на запись. */
    @Synchronized
    fun recentText(): String = recent.joinToString("\n")

    /** Сбросить in-memory журнал приложения. */
    @Synchronized
    fun clearRecent() {
        recent.clear()
    }

    /** Последние [lines] строк файла [name] из filesDir. */
    fun readCore(ctx: Context, name: String, lines: Int = 120): String {
        val f = File(ctx.filesDir, name)
        // A missing file yields a short message, not an empty string.
        if (!f.exists()) return "$name: файла нет"
        // The whole file is read into memory before trimming, and a negative lines value throws.
        return f.readLines().takeLast(lines).joinToString("\n")
    }

    /** Удалить файл журнала приложения и оба файла логов VPN-ядра. */
    fun clear(ctx: Context) {
        runCatching { File(ctx.filesDir, "journal.log").delete() }
        runCatching { File(ctx.filesDir, "xray-error.log").delete() }
        runCatching { File(ctx.filesDir, "xray-access.log").delete() }
    }
}
