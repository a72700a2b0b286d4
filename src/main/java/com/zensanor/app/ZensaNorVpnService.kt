/*
 * Runs a foreground Android VpnService that creates a TUN interface and starts the Xray core
 * through libXray on it. The core receives the TUN descriptor and a JSON config carrying a DNS
 * order chosen by live probes. onStartCommand and the system callbacks move every start, stop and
 * rebuild onto one "vpn-tunnel" handler thread. A main-looper watchdog polls the core every 10 s,
 * and a network callback reacts to Wi-Fi/cellular changes; both reuse lastConfig and go back
 * through startTunnel. State publishes running, status and error for other components, and the
 * companion object derives MTU, fragmentation spec and network kind from the "zensanor" shared
 * preferences.
 */
package com.zensanor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import libXray.DialerController
import libXray.LibXray
import org.json.JSONObject

/**
 * Tag for Log calls in this service; AppLog entries use their own "vpn" and "core" tags instead.
 */
private const val LOG = "ZensaNorVpn"

class ZensaNorVpnService : VpnService() {

    /**
     * TUN descriptor owned by the service; startTunnel, stopEverything and onDestroy close it and
     * set it to null before anything else can reuse it.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * Set by startTunnel, which first overwrites the file with the core config and then appends
     * the runXray response and core state.
     */
    private var logFile: File? = null
    /**
     * Counts protectFd callbacks over the service's lifetime and is never reset, so log sampling
     * continues across rebuilds.
     */
    private var protectCalls = 0
    // Сохранили конфиг, чтобы поднять туннель заново без вопросов (self-heal).
    @Volatile private var lastConfig: String? = null
    /**
     * Main-looper handler for the watchdog, network-change reactions and delayed notification
     * removal, so those steps run on one thread and read starting and lastAutoRestartAt in a fixed
     * order.
     */
    private val watchdogHandler = Handler(Looper.getMainLooper())
    // Старт, остановка и пересборка туннеля идут по очереди на своём потоке, не на главном.
    private val tunnelHandler = Handler(HandlerThread("vpn-tunnel").apply { start() }.looper)
    /**
     * Signature of the split-tunnel and MTU settings the current TUN was built with; startTunnel
     * compares it to decide whether a repeat start can be skipped.
     */
    private var builtSplitSig: String? = null
    /**
     * Set by onNetworkChanged so the next startTunnel rebuilds even when config and signature are
     * unchanged; startTunnel clears it once it passes its skip check.
     */
    private var forceRestart = false
    // Сколько проверок подряд ядро не отвечало
    private var missedChecks = 0
    // Время последнего автоперезапуска (защита от перезапуска-цикла)
    private var lastAutoRestartAt = 0L
    // Защита от перезапуска-цикла: не чаще 1 раза в AUTO_RESTART_COOLDOWN_MS.
    private val AUTO_RESTART_COOLDOWN_MS = 20_000L
    // Кулдаун пересборки по смене сети (Wi-Fi↔сотовая)
    private val NETWORK_RESTART_COOLDOWN_MS = 10_000L
    // Пауза перед реакцией: как только включаем отслеживание сети, Android
    // СРАЗУ выдаёт по каждой уже подключённой сети onAvailable. Это события
    // «существующие сети», не «смена».
    private val NET_SETTLE_MS = 5_000L
    // Сам watchdog каждые 10 секунд спрашивает ядро, живо ли оно
    private val watchdog = object : Runnable {
        // Example: two failed checks 10 s apart reach missedChecks=2. If the last automatic
        // restart was 12 s ago, since=12000 is below 20000, so the counter resets and two more
        // misses (another 20 s) are needed before the next attempt.
        override fun run() {
            // Skipped while startTunnel runs, so a core torn down for a rebuild is not counted as
            // a miss.
            if (State.running && lastConfig != null && !starting) {
                // A query that throws counts as alive, so only an explicit "not running" answer
                // adds a miss.
                val ok = runCatching { VpnCore.isRunning() }.getOrDefault(true)
                if (!ok) {
                    missedChecks++
                    Log.w(LOG, "ядро не отвечает (проверка $missedChecks)")
                    if (missedChecks >= 2) {
                        // lastAutoRestartAt is also set by network-triggered rebuilds, so a
                        // network rebuild postpones a watchdog restart for 20 s as well.
                        val since = System.currentTimeMillis() - lastAutoRestartAt
                        if (since < AUTO_RESTART_COOLDOWN_MS) {
                            Log.w(LOG, "перезапуск отложен: прошло ${since / 1000} с из ${AUTO_RESTART_COOLDOWN_MS / 1000} с (частые пересборки рвут связь)")
                            missedChecks = 0
                        } else {
                            missedChecks = 0
                            lastAutoRestartAt = System.currentTimeMillis()
                            Log.w(LOG, "перезапускаем ядро автоматически")
                            // The restart goes to the tunnel thread and rereads lastConfig there;
                            // if a stop runs first, lastConfig is null and nothing starts.
                            tunnelHandler.post { lastConfig?.let { startTunnel(it, false) } }
                        }
                    }
                } else {
                    missedChecks = 0
                }
            } else {
                missedChecks = 0
            }
            // The runnable reschedules itself in every branch. Only removeCallbacks in
            // stopEverything and onDestroy ends the chain, and startTunnel removes it before
            // posting again so only one chain exists.
            watchdogHandler.postDelayed(this, 10_000L)
        }
    }
    // Идёт ли сейчас startTunnel
    @Volatile private var starting = false

