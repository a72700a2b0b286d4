/*
 * Refreshes the account's day counters from the server when the app returns to the foreground, at
 * most once per interval and with only one request at a time. onAppResume first lets ensureRule
 * reset the sync timestamp after an app update. It then checks whether a sync is due and whether
 * one is already running; if neither blocks it, it fetches Account.me on a background thread. A
 * successful answer is stored through Account.saveAccount. The raw answer, or null, goes to
 * onAnswer on the UI thread while the activity is still alive.
 */
package com.zensanor.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import kotlin.concurrent.thread

/** Актуализация дней при возврате в приложение. */
object DaysSync {
    /**
     * Preference key that holds the app version for which ensureRule last reset the sync
     * timestamp.
     */
    private const val PREF_SYNC_APP_VERSION = "days_sync_cache2_app"
    /**
     * Blocks overlapping requests. It is volatile so that the reset made by the background thread
     * is seen by later resume calls on the main thread.
     */
    @Volatile private var running = false

    /**
     * Returns true only when a background request was started. A false result means the sync was
     * skipped, and onAnswer is then never called.
     */
    fun onAppResume(activity: Activity, source: String, onAnswer: ((JSONObject?) -> Unit)? = null): Boolean {
        ensureRule(activity)
        val ageMs = Account.daysSyncAgeMs(activity)
        // Повторная синхронизация не чаще раза в 6 часов.
        if (!Account.daysSyncDue(activity, 21_600_000L)) {
            AppLog.add("days", "ДНИ: пропуск (прошло ${minutes(ageMs)} мин, источник «$source»)")
            return false
        }
        if (running) {
            AppLog.add("days", "ДНИ: пропуск (запрос уже идёт, источник «$source»)")
            return false
        }
        val hadDirtyMark = Account.daysDirty(activity)
        // A Long.MAX_VALUE result from daysSyncAgeMs is treated as having no timestamp yet.
        val ageText = if (ageMs == Long.MAX_VALUE) "метки нет" else "прошло ${minutes(ageMs)} мин"
        running = true
        Account.markDaysCheckStarted(activity)
        AppLog.add(
            "days",
            "ДНИ: синхронизация ($ageText${if (hadDirtyMark) ", пометка «перечитать»" else ""}, источник «$source»)"
        )
        thread {
            // Any exception from the request becomes null and is handled as no answer.
            val response = runCatching { Account.me(activity) }.getOrNull()
            val ok = try {
                when {
                    response?.optBoolean("ok", false) == true -> {
                        Account.saveAccount(activity, response); true
                    }
                    Account.isSessionStale(response) -> {
                        AppLog.add("days", "ДНИ: кабинет не подтвердил вход — остаются сохранённые")
                        false
                    }
                    else -> {
                        if (response == null) AppLog.add("days", "ДНИ: кабинет не ответил — остаются сохранённые")
                        false
                    }
                }
            } finally {
                // The flag is reset in finally, so an exception from saveAccount cannot keep later
                // syncs blocked.
                running = false
            }
            if (ok) {
                AppLog.add("days", "ДНИ: синхронизация завершена (VPN ${response?.optInt("vpn_days_left")}, YouTube ${Account.ytDaysOf(response)})")
            }
            // The callback is posted to the UI thread and dropped if the activity is finishing or
            // destroyed. Exceptions from the callback are swallowed.
            if (onAnswer != null) activity.runOnUiThread {
                if (!activity.isFinishing && !activity.isDestroyed) runCatching { onAnswer(response) }
            }
        }
        return true
    }

    /**
     * Runs once per installed versionName: it stores that version and zeroes days_sync_ts. A
     * version that is missing, blank or unreadable skips the reset.
     */
    private fun ensureRule(ctx: Context) {
        val appVersion = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrDefault("").orEmpty()
        if (appVersion.isBlank()) return
        val prefs = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
        if (prefs.getString(PREF_SYNC_APP_VERSION, "") == appVersion) return
        prefs.edit()
            .putString(PREF_SYNC_APP_VERSION, appVersion)
            .putLong("days_sync_ts", 0L)
            .apply()
        AppLog.add("days", "ДНИ: новая версия $appVersion — метку синхронизации забыл, данные перечитаю сразу")
    }

    /** Возраст в минутах; при отсутствии метки — 0. */
    private fun minutes(ageMs: Long): Long =
        if (ageMs == Long.MAX_VALUE) 0L else ageMs / 60000L
}
