/*
 * Fetches the signed-in user's notifications from the server, keeps a display queue, a recent
 * list, an unread count and a set of already-seen ids in shared preferences, and shows queued
 * items as one card at a time. Network and delivery work runs on a single background executor.
 * showPending, the periodic pulse and onLogin call fetch, and fetch merges fresh unread items into
 * the queue under a lock. deliverNext then picks the first queued item not yet shown in this
 * process and opens a card on the UI thread. Confirming a card removes it from the queue, records
 * it as seen and posts a read mark, then delivers the next item. A 401 or 403 starts a
 * thirty-minute silence that every entry point checks, and clearAll raises an id boundary below
 * which stored items are hidden.
 */
package com.zensanor.app

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.Log

import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

/**
 * Личные уведомления: GET /api/v1/notifications, очередь показа в prefs,
 * на экране одна карточка за раз. Прочитанность отмечается на сервере
 * (POST /api/v1/notifications/read).
 */
object PersonalNotifications {

    private const val TAG = "ZensaNor"
    private const val PREFS = "zensanor"
    /**
     * Highest id ever received. Only items above it can become fresh in fetchLocked.
     */
    private const val KEY_LAST_ID = "pnotif_last_id"
    private const val KEY_QUEUE = "pnotif_queue"
    /**
     * JSON array of ids the user confirmed or consumed. An item the server still reports as unread
     * is never queued again while its id is in this list.
     */
    private const val KEY_SEEN = "pnotif_seen"

    /**
     * Used for both the connect and read timeouts, so a single attempt can block for roughly 8 s
     * plus 8 s.
     */
    private const val NET_TIMEOUT_MS = 8_000
    private const val ATTEMPTS = 2
    private const val RETRY_PAUSE_MS = 350L

    /** Мёртвая сессия: при 401/403 замолкаем на полчаса. */
    private const val SESSION_DEAD_MS = 30 * 60_000L

    /** Граница очистки: уведомления с id не выше неё не показываем. */
    private const val KEY_CLEARED_MAX = "pnotif_cleared_max"

    /**
     * Held only in memory, so it starts at 0 and the first fetch after process start is never
     * throttled.
     */
    @Volatile private var lastFetchAt = 0L
    /**
     * While the current time is below this, fetch, showPending and the pulse do nothing. Set on
     * 401/403 and reset by onLogin.
     */
    @Volatile private var sessionDeadUntil = 0L
    /** Последние полученные уведомления (для списка в UI). */
    private const val KEY_RECENT = "pnotif_recent"

    /** unread сервера на последнем завершённом fetch. */
    private const val KEY_UNREAD = "pnotif_unread"

    /** Момент последнего завершённого запроса к серверу. */
    private const val KEY_FETCH_TS = "pnotif_fetch_ts"

    /**
     * Only the first 20 items of each response are kept for the UI list.
     */
    private const val RECENT_MAX = 20
    /**
     * rememberSeen keeps only the newest 300 seen ids.
     */
    private const val SEEN_MAX = 300

    private val main = Handler(Looper.getMainLooper())

    /** UI-перерисовка после смены кеша. Один слушатель. */
    private var uiListener: (() -> Unit)? = null

    /**
     * True from a successful showCard until the dialog's dismiss listener runs. deliverNext checks
     * it so cards never stack.
     */
    @Volatile private var cardOpen = false

    /**
     * The pulse reads the activity through this reference. Once the activity is collected, the
     * next tick stops the pulse.
     */
    private var pulseActivity: WeakReference<Activity>? = null
    private var pulseRunning = false

    /**
     * itemOf guarantees id > 0. createdAt is in seconds, because showCard multiplies it by 1000
     * before formatting.
     */
    data class Item(
        val id: Int,
        val title: String,
        val text: String,
        val link: String,
        val createdAt: Long,
        val read: Boolean,
    )

    // ── Публичный API ─────────────────────────────────────────────────────

