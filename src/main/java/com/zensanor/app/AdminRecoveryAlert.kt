/*
 * Checks whether the stored cabinet profile marks the user as an admin, fetches that admin's
 * pending password-recovery requests from the server, and raises one high-priority notification
 * when a request appears that has not been announced before. load turns the server reply into a
 * State that keeps only items whose status is pending. notifyIfNew compares their ids with a
 * comma-separated id list kept in the "zensanor" shared preferences, records them, and posts under
 * a fixed id, so a newer alert replaces the older one. cancel removes that alert, and tapping it
 * opens AdminRecoveryActivity.
 */
package com.zensanor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

object AdminRecoveryAlert {

    const val CHANNEL = "rmtube_recovery_admin"
    /**
     * One id is shared by notify, cancel and the PendingIntent request code, so at most one
     * recovery alert exists at a time.
     */
    const val NOTIFY_ID = 5392899
    private const val PREF_SEEN = "recovery_admin_seen"
    /**
     * Sent as the "limit" query parameter, so one fetch covers at most this many items.
     */
    private const val LIMIT = 20
    const val PATH_LIST = "/api/v1/admin/recovery"

    data class Request(
        val id: Long,
        val login: String,
        val created: Long,
        val model: String,
        val trusted: Boolean
    )

    data class State(
        val pending: Int,
        val untrustedRecent: Int,
        val items: List<Request>
    ) {
        /**
         * The first pending item in the order the server sent them.
         */
        val newest: Request? get() = items.firstOrNull()
        fun line(req: Request): String {
            val who = if (req.login.isNotBlank()) req.login else "неизвестный логин"
            val age = Fmt.minute(req.created)
            return "$who · $age"
        }
    }

    /**
     * A missing stored profile parses as "{}", and any parse error yields false. Either role
     * "admin" or is_admin true is enough.
     */
    fun isAdmin(ctx: Context): Boolean = try {
        val json = JSONObject(Secure.get(ctx, "cabinet_data") ?: "{}")
        val role = json.optString("role")
        role == "admin" || json.optBoolean("is_admin", false)
    } catch (_: Throwable) {
        false
    }

    /** Свежая выборка pending-заявок. null — нет прав, нет токена или сбой. */
    fun load(ctx: Context): State? {
        if (!isAdmin(ctx)) return null
        val token = Account.token(ctx)
        if (token.isBlank()) return null
        val json = runCatching {
            Account.get(ctx, PATH_LIST, mapOf("limit" to LIMIT.toString()))
        }.getOrNull() ?: return null
        if (!json.optBoolean("ok", false)) {
            AppLog.add("recovery", "заявки: сервер отказал — «${json.optString("error").take(60)}»")
            return null
        }
        val arr = json.optJSONArray("items") ?: JSONArray()
        val pending = buildList {
            for (i in 0 until arr.length()) {
                val it = arr.optJSONObject(i) ?: continue
                // Items with any other status are dropped before they are counted.
                if (it.optString("status") != "pending") continue
                add(Request(
                    id = it.optLong("id"),
                    login = it.optString("login"),
                    created = it.optLong("created_at"),
                    model = it.optString("device_model"),
                    trusted = it.optBoolean("device_trusted", false)
                ))
            }
        }
        // The server's "pending" count is used when it is positive. When it is absent, zero or
        // negative, the parsed list size is used instead. For example, a server value of 0 with 3
        // parsed items gives 3.
        return State(
            pending = if (json.optInt("pending", pending.size) > 0) json.optInt("pending", pending.size) else pending.size,
            untrustedRecent = json.optInt("recent_untrusted", 0),
            items = pending
        )
    }

    // id заявок, о которых уже уведомляли.
    private fun seen(ctx: Context): Set<Long> = try {
        // An empty string or malformed entries become an empty or partial set, because
        // toLongOrNull skips anything that is not a number.
        ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
            .getString(PREF_SEEN, "").orEmpty()
            .split(",").mapNotNull { it.trim().toLongOrNull() }.toSet()
    } catch (_: Throwable) {
        emptySet()
    }

    private fun markSeen(ctx: Context, ids: Collection<Long>) {
        if (ids.isEmpty()) return
        // Keeps the 60 largest ids. For example, 58 stored plus 5 new gives 63 ids, and the 3
        // smallest are dropped.
        val all = (seen(ctx) + ids).sorted().takeLast(60)
        ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
            .edit().putString(PREF_SEEN, all.joinToString(",")).apply()
    }

    /**
     * Покажет уведомление, только если среди заявок есть неизвестные прежде.
     * При отсутствии разрешения — учтёт заявки как просмотренные, но промолчит.
     */
    fun notifyIfNew(ctx: Context, state: State?, source: String) {
        if (state == null || state.items.isEmpty()) return
        val known = seen(ctx)
        // Ids of 0 or below never count as fresh.
        val fresh = state.items.filter { it.id > 0 && it.id !in known }
        if (fresh.isEmpty()) return
        // Every listed id is recorded, not only the fresh ones, and this happens before the
        // permission check. So a request that arrives while notifications are denied will not
        // raise an alert later.
        markSeen(ctx, state.items.map { it.id })
        if (!RecoveryWatch.allowed(ctx)) {
            AppLog.add("recovery", "уведомление о заявке не показано: нет разрешения на уведомления")
            return
        }
        // Only the first fresh request is named. The others show up only through the pending
        // total.
        val first = fresh.first()
        val who = if (first.login.isNotBlank()) first.login else "неизвестного логина"
        val title = "Есть заявка на восстановление пароля"
        val text = "от $who · ${Fmt.minute(first.created)}"
        val body = buildString {
            append("Заявка на восстановление пароля ").append(text).append(".\n\n")
            append("Откройте приложение → «Заявки на восстановление пароля» → «ПОДТВЕРДИТЬ». ")
            append("Временный пароль уйдёт на устройство заявителя сам.")
            // The total is added only when more than one request is waiting.
            if (state.pending > 1) append("\n\nВсего ждут решения: ${state.pending}.")
        }
        try {
            // The channel is created again on every alert. Android treats a repeat creation with
            // the same id as a no-op.
            ensureChannel(ctx)
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val n = Notification.Builder(ctx, CHANNEL)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(openScreen(ctx))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPriority(Notification.PRIORITY_HIGH)
                .build()
            nm.notify(NOTIFY_ID, n)
            // Only the first three characters of the login go into the log.
            AppLog.add("recovery", "уведомление о заявке ($source): заявка №${first.id}, логин ${first.login.take(3)}…")
        } catch (t: Throwable) {
            AppLog.add("recovery", "уведомление о заявке не показано: ${t.message}")
        }
    }

    fun cancel(ctx: Context) {
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFY_ID)
        } catch (_: Throwable) {}
    }

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL, "Заявки на восстановление",
                NotificationManager.IMPORTANCE_HIGH
            )
        )
    }

    /**
     * With NOTIFY_ID as the request code and FLAG_UPDATE_CURRENT, every alert reuses one
     * PendingIntent.
     */
    private fun openScreen(ctx: Context): PendingIntent =
        PendingIntent.getActivity(
            ctx, NOTIFY_ID,
            Intent(ctx, AdminRecoveryActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
