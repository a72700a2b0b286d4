package com.zensanor.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Заявка на восстановление пароля с этого устройства: хранение заявки и
 * временного пароля (P), опрос статуса на сервере, уведомления сторожа.
 */
object RecoveryWatch {

    const val CHANNEL_WAIT = "rmtube_recovery_wait"
    const val CHANNEL_CODE = "rmtube_recovery_code"
    private const val NOTIFY_CODE = 5392898
    private const val PREF_ID = "recovery_request_id"
    private const val PREF_LOGIN = "recovery_login"
    private const val PREF_CODE = "recovery_temp_password"
    const val PATH_REQUEST = "/api/v1/recovery/request"
    private const val PATH_STATUS = "/api/v1/recovery/status"

    /** Ответ сервера: status 0 — сети нет; body — тело ответа при любом HTTP-коде. */
    data class Net(val status: Int, val body: String, val error: String?)

    data class Request(val id: String, val login: String)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)

    /** Новая заявка заменяет прежнюю вместе с её паролем. */
    fun saveRequest(ctx: Context, id: String, login: String) {
        prefs(ctx).edit().putString(PREF_ID, id).putString(PREF_LOGIN, login)
            .remove(PREF_CODE).apply()
    }

    fun savedRequest(ctx: Context): Request? {
        val p = prefs(ctx)
        val id = p.getString(PREF_ID, "").orEmpty()
        if (id.isBlank()) return null
        return Request(id, p.getString(PREF_LOGIN, "").orEmpty())
    }

    fun tempPassword(ctx: Context): String = prefs(ctx).getString(PREF_CODE, "").orEmpty()

    /** Заявка сохранена, а пароля по ней ещё нет. */
    fun pending(ctx: Context): Boolean = savedRequest(ctx) != null && tempPassword(ctx).isBlank()

    fun saveTempPassword(ctx: Context, code: String) {
        prefs(ctx).edit().putString(PREF_CODE, code).apply()
    }

    /** Временный пароль из ответа статуса; "" — его нет. */
    fun codeOf(json: JSONObject): String = json.optString("temp_password").trim()

    /** Статус заявки: адреса кабинета по порядку, пока один не ответит. */
    fun getStatus(ctx: Context, req: Request): Net {
        val q = (mapOf("request_id" to req.id) + Device.idFields(ctx))
            .entries.joinToString("&") {
                "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
            }
        var err: String? = null
        for (base in Account.bases(ctx)) {
            try {
                val c = URL("$base$PATH_STATUS?$q").openConnection() as HttpURLConnection
                c.connectTimeout = 10000
                c.readTimeout = 15000
                c.setRequestProperty("Accept", "application/json")
                try {
                    val code = c.responseCode
                    val stream = if (code in 200..299) c.inputStream else c.errorStream
                    return Net(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty(), null)
                } finally {
                    runCatching { c.disconnect() }
                }
            } catch (e: Exception) {
                err = e.message ?: e.javaClass.simpleName
            }
        }
        return Net(0, "", err ?: "нет адреса кабинета")
    }

    /** Первые 2 минуты — раз в 5 с, до 10 минут — раз в 15 с, дальше — раз в минуту. */
    fun pollDelay(elapsedMs: Long): Long = when {
        elapsedMs < 2 * 60_000L -> 5_000L
        elapsedMs < 10 * 60_000L -> 15_000L
        else -> 60_000L
    }

    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_WAIT, "Ожидание временного пароля", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_CODE, "Временный пароль", NotificationManager.IMPORTANCE_HIGH))
    }

    private fun openScreen(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, NOTIFY_CODE,
        Intent(ctx, ForgotPasswordActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    fun waitingNotification(ctx: Context): Notification =
        Notification.Builder(ctx, CHANNEL_WAIT)
            .setContentTitle("Восстановление пароля")
            .setContentText("Ждём решения администратора — временный пароль придёт сюда")
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setContentIntent(openScreen(ctx))
            .setOngoing(true)
            .build()

    fun notifyPassword(ctx: Context, code: String) {
        if (!allowed(ctx)) {
            AppLog.add("pwreset", "уведомление с паролем не показано: нет разрешения — пароль на экране восстановления")
            return
        }
        try {
            ensureChannels(ctx)
            val text = "Временный пароль: $code"
            val n = Notification.Builder(ctx, CHANNEL_CODE)
                .setContentTitle("Пароль для входа пришёл")
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(
                    "$text\n\nВойдите с ним в приложение и поставьте свой новый пароль. " +
                        "Пароль действует не дольше 24 часов."))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(openScreen(ctx))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .build()
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFY_CODE, n)
        } catch (t: Throwable) {
            AppLog.add("pwreset", "уведомление с паролем не показано: ${t.message}")
        }
    }

    /** Уведомления включены и (Android 13+) разрешены. */
    fun allowed(ctx: Context): Boolean = try {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    } catch (_: Throwable) {
        false
    }
}
