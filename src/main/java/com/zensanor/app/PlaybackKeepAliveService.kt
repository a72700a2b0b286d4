/*
 * Keeps sound from a WebView page playing in the background through a foreground service that
 * holds a media session, a player notification with buttons, a partial CPU wake lock and a
 * high-performance Wi-Fi lock. Notification buttons arrive as intents in onStartCommand, and
 * media-session buttons arrive in the session callback. Both become JavaScript snippets that
 * sendJs runs in the page on the main thread. While the app window is hidden, a main-thread nudge
 * loop calls the page's __rmNudge hook once a second and checks the sleep timer. shutdown is the
 * single close path, and the closing flag makes repeat calls return at once.
 */
package com.zensanor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.webkit.WebView

class PlaybackKeepAliveService : Service() {
    private var session: MediaSession? = null
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null
    /**
     * Copied from lastTitle in onCreate and later set by onNowPlaying on the main thread; when
     * empty, "RM Tube" is shown as the title.
     */
    @Volatile private var nowTitle: String = ""
    /**
     * Selects the play/pause icon, the button label and the session state; starts as true until
     * onNowPlaying reports otherwise.
     */
    @Volatile private var nowPlaying: Boolean = true
    /**
     * Set by shutdown so that a second call returns immediately and a nudge tick stops without
     * rescheduling; reset to false in onCreate.
     */
    private var closing: Boolean = false

    /**
     * Records whether the "page unavailable" message has already been logged, so an outage is
     * logged once; cleared as soon as the page is reachable again.
     */
    internal var uiVisibleLogged: Boolean = false
    /**
     * Set when the page replies that another app is playing; while it is set, nudge ticks do not
     * call the page, and it clears on a tick where AudioManager reports no music.
     */
    @Volatile internal var foreignHold: Boolean = false

    /**
     * Both stay non-null while the nudge loop is scheduled; startNudge uses nudgeRunnable as its
     * guard, and stopNudge clears both.
     */
    private var nudgeHandler: Handler? = null
    private var nudgeRunnable: Runnable? = null

    /**
     * Acts only on the first video element and only when the state differs, so repeating the call
     * has no effect.
     */
    private val JS_PLAY = "(function(){var v=document.querySelector('video');if(v&&v.paused)v.play();})();"
    private val JS_PAUSE = "(function(){var v=document.querySelector('video');if(v&&!v.paused)v.pause();})();"
    /**
     * Pauses every video, removes its src and calls load() so the element drops its media, then
     * calls the page's __rmUserPause hook if it exists; returns a count string or an error text.
     */
    private val JS_STOP_ALL = "(function(){try{var vs=document.querySelectorAll('video');for(var i=0;i<vs.length;i++){try{vs[i].pause();}catch(e){}try{vs[i].removeAttribute('src');vs[i].load();}catch(e){}}try{if(typeof window.__rmUserPause==='function')window.__rmUserPause();}catch(e){}return 'остановлено видео: '+vs.length;}catch(e){return 'err '+e;}})();"
    /**
     * Returns the hook's own result, or a not-ready text when the page has not defined
     * __rmUserPause.
     */
    private val JS_USER_PAUSE = "(function(){try{if(typeof window.__rmUserPause==='function')return window.__rmUserPause();return 'страница не готова';}catch(e){return 'err';}})();"
    /**
     * Calls the page's user-play or user-pause hook before play() or pause(), so the page can tell
     * a user toggle from its own state changes; does nothing when there is no video.
     */
    private val JS_TOGGLE_WITH_MARK = "(function(){var v=document.querySelector('video');if(!v)return;if(v.paused){if(typeof window.__rmUserPlay==='function')window.__rmUserPlay();v.play();}else{if(typeof window.__rmUserPause==='function')window.__rmUserPause();v.pause();}})();"
    /**
     * Only an opening fragment: it defines rmClickLabel but leaves the try block and the function
     * open, and JS_NEXT and JS_PREV append the rest. rmClickLabel scans buttons, links and
     * role=button elements, lowercases each element's aria-label or title, and clicks the first
     * element whose label contains any of the given words.
     */
    private val CLICK_BY_LABEL = "(function(){try{var rmClickLabel=function(words){var els=document.querySelectorAll('button,a,[role=button]');for(var i=0;i<els.length;i++){var el=els[i];var al=String((el.getAttribute&&(el.getAttribute('aria-label')||el.getAttribute('title')))||'').toLowerCase();if(!al)continue;for(var w=0;w<words.length;w++){if(al.indexOf(words[w])>=0){el.click();return 'нажал: '+words[w];}}}return 'кнопка не найдена';};"