    /**
     * Запрос к серверу: вернёт свежий список и обновит кеш UI.
     * force → игнорируем троттлинг. null: мёртвая сессия, не залогинен,
     * ошибка запроса. Без force в окне троттлинга или пока идёт другой
     * запрос — возвращаем кешированный список.
     */
    fun fetch(ctx: Context, force: Boolean): List<Item>? {
        /**
         * The dead-session and login checks come before throttling, so they return null rather
         * than the cached list.
         */
        if (System.currentTimeMillis() < sessionDeadUntil) return null
        if (!Account.isLoggedIn(ctx)) return null
        val now = System.currentTimeMillis()
        /**
         * Example: a non-forced call 10 s after the last success (10_000 < 15_000) returns the
         * cached recent list with no network call.
         */
        if (!force && now - lastFetchAt < THROTTLE_MS) {
            return recent(ctx)
        }
        /**
         * If a fetch is already in progress, the caller gets the cached list instead of blocking
         * on the lock.
         */
        if (fetching) return recent(ctx)
        fetching = true
        try {
            // The lock serialises the read-merge-write of the queue and cache keys.
            return synchronized(lock) { fetchLocked(ctx) }
        } catch (e: Throwable) {
            Log.w(TAG, "личные уведомления: запрос не удался: ${e.message}")
            return null
        } finally {
            // Cleared even when the request throws, so later calls are not stuck returning the
            // cache.
            fetching = false
        }
    }

    @Volatile private var fetching = false

    private fun fetchLocked(ctx: Context): List<Item>? {
        // A null response leaves every stored key and lastFetchAt unchanged.
        val resp = requestLatest(ctx) ?: run {
            // Во время мёртвой сессии не шумим в лог.
            if (System.currentTimeMillis() >= sessionDeadUntil) {
                Log.i(TAG, "личные уведомления: сервер не ответил (тихо)")
            }
            return null
        }
        val prefs = prefs(ctx)
        val items = parseItems(resp)
        // Если сервер не прислал unread — считаем по read-флагам.
        val unreadFromServer = resp.optInt("unread", items.count { !it.read })
        val lastSeen = prefs.getInt(KEY_LAST_ID, 0)

        val queue = readQueue(ctx)

        val queuedIds = queue.map { it.id }.toSet()
        val seenIds = readIds(prefs.getString(KEY_SEEN, "[]"))
        // Новые непрочитанные, которых ещё нет в очереди и не видели.
        val fresh = items.filter {
            // Example: lastSeen 40, queue holds 41, response has 41, 42 (read) and 43 → only 43 is
            // fresh.
            it.id > lastSeen && !it.read &&
                it.id !in queuedIds && it.id !in seenIds
        }
        // Очередь + свежие без дублей; храним последние QUEUE_MAX по id.
        val newQueue = (queue + fresh)
            .distinctBy { it.id }
            .sortedBy { it.id }
            .takeLast(QUEUE_MAX)

        // The queue is queue+fresh, deduplicated by id, sorted ascending and cut to the QUEUE_MAX
        // highest ids. All keys go through one editor so they change together. KEY_LAST_ID only
        // grows: lastSeen 50 with a response max of 45 keeps 50.
        prefs.edit()
            .putInt(KEY_LAST_ID, maxOf(lastSeen, items.maxOfOrNull { it.id } ?: lastSeen))
            .putString(KEY_QUEUE, queueJson(newQueue))
            .putString(KEY_RECENT, queueJson(items.take(RECENT_MAX)))
            .putInt(KEY_UNREAD, unreadFromServer)
            .putLong(KEY_FETCH_TS, System.currentTimeMillis())
            .apply()
        // Set only after success, so a failed request can be retried immediately without waiting
        // out the throttle.
        lastFetchAt = System.currentTimeMillis()
        notifyUiChanged()
        if (fresh.isNotEmpty()) {
            Log.i(TAG, "личные уведомления: новых ${fresh.size}, в очереди ${newQueue.size}")
            AppLog.add("notify", "личные уведомления: новых ${fresh.size}, " +
                "в очереди ${newQueue.size}")
        }
        // Lets the next 401/403 log its message once again.
        sessionDeadLogged = false
        // Returns the whole parsed response, not just the fresh items.
        return items
    }