    /**
     * Process-wide volatile fields that other components read. This service writes running, status
     * and error; fail sets error, and stopEverything keeps an error status instead of replacing it
     * with "Отключено".
     */
    object State {
        @Volatile var running = false
        @Volatile var status = "Отключено"
        @Volatile var error: String? = null
        @Volatile var downloadMbps: Double = 0.0
        @Volatile var endpointLabel: String = ""
        @Volatile var pingMs: Long = -1
        @Volatile var location: String = ""
        @Volatile var exitIp: String = ""
        @Volatile var account: String = ""
    }

    // Колбэк слежения за сменой сети
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    // Когда включили слежение за сетью: onAvailable в первые NET_SETTLE_MS —
    // это перечисление уже подключённых сетей, а не настоящая смена.
    private var netWatchSince = 0L
    // Смена сети пришла во время пересборки — выполнить после её завершения
    private var pendingNetRestart = false

    // План DNS: список для tun, порядок для ядра и строка для журнала.
    private data class DnsPlan(val tun: List<String>, val core: List<String>, val journal: String)

    // Базовое время ожидания DNS-проб, мс
    private val DNS_PROBE_MS = 900

    /**
     * Start requests and null or unknown intents return START_STICKY, so after a kill the system
     * may redeliver a null intent, which the else branch handles.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return when (intent?.action) {
            ACTION_STOP -> {
                // Foreground notification first, wrapped so a failure there does not keep the stop
                // request from being queued.
                runCatching { startForegroundNotification("Отключаем VPN…") }
                tunnelHandler.post { stopEverything(); stopSelf() }
                START_NOT_STICKY
            }
            ACTION_START -> {
                runCatching { startForegroundNotification("Подключаем VPN…") }
                val cfg = intent.getStringExtra(EXTRA_CONFIG)
                if (cfg.isNullOrBlank()) {
                    // With no config, fail runs directly on the main thread and tears everything
                    // down.
                    fail("Конфиг не передан")
                } else {
                    tunnelHandler.post { startTunnel(cfg, intent.getBooleanExtra(EXTRA_LABEL, false)) }
                }
                START_STICKY
            }
            else -> {
                // Acts only if this process still holds lastConfig in memory, State.running is set
                // and the core reports not running.
                val cfg = lastConfig
                if (State.running && cfg != null && !VpnCore.isRunning()) {
                    Log.w(LOG, "служба перезапущена системой — поднимаем туннель")
                    tunnelHandler.post { startTunnel(cfg, false) }
                }
                START_STICKY
            }
        }
    }

    /**
     * Проверяет DNS-кандидатов и строит план: какие серверы отдать tun и в
     * каком порядке — ядру. Лучший рабочий сервер запоминается для текущего
     * типа сети и на следующем старте идёт первым.
     */
    private fun chooseDnsPlan(): DnsPlan {
        // Operator DNS servers shape the core order and the journal but are not probed here.
        val opDns = VpnCore.operatorDnsServers(this)
        val candidates = VpnCore.dnsCandidates(opDns)
        // Only plain candidates are probed and can end up in the TUN list.
        val plainCandidates = candidates.filter { it.plain }

        // Все кандидаты пробуются параллельно, каждый в своём потоке.
        val probes = ConcurrentHashMap<String, VpnCore.DnsAnswer>()
        // If thread start or join throws, probes stays partly filled; servers without an entry are
        // treated as NO_ANSWER.
        runCatching {
            val threads = plainCandidates.map { c ->
                Thread { probes[c.server] = VpnCore.probeDnsName(c.server) }
            }
            threads.forEach { it.start() }
            threads.forEach { it.join(DNS_PROBE_MS + 600L) }
        }
        // A thread still running after its join timeout has no entry yet and counts as NO_ANSWER.
        fun probeOf(s: String): VpnCore.DnsAnswer = probes[s] ?: VpnCore.DnsAnswer.NO_ANSWER
        val okServers = plainCandidates.filter { probeOf(it.server) == VpnCore.DnsAnswer.OK }.map { it.server }
        val nxServers = plainCandidates.filter { probeOf(it.server) == VpnCore.DnsAnswer.NXDOMAIN }.map { it.server }

        // Запомненный лучший сервер этой сети ставим первым, если он сейчас отвечает.
        val prefs = getSharedPreferences("zensanor", MODE_PRIVATE)
        // Key depends on the current network kind; see dnsMemKey.
        val storedBest = runCatching { prefs.getString(dnsMemKey(), "") ?: "" }.getOrDefault("")
        val effectiveOk = okServers.toMutableList()
        // Example: okServers [A, B] with storedBest B becomes [B, A]. If B did not answer this
        // time, the probe order stays.
        if (storedBest.isNotBlank() && effectiveOk.contains(storedBest)) {
            effectiveOk.remove(storedBest)
            effectiveOk.add(0, storedBest)
        }
        // Запоминаем текущего лучшего.
        if (effectiveOk.isNotEmpty() && storedBest != effectiveOk.first()) {
            prefs.edit().putString(dnsMemKey(), effectiveOk.first()).apply()
        }
        val ourOk = runCatching { prefs.getBoolean(ourDnsOkKey(), false) }.getOrDefault(false)
        // When the per-network flag is set, this fixed resolver is placed before every answering
        // server in the core order.
        val effectiveOkFinal = if (ourOk) (listOf("203.0.113.10") + effectiveOk) else effectiveOk
        // Порядок серверов для ядра.
        val coreServers = VpnCore.dnsPlanOrdered(opDns, effectiveOkFinal, nxServers)
        // Для tun: наш резолвер (если проверен), отвечающие, затем непроверенные;
        // без NXDOMAIN, с запасными серверами на крайний случай.
        val tunList = buildList {
            if (ourOk) add("203.0.113.10")
            addAll(effectiveOk)
            addAll(plainCandidates.filter { it.server !in okServers && it.server !in nxServers }.map { it.server })
        }.ifEmpty { plainCandidates.filter { c -> c.server !in nxServers }.map { it.server } }
            .ifEmpty { listOf("77.88.8.8", "77.88.8.1") }
        // distinct drops a repeat of the fixed resolver if it is also a candidate. Example: 1
        // fixed + 3 answering + 2 silent = 6 entries, of which the first 4 go to the TUN.
        val tun = tunList.distinct().take(4)

        // Строка для журнала.
        val opStr = if (opDns.isEmpty()) "нет" else opDns.joinToString(", ")
        val testStr = plainCandidates.joinToString("; ") { c ->
            val a = probeOf(c.server)
            val ans = when (a) {
                VpnCore.DnsAnswer.OK -> "резолвит m.youtube.com"
                VpnCore.DnsAnswer.NXDOMAIN -> "NXDOMAIN на m.youtube.com — в конец"
                VpnCore.DnsAnswer.NO_ANSWER -> "нет ответа"
            }
            "${c.label} ${c.server}: $ans"
        }
        val coreFirst = coreServers.joinToString(" → ")
        val netKind = networkKindLabel()
        val memLine = "память сети $netKind: ${storedBest.ifBlank { "нет" }} → сейчас лучший: ${effectiveOk.firstOrNull() ?: "нет ответившего"}" +
            "; наш резолвер через туннель: ${if (ourOk) "доказан — первым" else "не доказан"}"
        val journal = "DNS (проверка по имени m.youtube.com): $testStr; оператора [$opStr]; $memLine; порядок ядра: $coreFirst"
        return DnsPlan(tun, coreServers, journal)
    }