    /**
     * Tries three ways in order and returns after the first that works: the player's nextVideo()
     * on #movie_player or .html5-video-player, then the .ytp-next-button click, then a label
     * search.
     */
    private val JS_NEXT = CLICK_BY_LABEL + "var mp=document.querySelector('#movie_player')||document.querySelector('.html5-video-player');if(mp&&typeof mp.nextVideo==='function'){try{mp.nextVideo();return 'вызвал nextVideo()';}catch(e){}}var b=document.querySelector('.ytp-next-button');if(b){b.click();return 'нажал .ytp-next-button';}return rmClickLabel(['следующее','next','далее']);}catch(e){return 'ошибка '+e;}})();"
    /**
     * Uses the same three-step order as JS_NEXT, with previousVideo(), .ytp-prev-button and the
     * previous-words label search.
     */
    private val JS_PREV = CLICK_BY_LABEL + "var mp=document.querySelector('#movie_player')||document.querySelector('.html5-video-player');if(mp&&typeof mp.previousVideo==='function'){try{mp.previousVideo();return 'вызвал previousVideo()';}catch(e){}}var b=document.querySelector('.ytp-prev-button');if(b){b.click();return 'нажал .ytp-prev-button';}return rmClickLabel(['предыдущее','previous','назад']);}catch(e){return 'ошибка '+e;}})();"

