/*
 * Shows which country and city websites see this device in, next to the state of the VPN tunnel.
 * onCreate builds a scrolling column with two cards and a fixed button bar, then refreshes the VPN
 * status and starts an address check. check runs its network lookups on one background thread:
 * ipify first, then a geo lookup with a fallback service. It posts the results to the main thread,
 * where ipReachable is set and the VPN card is redrawn, because that card depends on whether the
 * check got a reply. While the screen is resumed, a ticker re-reads the shared service State every
 * two seconds.
 */
package com.zensanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class IpActivity : Activity() {
    /**
     * Main-thread handler. Every view update from the worker thread goes through it, and it also
     * drives statusTicker.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single thread means repeated refresh taps queue their checks in order rather than run at
     * once, so the newest request posts its result last.
     */
    private val pool = Executors.newSingleThreadExecutor()
    /**
     * value and hint belong to the address card. check writes to them, so it may only run after
     * onCreate has assigned them.
     */
    private lateinit var value: TextView
    private lateinit var hint: TextView
    private lateinit var vpnStatus: TextView
    private lateinit var vpnStatusDetail: TextView
    /**
     * Assigned first in onCreate. dispatchKeyEvent checks isInitialized because key events can
     * arrive before that.
     */
    private lateinit var tvCursor: TvCursorHost

    // Был ли ответ от чекера адреса; null — проверка ещё идёт.
    @Volatile private var ipReachable: Boolean? = null

    /**
     * Reposts itself every 2000 ms until onPause removes it. onResume removes any pending copy
     * before posting, so only one chain of ticks runs.
     */
    private val statusTicker = object : Runnable {
        override fun run() { updateVpnStatus(); ui.postDelayed(this, 2000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvCursor = TvCursorHost(this).attach()

        // Shared 20 dp side padding for the column. The buttons below use the same value as their
        // side margins, so their edges line up.
        val pad = Decor.dp(this, 20)
        val stack = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.TRANSPARENT)
            setPadding(pad, Decor.dp(this@IpActivity, 12), pad, Decor.dp(this@IpActivity, 16))
        }

        val titleLabel = Ui.screenTitle(this, "Проверка IP")
        titleLabel.withIcon("globe", 22, Ui.FROST)
        stack.addView(titleLabel)
        stack.addView(Ui.paragraph(this,
            "Смотрим, откуда вас видят сайты. С включённым VPN это должна быть другая страна."))
        stack.addView(Ui.gap(this, 20))

        // Отдельная карточка статуса — VPN: включён или только думает включиться.
        val vpnCard = Ui.card(this)
        vpnCard.addView(Ui.sectionTitle(this, "СТАТУС VPN"))
        // Starts as grey "disconnected". The updateVpnStatus call at the end of onCreate replaces
        // this with the real state.
        vpnStatus = TextView(this).apply {
            text = "VPN отключён"; textSize = 20f; setTextColor(Ui.DIM)
            gravity = Gravity.START; typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            setPadding(Decor.dp(this@IpActivity, 16), Decor.dp(this@IpActivity, 4),
                Decor.dp(this@IpActivity, 16), Decor.dp(this@IpActivity, 2))
        }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, the same pair used for every
        // card row.
        vpnCard.addView(vpnStatus, LinearLayout.LayoutParams(-1, -2))
        vpnStatusDetail = TextView(this).apply {
            text = "Статус обновляется при входе на экран и при возврате."
            textSize = 13f; setTextColor(Ui.DIM); gravity = Gravity.START
            setLineSpacing(Decor.dp(this@IpActivity, 3).toFloat(), 1f)
            setPadding(Decor.dp(this@IpActivity, 16), Decor.dp(this@IpActivity, 0),
                Decor.dp(this@IpActivity, 16), Decor.dp(this@IpActivity, 14))
        }
        vpnCard.addView(vpnStatusDetail, LinearLayout.LayoutParams(-1, -2))
        stack.addView(vpnCard, LinearLayout.LayoutParams(-1, -2))
        stack.addView(Ui.gap(this, 12))

        val ipCard = Ui.card(this)
        ipCard.addView(Ui.sectionTitle(this, "СТРАНА И ГОРОД ВЫХОДА"))
        // Placeholder only. The check() call at the end of onCreate immediately replaces it with
        // the "checking" text.
        value = TextView(this).apply {
            text = "…"; textSize = 30f; setTextColor(Ui.TEXT); gravity = Gravity.START
            typeface = Typeface.DEFAULT_BOLD; includeFontPadding = false
            setPadding(Decor.dp(this@IpActivity, 16), Decor.dp(this@IpActivity, 4),
                Decor.dp(this@IpActivity, 16), Decor.dp(this@IpActivity, 14))
        }
        ipCard.addView(value, LinearLayout.LayoutParams(-1, -2))
        ipCard.addView(Ui.divider(this))
        hint = TextView(this).apply {
            text = "Адрес, который видят сайты. С включённым VPN он должен быть зарубежным."
            textSize = 14f; setTextColor(Ui.DIM); gravity = Gravity.START
            setLineSpacing(Decor.dp(this@IpActivity, 4).toFloat(), 1f)
            setPadding(Decor.dp(this@IpActivity, 16), Decor.dp(this@IpActivity, 14),
                Decor.dp(this@IpActivity, 16), Decor.dp(this@IpActivity, 16))
        }
        ipCard.addView(hint, LinearLayout.LayoutParams(-1, -2))
        stack.addView(ipCard, LinearLayout.LayoutParams(-1, -2))

        // isFillViewport stretches the column to at least the scroll view's height, so the
        // transparent background reaches the bottom.
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.TRANSPARENT); isFillViewport = true; addView(stack)
        }
        // Нижняя панель с кнопками — фиксированная, вне прокрутки.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.TRANSPARENT)
            // Height 0 with weight 1 gives the scroll view all the space the two buttons leave
            // free, which keeps the buttons pinned below it.
            addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(Ui.primaryButton(this@IpActivity, "ОБНОВИТЬ") { check() },
                LinearLayout.LayoutParams(-1, -2).apply {
                    leftMargin = Decor.dp(this@IpActivity, 20); rightMargin = Decor.dp(this@IpActivity, 20)
                    topMargin = Decor.dp(this@IpActivity, 12) })
            addView(Ui.secondaryButton(this@IpActivity, "В КАБИНЕТ") {
                // Records the cabinet as the last screen before switching. finish() then removes
                // this screen, so Back does not return to it.
                getSharedPreferences("zensanor", MODE_PRIVATE).edit()
                    .putString("last_screen", "cabinet").apply()
                startActivity(Intent(this@IpActivity, CabinetActivity::class.java))
                finish()
            }, LinearLayout.LayoutParams(-1, -2).apply {
                leftMargin = Decor.dp(this@IpActivity, 20); rightMargin = Decor.dp(this@IpActivity, 20)
                topMargin = Decor.dp(this@IpActivity, 12); bottomMargin = Decor.dp(this@IpActivity, 4) })
        }
        // The window background shows through because every layout above it sets a transparent
        // background.
        window.setBackgroundDrawable(SnowDrawable())
        val wrapped = Decor.wrap(this, root)
        // Insets go on root, not on the wrapped view: the top gets the garland height and the
        // bottom gets the device's bottom inset.
        Ui.installInsets(root, 0, Decor.GARLAND_DP, 0, Decor.bottomInsetDp(this))
        setContentView(wrapped)
        // ipReachable is still null at this point, so the first draw can never show the
        // "connected, no link" warning.
        updateVpnStatus()
        check()
    }

    override fun onResume() {
        super.onResume()
        // Redraws at once on return, then restarts the two-second ticker.
        updateVpnStatus()
        ui.removeCallbacks(statusTicker)
        ui.postDelayed(statusTicker, 2000)
    }

    override fun onPause() {
        // Stops the ticker while the screen is hidden. onResume starts it again.
        ui.removeCallbacks(statusTicker)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown accepts no new tasks, but it lets a check that is already queued or running
        // finish.
        pool.shutdown()
    }

    /**
     * Показывает состояние VPN ОТДЕЛЬНО, уже видя ответ IP-чекера.
     *
     *  - туннель поднят, но ipReachable == false → жёлтое «подключён, связи нет»
     *    (нужно нажать «обновить»).
     *  - туннель поднят без ошибки → зелёное «подключён» с подписью эндпоинта.
     *  - статус «Поднимаем…/Подключаем…» → жёлтое «подключается».
     *  - иначе → серое «отключён» с текстом из последнего [error].
     */
    private fun updateVpnStatus() {
        // Guards against calls made before onCreate has built the status card.
        if (!::vpnStatus.isInitialized) return
        val vpnState = ZensaNorVpnService.State
        // A null status becomes an empty string, so all the prefix tests below simply fail.
        val state = vpnState.status.orEmpty()
        val running = vpnState.running
        // pending needs the tunnel to be down. A running tunnel whose status still starts with a
        // connecting prefix is judged by the running branches instead.
        val pending = !running && (state.startsWith("Поднимаем") ||
            state.startsWith("Подключаем") || state.startsWith("Подключаемся"))
        // Туннель жив, но чекер не получил ответа — явно предупреждаем.
        if (vpnState.running && ipReachable == false) {
            // Reached only when ipReachable is exactly false. A null value (check in progress) or
            // true falls through to the normal states.
            vpnStatus.text = "VPN подключён, связи нет"
            vpnStatus.setTextColor(Ui.GOLD)
            vpnStatusDetail.text = "Туннель поднят, но запрос через него не прошёл. " +
                "Нажмите «ОБНОВИТЬ»."
            return
        }
        when {
            // If the tunnel is running but error is set, this branch fails and pending is false,
            // so the else branch shows "disconnected" with that error as the reason.
            vpnState.running && vpnState.error == null -> {
                vpnStatus.text = "VPN подключён"
                vpnStatus.setTextColor(Ui.GOOD)
                val ep = vpnState.endpointLabel
                // A blank endpoint label gets generic wording instead of a leading ". ".
                vpnStatusDetail.text = if (ep.isBlank())
                    "Туннель поднят. Статус обновляется автоматически."
                else "$ep. Статус обновляется автоматически."
            }
            pending -> {
                vpnStatus.text = "Подключается…"
                vpnStatus.setTextColor(Ui.GOLD)
                vpnStatusDetail.text = "Идёт подключение VPN. Обновится само."
            }
            else -> {
                vpnStatus.text = "VPN отключён"
                vpnStatus.setTextColor(Ui.DIM)
                // An error that is blank counts as no error and shows the default "tunnel not
                // raised" text.
                vpnStatusDetail.text = vpnState.error?.takeIf { it.isNotBlank() }?.let {
                    "Причина: $it"
                } ?: "Туннель не поднят. Включить можно на экране VPN."
            }
        }
    }

    private fun check() {
        // Resets the card and ipReachable on the main thread before the worker starts, so a stale
        // "no link" warning cannot persist through a new check.
        value.text = "Проверяем…"; value.setTextColor(Ui.DIM)
        hint.text = "Адрес, который видят сайты. С включённым VPN он должен быть зарубежным."
        ipReachable = null
        pool.execute {
            // Сначала внешний адрес через ipify; страну и город ищем, только если он получен.
            val rawIp = ipifyAddress()
            // The geo lookup runs only when ipify returned a non-blank address. Otherwise info and
            // place stay null and the failure branch is shown.
            val info = rawIp?.takeIf { it.isNotBlank() }?.let { exitInfo() }
            val place = info?.let { joinPlace(it.country, it.city) }
            // Prefers the address the geo service reports and falls back to the ipify one. If both
            // are missing the result is empty, and exitRole returns "not determined".
            val trueIp = info?.ip?.takeIf { it.isNotBlank() } ?: rawIp.orEmpty()
            val role = exitRole(trueIp, info?.isp.orEmpty())
            // В лог — только маскированный адрес, без полного адреса в открытом виде.
            AppLog.add("ip", "проверка адреса: ${maskIp(rawIp.orEmpty())}, " +
                "место: ${place ?: "не определено"}, выход: $role")
            ui.post {
                // Был ли вообще ответ — от этого зависит статус VPN выше.
                ipReachable = !rawIp.isNullOrBlank()
                // Заодно сохраняем чистый внешний IP в State.
                if (!rawIp.isNullOrBlank()) ZensaNorVpnService.State.exitIp = rawIp.trim()
                // Runs after ipReachable is set, so the warning state appears right away instead
                // of on the next tick.
                updateVpnStatus()
                // There are three outcomes. A place found is shown in green. No address at all is
                // shown as a failure. An address with no resolvable place gets the neutral
                // "foreign address" label.
                if (place != null) {
                    value.text = place
                    value.setTextColor(Ui.GOOD)
                    hint.text = exitHint(role)
                } else if (rawIp.isNullOrBlank()) {
                    value.text = "Не удалось"
                    value.setTextColor(Ui.BAD)
                    hint.text = "Нет ответа. Проверьте, подключён ли VPN, и нажмите «Обновить»."
                } else {
                    value.text = "Зарубежный адрес"
                    value.setTextColor(Ui.FROST)
                    hint.text = exitHint(role)
                }
            }
        }
    }

    /** Маскирует адрес для лога. */
    private fun maskIp(ip: String): String = DiagReport.maskIp(ip)

    /** Какой из выходов виден как адрес. */
    private fun exitRole(ip: String, isp: String): String {
        // The ISP text is tested before the address, so a provider match wins even when the
        // address equals one of the server constants. Addresses are compared as exact strings
        // after trimming.
        val v = ip.trim()
        // Locale.US keeps lowercasing independent of the device language, so the substring test
        // behaves the same on every phone.
        val org = isp.lowercase(Locale.US)
        return when {
            org.contains("cloudflare") -> "Cloudflare WARP (наш сервер США через WARP)"
            v == EXIT_US -> "наш сервер США, напрямую"
            v == ENTRY_1 || v == ENTRY_2 -> "наш входной сервер (промежуточный выход)"
            v.isBlank() -> "не определён"
            else -> "сторонний выход"
        }
    }

    /** Честное пояснение — почему адрес ≠ сервер, и что это нормально. */
    private fun exitHint(role: String): String =
        "Какой выход ответил: $role.\n\n" +
            "Наш сервер выходит тремя путями: WARP → промежуточный вход → напрямую. " +
            "Поэтому путь может отличаться от запуска к запуску — это не сбой. " +
            "Сам адрес приложение не показывает: для проверки важно, КАКОЙ выход ответил."

    /** Страна, город, провайдер и адрес выхода по ответу чекера. */
    private data class ExitInfo(val country: String, val city: String, val isp: String, val ip: String)

    // Внешний адрес по ipify; null — ответа нет.
    private fun ipifyAddress(): String? = try {
        /**
         * ipify gets longer timeouts (15 s to connect, 20 s to read) than the 6 s used for the geo
         * lookups in fetchText.
         */
        val conn = URL("https://api.ipify.org/?format=text").openConnection() as HttpURLConnection
        conn.connectTimeout = 15000; conn.readTimeout = 20000
        /**
         * The inner finally always disconnects. The outer catch turns any failure, including an
         * error status thrown by inputStream, into null.
         */
        try { conn.inputStream.bufferedReader().use { it.readText().trim() } }
        finally { conn.disconnect() }
    } catch (_: Throwable) { null }

    // Страна/город/провайдер: сначала ip-api (сразу по-русски), при неудаче —
    // ipinfo.io с переводом кода страны по таблице.
    private fun exitInfo(): ExitInfo? {
        try {
            // A null body becomes "", JSONObject throws on it, and the catch moves on to the
            // fallback. Only status "success" returns from here.
            val body = fetchText("http://ip-api.com/json/?lang=ru&fields=status,message,country,city,isp,as,query") ?: ""
            val j = JSONObject(body)
            if (j.optString("status") == "success") return ExitInfo(
                j.optString("country"), j.optString("city"),
                (j.optString("isp") + " " + j.optString("as")).trim(), j.optString("query"))
        } catch (_: Throwable) {}
        return try {
            val j = JSONObject(fetchText("https://ipinfo.io/json") ?: "")
            // The country code is upper-cased before the lookup. A code missing from RU_COUNTRY
            // keeps the raw value from the response.
            val cc = j.optString("country").trim().uppercase(Locale.US)
            ExitInfo(RU_COUNTRY[cc] ?: j.optString("country"), j.optString("city"),
                j.optString("org"), j.optString("ip"))
        } catch (_: Throwable) { null }
    }

    // «Страна, город»; если чего-то нет — то, что есть; null, если пусто.
    private fun joinPlace(country: String, city: String): String? {
        // Both parts are trimmed first. For example, ("Germany", " ") gives "Germany", and two
        // blanks give null, which check treats as no place found.
        val c = country.trim(); val r = city.trim()
        return when {
            c.isNotBlank() && r.isNotBlank() -> "$c, $r"
            c.isNotBlank() -> c
            r.isNotBlank() -> r
            else -> null
        }
    }

    // GET с коротким таймаутом; null при любой ошибке.
    private fun fetchText(url: String): String? = try {
        // Shorter timeouts than ipifyAddress, and an Accept header asking for JSON. Any failure,
        // including a non-success status, becomes null.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 6000; conn.readTimeout = 6000
        conn.setRequestProperty("Accept", "application/json")
        try { conn.inputStream.bufferedReader().use { it.readText().trim() } }
        finally { conn.disconnect() }
    } catch (_: Throwable) { null }

    /**
     * setClass pins the VIEW intent to this app's MainActivity, so the url opens inside the app
     * rather than in whichever app the system would pick.
     */
    private fun openSite(url: String) =
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(this, MainActivity::class.java))

    // Пульт ТВ: клавиши сначала получает курсор.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The cursor sees each key first. If it handles the key, returning true stops normal
        // dispatch.
        if (::tvCursor.isInitialized && tvCursor.handleKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    private companion object {
        // Адреса наших серверов: выход США и два входных.
        const val EXIT_US = "203.0.113.10"
        const val ENTRY_1 = "203.0.113.11"
        const val ENTRY_2 = "203.0.113.12"

        /**
         * Keys are upper-case two-letter country codes, matching the upper-casing in the ipinfo
         * fallback of exitInfo.
         */
        val RU_COUNTRY: Map<String, String> = mapOf(
            "US" to "США", "CA" to "Канада", "GB" to "Великобритания", "DE" to "Германия",
            "NL" to "Нидерланды", "FR" to "Франция", "FI" to "Финляндия", "SE" to "Швеция",
            "NO" to "Норвегия", "DK" to "Дания", "PL" to "Польша", "CZ" to "Чехия",
            "AT" to "Австрия", "CH" to "Швейцария", "IT" to "Италия", "ES" to "Испания",
            "PT" to "Португалия", "IE" to "Ирландия", "RO" to "Румыния", "BG" to "Болгария",
            "HU" to "Венгрия", "LV" to "Латвия", "LT" to "Литва", "EE" to "Эстония",
            "UA" to "Украина", "KZ" to "Казахстан", "GE" to "Грузия", "AM" to "Армения",
            "TR" to "Турция", "AE" to "ОАЭ", "IL" to "Израиль", "IN" to "Индия",
            "SG" to "Сингапур", "JP" to "Япония", "KR" to "Южная Корея", "HK" to "Гонконг",
            "CN" to "Китай", "AU" to "Австралия", "BR" to "Бразилия", "AR" to "Аргентина",
            "MD" to "Молдова", "RS" to "Сербия", "CY" to "Кипр", "LU" to "Люксембург",
            "IS" to "Исландия", "SK" to "Словакия", "SI" to "Словения", "HR" to "Хорватия",
            "GR" to "Греция", "MX" to "Мексика", "ZA" to "ЮАР", "IR" to "Иран",
        )
    }
}
