package com.zensanor.app

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Сессия и API аккаунта.
 */
object Account {

    private const val PREF_STALE = "session_stale"

    // сначала сохранённый адрес, затем встроенные; пустые и повторы отбрасываются
    fun bases(ctx: Context): List<String> {
        val saved = prefs(ctx).getString("cabinet_url", "") ?: ""
        return listOf(
            saved,                         // где отвечал в прошлый раз
            "http://203.0.113.10",
            "http://203.0.113.10:2087",
            "http://203.0.113.10",
        ).filter { it.isNotBlank() }.distinct()
    }

    @Volatile
    private var baseChecked = false

    fun session(ctx: Context): String = Secure.get(ctx, "session").orEmpty()

    // токен кабинета: сохранённая сессия, иначе поле token из cabinet_data
    fun token(ctx: Context): String {
        val s = Secure.get(ctx, "session").orEmpty()
        if (s.isNotBlank()) return s
        return runCatching<String> {
            JSONObject(Secure.get(ctx, "cabinet_data") ?: "{}").optString("token")
        }.getOrDefault("")
    }

    fun isLoggedIn(ctx: Context): Boolean = token(ctx).isNotBlank()

    // ── Дни: метка последней синхронизации (DaysSync) ──────────────────────

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)

    /** Сколько прошло с последней синхронизации дней; Long.MAX_VALUE — метки нет. */
    fun daysSyncAgeMs(ctx: Context): Long {
        val ts = prefs(ctx).getLong("days_sync_ts", 0L)
        return if (ts <= 0L) Long.MAX_VALUE else System.currentTimeMillis() - ts
    }

    fun daysDirty(ctx: Context): Boolean = prefs(ctx).getBoolean("days_dirty", false)

    fun daysSyncDue(ctx: Context, maxAgeMs: Long): Boolean =
        daysDirty(ctx) || daysSyncAgeMs(ctx) >= maxAgeMs

    fun markDaysCheckStarted(ctx: Context) {
        prefs(ctx).edit().putLong("days_sync_ts", System.currentTimeMillis())
            .putBoolean("days_dirty", false).apply()
    }

    /** Дни YouTube из ответа кабинета — по тому же правилу, что у гейта. */
    fun ytDaysOf(j: JSONObject?): Int = YouTubeGate.daysOf(j)

    fun saveSession(ctx: Context, session: String) {
        if (session.isNotBlank()) Secure.put(ctx, "session", session)
    }

    fun saveAccount(ctx: Context, answer: JSONObject) {
        if (!isLoggedIn(ctx)) return   // ответ пришёл после выхода — учётку не возвращаем
        val o = runCatching { JSONObject(answer.toString()) }.getOrNull() ?: return
        if (!o.has("token")) {
            val s = runCatching<String> { JSONObject(Secure.get(ctx, "cabinet_data") ?: "{}").optString("token") }.getOrDefault("")
            if (s.isNotBlank()) o.put("token", s)
        }
        Secure.put(ctx, "cabinet_data", o.toString())
    }

    fun deviceId(ctx: Context): String = Device.fingerprintForServer(ctx)

    fun post(ctx: Context, path: String, params: Map<String, String>): JSONObject? {
        val body = HashMap(params).also { it["token"] = token(ctx); it.putAll(Device.idFields(ctx)) }
            .map { (k, v) -> "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}" }
            .joinToString("&")
        for (base in bases(ctx)) {
            val r = runCatching { request("$base$path", body) }.getOrNull()
            if (r != null) { rememberBase(ctx, base); return r }
        }
        return null
    }

    /**
     * Статус текущей сессии. Ставит или снимает пометку «сессия устарела»
     * по ответу кабинета.
     */
    fun me(ctx: Context): JSONObject? {
        val j = get(ctx, "/api/v1/me", emptyMap()) ?: return null
        if (isSessionStale(j)) markSessionStale(ctx) else if (j.optBoolean("ok", false)) clearSessionStale(ctx)
        return j
    }

    /**
     * Сессия устарела (кабинет ответил «вход не подтверждён»). Учётку не
     * сносим; пометку храним в настройках и пишем в журнал только при её смене.
     */
    private fun markSessionStale(ctx: Context) {
        val p = ctx.getSharedPreferences("zensanor", 0)
        if (p.getBoolean(PREF_STALE, false)) return
        p.edit().putBoolean(PREF_STALE, true).apply()
        AppLog.add("vpn", "аккаунт: кабинет ответил «вход не подтверждён» — сессия устарела")
    }

    private fun clearSessionStale(ctx: Context) {
        val p = ctx.getSharedPreferences("zensanor", 0)
        if (!p.getBoolean(PREF_STALE, false)) return
        p.edit().putBoolean(PREF_STALE, false).apply()
        AppLog.add("vpn", "аккаунт: вход подтверждён — пометка «сессия устарела» снята")
    }

    fun isSessionStaleSaved(ctx: Context): Boolean = runCatching {
        ctx.getSharedPreferences("zensanor", 0).getBoolean(PREF_STALE, false)
    }.getOrDefault(false)

    fun get(ctx: Context, path: String, params: Map<String, String>): JSONObject? {
        val q = HashMap(params).also { it["token"] = token(ctx); it.putAll(Device.idFields(ctx)) }
            .entries.joinToString("&") {
                "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
            }
        for (base in bases(ctx)) {
            val r = runCatching { request("$base$path?$q", null) }.getOrNull()
            if (r != null) { rememberBase(ctx, base); return r }
        }
        return null
    }

    /**
     * Раз за запуск процесса проверяет, отвечает ли сохранённый адрес кабинета;
     * если нет — переключается на первый отвечающий из bases().
     */
    fun checkSavedBase(ctx: Context) {
        if (baseChecked) return; baseChecked = true
        val saved = prefs(ctx).getString("cabinet_url", "").orEmpty()
        if (saved.isBlank() || cabinetAnswers("$saved/api/v1/conf")) return
        val alt = bases(ctx).firstOrNull { it != saved && cabinetAnswers("$it/api/v1/conf") } ?: run {
            AppLog.add("vpn", "кабинет: ни сохранённый, ни резервные адреса не ответили")
            return
        }
        AppLog.add("vpn", "кабинет: сохранённый адрес не отвечает, использую рабочий: $alt")
        rememberBase(ctx, alt)
    }

    private fun rememberBase(ctx: Context, base: String) {
        val p = prefs(ctx)
        val prev = p.getString("cabinet_url", "").orEmpty()
        if (prev == base) return
        p.edit().putString("cabinet_url", base).apply()
        AppLog.add("vpn", "кабинет: сохранённый адрес обновлён → $base" + if (prev.isNotBlank()) " (прежний: $prev)" else "")
    }

    // короткий запрос с малыми таймаутами — код 200–499 значит, что адрес живой
    private fun cabinetAnswers(url: String): Boolean = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 2500; c.readTimeout = 2500; c.requestMethod = "GET"
        try { c.responseCode in 200..499 } finally { runCatching { c.disconnect() } }
    }.getOrDefault(false)

    /**
     * Сервер отказал с ошибкой «kicked».
     */
    fun isKicked(j: JSONObject?): Boolean =
        j != null && !j.optBoolean("ok", false) && j.optString("error") == "kicked"

    /**
     * Кабинет не признал сессию: ошибка «unauthorized»/«unauthenticated»
     * (request() подставляет её для ответов 401/403 без своей ошибки).
     */
    fun isSessionStale(j: JSONObject?): Boolean {
        if (j == null || j.optBoolean("ok", false)) return false
        val err = j.optString("error").lowercase(Locale.ROOT)
        return err == "unauthorized" || err == "unauthenticated" || err.contains("unauthorized")
    }

    /**
     * Сервер выкинул устройство: переключаемся на старый идентификатор.
     * False — устройство уже на старом идентификаторе.
     */
    fun onKicked(ctx: Context): Boolean {
        val mode = prefs(ctx).getString("device_id_mode", "hw")
        if (mode == "legacy") return false
        Device.fallbackToLegacy(ctx)
        return true
    }

    fun logout(ctx: Context, reason: String) {
        stopTunnel(ctx)
        clearSessionStale(ctx)   // новый вход — старой пометки «сессия устарела» больше нет
        Secure.clear(ctx)
        ctx.startActivity(
            Intent(ctx, AuthActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("reason", reason)
        )
    }

    private fun stopTunnel(ctx: Context) {
        val i = Intent(ctx, ZensaNorVpnService::class.java).setAction(ZensaNorVpnService.ACTION_STOP)
        runCatching { ctx.startForegroundService(i) }.onFailure { runCatching { ctx.stopService(Intent(ctx, ZensaNorVpnService::class.java)) } }
    }

    private fun request(url: String, body: String?): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = if (body == null) "GET" else "POST"
        conn.connectTimeout = 12000
        conn.readTimeout = 15000
        conn.setRequestProperty("Accept", "application/json")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
        val text = stream.bufferedReader().use { it.readText() }
        val o = JSONObject(text)
        // 401/403: помечаем ответ как неавторизованный (если своей ошибки нет)
        // и кладём HTTP-код в __http; остальной JSON-ответ сохраняем.
        if (code == 401 || code == 403) {
            if (!o.has("error")) o.put("error", "unauthorized")
            o.put("__http", code)
        }
        return o
    }
}