    /**
     * The channel must exist before any notification is built, and the session must exist before
     * notification() so that MediaStyle gets its token. If notification() throws, the fallback
     * branch repeats the shared setup and returns early.
     */
    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        // Restores values reported through onNowPlaying while no service was running, so a new
        // instance shows the current title.
        nowTitle = lastTitle; nowPlaying = lastPlaying
        createChannel()
        startSession()
        val n = runCatching { notification() }.getOrNull() ?: run {
            // In this branch foregroundReady stays false if even the minimal notification cannot
            // start the foreground state.
            foregroundReady = runCatching {
                startForeground(NOTIFY_ID, fallbackNotification())
            }.isSuccess
            // если и fallback не встал — переподнимемся при следующей команде
            running = true
            // Publishing the instance lets onNowPlaying and closePlayback reach this service.
            instance = this
            keepCpuAwake()
            closing = false
            taskRemoved = false
            startNudge()
            AppLog.add("playback", "фоновая служба запущена (медиасессия + уведомление-плеер)")
            return
        }
        // Two attempts are made in sequence: the full player notification first, then the minimal
        // one.
        var ok = runCatching { startForeground(NOTIFY_ID, n) }.isSuccess
        if (!ok) {
            // упали — пробуем сразу с минимальным уведомлением
            ok = runCatching { startForeground(NOTIFY_ID, fallbackNotification()) }.isSuccess
        }
        foregroundReady = ok
        running = true
        instance = this
        keepCpuAwake()
        closing = false
        taskRemoved = false
        startNudge()
        AppLog.add("playback", "фоновая служба запущена (медиасессия + уведомление-плеер)")
    }
    override fun onBind(intent: Intent?): IBinder? = null

    private fun startNudge() {
        // Prevents a second loop from starting if the loop is already scheduled.
        if (nudgeRunnable != null) return
        val h = Handler(Looper.getMainLooper())
        nudgeHandler = h
        val r = object : Runnable {
            override fun run() {
                checkSleepTimer()
                // The sleep timer may have closed the service in this tick: no nudge, no repost.
                if (closing) return
                // The page is left alone while the app window is visible; only hidden-window ticks
                // call __rmNudge.
                if (!uiVisible) {
                    val page = WebHolder.ref?.get()
                    if (page == null) {
                        if (!uiVisibleLogged) {
                            uiVisibleLogged = true
                            AppLog.add("playback", "нудж: окно YouTube недоступно")
                        }
                    } else {
                        uiVisibleLogged = false
                        // This flag is only passed to the page; foreignHold is set from the page's
                        // reply text, not from this flag.
                        val playingElsewhere = musicActive()
                        if (foreignHold && !playingElsewhere) {
                            foreignHold = false
                            AppLog.add("playback", "нудж: чужое воспроизведение закончилось — возвращаюсь к проверке (сам НЕ возобновляю: пауза помечена как не наша)")
                        }
                        if (!foreignHold) {
                            runCatching {
                                // evaluateJavascript delivers the result JSON-encoded, so replies
                                // are matched by substring. For example, a reply containing "skip"
                                // is logged with the first 90 characters of the page URL, while
                                // replies that match no substring are not logged.
                                page.evaluateJavascript(nudgeJs(playingElsewhere)) { raw ->
                                    val res = raw ?: ""
                                    if (res.contains("играет другое приложение")) {
                                        foreignHold = true
                                        AppLog.add("playback", "нудж: играет ДРУГОЕ приложение — не возобновляю и замолкаю (фокус ему, не нам)")
                                    } else if (res.contains("resumed") || res.contains("skip") || res.contains("err")) {
                                        val urlAfter = runCatching { page.url }.getOrNull() ?: ""
                                        Log.i("ZensaNor", "nudge: $res")
                                        AppLog.add("playback", "нудж: $res | страница: ${urlAfter.take(90)}")
                                    }
                                }
                            }
                        }
                    }
                }
                // The tick reschedules itself every 1000 ms after a first delay of 5000 ms. It
                // stops when stopNudge removes all callbacks from this handler, or when the sleep
                // timer shuts the service down inside a tick.
                h.postDelayed(this, 1000)
            }
        }
        nudgeRunnable = r
        // The first tick comes 5000 ms after start; the ones after it come every 1000 ms.
        h.postDelayed(r, 5000)
    }

    /**
     * Returns false when the audio service lookup throws.
     */
    internal fun musicActive(): Boolean {
        return runCatching {
            (getSystemService(Context.AUDIO_SERVICE) as AudioManager).isMusicActive
        }.getOrDefault(false)
    }

    /**
     * Both locks are non-reference-counted, so one release frees each lock. The wake lock times
     * out after 6 × 60 × 60 × 1000 = 21,600,000 ms (six hours). The Wi-Fi lock has no timeout and
     * is held until releaseAudioAndSession.
     */
    private fun keepCpuAwake() {
        runCatching {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZensaNor:playback")
            wake?.setReferenceCounted(false)
            wake?.acquire(6 * 60 * 60 * 1000L)
        }
        runCatching {
            val wm = getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ZensaNor:wifi")
            wifi?.setReferenceCounted(false)
            wifi?.acquire()
        }
    }

    private fun startSession() {
        // If any step throws, session stays null and notification() builds MediaStyle with a null
        // token.
        runCatching {
            val s = MediaSession(this, "RMtube")
            s.setCallback(object : MediaSession.Callback() {
                override fun onPlay() {
                    AppLog.add("playback", "кнопка плеера: играть (медиасессия)")
                    sendJs(JS_PLAY)
                }
                override fun onPause() {
                    AppLog.add("playback", "кнопка плеера: пауза (медиасессия)")
                    // Each sendJs call posts to the main looper, so the user-pause hook runs
                    // before the plain pause.
                    sendJs(JS_USER_PAUSE)
                    sendJs(JS_PAUSE)
                }
                override fun onSkipToNext() {
                    AppLog.add("playback", "кнопка плеера: следующее (медиасессия)")
                    sendJs(JS_NEXT)
                }
                override fun onSkipToPrevious() {
                    AppLog.add("playback", "кнопка плеера: предыдущее (медиасессия)")
                    sendJs(JS_PREV)
                }
                override fun onStop() {
                    AppLog.add("playback", "кнопка плеера: стоп (медиасессия)")
                    sendJs(JS_USER_PAUSE)
                    sendJs(JS_PAUSE)
                    // Stop from the session goes through stopSelf, so the cleanup happens in
                    // onDestroy rather than in shutdown.
                    stopSelf()
                }
            })
            s.setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, if (nowTitle.isNotEmpty()) nowTitle else "RM Tube")
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "YouTube")
                    .build()
            )
            // The initial state is always STATE_PLAYING with an unknown position;
            // refreshNotification later sets the state from nowPlaying.
            s.setPlaybackState(
                PlaybackState.Builder()
                    .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                    .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_STOP)
                    .build()
            )
            s.isActive = true
            session = s
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Любая команда службы (в том числе кнопки уведомления) сначала заново поднимает
        // foreground с актуальным уведомлением плеера: система требует startForeground
        // вскоре после startForegroundService.
        runCatching { startForeground(NOTIFY_ID, notification()) }
        // A null or unknown action does nothing beyond re-posting the notification.
        when (intent?.action) {
            ACTION_NEXT -> sendJs(JS_NEXT)
            ACTION_PREV -> sendJs(JS_PREV)
            ACTION_PLAY_PAUSE -> sendJs(JS_TOGGLE_WITH_MARK)
            // Returns before the logging step below, because shutdown writes its own log entry
            // with the reason.
            ACTION_STOP -> { shutdown("кнопка «Стоп» в уведомлении"); return START_NOT_STICKY }
        }
        // каждое нажатие кнопки плеера в уведомлении — попадает в диагностику
        if (intent?.action != null) AppLog.add("playback", "кнопка уведомления: action=${intent.action}")
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    // Полное закрытие по свайпу из «недавних».
    override fun onTaskRemoved(rootIntent: Intent?) {
        // The flag is set before shutdown runs; the next onCreate clears it.
        markTaskRemoved()
        AppLog.add("playback", "ЗАКРЫТИЕ ПРИЛОЖЕНИЯ: задача убрана из недавних (onTaskRemoved)")
        shutdown("задача убрана из недавних (onTaskRemoved)")
        super.onTaskRemoved(rootIntent)
    }

    /** Единое полное закрытие воспроизведения: (1) стоп звука в живом окне через JS_STOP_ALL,
     *  (2) глушим само окно: stopLoading + onPause + pauseTimers, (3) сессия/CPU/wifi/уведомление
     *  + stopSelf. Идемпотентно (closing). Вызывается при свайпе из «недавних», по кнопке «Стоп»
     *  в уведомлении, по таймеру сна и из closePlayback. */
    private fun shutdown(reason: String) {
        if (closing) return
        // The flag is set before any other step, so a sleep-timer tick or a button press arriving
        // during the close returns at once.
        closing = true
        // The loop is stopped first, so no tick can touch the page once it is being silenced.
        stopNudge()
        val page = WebHolder.ref?.get()
        if (page == null) {
            AppLog.add("playback", "звук останавливать нечем: окно YouTube уже недоступно")
        } else {
            // 1) Стоп звука в живом окне.
            runCatching { page.evaluateJavascript(JS_STOP_ALL, null) }.onFailure {
                AppLog.add("playback", "пауза страницы не ушла: ${it.message}")
            }
            // 2) Глушим само окно.
            runCatching { page.stopLoading() }
            runCatching { page.onPause() }
            // WebView.pauseTimers pauses JavaScript timers, layout and parsing for every WebView
            // in the process, not only this page.
            runCatching { page.pauseTimers() }
            AppLog.add("playback", "страница YouTube остановлена (пауза + stopLoading + onPause)")
        }
        releaseAudioAndSession()
        // The next stopSelf leads to onDestroy, which repeats the release and cancel steps;
        // runCatching, the isHeld checks and the null session keep that repeat without effect.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        // Прячем само уведомление с кнопками (иначе «Стоп» остаётся висеть). Повторный вызов идемпотентен.
        cancelNotification(this)
        AppLog.add("playback", "звук остановлен, служба и уведомление сняты: $reason")
        stopSelf()
    }

    private fun stopNudge() {
        // A null token removes every callback and message posted to this handler; sendJs posts
        // through its own handlers, so its posts are not affected.
        nudgeHandler?.removeCallbacksAndMessages(null)
        nudgeHandler = null
        nudgeRunnable = null
    }

    /** Снимаем сессию и замки CPU/wifi. Каждый шаг через runCatching, чтобы закрытие
     *  дошло до конца даже при сбое одного из них. */
    private fun releaseAudioAndSession() {
        runCatching { session?.isActive = false }
        runCatching { session?.release() }
        // Освобождаем замки, только если они удерживаются.
        runCatching { wake?.takeIf { it.isHeld }?.release() }
        runCatching { wifi?.takeIf { it.isHeld }?.release() }
        // Clearing the field makes a later call skip the session; the lock fields keep their
        // objects, and the isHeld checks guard them.
        session = null
    }

    private fun sendJs(script: String) {
        // The page is looked up when the post runs, not when it is queued, so a command sent
        // before the WebView exists is logged as not sent.
        Handler(Looper.getMainLooper()).post {
            val page = WebHolder.ref?.get()
            if (page == null) {
                AppLog.add("playback", "команда не ушла: окно YouTube недоступно")
                return@post
            }
            runCatching {
                page.evaluateJavascript(script) { result ->
                    AppLog.add("playback", "ответ страницы: ${result ?: "пусто"}")
                }
            }.onFailure { AppLog.add("playback", "команда не ушла: ${it.message}") }
        }
    }

    /** Таймер сна. Проверяется на каждом тике нуджа. */
    internal fun checkSleepTimer() {
        // A value of 0 under "sleep_until" means no timer is set. For example, with until = 1000
        // and a current time of 1500, the value is reset to 0 before shutdown, so later ticks and
        // new instances do not fire again.
        val prefs = getSharedPreferences("zensanor", MODE_PRIVATE)
        val until = prefs.getLong("sleep_until", 0L)
        if (until > 0 && System.currentTimeMillis() >= until) {
            prefs.edit().putLong("sleep_until", 0L).apply()
            AppLog.add("playback", "таймер сна: выключаем воспроизведение")
            shutdown("таймер сна")
        }
    }

    /**
     * Runs after shutdown, after stop(ctx) or after the session's Stop; it repeats the release
     * steps so that every path ends with the locks and notification removed.
     */
    override fun onDestroy() {
        stopNudge()
        releaseAudioAndSession()
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        cancelNotification(this)
        // The identity check keeps a newer instance registered if one was published first.
        if (instance === this) instance = null
        running = false
        foregroundReady = false
        AppLog.add("playback", "фоновая служба остановлена")
        super.onDestroy()
    }

    private fun createChannel() {
        // IMPORTANCE_LOW posts without sound; creating a channel whose id already exists does not
        // create a duplicate.
        val channel = NotificationChannel(CHANNEL, "Воспроизведение", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    // Минимальное уведомление без MediaStyle и без кнопок: запасной вариант, если полное
    // уведомление не собралось или startForeground с ним не прошёл.
    private fun fallbackNotification(): Notification {
        return Notification.Builder(this, CHANNEL)
            .setContentTitle(if (nowTitle.isNotEmpty()) nowTitle else "RM Tube")
            .setContentText("RM Tube — воспроизведение")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .build()
    }

    private fun notification(): Notification {
        // Tapping the notification body opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent platform levels.
        val openIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val title = if (nowTitle.isNotEmpty()) nowTitle else "RM Tube"
        val state = if (nowPlaying) "Играет" else "Пауза"
        // The button shows the opposite of the current state: while playing it shows the pause
        // icon and the "Пауза" label.
        val playIcon = if (nowPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val playDesc = if (nowPlaying) "Пауза" else "Играть"
        return Notification.Builder(this, CHANNEL)
            .setContentTitle(title)
            .setContentText("RM Tube — $state")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setStyle(Notification.MediaStyle().setMediaSession(session?.sessionToken).setShowActionsInCompactView(0, 1, 2))
            .addAction(action(android.R.drawable.ic_media_previous, "Предыдущее", 2, ACTION_PREV))
            .addAction(action(playIcon, playDesc, 3, ACTION_PLAY_PAUSE))
            .addAction(action(android.R.drawable.ic_media_next, "Следующее", 4, ACTION_NEXT))
            .addAction(action(android.R.drawable.ic_menu_close_clear_cancel, "Стоп", 5, ACTION_STOP))
            .setGroup(GROUP)
            // PUBLIC: иначе по умолчанию VISIBILITY_PRIVATE и на локскрине заголовок и кнопки скрыты.
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()
    }

    // Действие оформляем через Action.Builder с иконкой как Icon.
    private fun action(icon: Int, title: String, id: Int, act: String): Notification.Action =
        Notification.Action.Builder(Icon.createWithResource(this, icon), title, servicePending(id, act)).build()

    /**
     * The session metadata and playback state are updated on every call; the notification is
     * rebuilt only when titleChanged is true.
     */
    private fun refreshNotification(titleChanged: Boolean) {
        runCatching {
            session?.setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, if (nowTitle.isNotEmpty()) nowTitle else "RM Tube")
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "YouTube")
                    .build()
            )
            val state = if (nowPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
            session?.setPlaybackState(
                PlaybackState.Builder()
                    .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                    .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_STOP)
                    .build()
            )
            // Уведомление пересобираем только при смене ролика; смену Играет/Пауза
            // отражают метаданные и состояние медиасессии.
            if (titleChanged) {
                val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Posting with the same NOTIFY_ID replaces the visible notification instead of
                // adding a second one.
                mgr.notify(NOTIFY_ID, notification())
            }
        }
    }

    private fun servicePending(id: Int, action: String): PendingIntent = PendingIntent.getService(this, id, Intent(this, PlaybackKeepAliveService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    companion object {
        const val CHANNEL = "zensanor_playback"
        const val NOTIFY_ID = 4712
        const val GROUP = "rmtube_player"
        const val ACTION_PLAY_PAUSE = "com.zensanor.app.PLAYBACK_PLAY_PAUSE"
        const val ACTION_PREV = "com.zensanor.app.PLAYBACK_PREV"
        const val ACTION_NEXT = "com.zensanor.app.PLAYBACK_NEXT"
        const val ACTION_STOP = "com.zensanor.app.PLAYBACK_STOP"
        // These outlive any single service, so values reported before the service starts are
        // picked up by onCreate.
        @Volatile private var lastTitle: String = ""
        @Volatile private var lastPlaying: Boolean = true
        @Volatile private var instance: PlaybackKeepAliveService? = null
        // True from onCreate until onDestroy; start() skips its call while this is true.
        @Volatile var running: Boolean = false
            private set

        /** Видно ли окно приложения; пока видно, нудж страницу не трогает. */
        @Volatile var uiVisible: Boolean = true

        /** true, если startForeground при создании службы прошёл успешно. */
        @Volatile var foregroundReady: Boolean = false
            private set

        // Флаг «задача убрана из недавних»; сбрасывается при создании службы (onCreate).
        @Volatile var taskRemoved: Boolean = false
            private set

        fun markTaskRemoved() { taskRemoved = true }
        fun clearTaskRemoved() { taskRemoved = false }

        // Callable from any thread: the values are stored right away, and the instance is updated
        // on the main thread. The title is trimmed and cut to 120 characters, so "  Song  "
        // becomes "Song". If neither the title nor the state changed, the post returns without
        // touching the session.
        fun onNowPlaying(title: String, playing: Boolean) {
            val cleanTitle = title.trim().take(120)
            lastTitle = cleanTitle
            lastPlaying = playing
            Handler(Looper.getMainLooper()).post {
                // With no live service, the values wait in lastTitle and lastPlaying for the next
                // onCreate.
                val service = instance ?: return@post
                // Уведомление трогаем, только когда сменился ролик или состояние воспроизведения.
                val changed = service.nowTitle != cleanTitle
                val playingChanged = service.nowPlaying != playing
                if (!changed && !playingChanged) return@post
                service.nowTitle = cleanTitle
                service.nowPlaying = playing
                // Пишем в диагностику, какой ролик стал текущим.
                if (changed) {
                    AppLog.add("playback", "ролик в уведомлении: «$cleanTitle»")
                }
                service.refreshNotification(changed)
            }
        }
        fun start(ctx: Context) {
            // running becomes true only in onCreate, so two calls made before creation both start
            // the service; the second call only delivers another onStartCommand.
            if (running) return
            runCatching { ctx.startForegroundService(Intent(ctx, PlaybackKeepAliveService::class.java)) }
        }
        fun stop(ctx: Context) { runCatching { ctx.stopService(Intent(ctx, PlaybackKeepAliveService::class.java)) } }

        /** Полное закрытие звука/службы/уведомления, как кнопка «Стоп». Выполняется через живой
         *  инстанс службы; если службы нет — снимаем уведомление и саму службу. Причина пишется в диагностику. */
        fun closePlayback(ctx: Context, reason: String) {
            val svc = instance
            // A live instance closes through shutdown, which logs the given reason itself.
            if (svc != null) { svc.shutdown(reason); return }
            // Живой службы нет: снимаем службу и уведомление.
            AppLog.add("playback", "закрытие: живой службы нет — снимаю уведомление и службу")
            runCatching { ctx.stopService(Intent(ctx, PlaybackKeepAliveService::class.java)) }
            cancelNotification(ctx)
        }

        /** Снять уведомление плеера с экрана. */
        fun cancelNotification(ctx: Context) {
            runCatching { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFY_ID) }
        }

        // JS тика нуджа: передаёт странице, играет ли сейчас звук другого приложения.
        internal fun nudgeJs(hasForeignAudio: Boolean): String =
            "(function(){try{if(typeof window.__rmNudge!=='function')return 'skip: нет слежения за состоянием';return window.__rmNudge(" + (if (hasForeignAudio) "true" else "false") + ");}catch(e){return 'err ' + e;}})();"
    }
}
