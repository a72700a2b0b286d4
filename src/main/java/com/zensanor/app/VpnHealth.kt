/*
 * Tracks whether the VPN tunnel carries traffic. probeBlocking first looks for a VPN network
 * through ConnectivityManager, then requests the generate_204 endpoint, and stores ok, time and
 * reason in volatile fields. probe runs that on a worker thread behind an atomic busy flag, so
 * only one probe is in flight at a time. isUsable reads the stored result through a freshness
 * window, so callers can poll it cheaply and start a probe when it goes stale.
 */
package com.zensanor.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cached health of the VPN channel, checked by fetching the YouTube no-content endpoint.
 * Every probe result is logged; a result counts as usable for [FRESH_MS].
 */
object VpnHealth {

    private const val TAG = "ZensaNor"
    /**
     * E.g. a successful probe at elapsedRealtime 100000 keeps isUsable true until 119999.
     */
    const val FRESH_MS = 20_000L

    @Volatile var lastOk = false
        private set
    @Volatile var lastAt = 0L        // elapsedRealtime of the last completed probe
        private set
    @Volatile var lastWhy = ""
        private set

    /**
     * True while a probe thread runs; compareAndSet in probe makes the check and the claim one
     * atomic step.
     */
    private val busy = AtomicBoolean(false)

    /** True if any network has VPN transport and internet capability; false on any error. */
    fun tunnelPresent(ctx: Context): Boolean = runCatching {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // allNetworks covers every network, not just the default, so a VPN that isn't the default
        // still counts.
        cm.allNetworks.any {
            val caps = cm.getNetworkCapabilities(it)
            caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }.getOrDefault(false)

    /**
     * False before any probe, because lastOk starts false, and false after a failure or once the
     * last result is FRESH_MS old.
     */
    fun isUsable(): Boolean = lastOk && SystemClock.elapsedRealtime() - lastAt < FRESH_MS

    /** Runs [probeBlocking] on a background thread and reports the result to [cb].
     *  Single-flight: a concurrent call returns the cached state without hitting the wire. */
    fun probe(ctx: Context, timeoutMs: Int = 4000, cb: ((Boolean) -> Unit)? = null) {
        // A caller that finds a probe running still gets a callback, on a new thread, with the
        // cached isUsable value; runCatching swallows that callback's exceptions.
        if (!busy.compareAndSet(false, true)) { cb?.let { val s = isUsable(); Thread { runCatching { it(s) } }.start() }; return }
        Thread {
            // finally clears busy even if probeBlocking throws, and the flag is cleared before cb
            // runs, so the callback can start another probe.
            val ok = try { probeBlocking(ctx, timeoutMs) } finally { busy.set(false) }
            cb?.invoke(ok)
        }.start()
    }

    /** Blocking probe (call off the main thread). Updates the cached result + logs it. */
    fun probeBlocking(ctx: Context, timeoutMs: Int = 4000): Boolean {
        var ok = false
        val why = try {
            // Without a VPN network no request is sent; ok stays false and this string is stored
            // as the reason.
            if (!tunnelPresent(ctx)) "нет сети VPN (tun0)"
            else {
                val c = URL("https://m.youtube.com/generate_204").openConnection() as HttpURLConnection
                c.connectTimeout = timeoutMs; c.readTimeout = timeoutMs
                // Redirects aren't followed, so the raw status is judged; with caches off, every
                // probe reaches the network.
                c.instanceFollowRedirects = false; c.useCaches = false
                c.setRequestProperty("Connection", "close")
                c.setRequestProperty("User-Agent", "RMtube-health")
                val code = c.responseCode
                // Any status from 200 to 499 counts as reachable because the server replied; 5xx
                // codes and exceptions count as failure.
                ok = code in 200..499
                "HTTP $code".also { runCatching { c.disconnect() } }
            }
        } catch (e: Throwable) { e.message ?: e.javaClass.simpleName }
        // Set after every probe, success or not, so lastAt marks the last attempt and a failure
        // replaces an earlier success.
        lastOk = ok; lastAt = SystemClock.elapsedRealtime(); lastWhy = why
        Log.i(TAG, "СВЯЗЬ VPN: проба ${if (ok) "ОК" else "ПРОВАЛ"} ($why)")
        return ok
    }
}
