/*
 * Runs downloads in the background as a foreground Android service that writes audio or video into
 * shared storage: either straight from a given URL, or by asking a server to prepare a file and
 * then pulling it. onStartCommand reads the intent action, checks access, shows a foreground
 * notification, records the task through Downloads.save and queues the work on a single worker
 * thread, so only one download runs at a time. The server path first polls a status endpoint and
 * tries to fetch the file in one stream, then falls back to fixed-size chunk requests.
 * Cancellation is shared through the volatile cancelled flag and activeConn, which each read loop
 * checks between reads.
 */
package com.zensanor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Скачивание аудио (или видео): напрямую по ссылке или через сервер.
 * Файл пишется через MediaStore (до Android 10 — в папку Music/RM Tube).
 */
class DownloadService : Service() {

    /**
     * One download: url is the source or server endpoint, and mime picks the file extension and
     * storage collection. id is the server job id or a millisecond timestamp, and startedAt is the
     * wall-clock start.
     */
    data class DownloadTask(
        val url: String,
        val title: String,
        val mime: String,
        val id: String,
        val startedAt: Long
    )

    // HTTP-соединение — чтобы «Стоп» реально рвал закачку, а не только UI
    @Volatile private var activeConn: HttpURLConnection? = null

    /**
     * The task now queued or running. It is set before work is queued and cleared in each worker's
     * finally block, so ACTION_CANCEL can tell an active download from an idle service.
     */
    private var current: DownloadTask? = null

    /**
     * Checked by every read and sleep loop on the worker thread and set from the main thread by
     * ACTION_CANCEL, hence volatile. Each start action resets it to false.
     */
    @Volatile
    private var cancelled = false

    /**
     * With one thread, a second start intent waits until the running download finishes instead of
     * writing in parallel.
     */
    private val pool: ExecutorService = Executors.newSingleThreadExecutor()
    override fun onBind(intent: Intent?): IBinder? = null

    // Поток закачек уходит вместе со службой; начатая закачка доходит до конца.
    override fun onDestroy() {
        // shutdown() refuses new tasks but lets the queued and running ones complete.
        pool.shutdown()
        super.onDestroy()
    }

    /**
     * Each branch returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent after killing it. An intent without an action is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action ?: return START_NOT_STICKY
        when (action) {
            ACTION_CANCEL -> {
                // Set before disconnecting so that the read which the disconnect makes fail is
                // reported as a cancellation, not as an error.
                cancelled = true
                val task = current
                // Рвёт активную закачку.
                runCatching { activeConn?.disconnect() }
                // No current task means there is nothing for a worker to clean up, so the service
                // stops itself here. Otherwise the worker's own finally block stops it.
                if (task == null) {
                    // Закачки нет — убираем зависшие записи в «Загрузках».
                    Downloads.cancelStale(this)
                    stopSelf()
                } else {
                    notifyCancelled(task.title)
                    Log.i(TAG, "скачивание: отмена запрошена (${task.id})")
                }
                return START_NOT_STICKY
            }
            ACTION_SERVER -> {
                // Скачивание через сервер; сначала проверка доступа.
                val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
                // The access check runs before startForeground, so a refused request never shows
                // the progress notification.
                if (refuseWithoutSubscription(title)) return START_NOT_STICKY
                val video = intent.getStringExtra(EXTRA_VIDEO_URL).orEmpty()
                val token = intent.getStringExtra(EXTRA_TOKEN).orEmpty()
                val base = intent.getStringExtra(EXTRA_SERVER).orEmpty()
                val jobId = intent.getStringExtra(EXTRA_ID).orEmpty()
                // Goes foreground on the main thread right away, before the network work starts on
                // the pool thread.
                startForeground(NOTIFY_ID, buildNotification("Готовим музыку…",
                    pct = 0, indeterminate = true))
                // id задачи: сервер отдаёт свой, иначе — локальный (таймштамп)
                val t = DownloadTask(
                    url = "$base/api/v1/dl/$jobId",
                    title = title,
                    mime = "audio/mp4",
                    id = jobId.ifBlank { System.currentTimeMillis().toString() },
                    startedAt = System.currentTimeMillis()
                )
                // cancelled is cleared and current is set before the task is queued, so a Stop
                // pressed while it waits in the pool is still seen by the worker.
                cancelled = false
                current = t
                Downloads.save(this, t, done = 0, total = 0, status = Downloads.RUNNING)
                // With an empty jobId, serverDownload first registers the job itself, using token
                // and video. In that case the stored url ends with "/dl/" and the id is a
                // timestamp.
                pool.execute { serverDownload(t, base, jobId, token, video) }
                return START_NOT_STICKY
            }
            ACTION_START -> {
                // Проверка доступа: при блокировке скачивание не стартует.
                val gateTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty()
                // The gate uses the raw title, so a refusal with an empty title shows the "музыка"
                // fallback from refuseWithoutSubscription.
                if (refuseWithoutSubscription(gateTitle)) return START_NOT_STICKY
                val url = intent.getStringExtra(EXTRA_URL).orEmpty()
                // A blank title becomes "audio", which fileName then turns into "audio.m4a" unless
                // the mime says otherwise.
                val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "audio" }
                val mime = intent.getStringExtra(EXTRA_MIME).orEmpty()
                // A blank URL stops the service before it goes foreground, with only a log line
                // and no user notification.
                if (url.isBlank()) {
                    Log.w(TAG, "скачивание: пустая ссылка")
                    stopSelf()
                    return START_NOT_STICKY
                }
                startForeground(NOTIFY_ID, buildNotification(title, pct = 0,
                    indeterminate = true))
                // startDownload itself sets current and queues the worker.
                cancelled = false
                startDownload(DownloadTask(url, title, mime,
                    id = System.currentTimeMillis().toString(),
                    startedAt = System.currentTimeMillis()))
                return START_NOT_STICKY
            }
        }
        return START_NOT_STICKY
    }

    /** Если музыка заблокирована, скачивание НЕ стартует — гасим сразу, с понятным
     * уведомлением. Возвращает true, если скачивание запрещено.*/
    private fun refuseWithoutSubscription(title: String): Boolean {
        // Both lookups fall back to false if they throw, so a failing check never blocks a
        // download. stale only picks the log line and notification text, and blocked alone decides
        // the result.
        val stale = runCatching { Account.isSessionStaleSaved(this) }.getOrDefault(false)
        val blocked = runCatching { YouTubeGate.musicBlocked(this) }.getOrDefault(false)
        if (!blocked) return false
        Log.w(TAG, "скачивание: отказано — " +
            if (stale) "сессия устарела" else "музыка работает только по подписке")
        notifyError(title.ifBlank { "музыка" },
            if (stale) "Сессия устарела — войдите в аккаунт заново"
            else "Нужна активная подписка — пополните её в личном кабинете")
        stopSelf()
        return true
    }