    /**
     * GET /api/v1/notifications: до трёх адресов сервера, по ATTEMPTS попыток
     * на каждый. null — нет токена, сессия отклонена или все попытки неудачны.
     */
    private fun requestLatest(ctx: Context): JSONObject? {
        val token = Account.token(ctx)
        // Without a token no base is tried.
        if (token.isBlank()) return null
        // Bases are tried in the order Account.bases returns them, at most three. The first base
        // that answers ok wins.
        for (base in Account.bases(ctx).take(3)) {
            for (attempt in 1..ATTEMPTS) {
            var conn: HttpURLConnection? = null
            try {
                // since_id=0 asks for the full list every time. Freshness is decided locally from
                // KEY_LAST_ID, the queue and the seen ids.
                conn = (URL("$base/api/v1/notifications?since_id=0")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = NET_TIMEOUT_MS
                    readTimeout = NET_TIMEOUT_MS
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Cache-Control", "no-store")
                    setRequestProperty("X-RM-Token", token)
                }
                val code = conn.responseCode
                // A rejected session ends the whole request at once, without trying the remaining
                // bases.
                if (code == 401 || code == 403) {
                    // Тихий сброс: UI не трогаем, на полчаса замолкаем.
                    sessionDeadUntil = System.currentTimeMillis() + SESSION_DEAD_MS
                    if (!sessionDeadLogged) {
                        sessionDeadLogged = true
                        Log.i(TAG, "личные уведомления: сессия не подтверждена ($code) — " +
                            "тихий сброс: пульс снят на 30 мин, UI не трогаю")
                    }
                    return null
                }
                // A non-2xx code counts as a failed attempt: the loop falls through to the pause
                // and the next attempt.
                if (code !in 200..299) {
                    Log.i(TAG, "личные уведомления: HTTP $code (попытка $attempt)")
                } else {
                    // A null input stream ends the whole request with null rather than moving to
                    // the next attempt.
                    val body = conn.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                        ?: return null
                    val parsed = JSONObject(body)
                    // A 2xx response whose body lacks ok=true is treated like a failed attempt.
                    if (parsed.optBoolean("ok", false)) return parsed

                    Log.i(TAG, "личные уведомления: ответ ok=false")
                }
            } catch (e: Throwable) {
                Log.i(TAG, "личные уведомления: попытка $attempt/$ATTEMPTS: ${e.message}")
            } finally { runCatching { conn?.disconnect() } }
            // The pause comes only between the two attempts on one base. Moving to the next base
            // has no delay.
            runCatching { if (attempt < ATTEMPTS) Thread.sleep(RETRY_PAUSE_MS) }
            }
        }
        return null
    }

    /**
     * Makes the session-rejected message appear once per dead period rather than on every request.
     */
    @Volatile private var sessionDeadLogged = false

    /**
     * Обновляет очередь с сервера и показывает одно уведомление из неё,
     * ещё не показанное в этом процессе.
     */
    fun showPending(activity: Activity, why: String) {
        // Both checks run on the caller's thread, so a rejected call never reaches the executor.
        if (!Account.isLoggedIn(activity)) return
        if (System.currentTimeMillis() < sessionDeadUntil) return
        val ref = WeakReference(activity)
        // The single-thread pool runs the fetch and then the delivery in order, after any tasks
        // queued earlier.
        pool.execute {
            try {
                // force=true skips the throttle, but fetch still returns the cache while another
                // fetch is running.
                fetch(activity, true)
            } catch (e: Throwable) {
                // fetch сам глотает ошибки, страховка на Error.
            }
            // Runs even when fetch failed, so an already stored queue can still be shown offline.
            deliverNext(ref, why)
        }
    }

