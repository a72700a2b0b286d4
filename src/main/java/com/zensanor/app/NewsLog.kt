package com.zensanor.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Журнал новостей кабинета (пишет UpdateCheck), хранится в настройках. */
object NewsLog {
    private const val KEY = "news_log"
    private val lock = Any()

    data class Entry(val ts: Long, val title: String, val text: String)

    fun add(ctx: Context, title: String, text: String) {
        synchronized(lock) { addLocked(ctx, title, text) }
    }

    private fun addLocked(ctx: Context, title: String, text: String) {
        val p = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
        val a = runCatching { JSONArray(p.getString(KEY, "[]")) }.getOrDefault(JSONArray())
        a.put(JSONObject().put("ts", System.currentTimeMillis()).put("title", title).put("text", text))
        p.edit().putString(KEY, a.toString()).commit()
    }

    fun entries(ctx: Context): List<Entry> = synchronized(lock) {
        val s = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE).getString(KEY, "[]")
        val a = runCatching { JSONArray(s) }.getOrDefault(JSONArray())
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .map { Entry(it.optLong("ts"), it.optString("title"), it.optString("text")) }
    }
}