    /**
     * Скачивание через сервер: сервер готовит файл, клиент забирает его
     * целиком или порциями. Название приходит в заголовке X-Title.
     */
    private fun serverDownload(t: DownloadTask, baseIn: String, idIn: String,
                               token: String, videoUrl: String) {
        // base can change to FALLBACK_BASE while the job is submitted, and every later status and
        // file request goes to the server that accepted it. title is changed by the onTitle
        // callback when the server sends a name.
        var base = baseIn
        var title = t.title
        try {
            var jobId = idIn

            if (jobId.isBlank()) {
                // Клиент сам ставит задачу на сервер: сначала по переданному
                // адресу, затем по запасному. Дальше качаем с того, кто принял.
                val body = "token=${enc(token)}&url=${enc(videoUrl)}"
                var resp: JSONObject? = null
                // A null response (no answer, or an empty body after the retry in httpPostJson)
                // moves on to the next address. Any parsed JSON without ok=true stops the loop.
                for (b in listOf(baseIn, FALLBACK_BASE)) {
                    base = b
                    Log.i(TAG, "скачивание с сервера: отправляю задание на $b")
                    resp = httpPostJson("$b/api/v1/dl", body)
                    if (resp?.optBoolean("ok") == true) {
                        Log.i(TAG, "скачивание с сервера: задание принято через $b")
                        break
                    }
                    // Сервер ответил отказом — запасной адрес не пробуем.
                    if (resp != null) throw IOException(humanError(resp.optString("error")))
                    Log.w(TAG, "скачивание с сервера: $b не ответил, пробую запасной адрес")
                }
                // Reached when both addresses gave null. After the loop, resp holds the last
                // address's answer.
                if (resp == null || !resp.optBoolean("ok")) {
                    throw IOException("сервер не ответил ни по домену, ни по прямому адресу")
                }
                // The server's job id replaces the empty one for all later requests. queue
                // defaults to 1, so the queue notice appears only when the server reports more
                // than one job.
                jobId = resp.optString("id")
                val queue = resp.optInt("queue", 1)
                if (queue > 1) {
                    Log.i(TAG, "скачивание с сервера: в очереди $queue")
                    notifyProgress("В очереди: $queue", pct = 0, done = 0, total = 0)
                }
            }

            // The local task still has the id set in onStartCommand, so the Downloads record keeps
            // that key even after jobId changes here.
            notifyProgress(title.ifBlank { "Готовится на сервере…" }, pct = 0, done = 0, total = 0)
            Downloads.save(this, t.copy(title = title.ifBlank { t.title }), done = 0,
                total = 0, status = Downloads.RUNNING)
            // saved is (display title, file name written) or null. The lambda lets the helpers
            // hand the server-supplied title back into this method's local variable.
            val saved =
                trySaveFile(base, jobId, token, t) { title = it }
            // Checked before saved, so a cancelled run is recorded as CANCELLED even though the
            // helpers return null.
            if (cancelled) {
                Downloads.save(this, t.copy(title = title.ifBlank { t.title }),
                    done = 0, total = 0, status = Downloads.CANCELLED)
                notifyCancelled(title.ifBlank { t.title })
                Log.i(TAG, "скачивание с сервера: отменено человеком")
                return
            }
            if (saved == null) {
                throw IOException("файл не получен ни длинным, ни коротким путём")
            }
            title = saved.first
            // Reads the stored byte size back from the audio collection by display name, taking
            // the first matching row. It falls back to 0 when nothing matches or the query throws,
            // and that 0 is then written as both done and total.
            val size = runCatching {
                contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.MediaColumns.SIZE),
                    MediaStore.MediaColumns.DISPLAY_NAME + "=?", arrayOf(saved.second), null)
                    ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
            }.getOrDefault(0L)
            // Overwrites the DONE record the helper already saved, using the final title and the
            // size found in storage.
            Downloads.save(this, t.copy(title = title),
                done = size, total = size,
                status = Downloads.DONE)
            Log.i(TAG, "скачивание с сервера: запись в «Загрузках» переведена в готово («${title}», $size байт)")
            notifyDone(title, saved.second)
            Log.i(TAG, "скачивание с сервера: готово «${title}»")
        } catch (e: Exception) {
            // A disconnect from ACTION_CANCEL usually surfaces here as an IOException. The
            // cancelled flag tells it apart from a real failure.
            if (cancelled) {
                Downloads.save(this, t.copy(title = title.ifBlank { t.title }),
                    done = 0, total = 0, status = Downloads.CANCELLED)
                notifyCancelled(title.ifBlank { t.title })
                Log.i(TAG, "скачивание с сервера: прервано отменой (${e.message})")
            } else {
                Log.w(TAG, "скачивание с сервера не удалось: ${e.message}")
                Downloads.save(this, t.copy(title = title.ifBlank { t.title }),
                    done = 0, total = 0, status = "ошибка: ${e.message}")
                notifyError(title.ifBlank { "музыка" }, e.message ?: "не удалось")
            }
        } finally {
            // Runs on every exit path, including the early return on cancel. It clears the shared
            // state and removes the foreground notification, while the done, error or cancel
            // notices use other ids and stay visible.
            activeConn = null
            current = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** «Сессия устарела — войдите в аккаунт заново», вместо «unauthorized». */
    private fun humanError(raw: String): String {
        // Matching is case-insensitive. For example "401 Unauthorized" and "NOT_AUTHORIZED" both
        // map to the session message.
        val l = raw.lowercase()
        if (l.contains("unauthorized") || l.contains("unauthenticated")
            || l.contains("not authorized") || l.contains("not_authorized")) {
            return "Сессия устарела — войдите в аккаунт заново"
        }
        // Any other non-blank server text is passed through as is. A blank one becomes a generic
        // refusal.
        return if (raw.isBlank()) "сервер отказал" else raw
    }

    /**
     * Returns (title, file name) on success, or null when both strategies fail or the user
     * cancels, so the caller must check cancelled before treating null as an error.
     */
    private fun trySaveFile(base: String, jobId: String, token: String,
                            t: DownloadTask, onTitle: (String) -> Unit): Pair<String, String>? {
        // 1) Сначала пробуем забрать готовый файл целиком одним соединением.
        val whole = trySaveWhole(base, jobId, token, t, onTitle)
        if (whole != null) {
            Log.i(TAG, "скачивание с сервера: забрано одним потоком")
            return whole
        }
        // A cancel during the whole-file attempt must not start the chunked fallback.
        if (cancelled) return null
        Log.i(TAG, "скачивание с сервера: целый поток не дошёл — пробую порциями")

        // 2) Запасной путь: короткие запросы `${base}/api/v1/dl/$jobId/chunk`.
        return trySaveChunked(
            base = base,
            jobId = jobId,
            token = token,
            task = t,
            onTitle = onTitle
        )
    }

    /**
     * Polls the job status until the server reports "done", then downloads the whole file in one
     * POST and streams it into storage. Returns null on server error, timeout, short or broken
     * stream, or cancel, deleting any partial file first.
     */
    private fun trySaveWhole(base: String, jobId: String, token: String,
                             t: DownloadTask, onTitle: (String) -> Unit): Pair<String, String>? {
        val started = System.currentTimeMillis()
        var lastState = ""
        var tries = 0
        // A null status, from a network failure or an empty body, just counts as a try and the
        // loop waits again. Only "error" and "done" end the loop early.
        while (!cancelled) {
            val status = httpPostJson("$base/api/v1/dl/$jobId/status", "token=${enc(token)}")
            if (status != null) {
                lastState = status.optString("state")
                val err = status.optString("error")
                if (lastState == "error") {
                    Log.w(TAG, "скачивание с сервера: сервер не смог подготовить файл — $err")
                    return null
                }
                if (lastState == "done") break
            }
            // tries is counted only for rounds that did not reach "done". With prepareTries = 200
            // and about 3 s of sleep per round, the wait is roughly 10 minutes plus request time
            // before giving up.
            if (++tries > prepareTries) {
                Log.w(TAG, "скачивание с сервера: не дождались готовности ($lastState)")
                return null
            }
            notifyProgress("Готовится на сервере… ${(System.currentTimeMillis() - started) / 1000} с",
                pct = 0, done = 0, total = 0)
            // Sleeping in 250 ms steps lets a cancel end the wait within a quarter second instead
            // of after the full 3 s.
            var slept = 0
            while (slept < 3000 && !cancelled) {
                Thread.sleep(250); slept += 250
            }
        }
        if (cancelled) return null
        // Токен шлём в теле POST-запроса.
        val fileUrl = "$base/api/v1/dl/$jobId"
        val fallbackTitle = t.title
        var rawName = ""
        var finalName = fallbackTitle
        var target: Any? = null
        var done = 0L
        var total = -1L
        var lastReport = 0L
        return try {
            // The token goes in the form body, as the status and chunk requests also send it.
            val conn = (URL(fileUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("User-Agent", UA)
            }
            // Published so ACTION_CANCEL can disconnect this connection from the main thread,
            // which makes the blocked read below throw.
            activeConn = conn
            conn.outputStream.use { it.write("token=${enc(token)}".toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // The error body is read only for the log, cut to 120 characters. No storage entry
            // exists yet, so nothing needs deleting.
            if (code !in 200..299) {
                val body = conn.errorStream?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }.orEmpty()
                Log.w(TAG, "скачивание с сервера: целый файл не отдан ($code) ${body.take(120)}")
                conn.disconnect()
                activeConn = null
                return null
            }
            // X-Total-Size takes priority. Without it, Content-Length is used, which is -1 when
            // unknown, and that turns off both the progress percentage and the completeness check
            // against total.
            val declaredTotal = conn.getHeaderField("X-Total-Size")?.toLongOrNull()
                ?: conn.contentLengthLong
            // X-Title arrives URL-encoded. A decode failure or missing header gives "", and then
            // the task title is used.
            val decodedName = runCatching {
                URLDecoder.decode(conn.getHeaderField("X-Title").orEmpty(), "UTF-8")
            }.getOrDefault("")
            val serverTitle = decodedName.trim().ifBlank { fallbackTitle }
            // The extension is always ".m4a" here, because the mime passed in is always audio/mp4.
            val newName = fileName(serverTitle.ifBlank { "audio" }, "audio/mp4")
            val op = openTarget(newName, "audio/mp4")
            target = op.first
            rawName = newName
            finalName = serverTitle
            total = declaredTotal

            // Both streams are closed by use blocks, even when a read throws. A cancel leaves the
            // loop early with a partial file, which is deleted below.
            conn.inputStream.use { inp ->
                op.second.use { out ->
                    val b = ByteArray(256 * 1024)
                    while (!cancelled) {
                        val ln = inp.read(b)
                        if (ln <= 0) break
                        out.write(b, 0, ln)
                        done += ln
                        val now = System.currentTimeMillis()
                        // Progress is shown at most about twice a second and only when total is
                        // known. For example 3 MiB done of 12 MiB gives pct 25.
                        if (now - lastReport > 500 && total > 0) {
                            val pct = (done * 100 / total).toInt()
                            notifyProgress(finalName.ifBlank { "музыка" }, pct, done, total)
                            lastReport = now
                        }
                    }
                }
            }
            conn.disconnect()
            activeConn = null

            if (cancelled) {
                deleteTarget(target)
                return null
            }
            // Below 100 KiB (102400 bytes), or short of a known total, the result counts as broken
            // and goes to the chunked fallback. A 90 KiB file fails even if it matches total.
            if (done < 100L * 1024 || (total > 0 && done < total)) {
                Log.w(TAG, "скачивание с сервера: целый поток неполный — $done из $total")
                deleteTarget(target)
                return null
            }
            // Writes the Downloads record as DONE right here, with done used as both counts.
            finishTarget(target, rawName)
            Log.i(TAG, "скачивание с сервера: одним потоком собрано $done байт — «$rawName»")
            Downloads.save(this, t.copy(title = finalName), done = done,
                total = done, status = Downloads.DONE)
            onTitle(finalName)
            Pair(finalName, rawName)
        } catch (e: Exception) {
            Log.w(TAG, "скачивание с сервера: целый поток оборвался — ${e.message}")
            activeConn = null
            deleteTarget(target)
            null
        }
    }

    /**
     * Pulls the file with repeated POSTs that each request up to 4 MiB from offset, appending
     * every response to one output. The first successful response opens the target using the
     * X-Title and X-Total-Size headers. It returns (title, file name), or null after deleting the
     * partial file.
     */
    private fun trySaveChunked(base: String, jobId: String, token: String,
                               task: DownloadTask, onTitle: (String) -> Unit): Pair<String, String>? {
        val fallbackTitle = task.title
        val started = System.currentTimeMillis()
        var finalName = fallbackTitle
        var rawName = ""
        var target: Any? = null
        var out: OutputStream? = null
        var total = -1L
        var offset = 0L
        // 4 MiB = 4194304 bytes, sent as the size form field and used below to detect the last
        // chunk.
        val CHUNK = 4L * 1024 * 1024
        var readyRetries = 0
        return try {
            // The cancel check at the top covers a cancel that arrives between chunks, when no
            // read is in progress.
            while (true) {
                if (cancelled) {
                    runCatching { out?.close() }
                    deleteTarget(target)
                    activeConn = null
                    Log.i(TAG, "скачивание с сервера: отменено — недокачанный файл убран")
                    return null
                }
                val url = URL("$base/api/v1/dl/$jobId/chunk")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 15_000
                    readTimeout = 20_000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    setRequestProperty("User-Agent", UA)
                }
                activeConn = conn
                // offset is the running byte count received so far, so each request resumes
                // exactly where the previous one stopped.
                conn.outputStream.use { it.write(("token=${enc(token)}&offset=$offset&size=$CHUNK").toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                if (code !in 200..299) {
                    val body = conn.errorStream?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readText() }.orEmpty()
                    conn.disconnect(); activeConn = null
                    // A non-2xx body with one of these phrases means the file is still being
                    // prepared. The request is retried after about 3 s without moving offset, up
                    // to prepareTries times. Any other non-2xx response aborts.
                    if (body.contains("готовится") || body.contains("ещё не готов")) {
                        Log.i(TAG, "скачивание с сервера: ещё готовится (попытка $readyRetries) ${body.take(80)}")
                        if (++readyRetries > prepareTries) {
                            runCatching { out?.close() }
                            deleteTarget(target)
                            return null
                        }
                        notifyProgress("Готовится на сервере… ${(System.currentTimeMillis() - started) / 1000} с",
                            pct = 0, done = 0, total = 0)
                        var slept = 0
                        while (slept < 3000 && !cancelled) { Thread.sleep(250); slept += 250 }
                        if (cancelled) {
                            runCatching { out?.close() }
                            deleteTarget(target)
                            activeConn = null
                            Log.i(TAG, "скачивание с сервера: отменено — недокачанный файл убран")
                            return null
                        }
                        continue
                    }
                    Log.w(TAG, "скачивание с сервера: кусок $offset не отдан ($code) ${body.take(120)}")
                    // Недокачанный файл не оставляем в медиатеке.
                    runCatching { out?.close() }
                    deleteTarget(target)
                    return null
                }

                // total < 0 also stands for "target not opened yet", so the target is opened once,
                // on the first successful response. A missing or non-numeric X-Total-Size keeps
                // total at -1, and later responses then read the headers again.
                if (total < 0) {
                    val tsz = conn.getHeaderField("X-Total-Size")
                    total = tsz?.toLongOrNull() ?: -1L

                    val rawTitle = runCatching { URLDecoder.decode(conn.getHeaderField("X-Title").orEmpty(), "UTF-8") }.getOrDefault("")
                    val serverTitle = rawTitle.trim()
                    if (serverTitle.isNotBlank()) Log.i(TAG, "скачивание с сервера: название от сервера «$serverTitle»")
                    finalName = serverTitle.ifBlank { fallbackTitle }

                    rawName = fileName(finalName.ifBlank { "audio" }, "audio/mp4")
                    val op = openTarget(rawName, "audio/mp4")
                    target = op.first
                    out = op.second
                    Log.i(TAG, "скачивание с сервера: файл «$rawName», всего $total байт — качаю кусками по 256 КБ")
                }

                // got counts only this response's bytes, while offset keeps growing across
                // responses.
                var got = 0
                val b = ByteArray(64 * 1024)
                conn.inputStream.use { inp ->
                    while (!cancelled) {
                        val ln = inp.read(b)
                        if (ln <= 0) break
                        // Non-null here because the block above opened the target on the first 2xx
                        // response.
                        out!!.write(b, 0, ln)
                        got += ln
                        offset += ln
                    }
                }
                conn.disconnect(); activeConn = null
                if (cancelled) {
                    runCatching { out?.close() }
                    deleteTarget(target)
                    activeConn = null
                    Log.i(TAG, "скачивание с сервера: отменено — недокачанный файл убран")
                    return null
                }
                Log.i(TAG, "скачивание с сервера: кусок получен, $got байт, всего $offset${if (total>0)" из $total" else ""}")

                // Stops when a response is empty, when a known total is reached, or when a
                // response is shorter than the 4 MiB asked for. For example with 10 MiB the reads
                // are 4, 4 and 2 MiB, and the 2 MiB one ends the loop. With exactly 8 MiB and a
                // known total, the second response ends it.
                if (got <= 0 || (total > 0 && offset >= total) || got < CHUNK) break

                // pct is -1 when total is unknown, which buildNotification shows as an
                // indeterminate bar with the byte count.
                notifyProgress(fallbackTitle, if (total>0) (offset*100/total).toInt() else -1, offset, total)

                Downloads.save(this, task.copy(title = fallbackTitle), done = offset, total = total, status = Downloads.RUNNING)
            }

            out?.close(); out = null
            finishTarget(target, rawName)

            // The file counts as valid only from 102400 bytes up and with one of these extensions.
            // Since fileName gets audio/mp4 here, rawName ends in ".m4a" and the extension test
            // passes whenever the target was opened.
            val ok = offset >= 100L * 1024 && (rawName.endsWith(".m4a") || rawName.endsWith(".webm") || rawName.endsWith(".opus") || rawName.endsWith(".mp4") || rawName.endsWith(".mp3"))
            if (ok) {
                Log.i(TAG, "скачивание с сервера: собрано $offset байт — «$rawName»")
                Downloads.save(this, task.copy(title = finalName), done = offset, total = offset, status = Downloads.DONE)
                onTitle(finalName)
                return Pair(finalName, rawName)
            } else {
                Log.w(TAG, "скачивание с сервера: файл негоден — $offset байт, «$rawName»")
                deleteTarget(target)
                Downloads.save(this, task.copy(title = fallbackTitle), done = 0, total = 0, status = "ошибка: файл не скачался ($offset байт)")
                notifyError(task.title.ifBlank { "музыка" }, "Файл не скачался, попробуйте другой ролик")
                return null
            }
        } catch (e: Exception) {
            Log.w(TAG, "скачивание с сервера: попытка не удалась — ${e.message}")
            // Недокачанный файл не оставляем в медиатеке.
            runCatching { out?.close() }
            deleteTarget(target)
            return null
        }
    }

    /**
     * Limit on "not ready yet" rounds for both server strategies, each round sleeping about 3 s.
     */
    private val prepareTries = 200
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Retries exactly once whenever the first attempt returns null, which covers exceptions,
     * timeouts and empty bodies. So each status poll can take up to two requests.
     */
    private fun httpPostJson(urlStr: String, body: String): JSONObject? {
        val first = httpPostOnce(urlStr, body)
        if (first != null) return first
        Log.w(TAG, "запрос к серверу: повтор после таймаута — $urlStr")
        return httpPostOnce(urlStr, body)
    }

    /**
     * Non-2xx responses with a JSON body are still parsed and returned, so callers can read fields
     * like "error" from a refusal. Exceptions, including invalid JSON, are logged and become null.
     */
    private fun httpPostOnce(urlStr: String, body: String): JSONObject? = runCatching {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 12_000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("User-Agent", UA)
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // errorStream can be null, and then txt is empty and the result is null.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val txt = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        conn.disconnect()
        if (txt.isBlank()) null else JSONObject(txt)
    }.onFailure { Log.w(TAG, "запрос к серверу не прошёл: $urlStr — ${it.message}") }.getOrNull()

    /**
     * GET version of the same read-and-parse pattern. Failures become null without a log line.
     */
    private fun httpGetJson(urlStr: String): JSONObject? = runCatching {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 20_000
            setRequestProperty("User-Agent", UA)
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val txt = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        conn.disconnect()
        if (txt.isBlank()) null else JSONObject(txt)
    }.getOrNull()

    /**
     * Thrown after the read loop stops because of cancelled, so the code that finalizes the file
     * is skipped and the catch block cleans up.
     */
    private class CancelledByUser : Exception("отменено человеком")

    /**
     * Streams t.url directly into storage on the worker thread, updating the notification and the
     * Downloads record about every 700 ms. It ends as DONE, CANCELLED or an "ошибка:" status,
     * deletes partial files and always stops the service.
     */
    private fun startDownload(t: DownloadTask) {
        current = t
        Downloads.save(this, t, done = 0, total = 0, status = Downloads.RUNNING)
        pool.execute {
            var target: Any? = null
            var out: OutputStream? = null
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(t.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 20_000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", UA)
                    setRequestProperty("Accept", "*/*")
                    // Requests the full range from byte 0 with identity encoding, so the body is
                    // the raw bytes and Content-Length can be compared with the bytes written.
                    setRequestProperty("Range", "bytes=0-")
                    setRequestProperty("Accept-Encoding", "identity")
                    setRequestProperty("Origin", "https://m.youtube.com")
                    setRequestProperty("Referer", "https://m.youtube.com/")
                }
                activeConn = conn
                val code = conn.responseCode
                if (code !in 200..299) throw IOException("сервер ответил $code")

                val len = conn.contentLengthLong
                // A missing or zero Content-Length gives -1, and progress then shows only the byte
                // count.
                val total = if (len > 0) len else -1L
                val name = fileName(t.title, t.mime)
                val op = openTarget(name, t.mime)
                target = op.first
                out = op.second

                val buf = ByteArray(64 * 1024)
                var done = 0L
                var lastReport = 0L
                conn.inputStream.use { inp ->
                    var n: Int
                    while (!cancelled) {
                        n = inp.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        if (now - lastReport > 700) {
                            // Example: 6 MiB done of 24 MiB gives pct 25. With an unknown total,
                            // pct is -1.
                            val pct = if (total > 0) (done * 100 / total).toInt() else -1
                            notifyProgress(t.title, pct, done, total)
                            Downloads.save(this, t, done, total, status = Downloads.RUNNING)
                            lastReport = now
                        }
                    }
                }
                // The loop exits quietly on cancel, so the exception is what moves control into
                // the cancel branch.
                if (cancelled) throw CancelledByUser()

                out.flush()
                out.close()
                out = null
                finishTarget(target, name)
                Downloads.save(this, t, done, total, status = Downloads.DONE)
                notifyDone(t.title, name)
                Log.i(TAG, "скачивание: готово «$name», $done байт")
            } catch (e: Exception) {
                // cancelled is also checked because a disconnect from ACTION_CANCEL makes the read
                // throw an IOException, not CancelledByUser.
                if (cancelled || e is CancelledByUser) {
                    runCatching { out?.close() }
                    deleteTarget(target)
                    Downloads.save(this, t, done = 0, total = 0, status = Downloads.CANCELLED)
                    notifyCancelled(t.title)
                    Log.i(TAG, "скачивание: отменено человеком")
                } else {
                    Log.w(TAG, "скачивание не удалось: ${e.message}")
                    runCatching { out?.close() }
                    deleteTarget(target)
                    Downloads.save(this, t, done = 0, total = 0, status = "ошибка: ${e.message}")
                    notifyError(t.title, e.message ?: "не удалось")
                }
            } finally {
                // disconnect is wrapped because conn may already be disconnected by ACTION_CANCEL,
                // or was never opened if URL parsing failed.
                runCatching { conn?.disconnect() }
                activeConn = null
                current = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * Accepts whatever openTarget returned: a MediaStore Uri row or a File. null and other types
     * do nothing, and failures are swallowed so cleanup never throws.
     */
    private fun deleteTarget(target: Any?) {
        runCatching {
            (target as? Uri)?.let { contentResolver.delete(it, null, null) }
        }
        runCatching {
            (target as? File)?.takeIf { it.exists() }?.delete()
        }
    }

    /** Открывает файл: аудио — в медиатеку музыки, видео — в Downloads
     * (до Android 10 — в папку Music/RM Tube). Возвращает (дескриптор для
     * финализации, поток записи). */
    private fun openTarget(name: String, mime: String): Pair<Any, OutputStream> {
        // From Android 10 the file goes through MediaStore: video mimes into the Downloads
        // collection, everything else into the audio collection. Below that, a File is written
        // directly into a subfolder of the public Music directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isVideo = mime.startsWith("video", ignoreCase = true)
            val collection = if (isVideo) MediaStore.Downloads.EXTERNAL_CONTENT_URI
            else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE,
                    mime.ifBlank { "audio/mp4" })
                // IS_MUSIC = 1 marks the audio row as music so it is listed in music collections.
                if (!isVideo) put(MediaStore.Audio.Media.IS_MUSIC, 1)
            }
            val uri = contentResolver.insert(collection, values)
                ?: throw IOException("не удалось создать файл в Music")
            val raw = contentResolver.openOutputStream(uri)
                ?: throw IOException("не удалось открыть файл в Music")
            return uri to raw
        } else {
            // mkdirs is not checked. If the folder cannot be made, FileOutputStream throws and the
            // caller's catch handles it.
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "RM Tube"
            )
            if (!dir.exists()) dir.mkdirs()
            val f = File(dir, name)
            return f to FileOutputStream(f)
        }
    }

    /**
     * On Android 10+ it clears IS_PENDING on the Uri row, with any failure ignored. Older File
     * targets need no finishing, only the log line.
     */
    private fun finishTarget(target: Any?, name: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && target is Uri) {
            val v = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            runCatching { contentResolver.update(target, v, null, null) }
        }
        Log.i(TAG, "скачивание: файл готов — $name")
    }

    /**
     * The extension is chosen in order, so "video/webm" becomes ".mp4" because the video check
     * comes first. An unmatched mime, including a blank one, gives ".m4a".
     */
    private fun fileName(title: String, mime: String): String {
        val ext = when {
            mime.contains("video", true) -> ".mp4"
            mime.contains("webm", true) -> ".webm"
            mime.contains("ogg", true) || mime.contains("opus", true) -> ".opus"
            mime.contains("mpeg", true) -> ".mp3"
            else -> ".m4a"
        }
        // Characters not allowed in file names become spaces, runs of whitespace collapse, and
        // trailing dots and spaces are removed. The result is cut to 80 characters. For example
        // "a/b: c." with "audio/webm" becomes "a b c.webm". An empty result becomes "audio_" plus
        // a timestamp.
        val safe = title
            .replace(Regex("[\\\\/:*?\"<>|\\r\\n\\t]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trimEnd('.', ' ')
            .take(80)
            .ifBlank { "audio_${System.currentTimeMillis()}" }
        return safe + ext
    }

    // --- уведомления ----------------------------------------------------

    private fun channel(): String {
        // Called before every notification. Creating a channel with an existing id does not add a
        // second one, so repeated calls are harmless.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Скачивание музыки",
                NotificationManager.IMPORTANCE_LOW)
        )
        return CHANNEL
    }

    private fun buildNotification(title: String, pct: Int, indeterminate: Boolean,
                                  done: Long = 0): Notification {
        // Request codes 10, 11 and 12 keep the open, stop and done PendingIntents separate, so
        // FLAG_UPDATE_CURRENT on one does not replace another.
        val open = PendingIntent.getActivity(
            this, 10, Intent(this, DownloadsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The Stop action sends ACTION_CANCEL back to this service's onStartCommand.
        val cancelIntent = PendingIntent.getService(
            this, 11, Intent(this, DownloadService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val b = Notification.Builder(this, channel())
            .setContentTitle(title.take(60))
            .setContentText(
                when {
                    // Text is chosen in order: indeterminate first, then a percentage with no
                    // bytes yet (the server phase), then percentage plus size. An out-of-range pct
                    // such as -1 shows the size alone.
                    indeterminate -> "Готовим ссылку…"
                    done == 0L && pct >= 0 && pct <= 100 -> "Скачивается на сервере… $pct%"
                    pct >= 0 && pct <= 100 -> "Скачано $pct% · ${human(done)}"
                    else -> "Скачано ${human(done)}"
                }
            )
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "Стоп", cancelIntent).build())
            .setOngoing(true)
        if (!indeterminate) {
            // A negative pct shows an indeterminate bar at position 0. Otherwise the bar is filled
            // to pct of 100.
            b.setProgress(100, pct.coerceAtLeast(0), pct < 0)
        }
        return b.build()
    }

    /**
     * Reuses NOTIFY_ID, so each call replaces the foreground notification in place. total is
     * accepted but only pct and done reach the text.
     */
    private fun notifyProgress(title: String, pct: Int, done: Long, total: Long) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        runCatching {
            nm.notify(NOTIFY_ID, buildNotification(title, pct, indeterminate = false, done = done))
        }
    }

    /**
     * Uses NOTIFY_ID + 1, so stopForeground(STOP_FOREGROUND_REMOVE) in the worker's finally block
     * does not remove it. Tapping it opens DownloadsActivity and dismisses it.
     */
    private fun notifyDone(title: String, name: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val open = PendingIntent.getActivity(
            this, 12, Intent(this, DownloadsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = Notification.Builder(this, channel())
            .setContentTitle("Скачано: ${title.take(40)}")
            .setContentText("Файл «$name» лежит в папке Music/RM Tube")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        runCatching { nm.notify(NOTIFY_ID + 1, n) }
    }

    private fun notifyError(title: String, why: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val n = Notification.Builder(this, channel())
            .setContentTitle("Не удалось скачать: ${title.take(36)}")
            .setContentText(why)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setAutoCancel(true)
            .build()
        // A separate id (NOTIFY_ID + 2) keeps the error visible after the foreground notification
        // is removed.
        runCatching { nm.notify(NOTIFY_ID + 2, n) }
    }

    /**
     * Removes the progress notification first, then posts the cancel notice under its own id,
     * NOTIFY_ID + 3.
     */
    private fun notifyCancelled(title: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        runCatching { nm.cancel(NOTIFY_ID) }
        val n = Notification.Builder(this, channel())
            .setContentTitle("Скачивание отменено")
            .setContentText(title.take(60).ifBlank { "музыка" })
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .build()
        runCatching { nm.notify(NOTIFY_ID + 3, n) }
    }

    companion object {
        /** Размер для людей: Б, КБ, МБ. */
        fun human(b: Long): String = when {
            // Locale.US forces a dot decimal separator. For example 1572864 bytes gives "1.5 МБ"
            // and 2048 gives "2 КБ", with kilobytes in whole units.
            b >= 1024 * 1024 -> "%.1f МБ".format(Locale.US, b / 1048576.0)
            b >= 1024 -> "${b / 1024} КБ"
            else -> "$b Б"
        }

        private const val TAG = "ZensaNor"
        /**
         * Base id for this service's notifications. Offsets +1, +2 and +3 are used for done, error
         * and cancelled.
         */
        private const val NOTIFY_ID = 4101
        private const val CHANNEL = "rmtube_downloads"
        /** Основной и запасной адреса сервера. */
        const val DOMAIN_BASE = "http://203.0.113.10:2087"
        /**
         * Tried in serverDownload only when the first address gives no response at all.
         */
        const val FALLBACK_BASE = "http://203.0.113.10"
        const val ACTION_START = "com.zensanor.app.DOWNLOAD_START"
        /** Скачать через сервер. */
        const val ACTION_SERVER = "com.zensanor.app.DOWNLOAD_SERVER"
        const val ACTION_CANCEL = "com.zensanor.app.DOWNLOAD_CANCEL"
        const val EXTRA_URL = "url"
        const val EXTRA_MIME = "mime"
        const val EXTRA_TITLE = "title"
        const val EXTRA_VIDEO_URL = "video_url"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_SERVER = "server"
        const val EXTRA_ID = "job_id"
        /**
         * Sent as User-Agent on every request the service makes.
         */
        private const val UA =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36"
    }

}