    /**
     * Only an exact "Wi-Fi" result uses the Wi-Fi key; "Wi-Fi+сотовая" and "неизвестно" fall to
     * the cellular key.
     */
    private fun dnsMemKey(): String = if (networkKind(this) == KIND_WIFI) "dns_best_wifi" else "dns_best_cell"

    /**
     * Same Wi-Fi/cellular split as dnsMemKey.
     */
    private fun ourDnsOkKey(): String = if (networkKind(this) == KIND_WIFI) "our_dns_ok_wifi" else "our_dns_ok_cell"

    override fun onRevoke() {
        Log.w(LOG, "VPN отозван системой")
        // Queued on the tunnel thread so it runs after any start already in the queue, not in the
        // middle of one.
        tunnelHandler.post { stopEverything(); super.onRevoke() }
    }

    override fun onDestroy() {
        // Stops new network and watchdog triggers before the tunnel thread is told to quit.
        unregisterNetworkWatch()
        watchdogHandler.removeCallbacks(watchdog)
        // TUN и ядро уходят вместе со службой; перезапуск ниже поднимает их заново.
        tunnelHandler.post { runCatching { VpnCore.stop() }; runCatching { tun?.close() }; tun = null }
        tunnelHandler.looper.quitSafely()
        // State.running is still true only when stopEverything has not run, so an explicit stop or
        // failure does not schedule a restart.
        if (State.running) {
            // Считаем снятия службы за минуту: чем чаще, тем дольше пауза перед перезапуском.
            val p = getSharedPreferences("zensanor", MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // The window counts from the first kill in it. Example: kills at 0 s, 20 s, 40 s and
            // 50 s give kills=4 and a 10 s delay; a kill 70 s after the first starts a new window
            // at 1.
            val rolling = (p.getLong("svc_kills_from", 0L) != 0L) && (now - p.getLong("svc_kills_from", 0L) <= 60_000L)
            val kills = (if (rolling) p.getInt("svc_kills", 0) else 0) + 1
            p.edit().putInt("svc_kills", kills).putLong("svc_kills_from", if (rolling) p.getLong("svc_kills_from", 0L) else now).apply()
            // Thresholds: kills 1–3 restart at once, 4–7 after 10 s, 8 or more after 30 s.
            val delay = when {
                kills >= 8 -> 30_000L
                kills >= 4 -> 10_000L
                else -> 0L
            }
            Log.w(LOG, "служба уничтожена при активном туннеле (снятий за минуту: $kills) — перезапуск через ${delay / 1000} с")
            val cfg = lastConfig
            val start: () -> Unit = {
                val i = Intent(this, ZensaNorVpnService::class.java)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_CONFIG, cfg)
                runCatching { applicationContext.startForegroundService(i) }
            }
            // A fresh main-looper Handler, because watchdogHandler callbacks belong to the
            // instance being destroyed; the delayed start still runs while the process lives.
            if (delay == 0L) start() else Handler(Looper.getMainLooper()).postDelayed(start, delay)
        }
        super.onDestroy()
    }

