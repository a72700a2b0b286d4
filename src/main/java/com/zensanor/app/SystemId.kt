/*
 * Reads the device and account identifiers, each empty on any failure, and clears notifications
 * and a channel left from earlier ID display; the functions share no state.
 */
package com.zensanor.app

import android.app.NotificationManager
import android.content.Context
import org.json.JSONObject

/**
 * Идентификаторы клиента: отпечаток устройства и номер аккаунта панели (поле `sub_id`).
 */
object SystemId {

    /** Отпечаток устройства для сервера. Пусто, если его не удалось получить. */
    fun deviceId(ctx: Context): String = try {
        Device.fingerprintForServer(ctx)
    } catch (_: Throwable) { "" }

    /** `sub_id` из данных кабинета. Пусто, если приложение не авторизовано. */
    fun accountId(ctx: Context): String = try {
        // A missing cabinet_data entry parses as an empty object, so the result is empty;
        // malformed JSON is caught and also yields empty.
        JSONObject(Secure.get(ctx, "cabinet_data") ?: "{}").optString("sub_id").trim()
    } catch (_: Throwable) { "" }

    /**
     * Убирает следы прежнего показа ID: оба уведомления и их канал в шторке.
     */
    fun removeLeftovers(ctx: Context) {
        // runCatching swallows any failure, so a missing service or channel never reaches the
        // caller, and nothing is logged in that case.
        runCatching {
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.cancel(NOTIFY_INSTALL)
            mgr.cancel(NOTIFY_ACCOUNT)
            mgr.deleteNotificationChannel(LEGACY_CHANNEL)
            AppLog.add("sysid", "следы прежнего показа ID убраны (уведомление и канал)")
        }
    }

    private const val NOTIFY_INSTALL = 5393409
    private const val NOTIFY_ACCOUNT = 5393410
    private const val LEGACY_CHANNEL = "rmtube_system_id"
}
