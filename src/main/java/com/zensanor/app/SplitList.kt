/*
 * Keeps a cached list of lowercase domains and CIDR subnets, refreshing it from the account server
 * and serving it to callers from SharedPreferences. refresh first checks a six-hour window based
 * on the last check time, then asks each server base in turn with the cached version as `since`. A
 * 200 response stores the new list in prefs and in a mirror file, a 304 only stamps the check
 * time, and 401/403 stop the loop at once. The getters read prefs directly, so a snapshot reflects
 * whatever save last applied.
 */
package com.zensanor.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Список split-routing (RU): домены и подсети.
 *
 * Контракт: `GET /api/v1/split` с заголовком `X-RM-Token` ([Account.token]).
 * Шлём `?since=<версия>` — при неизменной версии сервер вернёт `304`, и мы
 * только обновляем время проверки. Полный ответ:
 *
 * ```
 * {
 *   "ok":true,
 *   "version":5,
 *   "hash":"....",
 *   "domains":["example.com"],
 *   "cidrs":["203.0.113.0/24"]
 * }
 * ```
 *
 * Кэш хранится в SharedPreferences + файл [FILE_NAME] (зеркало).
 */
object SplitList {

    /** Снимок того, что закэшировано на устройстве. */
    data class Snapshot(
        val version: Int,
        val hash: String,
        val domains: List<String>,
        val cidrs: List<String>,
        val updatedAt: Long, // epoch ms последнего удачного обновления списка (0 = не было)
    )

    /** Исход попытки обновиться. */
    data class Result(
        val ok: Boolean,        // кэш актуален/свежий доступен (в т.ч. после 304)
        val updated: Boolean,   // список скачан
        val notModified: Boolean, // версия не изменилась (304 или проверка ещё свежа)
        val version: Int,
        val domains: Int,
        val cidrs: Int,
        val error: String? = null,
    )

    /**
     * Version 0 means no list has been stored; hasList depends on that default. PREF_TS changes
     * only when a full list is saved, while PREF_CHECK_TS also changes on a 304.
     */
    private const val PREF_VERSION = "split_version"
    private const val PREF_HASH = "split_hash"
    private const val PREF_DOMAINS = "split_domains" // JSON-массив строк
    private const val PREF_CIDRS = "split_cidrs"
    private const val PREF_TS = "split_ts"
    private const val PREF_CHECK_TS = "split_check_ts"
    const val FILE_NAME = "split_ru.json"

    /**
     * Guards only the network loop in refresh, so two concurrent refreshes do not fetch and save
     * at the same time.
     */
    private val lock = Any()