    /** Показывает первое из очереди, не показанное этим процессом. */
    private fun deliverNext(ref: WeakReference<Activity>, why: String) {
        // If the activity is gone, nothing is shown. The queue stays intact for the next call.
        val activity = ref.get() ?: return
        val queue = readQueue(activity)
        val head = queue.firstOrNull { it.id !in shownThisRun } ?: run {
            Log.i(TAG, "личные уведомления: показывать нечего ($why)")
            return
        }
        // Example: with a queue of 4 and one already shown this run, the head is the first unshown
        // item and extra = 3 - 1 = 2.
        val extra = queue.count { it.id !in shownThisRun } - 1
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            // Одна карточка за раз; cardOpen снимается в OnDismissListener.
            if (cardOpen) {
                Log.i(TAG, "личные уведомления: карточка уже открыта ($why)")
                return@runOnUiThread
            }
            // The id is recorded only when the card really opened, so a failed show is retried on
            // the next delivery.
            if (showCard(activity, head, extra, why)) {
                shownThisRun.add(head.id)
            }
        }
    }

    private fun showCard(
        activity: Activity,
        head: Item,
        extra: Int,
        why: String,
    ): Boolean {
        // The date string stays empty when the item has no timestamp.
        val created = if (head.createdAt > 0) {
            DateFormat.format("dd.MM.yyyy HH:mm", head.createdAt * 1000).toString()
        } else ""
        // Of splitLink's pair, the first value becomes the body text and the second is used as the
        // link only when the item has none.
        val split = NotifyCard.splitLink(
            head.text.ifBlank { "(без текста)" })
        val body = buildString {
            // "Сообщение" is the title itemOf assigns to blank titles, so that default is not
            // printed as a heading.
            if (head.title.isNotBlank() && head.title != "Сообщение") {
                append(head.title).append("\n\n")
            }
            append(split.first)
            if (extra > 0) {
                append("\n\nЕщё сообщений: $extra")
            }
        }
        val link = head.link.ifBlank { split.second }
        // The host is passed only when the activity is a VpnActivity, otherwise null.
        val holder = (activity as? VpnActivity)?.notifCardHost()
        val handle = NotifyCard.show(
            activity, body, "УВЕДОМЛЕНИЯ", created, link,
            actions = listOf(
                NotifyCard.Action("ПОНЯТНО") {
                    // Removing from the queue and recording as seen happen locally first, so the
                    // item cannot be requeued even if the read mark fails on the server.
                    removeFromQueue(activity, head.id)
                    rememberSeen(activity, head.id)
                    markRead(activity, listOf(head.id))
                    // После короткой паузы — следующая карточка из очереди.
                    main.postDelayed({
                        // Each follow-up delivery goes through the pool and a fresh weak
                        // reference, like showPending.
                        val ref = WeakReference(activity)
                        pool.execute { deliverNext(ref, "$why, следующее") }
                    }, 350L)
                },
            ),
            host = holder,
        )
        // Returning false keeps the item unmarked in shownThisRun and cardOpen false.
        if (handle == null) {
            Log.w(TAG, "личные уведомления: карточка не показана ($why)")
            return false
        }
        cardOpen = true
        // If the listener cannot be attached, cardOpen stays true and blocks further cards.
        runCatching { handle.dialog.setOnDismissListener { cardOpen = false } }
        AppLog.add(
            "notify",
            "показано личное уведомление #${head.id}: ${head.title} ($why)",
        )
        return true
    }

    /**
     * The server call, unread adjustment and recent-list update all run on the pool. Example:
     * unread 5 and marked 2 gives 3, and a marked value above the stored count clamps to 0.
     */
    fun markRead(ctx: Context, ids: List<Int>) {
        if (ids.isEmpty()) return
        // The task keeps only the application context, not the caller's activity.
        val appCtx = ctx.applicationContext
        pool.execute {
            val r = runCatching {
                Account.post(appCtx, "/api/v1/notifications/read",
                    mapOf("ids" to ids.joinToString(",")))
            }.getOrNull()
            // On failure nothing local changes, so the unread count and recent flags keep their
            // old values.
            if (r != null && r.optBoolean("ok", false)) {
                Log.i(TAG, "личные уведомления: прочитано ${r.optInt("marked", 0)}")
                bumpUnread(appCtx, -r.optInt("marked", 0))
                markRecentRead(appCtx, ids)
                notifyUiChanged()
            } else {
                Log.w(TAG, "личные уведомления: отметить прочитанными не удалось")
            }
        }
    }

    /** Показанные в UI: убрать из очереди, запомнить и отметить на сервере. */
    fun consumeShown(ctx: Context, ids: List<Int>) {
        // Unlike a card confirmation, this handles many ids at once and sends a single read
        // request for all of them.
        if (ids.isEmpty()) return
        removeFromQueue(ctx, ids.toSet())
        rememberSeen(ctx, ids)
        markRead(ctx, ids)
    }

    /** Подписка UI на обновления. */
    fun setUiListener(cb: (() -> Unit)?) { uiListener = cb }

    /**
     * Posting to the main looper lets pool threads trigger the listener safely. Exceptions from
     * the listener are swallowed.
     */
    private fun notifyUiChanged() {
        main.post {
            runCatching { uiListener?.invoke() }
        }
    }

    // ── Пульс ─────────────────────────────────────────────────────────────

    private const val PULSE_MS = 150_000L
    /**
     * Cap on stored queue length. fetchLocked keeps the highest ids.
     */
    private const val QUEUE_MAX = 20

    private const val THROTTLE_MS = 15_000L

    /**
     * A single thread means fetches, deliveries and read marks run one at a time in submission
     * order.
     */
    private val pool: ExecutorService = Executors.newSingleThreadExecutor()

    private val lock = Object()

    /** Уже показанные этим процессом id — переживают пересоздание активити. */
    private val shownThisRun = Collections.synchronizedSet(HashSet<Int>())

    /**
     * Reschedules itself before doing work, so the 150_000 ms (2.5 min) cadence continues whether
     * or not a card is shown.
     */
    private val pulse = object : Runnable {
        override fun run() {
            val act = pulseActivity?.get()
            // Stops for good when stopPulse cleared the flag or the activity was collected. Only
            // startPulse restarts it.
            if (!pulseRunning || act == null) {
                pulseRunning = false; return
            }
            main.postDelayed(this, PULSE_MS)
            val now = System.currentTimeMillis()
            if (now >= sessionDeadUntil) showPending(act, "пульс 2,5 мин")
        }
    }

    /**
     * Always updates the target activity, even when the pulse is already running. The first tick
     * comes after PULSE_MS, not immediately.
     */
    fun startPulse(activity: Activity) {
        pulseActivity = WeakReference(activity)
        if (pulseRunning) return
        pulseRunning = true
        // Removing pending callbacks first avoids two pulse chains running at once.
        main.removeCallbacks(pulse)
        main.postDelayed(pulse, PULSE_MS)
    }

    fun stopPulse(activity: Activity) {
        val current = pulseActivity?.get()
        // Only the registered activity, or any caller once that one is collected, can stop the
        // pulse. An older activity stopping after a newer one started has no effect.
        if (current != null && current !== activity) return
        pulseRunning = false
        pulseActivity = null
        main.removeCallbacks(pulse)
    }

    /** После входа: сбросить мёртвую сессию и сразу запросить уведомления. */
    fun onLogin(ctx: Context) {
        // Clearing the dead window first lets the forced fetch below reach the server at once.
        sessionDeadUntil = 0L
        sessionDeadLogged = false
        val appCtx = ctx.applicationContext
        pool.execute {
            runCatching { fetch(appCtx, true) }
        }
    }

    // ── Кеш на диске ──────────────────────────────────────────────────────

    fun recent(ctx: Context): List<Item> = prefs(ctx).getString(KEY_RECENT, "[]")
        ?.let { s ->
            val cleared = prefs(ctx).getInt(KEY_CLEARED_MAX, 0)
            // Corrupt JSON yields an empty list. Items at or below KEY_CLEARED_MAX are hidden:
            // with a boundary of 57, id 57 is dropped and id 58 is kept.
            try {
                val a = JSONArray(s)
                (0 until a.length()).mapNotNull { itemOf(a.optJSONObject(it)) }
                    .filter { it.id > cleared }
            } catch (e: Throwable) { emptyList() }
        } ?: emptyList()

    /** Очередь показа. */
    fun pending(ctx: Context): List<Item> = readQueue(ctx)

    /** Отбрасывает уведомления, убранные очисткой. */
    fun visible(ctx: Context, items: List<Item>): List<Item> {
        // Uses the same boundary rule as recent and readQueue, for lists obtained elsewhere.
        val cleared = prefs(ctx).getInt(KEY_CLEARED_MAX, 0)
        return items.filter { it.id > cleared }
    }

    /**
     * Last server value, lowered by markRead and set to 0 by clearAll.
     */
    fun unreadCount(ctx: Context): Int = prefs(ctx).getInt(KEY_UNREAD, 0)

    /**
     * Zero until the first successful fetch.
     */
    fun lastFetchTs(ctx: Context): Long = prefs(ctx).getLong(KEY_FETCH_TS, 0L)

    /**
     * Uses the application context, so any Context or Activity maps to the same preferences file.
     */
    private fun prefs(ctx: Context) = ctx.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Items at or below the clear boundary are filtered out here. Every writer that starts from
     * readQueue therefore also drops them from storage.
     */
    private fun readQueue(ctx: Context): List<Item> =
        prefs(ctx).getString(KEY_QUEUE, "[]")?.let { s ->
            val cleared = prefs(ctx).getInt(KEY_CLEARED_MAX, 0)
            try {
                val a = JSONArray(s)
                (0 until a.length()).mapNotNull { itemOf(a.optJSONObject(it)) }
                    .filter { it.id > cleared }
            } catch (e: Throwable) { emptyList() }
        } ?: emptyList()

    /** Очищает список и очередь, поднимает границу очистки и отмечает всё прочитанным. */
    fun clearAll(ctx: Context) {
        val appCtx = ctx.applicationContext
        val prefs = prefs(appCtx)
        val ids = (recent(appCtx) + readQueue(appCtx)).map { it.id }.distinct()
        // Example: KEY_LAST_ID 60 and stored max 58 give a boundary of 60, so ids up to 60 stay
        // hidden even if the server sends them again.
        val max = maxOf(prefs.getInt(KEY_LAST_ID, 0), ids.maxOrNull() ?: 0)
        prefs.edit()
            .putInt(KEY_CLEARED_MAX, max)
            .putString(KEY_QUEUE, "[]")
            .putString(KEY_RECENT, "[]")
            .putInt(KEY_UNREAD, 0)
            .apply()
        // Resetting this lets items above the boundary be shown again in this process.
        shownThisRun.clear()
        notifyUiChanged()
        // Read marks are requested only when something was actually removed.
        if (ids.isNotEmpty()) markRead(appCtx, ids)
        AppLog.add("notify", "очистка уведомлений: убрано ${ids.size}, граница id=$max")
    }

    private fun removeFromQueue(ctx: Context, id: Int) {
        removeFromQueue(ctx, setOf(id))
    }

    /**
     * Rewrites the queue without the given ids. Other entries keep their order. It runs on the
     * pool, after any fetch's read-merge-write of the queue, so a fetch cannot write them back.
     */
    private fun removeFromQueue(ctx: Context, ids: Set<Int>) {
        if (ids.isEmpty()) return
        pool.execute {
            val left = readQueue(ctx).filter { it.id !in ids }
            prefs(ctx).edit().putString(KEY_QUEUE, queueJson(left)).apply()
        }
    }

    private fun rememberSeen(ctx: Context, id: Int) {
        rememberSeen(ctx, listOf(id))
    }

    private fun rememberSeen(ctx: Context, ids: List<Int>) {
        if (ids.isEmpty()) return
        val prefs = prefs(ctx)
        // Example: 300 stored ids plus 2 new ones keep the newest 300, dropping the two oldest.
        val seen = (readIds(prefs.getString(KEY_SEEN, "[]")) + ids).distinct().takeLast(SEEN_MAX)
        prefs.edit().putString(KEY_SEEN, JSONArray(seen).toString()).apply()
    }

    private fun bumpUnread(ctx: Context, delta: Int) {
        val prefs = prefs(ctx)
        // Clamped so that read marks from several sources can never drive the count below 0.
        val value = (prefs.getInt(KEY_UNREAD, 0) + delta).coerceAtLeast(0)
        prefs.edit().putInt(KEY_UNREAD, value).apply()
    }

    private fun markRecentRead(ctx: Context, ids: List<Int>) {
        val set = ids.toSet()
        // Reads through recent, so items below the clear boundary are also dropped when the list
        // is saved back.
        val updated = recent(ctx).map { if (it.id in set) it.copy(read = true) else it }
        prefs(ctx).edit().putString(KEY_RECENT, queueJson(updated)).apply()
    }

    /**
     * Non-numeric or non-positive entries become 0 through optInt and are skipped. Corrupt JSON
     * gives an empty list.
     */
    private fun readIds(raw: String?): List<Int> = try {
        val a = JSONArray(raw ?: "[]")
        (0 until a.length()).mapNotNull { i -> a.optInt(i, 0).takeIf { it > 0 } }
    } catch (e: Throwable) { emptyList() }

    /**
     * Objects without a positive id are rejected. A missing link falls back to "url", and a blank
     * title to a default.
     */
    private fun itemOf(o: JSONObject?): Item? {
        if (o == null) return null
        val id = o.optInt("id", 0)
        if (id <= 0) return null
        val title = o.optString("title").ifBlank { "Сообщение" }
        val text = o.optString("text")
        val link = o.optString("link").ifBlank { o.optString("url") }
        // "ts" is preferred. "created_at" is read only when "ts" is absent, with 0 as the last
        // fallback.
        val createdAt = o.optLong("ts", o.optLong("created_at", 0L))
        val read = o.optBoolean("read", false)
        return Item(id, title, text, link, createdAt, read)
    }

    /**
     * Writes the same keys itemOf reads, so stored items round-trip through readQueue and recent
     * unchanged.
     */
    private fun queueJson(items: List<Item>): String {
        val array = JSONArray()
        for (item in items) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("title", item.title)
            obj.put("text", item.text)
            obj.put("link", item.link)
            obj.put("ts", item.createdAt)
            obj.put("read", item.read)
            array.put(obj)
        }
        return array.toString()
    }

    /** Разбор ответа: массив "items", для старого сервера — "notifications". */
    fun parseItems(answer: JSONObject): List<Item> {
        // A response with neither array yields an empty list rather than an error.
        val array = answer.optJSONArray("items")
            ?: answer.optJSONArray("notifications")
            ?: JSONArray()
        return (0 until array.length()).mapNotNull { itemOf(array.optJSONObject(it)) }
    }
}
