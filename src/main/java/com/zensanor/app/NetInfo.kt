/*
 * Describes the device's current data connection for display. active() asks the system
 * connectivity service for the default network. If that network is a VPN or absent, it uses a real
 * network with internet instead. It then classifies the transports and, for cellular, resolves one
 * subscription id that feeds both the operator-name and country lookups. label() and operator()
 * each make a fresh active() call, so nothing is cached and every call queries the system again.
 * Every lookup is wrapped in runCatching, so a missing service, permission or API gives empty
 * strings or -1 instead of an exception.
 */
package com.zensanor.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

/**
 * Активная сеть: тип (Wi-Fi / сотовая / Ethernet), название сети/оператора (для сотовой — ещё subId
 * и страна) и короткая метка. Любой сбой — "неизвестно".
 *
 * Если активная сеть — VPN (или её нет), тип берётся по реальным сетям: сначала Wi-Fi,
 * затем сотовая, затем любая сеть с интернетом без VPN.
 */
object NetInfo {

    /**
     * subId is -1 and countryIso is empty whenever the chosen network has no cellular transport.
     */
    data class Active(val kind: String, val operator: String, val subId: Int, val countryIso: String)

    const val KIND_WIFI = "Wi-Fi"
    const val KIND_CELLULAR = "сотовая"
    const val KIND_ETHERNET = "Ethernet"
    const val KIND_NONE = "неизвестно"

    /**
     * Текущий активный канал:
     *  - сотовая -> subId сети данных, название оператора и страна сети;
     *  - Wi-Fi   -> "Wi-Fi: SSID", если SSID известен, иначе "Wi-Fi".
     */
    fun active(ctx: Context): Active = runCatching {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val active = cm?.activeNetwork
        val activeCaps = active?.let { cm.getNetworkCapabilities(it) }
        // A VPN network's transports describe the tunnel, not the physical link, so the underlying
        // network is used instead. If none qualifies, caps stays null and kind becomes KIND_NONE.
        val caps = if (activeCaps == null || activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            cm?.let { underlyingCaps(it) }
        } else {
            activeCaps
        }
        val wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val cellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        val ethernet = caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        // Order matters here: a network with both Wi-Fi and cellular transports gets the combined
        // string, which matches no constant, so label() formats it the same way as cellular.
        val kind = when {
            wifi && cellular -> "Wi-Fi+сотовая"
            wifi -> KIND_WIFI
            cellular -> KIND_CELLULAR
            ethernet -> KIND_ETHERNET
            else -> KIND_NONE
        }
        // subId is resolved once and reused for the operator and country lookups, so both describe
        // the same subscription.
        val subId = if (cellular) dataSubId(ctx, caps) else -1
        val operator = when {
            cellular -> operatorForSub(ctx, subId)
            wifi -> wifiLabel(ctx, caps)
            else -> ""
        }
        val countryIso = if (cellular) countryForSub(ctx, subId) else ""
        Active(kind, operator, subId, countryIso)
    }.getOrElse { Active(KIND_NONE, "", -1, "") }

    /** Короткая метка для строки статуса (для Wi-Fi — только метка сети). */
    fun label(ctx: Context): String {
        val a = active(ctx)
        // Example: kind "сотовая" with operator "" gives "сотовая", and with operator "X" gives
        // "сотовая: X". For Wi-Fi, the operator already starts with "Wi-Fi" from wifiLabel, so it
        // is returned unchanged to avoid a doubled prefix.
        return when {
            a.kind == KIND_NONE -> "нет сети"
            a.kind == KIND_WIFI -> a.operator.ifBlank { a.kind }
            a.operator.isBlank() -> a.kind
            else -> "${a.kind}: ${a.operator}"
        }
    }

    /** Название активной сети (метка Wi-Fi либо название оператора сотовой). */
    fun operator(ctx: Context): String = active(ctx).operator