    /** Проверять не чаще раза в 6 ч. */
    const val MAX_AGE_MS = 6L * 60 * 60 * 1000

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)

    /** Версия закэшированного списка. */
    fun version(ctx: Context): Int = prefs(ctx).getInt(PREF_VERSION, 0)

    /** Хеш закэшированного списка. */
    @Synchronized
    fun hash(ctx: Context): String = prefs(ctx).getString(PREF_HASH, "") ?: ""

    /** epoch ms последнего удачного обновления списка (0 = списка нет). */
    fun updatedAt(ctx: Context): Long = prefs(ctx).getLong(PREF_TS, 0L)

    /** Закэшированные split-домены (нижний регистр). */
    fun domains(ctx: Context): List<String> = readArray(ctx, PREF_DOMAINS)

    /** Закэшированные split-подсети в CIDR-виде. */
    fun cidrs(ctx: Context): List<String> = readArray(ctx, PREF_CIDRS)

    /** Есть ли закэшированный список вообще (хоть какая-то версия > 0). */
    fun hasList(ctx: Context): Boolean = version(ctx) > 0

    /** Снимок текущего кэша для UI. */
    fun snapshot(ctx: Context): Snapshot = Snapshot(
        version = version(ctx),
        hash = hash(ctx),
        domains = domains(ctx),
        cidrs = cidrs(ctx),
        updatedAt = updatedAt(ctx),
    )

    /**
     * Обновить список с сервера.
     *
     * @param force игнорировать окно [MAX_AGE_MS] и всё равно сходить на сервер.
     */
    fun refresh(ctx: Context, force: Boolean): Result {
        val now = System.currentTimeMillis()
        val have = version(ctx)
        // The freshness window is measured from the last successful check, not the last download,
        // so a 304 also postpones the next request.
        val last = prefs(ctx).getLong(PREF_CHECK_TS, 0L)
        // For example, a check five hours ago gives 18,000,000 ms, which is below 21,600,000, so
        // the cached counts are returned without any network call. A stored value of 0 always
        // falls through to the server.
        if (!force && last > 0 && now - last < MAX_AGE_MS) {
            // Свежо — перепроверять рано.
            return Result(true, false, true, have, domains(ctx).size, cidrs(ctx).size)
        }

        // Without a token, the cached list and its counts are still reported, but ok is false.
        val token = Account.token(ctx)
        if (token.isBlank()) {
            // Вход в аккаунт ещё не сделан, проверять нечем.
            return Result(false, false, false, have, domains(ctx).size, cidrs(ctx).size,
                error = "нет входа в аккаунт")
        }

        // since=<версия> + поля устройства (Device.idFields).
        val idq = Device.idFields(ctx)
        // On a key clash the right-hand map wins, so an entry from idFields would replace since.
        val allParams = mapOf("since" to have.toString()) + idq
        val query = allParams.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }

        return synchronized(lock) {
            var lastFail: String? = null
            for (base in Account.bases(ctx)) {
                // Any exception, such as a timeout or a bad URL, becomes null, and the loop moves
                // on to the next base.
                val ans = runCatching { fetch("$base/api/v1/split?$query", token) }.getOrNull()
                if (ans == null) {
                    lastFail = "кабинет не ответил"
                    continue
                }
                // A 200 or 304 ends the loop. Other codes and malformed bodies record lastFail and
                // let the next base be tried.
                when (ans.code) {
                    200 -> {
                        val json = runCatching { JSONObject(ans.body) }.getOrNull()
                        if (json == null || !json.optBoolean("ok", false)) {
                            lastFail = "некорректный ответ"
                            continue
                        }
                        // If "version" is missing, 0 is saved, which later makes hasList false and
                        // sends since=0.
                        val ver = json.optInt("version", 0)
                        val hash = json.optString("hash", "")
                        val domains = strings(json.optJSONArray("domains"))
                        val cidrs = strings(json.optJSONArray("cidrs"))
                        // The raw body is saved, not the normalized lists, so the mirror file
                        // keeps the server's original text.
                        save(ctx, ver, hash, domains, cidrs, ans.body, now)
                        Log.i("ZensaNor",
                            "split: скачан список v$ver — доменов ${domains.size}, подсетей ${cidrs.size}")
                        return Result(true, true, false, ver, domains.size, cidrs.size)
                    }
                    304 -> {
                        prefs(ctx).edit().putLong(PREF_CHECK_TS, now).apply()
                        Log.i("ZensaNor", "split: 304 — версия $have не изменилась")
                        return Result(true, false, true, have, domains(ctx).size, cidrs(ctx).size)
                    }
                    // Токен не принят сервером
                    401, 403 -> {
                        // An auth rejection is not retried against the remaining bases, because
                        // the same token would be sent to them.
                        Log.i("ZensaNor", "split: токен не принят (${ans.code})")
                        return Result(false, false, false, have, domains(ctx).size,
                            cidrs(ctx).size, error = "вход не подтверждён")
                    }
                    else -> lastFail = "HTTP ${ans.code}"
                }
            }
            // If lastFail is still null, there were no bases to try; the Result then carries no
            // error text.
            Log.i("ZensaNor", "split: не удалось обновить (${lastFail ?: "нет сети"})")
            // Остаётся прошлый список.
            Result(false, false, false, have, domains(ctx).size, cidrs(ctx).size, error = lastFail)
        }
    }

    /** Сохранить список: зеркалим в файл, метаданные и списки в prefs. */
    private fun save(
        ctx: Context, version: Int, hash: String,
        domains: List<String>, cidrs: List<String>, raw: String, now: Long,
    ) {
        // Файл-зеркало: пишем через tmp и переименование.
        runCatching {
            // The file is written as a tmp file and then renamed, so a reader of dest never sees
            // half-written content while the rename works.
            val dest = File(ctx.filesDir, FILE_NAME)
            val tmp = File(ctx.filesDir, "$FILE_NAME.tmp")
            tmp.writeText(raw)
            // If rename fails, the file is written directly instead and the leftover tmp file is
            // removed.
            if (!tmp.renameTo(dest)) { dest.writeText(raw); tmp.delete() }
        } // ошибки записи файла игнорируются; prefs обновляются ниже в любом случае
        // apply writes asynchronously; getters called right after this still see the new values
        // through the in-memory prefs.
        prefs(ctx).edit()
            .putInt(PREF_VERSION, version).putString(PREF_HASH, hash)
            .putString(PREF_DOMAINS, JSONArray(domains).toString())
            .putString(PREF_CIDRS, JSONArray(cidrs).toString())
            .putLong(PREF_TS, now).putLong(PREF_CHECK_TS, now)
            .apply()
    }

    /** JSON-массив в список строк (trim, lowercase), пустые убраны. */
    private fun strings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            // Each entry is trimmed, lowercased with Locale.ROOT so the result does not depend on
            // the device language, and dropped if blank. For example, [" Example.COM ", "  "]
            // becomes ["example.com"].
            arr.optString(i, "")
                .trim().lowercase(Locale.ROOT)
                .takeIf { it.isNotBlank() }
                ?.let(out::add)
        }
        return out
    }

    /** Прочитать сохранённый JSON-массив строк обратно (при ошибке — пустой список). */
    private fun readArray(ctx: Context, key: String): List<String> = runCatching {
        // Stored data is normalized again on read; a missing key parses as an empty array, and
        // corrupt JSON also yields an empty list.
        val raw = prefs(ctx).getString(key, "[]") ?: "[]"
        strings(JSONArray(raw))
    }.getOrDefault(emptyList())

    private data class Answer(val code: Int, val body: String)

    /** GET с заголовком `X-RM-Token`; тело читается только при 2xx. */
    private fun fetch(url: String, token: String): Answer {
        // Each call opens its own connection; the 8 s connect and 12 s read timeouts bound how
        // long a single base can hold the lock.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 12_000
            // Because redirects are not followed, a 3xx other than 304 reaches the else branch as
            // an HTTP error.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-RM-Token", token)
        }
        try {
            val code = conn.responseCode
            // Non-2xx responses are never read, so a 304 yields an empty body, and refresh does
            // not use the body in that case.
            val body = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else ""
            return Answer(code, body)
        } finally {
            // Disconnect runs even when reading throws, and its own failure is ignored so that the
            // original exception still propagates to runCatching in refresh.
            runCatching { conn.disconnect() }
        }
    }
}
