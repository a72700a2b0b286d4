/*
 * Drives the app's own screens and objects against a local account server that is recreated before
 * each test and stopped after it, with "admin" as its only administrator login. Screen tests tap
 * buttons by visible text, then poll the main looper with idle until the expected text or state
 * appears. Accounts are created through signUp, which saves the session the way the auth screen
 * does, so later Account calls run as that user. Expected configuration and RU data are read from
 * the same stubs/server/data files the server serves.
 */
package com.zensanor.app

import android.app.Activity
import android.content.Context
import android.widget.EditText
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.AccountServer

/** Работа приложения со стендом сервера аккаунтов: экраны и объекты самого приложения. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private lateinit var server: AccountServer
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A relative path, so tests must run from the project root; it matches the server's default
     * dataDir.
     */
    private val data = File("stubs/server/data")

    /**
     * Listing "admin" grants the role only; the account exists once a test signs it up.
     */
    @Before fun up() { server = standIn(setOf("admin")) }
    @After fun down() = server.stop()

    @Test
    fun registersThroughAuthScreen() {
        // The login is typed with a capital letter, but the server lowercases it on register, so
        // "vera" is expected back.
        val reg = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        reg.tap("РЕГИСТРАЦИЯ")
        field(reg, "Введите логин").setText("Vera")
        field(reg, "Введите пароль").setText("secret12")
        field(reg, "Повторите пароль").setText("secret12")
        reg.tap("ЗАРЕГИСТРИРОВАТЬСЯ")
        // started() waits up to 10 s for the next activity, so success is seen as the switch to
        // CabinetActivity.
        assertEquals(CabinetActivity::class.java.name, started(reg).component!!.className)
        val acc = JSONObject(Secure.get(app, "cabinet_data")!!)
        assertEquals("vera", acc.getString("login"))
        // A new account gets the server's seven free days; daysLeft rounds up, so 7 days minus a
        // few milliseconds still reads 7.
        assertEquals(7, acc.getInt("yt_days_left"))
        // Account.me makes a fresh request with the saved session, which proves the session itself
        // was stored, not only the snapshot.
        assertEquals("vera", Account.me(app)!!.getString("login"))
    }

    @Test
    fun wrongPasswordIsRefusedWithServersError() {
        signUp("vera", "secret12")
        // signIn clears Secure storage first, so this attempt runs with no saved session.
        val auth = signIn("vera", "wrong123")
        // Waits for any error text first, then checks the exact message so a timeout and a wrong
        // message fail differently.
        idle(10_000) { auth.texts().any { it.startsWith("Ошибка") } }
        assertTrue(auth.texts().toString(), "Ошибка: неверный логин или пароль" in auth.texts())
        assertNull(shadowOf(auth).nextStartedActivity)
        // After a refused login the saved token is expected to be empty.
        assertEquals("", Account.token(app))
    }

    @Test
    fun meGivesDaysAndMarksUnknownSessionStale() {
        signUp("vera", "secret12")
        // Days count from now: 3 gives 3 days left, and 0 gives an end equal to now, which
        // daysLeft reports as 0.
        server.setDays("vera", 3, 0)
        val me = Account.me(app)!!
        assertEquals(3, me.getInt("vpn_days_left"))
        assertEquals(0, me.getInt("yt_days_left"))
        // A token the server never issued makes /api/v1/me answer 401; both the fresh response and
        // the saved state are expected to read as stale.
        Secure.put(app, "session", "not-a-session")
        assertTrue(Account.isSessionStale(Account.me(app)))
        assertTrue(Account.isSessionStaleSaved(app))
    }

    @Test
    fun confDecryptsToDataFileServers() {
        val file = JSONObject(File(data, "conf.json").readText())
        // Servers are read straight from conf.json; the server encrypts this same file, so the
        // comparison covers the encrypt-then-decrypt round trip.
        val servers = file.getJSONArray("servers").let { a -> (0 until a.length()).map { a.getString(it) } }
        val ok = Conf.fetchAndDecrypt(app) as Conf.Result.Ok
        assertEquals(servers, ok.servers)
        assertEquals(file.getInt("version"), ok.version)
        assertEquals(true, ok.ruDirect)
        // Makes /api/v1/conf answer 503 with a JSON error, which must surface as Conf.Result.Fail.
        server.confRefused = true
        assertTrue(Conf.fetchAndDecrypt(app) is Conf.Result.Fail)
    }

    @Test
    fun ruScreenLoadsServerList() {
        val ru = Robolectric.buildActivity(RuActivity::class.java).setup().get()
        ru.tap("ЗАГРУЗИТЬ ОБНОВЛЕНИЕ")
        // The same filtering the server applies to ru.txt (trim, drop blanks and # lines), so the
        // counts agree.
        val want = File(data, "ru.txt").readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        idle(10_000) { ru.texts().any { it.startsWith("В списке ${want.size} доменов, обновлён") } }
        // The list is stored comma-joined under ru_server_list; mode 0 is MODE_PRIVATE.
        assertEquals(want.joinToString(","), app.getSharedPreferences("zensanor", 0).getString("ru_server_list", ""))
        assertTrue(ru.texts().containsAll(want))
    }

    @Test
    fun adminListsConfirmsAndRejectsRecoveryRequests() {
        signUp("anna", "secret12")
        signUp("boris", "secret12")
        for (who in listOf("anna", "boris")) {
            // Account.post adds the device fields recorded at sign-up, so both requests come out
            // trusted; confirming an untrusted one would get 403.
            val r = Account.post(app, "/api/v1/recovery/request", mapOf("login" to who, "device_model" to "Pixel 8"))!!
            assertTrue(r.toString(), r.optBoolean("ok"))
        }
        // The saved session belongs to the last signed-up user, who is not an administrator, so
        // the screen must show the server's 403 text.
        val user = Robolectric.buildActivity(AdminRecoveryActivity::class.java).setup().get()
        idle(10_000) { "нужны права администратора" in user.texts() }

        // Signing up "admin" replaces the saved session, so the next screen acts as administrator.
        signUp("admin", "admin123")
        val adm = Robolectric.buildActivity(AdminRecoveryActivity::class.java).setup().get()
        idle(10_000) { "Ждут решения: 2. Всего показано: 2." in adm.texts() }
        // tap uses the first visible button with this text, which is the top card.
        adm.tap("ПОДТВЕРДИТЬ")   // новейшая сверху: №2, boris
        idle(10_000) { "Ждут решения: 1. Всего показано: 2." in adm.texts() }
        assertTrue("ЗАЯВКА №2 · ПОДТВЕРЖДЕНА — ПАРОЛЬ ЖДЁТ ВЫДАЧИ" in adm.texts())
        // The status call hands out temp_password only once and only to the request's devices;
        // after this the request reads as issued.
        val temp = Account.get(app, "/api/v1/recovery/status", mapOf("request_id" to "2"))!!.getString("temp_password")
        // The server checks the temporary password against its stored hash while it is still
        // valid.
        assertTrue(Account.post(app, "/api/v1/login", mapOf("login" to "boris", "password" to temp))!!.optBoolean("ok"))

        // The only pending request left is №1, and the test expects its button to be the first
        // visible ОТКЛОНИТЬ.
        adm.tap("ОТКЛОНИТЬ")
        idle(10_000) { "Ждут решения: нет. Всего показано: 2." in adm.texts() }
        assertTrue("ЗАЯВКА №1 · ОТКЛОНЕНА" in adm.texts())
    }

    // ---- помощники (остальные — Views.kt) ----

    private fun started(a: Activity): android.content.Intent {
        var i: android.content.Intent? = null
        // nextStartedActivity removes the intent it returns, so it is read once inside the wait
        // and kept.
        idle(10_000) { i = shadowOf(a).nextStartedActivity; i != null }
        // Non-null here because idle throws if the wait times out.
        return i!!
    }

    /**
     * Matches the hint exactly; first throws if no field on screen has it.
     */
    private fun field(a: Activity, hint: String) = a.window.decorView.allViews()
        .filterIsInstance<EditText>().first { it.hint?.toString() == hint }
}
