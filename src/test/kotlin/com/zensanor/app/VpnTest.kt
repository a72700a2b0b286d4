/*
 * Runs the VPN screen, ZensaNorVpnService and VpnCore against the local account server. Each test
 * starts the server, registers a user so a session exists, and sets the active network's DNS to
 * 127.0.0.9. Connecting follows the user path: tap ПОДКЛЮЧИТЬ, return RESULT_OK from the system
 * consent screen and take the service intent the screen starts. Robolectric only records started
 * services, so the test then builds and starts the service itself with that intent. Tests poll the
 * shared ZensaNorVpnService.State and check config.json and ShadowVpnBuilder; tearDown resets
 * VpnCore and State, since those shared objects would otherwise keep values into the next test.
 */
package com.zensanor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import android.widget.EditText
import android.widget.Switch
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.server.AccountServer
import stubs.tun.ShadowVpnBuilder

/** Экран VPN, служба и ядро против стенда: подключение, RU-домены, отключение, отказ конфигурации. */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private lateinit var server: AccountServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("zensanor", Context.MODE_PRIVATE)

    @Before fun setUp() {
        server = standIn()
        // Every test needs the saved session this registration leaves, so a failed sign-up stops
        // the test here.
        assertTrue(signUp("vpnuser", "secret1").optBoolean("ok"))
        // DNS оператора — адрес на этой машине: пробы не уходят наружу.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // A single loopback DNS server replaces the network's settings; later assertions expect
        // exactly this address in the config and the VPN builder.
        shadowOf(cm).setLinkProperties(cm.activeNetwork,
            LinkProperties().apply { addDnsServer(InetAddress.getByName("127.0.0.9")) })
    }

    @After fun tearDown() {
        server.stop()
        VpnCore.stop()
        // Resets State to the disconnected values the screen shows, so the next test starts from
        // "Отключено".
        ZensaNorVpnService.State.apply { running = false; status = "Отключено"; error = null; endpointLabel = "" }
    }

    private fun vpnScreen() = Robolectric.buildActivity(VpnActivity::class.java).setup().get()

    /** «ПОДКЛЮЧИТЬ» и согласие пользователя в системном окне VPN. */
    private fun press(screen: VpnActivity) {
        screen.tap("ПОДКЛЮЧИТЬ")
        // Takes the consent request the screen launched for a result and answers it as if the user
        // allowed it; if no request was launched, ask is null and the test fails.
        val ask = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, null)
    }

    /** Подключение с экрана; возвращает интент, которым экран запускает службу. */
    private fun pressConnect(screen: VpnActivity): Intent {
        press(screen)
        // peek leaves the intent in place; nextStartedService then takes it, so each call takes
        // exactly one start.
        idle(10_000) { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService
    }

    /**
     * Fetches the configuration again; the tunnel is expected to use its first server.
     */
    private fun firstServer(): URI = URI((Conf.fetchAndDecrypt(app) as Conf.Result.Ok).servers[0])

    /**
     * Advances the main looper clock by one second so delayed status updates reach the screen.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun connect(screen: VpnActivity): ServiceController<ZensaNorVpnService> {
        val start = pressConnect(screen)
        assertEquals(ZensaNorVpnService.ACTION_START, start.action)
        // Flags 0 and start id 1; the stop command later uses start id 2.
        val service = Robolectric.buildService(ZensaNorVpnService::class.java, start).create().startCommand(0, 1)
        // Туннель поднимается на своём потоке: главный свободен, пока идут пробы DNS и старт ядра.
        assertFalse(ZensaNorVpnService.State.running)
        // Waiting for either running or an error lets a failed start end the wait early; the
        // caller reports the error text.
        idle(10_000) { ZensaNorVpnService.State.running || ZensaNorVpnService.State.error != null }
        return service.also { settle() }
    }

    @Test fun connectBringsTunnelUpWithFirstServerAndPlannedDns() {
        val screen = vpnScreen()
        connect(screen)
        val s = ZensaNorVpnService.State
        assertTrue(s.error ?: "", s.running)
        assertTrue(screen.texts().contains("Подключено"))
        val first = firstServer()
        // The endpoint label is expected to be the fragment, the part after #, of the first server
        // URI.
        assertEquals(first.fragment, s.endpointLabel)

        val cfg = JSONObject(File(app.filesDir, "config.json").readText())
        // The first outbound's first vnext entry holds the server address and port the core dials.
        val vnext = cfg.getJSONArray("outbounds").getJSONObject(0)
            .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals(first.host, vnext.getString("address"))
        assertEquals(first.port, vnext.getInt("port"))
        // Both the config and the VPN builder must carry only the DNS address set in setUp.
        assertEquals("[\"127.0.0.9\"]", cfg.getJSONObject("dns").getJSONArray("servers").toString())
        assertEquals(listOf("127.0.0.9"), ShadowVpnBuilder.last!!.dnsServers)
        assertTrue(VpnCore.isRunning())
    }

    /** Домены конфига, которые идут напрямую (outboundTag direct). */
    private fun directDomains(cfg: String): List<String> {
        // Only rules with outboundTag "direct" and a domain array count; rules without domains are
        // skipped.
        val rules = JSONObject(cfg).getJSONObject("routing").getJSONArray("rules")
        return (0 until rules.length()).map { rules.getJSONObject(it) }
            .filter { it.optString("outboundTag") == "direct" && it.has("domain") }
            .flatMap { r -> r.getJSONArray("domain").let { a -> (0 until a.length()).map { a.getString(it) } } }
    }

    @Test fun ruDomainRoutesDirectOnlyWhileSwitchIsOn() {
        val ru = Robolectric.buildActivity(RuActivity::class.java).setup().get()
        // The RU screen stays open, so its switch can still be flipped after the first connect.
        ru.window.decorView.allViews().filterIsInstance<EditText>().first().setText("mysite.ru")
        ru.tap("ДОБАВИТЬ")
        val screen = vpnScreen()
        // The config travels in the start intent's extra, so routing is checked without starting
        // the service.
        val on = pressConnect(screen).getStringExtra(ZensaNorVpnService.EXTRA_CONFIG)!!
        assertTrue(directDomains(on).contains("domain:mysite.ru"))

        // Turns ru_direct off; the second connect must build its config without the custom domain.
        ru.window.decorView.allViews().filterIsInstance<Switch>().first().performClick()
        assertFalse(prefs.getBoolean("ru_direct", true))
        val off = pressConnect(screen).getStringExtra(ZensaNorVpnService.EXTRA_CONFIG)!!
        assertFalse(directDomains(off).contains("domain:mysite.ru"))
    }

    @Test fun disconnectReturnsToDisconnected() {
        val screen = vpnScreen()
        val service = connect(screen)
        assertTrue(ZensaNorVpnService.State.running)
        screen.tap("ОТКЛЮЧИТЬ")
        val stop = shadowOf(app).nextStartedService
        assertEquals(ZensaNorVpnService.ACTION_STOP, stop.action)
        // The stop intent goes to the same service instance connect created, as the system would
        // deliver it.
        service.get().onStartCommand(stop, 0, 2)
        idle(5_000) { !ZensaNorVpnService.State.running }
        settle()
        assertFalse(VpnCore.isRunning())
        assertTrue(screen.texts().contains("Отключено"))
    }

    @Test fun refusedConfShowsReasonAndStartsNothing() {
        // Makes /api/v1/conf answer 503, so the screen cannot get its settings.
        server.confRefused = true
        val screen = vpnScreen()
        press(screen)
        idle(15_000) { screen.texts().any { it.startsWith("Не удалось получить настройки") } }
        // Fetched again to get the same Fail reason the screen is expected to show.
        val reason = (Conf.fetchAndDecrypt(app) as Conf.Result.Fail).reason
        assertTrue(screen.texts().contains("Не удалось получить настройки: $reason"))
        // A refused configuration must not start the service at all.
        assertNull(shadowOf(app).peekNextStartedService())
        assertFalse(ZensaNorVpnService.State.running)
    }
}