    /** Реальная сеть под VPN: сначала Wi-Fi, затем сотовая, затем первая подходящая. */
    private fun underlyingCaps(cm: ConnectivityManager): NetworkCapabilities? {
        // If allNetworks fails, the list is empty and the function returns null.
        val nets = runCatching { cm.allNetworks }.getOrDefault(emptyArray())
        val caps = nets.mapNotNull { net ->
            cm.getNetworkCapabilities(net)?.takeIf {
                !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }
        // Choice is by transport, not list position; only the last fallback depends on the order
        // allNetworks returns.
        return caps.firstOrNull { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
            ?: caps.firstOrNull { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }
            ?: caps.firstOrNull()
    }

    /**
     * subId сотовой сети данных. Источники по порядку (первый, давший число >= 0):
     *  1) subscriptionId из transportInfo сети (API 30+);
     *  2) getActiveDataSubscriptionId() (API 30+);
     *  3) getDefaultDataSubscriptionId().
     * Иначе -1.
     */
    private fun dataSubId(ctx: Context, caps: NetworkCapabilities?): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && caps != null) {
            // The early return ends the search at the first non-negative id.
            transportSubscriptionId(caps).let { if (it >= 0) return it }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { SubscriptionManager.getActiveDataSubscriptionId() }.getOrDefault(-1)
                .let { if (it >= 0) return it }
        }
        val byDefault = runCatching { SubscriptionManager.getDefaultDataSubscriptionId() }
            .getOrDefault(SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        // Any negative default id is turned into -1, so callers see a single sentinel value.
        return if (byDefault >= 0) byDefault else -1
    }

    /** subscriptionId из transportInfo через рефлексию (метод getSubscriptionId); при ошибке -1. */
    private fun transportSubscriptionId(caps: NetworkCapabilities): Int = runCatching {
        val transportInfo = caps.transportInfo ?: return@runCatching -1
        // getSubscriptionId is looked up by name on whatever class transportInfo has. A class
        // without it throws NoSuchMethodException, which becomes -1.
        val getter = transportInfo.javaClass.getMethod("getSubscriptionId")
        (getter.invoke(transportInfo) as? Int) ?: -1
    }.getOrDefault(-1)

    /** Название оператора сети, затем SIM, затем имя подписки — первое непустое. */
    private fun operatorForSub(ctx: Context, subId: Int): String {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // With a negative subId no per-subscription manager is created, so the first two
        // candidates are null. subscriptionName also returns "" for negative ids, so the result is
        // "".
        val subTm = if (subId >= 0) runCatching { tm?.createForSubscriptionId(subId) }.getOrNull() else null
        return firstNonBlank(
            runCatching { subTm?.networkOperatorName }.getOrNull(),
            runCatching { subTm?.simOperatorName }.getOrNull(),
            subscriptionName(ctx, subId)
        )
    }

    private fun subscriptionName(ctx: Context, subId: Int): String {
        if (subId < 0) return ""
        val sm = subscriptionManager(ctx) ?: return ""
        val info = runCatching { sm.getActiveSubscriptionInfo(subId) }.getOrNull() ?: return ""
        // The carrier name takes precedence over the display name.
        return firstNonBlank(
            runCatching { info.carrierName?.toString() }.getOrNull(),
            runCatching { info.displayName?.toString() }.getOrNull()
        )
    }

    private fun countryForSub(ctx: Context, subId: Int): String {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val subTm = if (subId >= 0) runCatching { tm?.createForSubscriptionId(subId) }.getOrNull() else null
        // Without a valid subId the country is "".
        return runCatching { subTm?.networkCountryIso.orEmpty() }.getOrDefault("")
    }

    private fun wifiLabel(ctx: Context, caps: NetworkCapabilities?): String {
        val ssid = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                (caps?.transportInfo as? WifiInfo)?.ssid
            } else {
                @Suppress("DEPRECATION")
                val wm = ctx.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                wm?.connectionInfo?.ssid
            }
        }.getOrNull()?.trim()?.trim('"')
        // The trims remove the quotes the platform puts around SSIDs. Any SSID containing
        // "unknown" in any case is rejected, which also covers the placeholder, and the result
        // falls back to plain "Wi-Fi".
        return ssid?.takeIf { it.isNotBlank() && it != "<unknown ssid>" && !it.contains("unknown", ignoreCase = true) }
            ?.let { "Wi-Fi: $it" } ?: "Wi-Fi"
    }

    private fun subscriptionManager(ctx: Context): SubscriptionManager? =
        runCatching { ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager }.getOrNull()

    /**
     * Skips null, blank and the literal text "null", and returns the first remaining value
     * trimmed, or "" if none remains. Example: (null, "  ", " Op ") gives "Op".
     */
    private fun firstNonBlank(vararg values: String?): String =
        values.firstOrNull { !it.isNullOrBlank() && it != "null" }?.trim().orEmpty()
}
