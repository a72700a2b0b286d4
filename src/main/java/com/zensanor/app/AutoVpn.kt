package com.zensanor.app

import android.content.Context
import android.util.Log
import org.json.JSONObject

/* ZensaNor — автоподключение VPN.
 *
 * Автоподключение отключено: ensure() только пишет в лог и возвращает null.
 * Туннель поднимается только по кнопке на экране VPN.
 */
object AutoVpn {
    const val NO_DAYS = "Автоподключение не работает: пополните счёт"

    /** Счётчик попыток автоподключения за время жизни процесса. */
    @Volatile var attemptsThisRun: Int = 0
        /**
         * The private setter means only this object can change the counter.
         */
        private set

    /** Сбрасывает счётчик попыток. */
    @androidx.annotation.VisibleForTesting fun resetForTest() { attemptsThisRun = 0 }

    /** Осталось дней VPN из кэша кабинета. -1 — не определено. */
    fun daysLeft(ctx: Context): Int {
        return try {
            // Missing cache reads as "{}", so the result is -1. Malformed JSON is caught and gives
            // -1, and so does a missing or non-numeric key.
            org.json.JSONObject(Secure.get(ctx, "cabinet_data") ?: "{}")
                .optInt("vpn_days_left", -1)
        } catch (e: Throwable) { -1 }
    }

    /** Ничего не подключает: пишет в лог и возвращает null. */
    fun ensure(ctx: Context): String? {
        Log.i("ZensaNor", "автоподключение отключено (0.9.115) для ${ctx.packageName}: " +
            "туннель поднимается только по кнопке на экране VPN")
        // Callers always get null here.
        return null
    }
}
