package com.zensanor.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Журнал скачиваний для экрана «Загрузки»: одна запись на задание (task.id).
 * Хранится в настройках ("downloads"). Служба пишет из фонового потока, экран читает
 * из главного — поэтому запись и чтение идут под одной блокировкой.
 */
object Downloads {

    const val RUNNING = "идёт"
    const val DONE = "готово"
    const val CANCELLED = "отменено"

    private const val KEY = "downloads"

    data class Record(
        val id: String,
        val title: String,
        val done: Long,
        val total: Long,
        val status: String,
        val startedAt: Long,
    )

    /** Записать состояние задания: идёт / готово / отменено / ошибка: … */
    @Synchronized
    fun save(ctx: Context, task: DownloadService.DownloadTask, done: Long, total: Long, status: String) {
        val arr = load(ctx)
        val rec = JSONObject()
            .put("id", task.id)
            .put("title", task.title)
            .put("done", done)
            .put("total", total)
            .put("status", status)
            .put("started", task.startedAt)
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("id") != task.id) out.put(o)
        }
        out.put(rec)
        write(ctx, out)
    }

    /** Записи «идёт», оставшиеся без живой закачки, переводим в «отменено». */
    @Synchronized
    fun cancelStale(ctx: Context) {
        val arr = load(ctx)
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("status") == RUNNING) o.put("status", CANCELLED)
        }
        write(ctx, arr)
    }

    /** Все записи, новые сверху. */
    @Synchronized
    fun list(ctx: Context): List<Record> {
        val arr = load(ctx)
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            Record(it.optString("id"), it.optString("title"), it.optLong("done"),
                it.optLong("total"), it.optString("status"), it.optLong("started"))
        }.sortedByDescending { it.startedAt }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)

    private fun load(ctx: Context): JSONArray =
        runCatching { JSONArray(prefs(ctx).getString(KEY, "[]") ?: "[]") }.getOrDefault(JSONArray())

    private fun write(ctx: Context, arr: JSONArray) {
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }
}