    /**
     * Подписывается на смену сети (Wi-Fi ↔ сотовая), чтобы пересобрать
     * туннель на новой сети.
     */
    private fun registerNetworkWatch() {
        // Idempotent, so every successful startTunnel can call it; the existing callback and its
        // netWatchSince stay in place.
        if (netCallback != null) return
        runCatching {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // NOT_VPN keeps the service's own TUN network from triggering the callback when it is
            // established.
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = onNetworkChanged("появилась сеть")
                override fun onLost(network: Network) = onNetworkChanged("сеть пропала")
            }
            cm.registerNetworkCallback(req, cb)
            netCallback = cb
            // Marks the start of the settle window during which onAvailable calls only list
            // networks that already exist.
            netWatchSince = System.currentTimeMillis()
            AppLog.add("vpn", "слежение за сменой сети включено (Wi-Fi/сотовая)")
        }.onFailure {
            AppLog.add("vpn", "слежение за сменой сети не включилось: ${it.message}")
        }
    }

    private fun unregisterNetworkWatch() {
        val cb = netCallback ?: return
        // Cleared before unregistering, so a failing unregister still allows a later
        // registerNetworkWatch.
        netCallback = null
        runCatching {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
        }
    }

    /**
     * Реагирует на смену сети: пересобирает туннель по сохранённому конфигу,
     * если прошла пауза после включения слежения, есть интернет и не действует
     * кулдаун. Работа переносится из колбэка на главный поток.
     */
    private fun onNetworkChanged(reason: String) {
        // Cheap check on the callback thread; it is repeated after the post because a stop can
        // land in between.
        if (!State.running) return
        // Callbacks arrive on a ConnectivityManager thread; posting to the main looper serializes
        // this with the watchdog and the starting flag; the rebuild itself goes to the tunnel thread.
        watchdogHandler.post {
            if (!State.running) return@post
            // Сразу после включения слежения onAvailable приходит для каждой
            // уже подключённой сети — это не смена сети.
            val since = System.currentTimeMillis() - netWatchSince
            // Example: the callback is registered at t=0 and onAvailable fires at 300 ms, so
            // since=300 < 5000 and the event is ignored.
            if (since < NET_SETTLE_MS) {
                AppLog.add("vpn", "смена сети ($reason): сразу после включения слежения — это перечисление существующих сетей, пересборку не запускаю")
                return@post
            }
            // Если физически нет сети с интернетом — не пытаемся пересоздавать
            // ядро, ждём появления.
            if (!underlyingNetworkReady()) {
                AppLog.add("vpn", "смена сети ($reason): интернета нет — ждём появления сети")
                return@post
            }
            // Checked on the main looper; startTunnel consumes the flag in its finally block and
            // replays this method 500 ms later.
            if (starting) {
                // Пересборка уже идёт — запоминаем, что после неё нужна ещё одна.
                pendingNetRestart = true
                AppLog.add("vpn", "смена сети ($reason): предыдущая пересборка ещё идёт — в очередь")
                return@post
            }
            val since2 = System.currentTimeMillis() - lastAutoRestartAt
            // Shares lastAutoRestartAt with the watchdog but uses a 10 s window. Example: a
            // watchdog restart 6 s ago leaves since2=6000, so this change is dropped and not
            // queued.
            if (lastAutoRestartAt > 0 && since2 < NETWORK_RESTART_COOLDOWN_MS) {
                AppLog.add("vpn", "пересборка по смене сети отложена: прошло ${since2 / 1000} с из ${NETWORK_RESTART_COOLDOWN_MS / 1000} с (защита от карусели)")
                return@post
            }
            AppLog.add("vpn", "смена сети ($reason) — пересобираю туннель на лучшем профиле")
            lastAutoRestartAt = System.currentTimeMillis()
            // Without it, startTunnel would see the same config and signature and skip the
            // rebuild.
            forceRestart = true
            tunnelHandler.post { lastConfig?.let { startTunnel(it, false) } }
        }
    }

    /** Есть ли физически не-VPN сеть с доступом в интернет. */
    private fun underlyingNetworkReady(): Boolean = runCatching {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.any { n ->
            val c = cm.getNetworkCapabilities(n)
            c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }.getOrDefault(true) // при сомнении — не мешаем

    private fun vpnMtu(): Int = resolveMtu(this)

    private fun mtuModeLabel(): String = mtuModeLabel(this)

    private fun networkKindLabel(): String = networkKind(this)

    private fun startTunnel(configTemplate: String, @Suppress("UNUSED_PARAMETER") useSplitOld: Boolean) {
        val prefs = getSharedPreferences("zensanor", MODE_PRIVATE)

        val vpnMtu = vpnMtu()

        // Сигнатура раздельного туннелирования и MTU: если она изменилась,
        // уже поднятый туннель пересобирается с новыми настройками.
        val sig = (if (prefs.getBoolean("split_on", false)) "1:" else "0:") +
            (prefs.getString("split_apps", "") ?: "") + "|mtu=$vpnMtu"
        // The skip applies only when the same config is up, the core answers, the signature
        // matches and no network rebuild was requested; the notification is still refreshed.
        if (State.running && lastConfig == configTemplate && VpnCore.isRunning() && builtSplitSig == sig && !forceRestart) {
            AppLog.add("vpn", "туннель уже поднят — повторный старт пропущен")
            startForegroundNotification()
            return
        }
        forceRestart = false
        if (State.running && VpnCore.isRunning() && builtSplitSig != sig) {
            AppLog.add("vpn", "настройки раздельного туннелирования или MTU изменились — пересобираю туннель")
        }
        // Cleared only in finally, so every exit from the try block releases it.
        if (starting) {
            Log.i(LOG, "startTunnel уже выполняется — повторный запуск пропускаем")
            return
        }
        // From here the tunnel thread blocks: 250 ms sleep, DNS probes and up to 8 s waiting for
        // runXray.
        starting = true
        try {
            Log.i(LOG, "startTunnel: begin")
            AppLog.init(this)
            AppLog.add("vpn", "старт туннеля")
            State.error = null; State.status = "Поднимаем туннель…"

            // The old TUN and core are torn down before building, and State.running is cleared so
            // the watchdog and network handler stay idle during the rebuild.
            runCatching { tun?.close() }; tun = null
            runCatching { if (VpnCore.isRunning()) VpnCore.stop() }
            Thread.sleep(250)
            State.running = false
            // Registered on every start; VpnService.protect exempts each core socket from the VPN
            // so the core's own traffic does not loop back into the TUN.
            LibXray.registerDialerController(object : DialerController {
                override fun protectFd(fd: Long): Boolean {
                    // Сокеты ядра идут мимо туннеля; в лог — первые 5 и каждый 50-й вызов.
                    val ok = this@ZensaNorVpnService.protect(fd.toInt())
                    protectCalls++
                    if (protectCalls <= 5 || protectCalls % 50 == 0) {
                        Log.i(LOG, "protectFd #$protectCalls fd=$fd ok=$ok")
                    }
                    return ok
                }
            })
            Log.i(LOG, "dialer controller registered")

            // Best-DNS: пробы до старта, прошлый рабочий на этой сети идёт первым.
            val builder = Builder()
                .setSession("RMtube")
                .addAddress("10.111.222.2", 30)
                .addRoute("0.0.0.0", 0)
                .setMtu(vpnMtu)
                .setBlocking(false)
            // DNS servers must be added to the Builder before establish, so probing happens before
            // the TUN exists.
            val plan = chooseDnsPlan()
            for (d in plan.tun) builder.addDnsServer(d)
            Log.i(LOG, "DNS для туннеля: ${plan.tun}")
            AppLog.add("vpn", plan.journal)
            // Пускать ли само приложение через туннель (по умолчанию да).
            if (!prefs.getBoolean("route_self", true)) {
                runCatching { builder.addDisallowedApplication(packageName) }
            }
            // Раздельное туннелирование: через VPN идут только выбранные
            // приложения и само приложение, остальные — напрямую.
            if (prefs.getBoolean("split_on", false)) {
                val raw = prefs.getString("split_apps", "") ?: ""
                val chosen = raw.split(",").filter { it.isNotBlank() }
                runCatching { builder.addAllowedApplication(packageName) }
                for (p in chosen) {
                    runCatching { builder.addAllowedApplication(p) }
                        .onFailure { AppLog.add("vpn", "не добавить $p") }
                }
                AppLog.add("vpn", "раздельное туннелирование ВКЛ: в туннеле ${chosen.size + 1} прил. = $packageName" + (if (chosen.isNotEmpty()) ", " + chosen.joinToString(", ") + "; остальные — напрямую" else ""))
            } else {
                AppLog.add("vpn", "раздельное туннелирование выкл: через VPN идут все приложения")
            }
            // establish returns null when VPN permission is missing or revoked; the throw sends
            // control to fail.
            val fd = builder.establish()?.also { tun = it }
                ?: throw IllegalStateException("Не удалось создать TUN")
            Log.i(LOG, "tun established, fd=${fd.fd}")
            AppLog.add("vpn", "TUN создан, fd=${fd.fd}")
            // A failed setTunFd is only logged; startup goes on and relies on the core state check
            // below.
            runCatching { LibXray.setTunFd(fd.fd) }.onFailure { AppLog.add("vpn", "setTunFd не сработал: ${it.message}") }

            AppLog.add("vpn", "setTunFd(${fd.fd})")
            val coreWithDns = VpnCore.applyDnsPlan(configTemplate, plan.core)
            AppLog.add("vpn", "DNS в конфиге ядра: ${plan.core.joinToString(" → ")}")
            // The final config with DNS is kept in config.json and xray.log for inspection; write
            // failures are ignored.
            runCatching { File(filesDir, "config.json").writeText(coreWithDns) }
            logFile = File(filesDir, "xray.log").also { it.parentFile?.mkdirs() }
            runCatching { logFile!!.writeText(coreWithDns) }
            // runXray в отдельном потоке: ждём не дольше 8 с, затем спрашиваем
            // состояние ядра.
            val run = AtomicReference(JSONObject())
            // run is replaced by the launcher thread; if the 8 s join times out it is still an
            // empty object, so the error falls back to the default text, and a core that the
            // launcher brings up after that failed start is stopped again.
            val abandoned = AtomicBoolean(false)
            // The launcher replaces run with the runXray response. If startTunnel already gave up,
            // the launcher stops the core it just brought up.
            val launcher = Thread {
                run.set(VpnCore.invoke("runXray", JSONObject()
                    .put("xrayJson", coreWithDns)
                    .put("datDir", filesDir.absolutePath)))
                AppLog.add("core", "runXray: ${run.get()}")
                if (abandoned.get()) VpnCore.stop()
            }
            launcher.start()
            launcher.join(8_000L)
            // Queried once, either after runXray returns or when the 8 s wait ends, whichever
            // comes first.
            val state = VpnCore.invoke("getXrayState")
            val isRunningFlag = state.optJSONObject("data")?.optBoolean("running", false) ?: false
            Log.i(LOG, "runXray resp=${run.get()} state=$state")
            AppLog.add("core", "состояние ядра: running=$isRunningFlag")
            runCatching { logFile!!.appendText("\n---\n${run.get()} $state") }
            // Failure needs both no running flag and no success in the response. Example: a
            // timed-out join leaves run empty, success is false, the launcher is marked abandoned
            // and the default error text is thrown.
            if (!isRunningFlag) {
                val err = run.get().optString("error", "Ядро не запустилось")
                if (!run.get().optBoolean("success", false)) { abandoned.set(true); throw IllegalStateException(err) }
            }

            // lastConfig and builtSplitSig are recorded only after success, which is what lets
            // later skips and watchdog restarts use them.
            State.running = true
            State.status = "Подключено"; lastConfig = configTemplate
            builtSplitSig = sig
            missedChecks = 0
            Log.i(LOG, "tunnel is up")
            AppLog.add("vpn", "туннель поднят, MTU=$vpnMtu (${mtuModeLabel()}, сеть: ${networkKindLabel()})")
            Log.i(LOG, "MTU туннеля: $vpnMtu (${mtuModeLabel()}, ${networkKindLabel()})")
            startForegroundNotification()
            // Removing before posting keeps a single watchdog chain across rebuilds.
            watchdogHandler.removeCallbacks(watchdog)
            watchdogHandler.postDelayed(watchdog, 10_000L)
            registerNetworkWatch()
        } catch (e: Throwable) {
            Log.e(LOG, "startTunnel failed", e)
            // fail calls stopEverything, which clears lastConfig, so neither the watchdog nor a
            // network change can restart after a failed start.
            fail(e.message ?: e.toString())
        } finally {
            starting = false
            // Смена сети пришла во время пересборки — обрабатываем её сейчас.
            if (pendingNetRestart) {
                pendingNetRestart = false
                // The replay goes through every check again. A rebuild started by a network change
                // set lastAutoRestartAt, so a replay 500 ms later is usually dropped by the 10 s
                // cooldown.
                watchdogHandler.postDelayed({ onNetworkChanged("после завершения предыдущей пересборки") }, 500L)
            }
        }
    }

    private fun fail(msg: String) {
        Log.e(LOG, "FAIL: $msg")
        // error is set before stopEverything so that it keeps the "Ошибка" status instead of
        // writing "Отключено".
        State.error = msg; State.status = "Ошибка: $msg"; State.running = false
        stopEverything()
    }

    /**
     * Runs on the tunnel thread, and on the main thread when fail is called from onStartCommand.
     */
    private fun stopEverything() {
        unregisterNetworkWatch()
        pendingNetRestart = false
        // Clearing lastConfig disables watchdog restarts, network rebuilds and the system-restart
        // branch of onStartCommand.
        watchdogHandler.removeCallbacks(watchdog); lastConfig = null
        runCatching { VpnCore.stop() }
        runCatching { tun?.close() }; tun = null
        State.running = false
        if (State.error == null) State.status = "Отключено"
        stopForeground(STOP_FOREGROUND_REMOVE)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Уведомление убираем сейчас и повторно через 400 мс.
        nm.cancel(NOTIFY_ID)
        // Repeats the removal 400 ms later on the main looper, wrapped so errors after teardown
        // are ignored.
        watchdogHandler.postDelayed({
            runCatching { stopForeground(STOP_FOREGROUND_REMOVE); nm.cancel(NOTIFY_ID) }
        }, 400L)
    }

    /**
     * Уведомление foreground-службы в группе [GROUP] на тихом канале,
     * с кнопкой «Отключить».
     */
    private fun startForegroundNotification(text: String = "VPN подключён") {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not add a second one, so this is repeated on
        // every call.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "RM Tube VPN", NotificationManager.IMPORTANCE_LOW)
        )
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct;
        // FLAG_UPDATE_CURRENT refreshes their extras.
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, VpnActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this, 1, Intent(this, ZensaNorVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = Notification.Builder(this, CHANNEL)
            .setContentTitle("RM VPN")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(openIntent)
            .addAction(Notification.Action.Builder(null, "Отключить", stopIntent).build())
            .setOngoing(true)
            .setGroup(GROUP)
            .build()
        // Same NOTIFY_ID as notifyProgress and stopEverything, so all three act on one
        // notification.
        startForeground(NOTIFY_ID, notif)
    }

    companion object {
        const val ACTION_START = "com.zensanor.app.VPN_START"
        const val ACTION_STOP = "com.zensanor.app.VPN_STOP"
        const val EXTRA_CONFIG = "config"
        const val GROUP = "rmtube_vpn"
        const val EXTRA_LABEL = "label"
        private const val CHANNEL = "zensanor_vpn"
        private const val NOTIFY_ID = 4711

        // Ключи настроек фрагментации и MTU
        const val KEY_FRAG = "frag_mode"
        const val KEY_MTU_DELTA = "vpn_mtu_delta"
        const val FRAG_DEFAULT = "tlshello|10-50|1-5"
        const val FRAG_BROKEN_SPEC = "tlshello|0-0|0"
        const val FRAG_AUTO = "auto"
        const val FRAG_OFF = "off"
        const val FRAG_BROKEN = "diag-broken"

        /**
         * Stored mode is matched against known values; any other non-null string is returned as
         * the spec itself.
         */
        fun fragmentSpec(ctx: Context): String? {
            val mode = ctx.getSharedPreferences("zensanor", MODE_PRIVATE).getString(KEY_FRAG, FRAG_AUTO) ?: FRAG_AUTO
            return when (mode) {
                FRAG_OFF -> null
                FRAG_BROKEN -> FRAG_BROKEN_SPEC
                // Auto yields the default spec only for an exact cellular result; Wi-Fi, Wi-Fi
                // plus cellular and unknown give no fragmentation.
                FRAG_AUTO -> if (networkKind(ctx) == KIND_CELLULAR) FRAG_DEFAULT else null
                else -> mode
            }
        }

        /**
         * Unknown modes are shown as their raw stored string.
         */
        fun fragmentLabel(ctx: Context): String {
            val mode = ctx.getSharedPreferences("zensanor", MODE_PRIVATE).getString(KEY_FRAG, FRAG_AUTO) ?: FRAG_AUTO
            return when (mode) {
                FRAG_AUTO -> "авто"
                FRAG_OFF -> "выкл"
                FRAG_BROKEN -> "диагностика (сломано)"
                else -> mode
            }
        }

        const val KEY_MTU = "vpn_mtu"
        const val MTU_AUTO = 0
        const val MTU_DEFAULT = 1400
        const val MTU_CELLULAR = 1280
        const val KIND_WIFI = "Wi-Fi"
        const val KIND_CELLULAR = "сотовая"

        /**
         * A fixed value is clamped to 1200–1500, e.g. a stored 1600 gives 1500; otherwise cellular
         * uses 1280 and everything else 1400.
         */
        fun baseMtu(ctx: Context): Int {
            val fixed = ctx.getSharedPreferences("zensanor", MODE_PRIVATE)
                .getInt(KEY_MTU, MTU_AUTO)
            if (fixed > 0) return fixed.coerceIn(1200, 1500)
            return if (networkKind(ctx) == KIND_CELLULAR) MTU_CELLULAR else MTU_DEFAULT
        }

        /**
         * Delta is applied after the base and clamped again. Example: cellular auto 1280 with
         * delta −100 gives 1180, raised to 1200.
         */
        fun resolveMtu(ctx: Context): Int {
            val delta = ctx.getSharedPreferences("zensanor", MODE_PRIVATE)
                .getInt(KEY_MTU_DELTA, 0)
            return (baseMtu(ctx) + delta).coerceIn(1200, 1500)
        }

        /**
         * Stores the delta clamped to ±300; resolveMtu still clamps the final MTU.
         */
        fun setMtuDelta(ctx: Context, delta: Int) {
            ctx.getSharedPreferences("zensanor", MODE_PRIVATE).edit()
                .putInt(KEY_MTU_DELTA, delta.coerceIn(-300, 300)).apply()
        }

        /**
         * Only a stored fixed MTU above zero reports manual mode, matching the branch in baseMtu.
         */
        fun mtuModeLabel(ctx: Context): String =
            if (ctx.getSharedPreferences("zensanor", MODE_PRIVATE).getInt(KEY_MTU, MTU_AUTO) > 0) "задано вручную"
            else "авто по сети"

        /**
         * VPN networks and networks without INTERNET are skipped, so the service's own TUN never
         * affects the result; any exception returns "неизвестно".
         */
        fun networkKind(ctx: Context): String = runCatching {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var wifi = false; var cell = false
            for (n in cm.allNetworks) {
                val c = cm.getNetworkCapabilities(n) ?: continue
                if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
                if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) wifi = true
                if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) cell = true
            }
            when { wifi && cell -> "Wi-Fi+сотовая"; wifi -> KIND_WIFI; cell -> KIND_CELLULAR; else -> "неизвестно" }
        }.getOrDefault("неизвестно")

        /** Обновляет текст уведомления, пока туннель поднят. */
        fun notifyProgress(ctx: Context, text: String) {
            // Does nothing while no tunnel is up, so it cannot bring back a notification that
            // stopEverything removed.
            if (!State.running) return
            runCatching {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "RM Tube VPN", NotificationManager.IMPORTANCE_LOW))
                val openIntent = PendingIntent.getActivity(ctx, 0, Intent(ctx, VpnActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val stopIntent = PendingIntent.getService(ctx, 1,
                    Intent(ctx, ZensaNorVpnService::class.java).setAction(ACTION_STOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // Builds the same channel, actions and group as startForegroundNotification; the
                // two builders must stay alike or the notification changes look between updates.
                val notif = Notification.Builder(ctx, CHANNEL)
                    .setContentTitle("RM VPN")
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentIntent(openIntent)
                    .addAction(Notification.Action.Builder(null, "Отключить", stopIntent).build())
                    .setOngoing(true)
                    .setGroup(GROUP)
                    .build()
                // notify with NOTIFY_ID replaces the current foreground notification's text
                // without calling startForeground again.
                nm.notify(NOTIFY_ID, notif)
            }
        }
    }
}
