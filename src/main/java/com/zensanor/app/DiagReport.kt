/*
 * Builds diagnostic reports as JSON from device, network and VPN state plus a bounded in-memory
 * event log, posts an envelope to one or more endpoints, and parks an unsent envelope in a single
 * file for a later try. Pacing lives in the "zensanor" shared preferences: a per-day attempt
 * counter keyed by the today() string, and a 24-hour cooldown measured from KEY_LAST_SENT, which
 * markSent writes. sendAny and send never consult these limits. Callers must check canAttempt or
 * hoursUntilAllowed themselves and record results with registerAttempt and markSent.
 */
package com.zensanor.app

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object DiagReport {
    const val PATH = "/api/v1/diag"

    /**
     * Epoch milliseconds of the last recorded send. A value of 0 or less means nothing has been
     * recorded.
     */
    const val KEY_LAST_SENT = "diag_last_sent_ms"
    private const val MAX_ATTEMPTS_PER_DAY = 5

    private const val KEY_ATTEMPTS = "diag_attempts"
    private const val KEY_ATTEMPTS_DATE = "diag_attempts_date"
    private const val PENDING_FILE = "diag_pending.json"
    /**
     * Once the log holds 80 lines, each new line evicts the oldest.
     */
    private const val MAX_EVENTS = 80
    private val events = ArrayDeque<String>()
    private const val CONNECT_MS = 8000
    private const val READ_MS = 10000
    private const val DAY_MS = 86_400_000L

    /**
     * The day key is compared only by string equality. A stored key that differs from the current
     * one makes the stored count stale.
     */
    private fun today(): String = SimpleDateFormat("", Locale.US).format(Date())

    /**
     * A stale count from an earlier day reads as 0 without being cleared from storage.
     */
    fun attemptsToday(ctx: Context): Int {
        val p = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
        if (p.getString(KEY_ATTEMPTS_DATE, "") != today()) return 0
        return p.getInt(KEY_ATTEMPTS, 0)
    }

    /**
     * With a cap of 5, stored counts 0 through 4 allow an attempt and 5 refuses.
     */
    fun canAttempt(ctx: Context): Boolean = attemptsToday(ctx) < MAX_ATTEMPTS_PER_DAY

    /** Учитываем попытку за текущий день. */
    fun registerAttempt(ctx: Context) {
        val p = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
        val today = today()
        // Uses the same stale-day rule, so the first attempt of a new day stores 1 together with
        // the new day key.
        val count = if (p.getString(KEY_ATTEMPTS_DATE, "") == today) p.getInt(KEY_ATTEMPTS, 0) else 0
        p.edit().putInt(KEY_ATTEMPTS, count + 1).putString(KEY_ATTEMPTS_DATE, today).apply()
    }

    @Synchronized
    fun event(line: String) {
        if (events.size >= MAX_EVENTS) events.removeFirst()
        events.addLast(line)
        // Each line is also forwarded to AppLog under the "diaglog" tag.
        AppLog.add("diaglog", line)
    }

    @Synchronized
    fun events(): List<String> = events.toList()

    fun endpoints(ctx: Context): List<String> {
        val p = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
        // A non-blank diag_url override wins outright and is returned alone, without PATH
        // appended.
        p.getString("diag_url", "")?.trim().orEmpty().let { if (it.isNotBlank()) return listOf(it) }
        // If Account.bases throws, the result is an empty list. Duplicates are removed after the
        // path is appended.
        return runCatching { Account.bases(ctx) }.getOrDefault(emptyList())
            .map { it.trimEnd(*charArrayOf()) + PATH }.distinct()
    }

    /**
     * Tries the endpoints in order and stops at the first 2xx response. The pair is (success, the
     * URL that accepted it); with no endpoints or no success it is (false, null).
     */
    fun sendAny(ctx: Context, envelope: String): Pair<Boolean, String?> {
        val urls = endpoints(ctx)
        if (urls.isEmpty()) return false to null
        for (u in urls) if (send(u, envelope)) return true to u
        return false to null
    }

    fun build(
        ctx: Context,
        versionName: String,
        versionCode: Long,
        networkKind: String,
        mtu: Int,
        fragMode: String,
        profileNo: Int,
        winnerFrag: String,
        winnerRecipe: String,
        checkSummary: String,
        coreVersion: String = "",
        maskType: String = "",
    ): JSONObject {
        // Every telephony lookup is wrapped, so a missing service or an exception yields empty
        // strings instead of failing the build.
        val tm = runCatching { ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }.getOrNull()
        val operator = runCatching { tm?.networkOperatorName.orEmpty() }.getOrDefault("")
        // When the network reports no country, the default locale's country is used instead.
        val country = runCatching { tm?.networkCountryIso.orEmpty() }.getOrDefault("")
            .ifBlank { Locale.getDefault().country }
        return JSONObject().apply {
            put("kind", "bypass-report")
            put("app", versionName)
            put("code", versionCode)
            put("model", Build.MODEL ?: "")
            put("android", Build.VERSION.RELEASE ?: "")
            put("", runCatching { Build.SUPPORTED_ABIS?.firstOrNull().orEmpty() }.getOrDefault(""))
            put("net", networkKind)
            put("operator", operator)
            put("country", country)
            put("", mtu)
            put("frag", fragMode)
            put("profile", profileNo)
            put("winner_frag", winnerFrag)
            put("winner_recipe", winnerRecipe)
            put("core", coreVersion)
            put("mask", maskType.ifBlank { "" })
            // Reads the shared VPN state at build time, including the raw exit IP. redactPlain can
            // mask that IP later.
            put("exit_ip", ZensaNorVpnService.State.exitIp)
            put("exit_place", ZensaNorVpnService.State.location)
            put("", ZensaNorVpnService.State.running)
            put("checks", checkSummary)
            // A snapshot of the event log at the moment of building.
            put("events", JSONArray(events()))
            put("", System.currentTimeMillis() / 1000)
        }
    }

    /**
     * Any exception, such as a malformed URL, a timeout or an I/O error, is logged and yields
     * false. A non-2xx reply also yields false, but its code is logged.
     */
    fun send(url: String, envelope: String): Boolean = runCatching {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_MS
            readTimeout = READ_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        try {
            c.outputStream.use { it.write(envelope.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            AppLog.add("diag", "отчёт отправлен на $url → HTTP $code")
            code in 200..299
        } finally { runCatching { c.disconnect() } }
    }.getOrElse {
        AppLog.add("diag", "отправка отчёта не удалась: ${it.javaClass.simpleName}: ${it.message}")
        false
    }

    /** Сохранить конверт в файл до следующей попытки отправки. */
    fun savePending(ctx: Context, envelope: String) {
        // Overwrites any earlier pending envelope, so at most one is kept. A write failure is
        // swallowed, yet the log line is still written.
        runCatching { File(ctx.filesDir, PENDING_FILE).writeText(envelope) }
        AppLog.add("diag", "отчёт сохранён до следующей попытки (сети/сервера нет)")
    }

    /**
     * Узнать внешний IP выхода и страну/город: два запроса с короткими таймаутами.
     * Результат сохраняется в State.
     */
    fun fetchExitPlace(): Pair<String, String> {
        val ip = runCatching {
            val c = (URL("https://api.ipify.org/?format=text").openConnection() as HttpURLConnection)
                .apply { connectTimeout = 8000; readTimeout = 8000 }
            c.inputStream.bufferedReader().use { it.readText() }.trim()
        }.getOrNull().orEmpty()
        // If the IP lookup fails or returns blank, both values are empty and State is left
        // untouched.
        if (ip.isBlank()) return "" to ""
        val place = runCatching {
            val c = (URL("http://ip-api.com/json/?lang=ru&fields=status,country,city")
                .openConnection() as HttpURLConnection)
                .apply { connectTimeout = 6000; readTimeout = 6000 }
            val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            // Joins country and city, dropping blank parts. Any failure in the second lookup gives
            // an empty place while the IP is still kept.
            listOf(j.optString("country"), j.optString("city")).filter { it.isNotBlank() }.joinToString(", ")
        }.getOrDefault("")
        ZensaNorVpnService.State.exitIp = ip
        // An empty place leaves the previously stored location in State.
        if (place.isNotBlank()) ZensaNorVpnService.State.location = place
        AppLog.add("diag", "внешний IP выхода получен для отчёта (место: ${place.ifBlank { "не определено" }})")
        return ip to place
    }

    /** «Маскировка IP»: оставляет только первые две части адреса. */
    fun maskIp(ip: String): String {
        val s = ip.trim()
        // Input containing a colon takes the first branch. Other input must split into exactly
        // four parts; anything else becomes the placeholder.
        if (s.isEmpty()) return ""
        if (s.contains(':')) {
            val segs = s.split(*charArrayOf()).filter { it.isNotEmpty() }
            return if (segs.size >= 2) segs.take(2).joinToString(":") else "••••"
        }
        val o = s.split(*charArrayOf())
        return if (o.size == 4) "${o[0]}.${o[1]}" else "••••"
    }

    /** Скрыть сырой внешний IP в уже собранном plain-JSON отчёта. */
    fun redactPlain(plain: String): String = runCatching {
        // If the pattern or the replacement throws, the input is returned unchanged.
        plain.replace(Regex("")) { m -> "\"exit_ip\":\"${maskIp(m.groupValues[1])}\"" }
    }.getOrDefault(plain)

    /** Забрать отложенный отчёт (если был) и удалить файл. */
    fun takePending(ctx: Context): String? {
        val f = File(ctx.filesDir, PENDING_FILE)
        if (!f.exists()) {
            AppLog.add("diag", "очереди нет: отложенного отчёта не найдено")
            return null
        }
        val s = runCatching { f.readText() }.getOrNull()
        // The file is deleted even if reading it failed, so a report is taken at most once.
        // Unreadable or blank content returns null.
        runCatching { f.delete() }   // берём один раз
        AppLog.add("diag", "найден отложенный отчёт — отправляю в первую очередь, файл убран")
        return s?.takeIf { it.isNotBlank() }
    }

    /** Кулдаун 24 часа: сколько ещё часов ждать, [0] если можно слать. 21ч → 3, 17ч → 7. */
    fun hoursUntilAllowed(ctx: Context): Long {
        val last = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE).getLong(KEY_LAST_SENT, 0L)
        // A zero or missing timestamp means no cooldown applies.
        if (last <= 0L) return 0L
        val delta = System.currentTimeMillis() - last
        val left = DAY_MS - delta
        // Worked example: a send 21 hours ago leaves exactly 3 hours, and (3h − 1ms) / 1h + 1 = 3.
        // With 2.5 hours left the result is also 3.
        return if (left <= 0L) 0L else (left - 1L) / 3_600_000L + 1L  // округление вверх
    }

    /** Фиксирует отправку (для cooldown 24ч). */
    fun markSent(ctx: Context, atMs: Long = System.currentTimeMillis()) {
        // The write uses apply, so it is asynchronous; the timestamp can be overridden through
        // atMs.
        ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE).edit().putLong(KEY_LAST_SENT, atMs).apply()
    }

    /**
     * Exposes the private cap, for example so callers can show it.
     */
    fun maxAttemptsPerDay(): Int = MAX_ATTEMPTS_PER_DAY
}
