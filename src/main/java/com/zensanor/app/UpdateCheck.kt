/*
 * Checks a news endpoint for a news item and the latest version, at most once every four hours,
 * using a timestamp kept in shared preferences. Off the main thread, it asks each base address in
 * turn and stops at the first reply that parses as a JSON object. A news item whose ts is newer
 * than the last seen one is added to NewsLog. If the server's version is strictly higher than the
 * installed one by isNewer, askUpdate shows a dialog on the UI thread that can open the download
 * link.
 */
package com.zensanor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * Проверка новостей и версии. Не чаще раза в 4 часа (подряд заходы не дёргают эндпоинт).
 * Показывает окно ТОЛЬКО если установлена версия НИЖЕ, чем на сервере.
 */
object UpdateCheck {
    private const val TAG = "ZensaNor"
    private const val INTERVAL_MS = 4 * 60 * 60 * 1000L   // 4 часа между проверками
    private const val KEY_LAST = "news_last_check"
    private const val KEY_SEEN = "news_seen_ts"
    private const val FALLBACK_LINK = "http://203.0.113.10/files/latest.apk"
    private val pool = Executors.newSingleThreadExecutor()

    fun maybeCheck(activity: Activity) {
        val sp = activity.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
        // Троттлинг: если прошло меньше 4 часов — не дёргаем сервер
        val now = System.currentTimeMillis()
        val last = sp.getLong(KEY_LAST, 0L)
        // last is 0 only before the first check; with a check 3 hours ago, 180 minutes is under
        // 240, so the call returns here.
        if (last > 0 && now - last < INTERVAL_MS) {
            Log.i(TAG, "новости: пропускаем (прошло ${(now - last) / 60000} мин, интервал 4 ч)")
            return
        }
        // The timestamp is written before any request, so a check where every server fails still
        // waits the full interval before the next attempt.
        sp.edit().putLong(KEY_LAST, now).apply()

        val cabinet = sp.getString("cabinet_url", "") ?: ""
        // A blank cabinet_url is dropped, and distinct removes repeated bases so the same server
        // is not asked twice.
        val bases = listOf(cabinet, "http://203.0.113.10", "http://203.0.113.10:2087", "http://203.0.113.10")
            .filter { it.isNotBlank() }.distinct()
        // Any failure here yields an empty string, which isNewer reads as version 0, so any
        // non-zero server version then counts as newer.
        val installed = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        } catch (e: Throwable) { "" }

        // A single-thread executor runs overlapping calls one after another, never at the same
        // time.
        pool.execute {
            for (base in bases) {
                // Сервер отдаёт новость объектом, не массивом; при ошибке пробуем следующий
                val o = runCatching { get("$base/api/v1/news") }.getOrNull() ?: continue
                val version = o.optString("version").trim()
                val title = o.optString("title").trim()
                val text = o.optString("text").trim()
                val link = o.optString("link").trim().ifBlank { FALLBACK_LINK }
                val ts = o.optLong("ts", 0)

                // Это НОВАЯ новость (ts больше последней показанной)? Только тогда пишем в лог.
                val lastTs = sp.getLong(KEY_SEEN, 0L)
                // ts defaults to 0 and the stored value starts at 0, so an item without ts is
                // never logged, and the seen value only ever grows.
                if (title.isNotBlank() && ts > lastTs) {
                    sp.edit().putLong(KEY_SEEN, ts).apply()
                    NewsLog.add(activity, title, text)   // автоматическое попадание в журнал
                }

                // A blank server version never triggers the dialog.
                val newer = version.isNotBlank() && isNewer(version, installed)
                Log.i(TAG, "новости: установлено=$installed на сервере=$version новая=$newer")
                if (newer) {
                    activity.runOnUiThread { askUpdate(activity, version, text.ifBlank { title }, link) }
                }
                // The first base that answers ends the loop even when there is no update, so later
                // bases are not asked.
                return@execute
            }
            Log.i(TAG, "новости: сервер не ответил")
        }
    }

    private fun askUpdate(activity: Activity, version: String, text: String, link: String) {
        // An activity that is already finishing gets no dialog.
        if (activity.isFinishing) return
        try {
            AlertDialog.Builder(activity)
                .setTitle("Доступна новая версия $version")
                .setMessage((if (text.isBlank()) "Обновите приложение, чтобы получить все улучшения." else text) + "\n\nСкачать: " + link)
                .setPositiveButton("СКАЧАТЬ") { _, _ ->
                    try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) } catch (e: Throwable) { }
                }
                .setNegativeButton("ПОЗЖЕ", null)
                .show()
        } catch (e: Throwable) {
            Log.w(TAG, "новости: окно не показано: ${e.message}")
        }
    }

    /** true если server строго новее installed (сравнение по сегментам). */
    fun isNewer(server: String, installed: String): Boolean {
        // Segments that are not numbers count as 0, so "1.2-beta" becomes [1, 0].
        fun parts(v: String) = v.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val s = parts(server); val i = parts(installed)
        // The shorter list is padded with zeros: "1.2" against "1.2.0" is equal and returns false,
        // while "1.10" against "1.9" returns true because 10 > 9.
        val n = maxOf(s.size, i.size)
        for (k in 0 until n) {
            val sv = s.getOrElse(k) { 0 }; val iv = i.getOrElse(k) { 0 }
            if (sv != iv) return sv > iv
        }
        return false   // равны — не новая
    }

    @Throws(IOException::class, JSONException::class)
    private fun get(url: String): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        c.setRequestProperty("Accept", "application/json")
        val code = c.responseCode
        // A non-2xx reply is still read from errorStream, and if it is JSON it is returned like a
        // normal answer.
        val body = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        if (body.isBlank()) throw IOException("HTTP $code")
        return JSONObject(body)
    }
}
