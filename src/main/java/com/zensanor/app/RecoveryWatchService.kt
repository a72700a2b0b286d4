/*
 * Keeps a foreground service alive while a password-reset request is pending, and polls the
 * request's status on a background thread. It stops when a temporary password arrives, the request
 * closes or a time limit passes. onStartCommand starts at most one worker running pollLoop. Each
 * pass rereads the saved request, fetches its status through RecoveryWatch and passes the reply to
 * handle, which returns true to end the loop. The running flag is shared by the main thread and
 * the worker: onDestroy clears it and interrupts the sleep.
 */
package com.zensanor.app

import android.app.Service
import android.content.Intent
import android.os.IBinder
import org.json.JSONObject

/**
 * Фоновый сторож ожидания временного пароля сброса.
 *
 * Пока заявка ждёт ответа сервера, сервис переднего плана сам опрашивает статус
 * заявки и по получении пароля показывает уведомление. Ожидание продолжается и
 * когда приложение убрано из недавних.
 *
 * Опрос идёт раз в несколько секунд, с нарастанием паузы. Сервис опрашивает только
 * ожидающую заявку и сам останавливается, когда пароль получен, заявка закрыта
 * или вышло время.
 */
class RecoveryWatchService : Service() {

    /**
     * Written on the main thread and read by the worker on every pass, so it is volatile; it also
     * keeps repeated start commands from creating a second worker.
     */
    @Volatile
    private var running = false
    private var worker: Thread? = null

    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        RecoveryWatch.ensureChannels(this)
        try {
            // A failure is only logged: the service goes on polling, just without foreground
            // status.
            startForeground(
                5392897,
                RecoveryWatch.waitingNotification(this)
            )
        } catch (e: Throwable) {
            // Не удалось поднять уведомление переднего плана — сообщаем, но не падаем.
            AppLog.add("pwreset", "сторож: startForeground не удался: ${e.message}")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Checked on every start, including a sticky restart with a null intent, so a restart
        // after the request closed stops at once.
        if (!RecoveryWatch.pending(this)) {
            // Заявки нет — нечего ждать.
            AppLog.add("pwreset", "сторож: заявки нет — останавливаюсь")
            stopSelf()
            return START_NOT_STICKY
        }
        // Опрос уже запущен — не дублируем.
        if (!running) {
            // onStartCommand runs on the main thread, so the check and the set cannot interleave
            // between two starts.
            running = true
            worker = Thread({ pollLoop() }, "recovery-watch").apply {
                isDaemon = true
                start()
            }
            AppLog.add("pwreset", "сторож: ожидание пароля запущено (опрос раз в 5 с, дальше реже)")
        }
        // STICKY lets the system recreate the service after killing it; the new instance runs a
        // fresh pollLoop whose time limit counts from then.
        return START_STICKY
    }

    // Если пользователь убрал приложение из недавних, сторож продолжает ждать.
    // Лог это фиксирует.
    override fun onTaskRemoved(rootIntent: Intent?) {
        AppLog.add("pwreset", "сторож: приложение убрали из недавних — ожидание продолжается")
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Clearing the flag and interrupting wakes the worker from Thread.sleep; its
        // InterruptedException ends the loop instead of waiting out the pause.
        running = false
        worker?.interrupt()
        worker = null
        try { stopForeground(true) } catch (e: Throwable) { /* ignore */ }
        AppLog.add("pwreset", "сторож: остановлен")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Опрашиваем статус заявки раз в несколько секунд, пока не придёт пароль. */
    private fun pollLoop() {
        val start = System.currentTimeMillis()
        while (running) {
            val req = RecoveryWatch.savedRequest(this)
            if (req == null) {
                AppLog.add("pwreset", "сторож: сохранённой заявки нет — выходим")
                break
            }
            if (!RecoveryWatch.pending(this)) {
                AppLog.add("pwreset", "сторож: заявка закрыта или пароль уже получен — выходим")
                break
            }
            val elapsed = System.currentTimeMillis() - start
            // The limit is in milliseconds, counted from this loop's start rather than from when
            // the request was made.
            if (elapsed > 90000000L) {
                AppLog.add("pwreset", "сторож: время ожидания вышло — выходим")
                break
            }
            // handle returns true to stop; a network failure, an unparsed reply or a refusal
            // returns false, and the loop sleeps and retries.
            if (handle(RecoveryWatch.getStatus(this, req))) break
            try {
                Thread.sleep(RecoveryWatch.pollDelay(elapsed))
            } catch (e: InterruptedException) {
                break
            }
        }
        // Cleared here too, because the loop can end on its own before onDestroy runs; stopSelf
        // then leads to onDestroy.
        running = false
        try { stopSelf() } catch (e: Throwable) { /* сервис мог уже остановиться */ }
    }

    /** Разбирает ответ проверки статуса и решает, останавливать ли сторожа. */
    private fun handle(net: RecoveryWatch.Net): Boolean {
        // Only 404 and 0 are handled before parsing; any other status, 500 included, is judged by
        // its JSON body and its ok field.
        if (net.status == 404) {
            AppLog.add("pwreset", "сторож: раздела статуса нет на сервере (404) — выходим")
            return true
        }
        if (net.status == 0) {
            // Нет сети — продолжаем ждать, следующий опрос повторит попытку.
            AppLog.add("pwreset", "сторож: связи нет (${net.error}) — попробую ещё раз")
            return false
        }
        val json = try {
            JSONObject(net.body)
        } catch (e: Throwable) {
            null
        }
        if (json == null) {
            AppLog.add("pwreset", "сторож: ответ не разобран (HTTP ${net.status})")
            return false
        }
        if (!json.optBoolean("ok", false)) {
            // Тротлинг не считаем ошибкой — следующий опрос его переждёт.
            val err = json.optString("error").ifBlank { json.optString("message") }
            if ("много запрос" in err || "too many" in err) {
                AppLog.add("pwreset", "сторож: сервер просит проверять реже")
            } else {
                AppLog.add("pwreset", "сторож: сервер отказал — «${err.take(60)}»")
            }
            return false
        }

        val st = json.optString("status").lowercase()
        // A non-empty code takes priority over status: a reply with status "ready" and a code
        // still saves and shows the password. Only a reply without a code is checked against the
        // closed statuses below, and an unknown status keeps the watch waiting.
        val code = RecoveryWatch.codeOf(json)
        if (code.isNotBlank()) {
            RecoveryWatch.saveTempPassword(this, code)
            RecoveryWatch.notifyPassword(this, code)
            AppLog.add("pwreset", "сторож: временный пароль получен — показан уведомлением")
            return true
        }
        when (st) {
            "issued", "used", "ready" -> {
                AppLog.add("pwreset", "сторож: заявка уже закрыта ($st) — выходим")
                return true
            }
            "rejected", "expired" -> {
                AppLog.add("pwreset", "сторож: заявка $st — выходим")
                return true
            }
            else -> return false
        }
    }
}
