/*
 * Robolectric tests that drive the real activities through launch, sign-in, the cabinet,
 * server-side day changes, news and logout, against a test AccountServer. The server is stopped
 * after each test that started one. The helper next() waits for an activity to launch its next
 * screen, checks the screen's class and builds it, so each test follows the chain a user would.
 * The last test checks only that the device identifier fields stay the same across an orientation
 * change.
 */
package com.zensanor.app

import android.app.Activity
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.server.AccountServer
import java.util.concurrent.CountDownLatch

/** Вход, кабинет, возврат в приложение и выход — против стенда сервера. */
@RunWith(RobolectricTestRunner::class)
class CabinetTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Nullable because the first and last tests run without a server; stop() skips it then.
     */
    private var server: AccountServer? = null

    @After fun stop() { server?.stop() }

    /** Ждёт, пока активити запустит следующий экран, и поднимает его. */
    private fun next(from: Activity, cls: Class<out Activity>): Activity {
        var intent: android.content.Intent? = null
        // Polls until nextStartedActivity yields an intent; that call also removes the intent from
        // the queue, so each launch is seen once.
        idle(8000) { intent = shadowOf(from).nextStartedActivity; intent != null }
        // Fails if the first screen launched is of a different class, even if the expected one
        // would come later.
        assertEquals(cls.name, intent!!.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test fun launchWithoutSessionShowsSignIn() {
        // With no stored session, the main screen must route straight to sign-in.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        next(main, AuthActivity::class.java)
    }

    @Test fun signInLandsOnCabinetWithLoginAndDays() {
        server = standIn()
        signUp("anna", "secret1")
        val auth = signIn("anna", "secret1")
        val cabinet = next(auth, CabinetActivity::class.java)
        assertTrue(cabinet.texts().toString(), "anna" in cabinet.texts())
        // Two separate counters in the cabinet must each read 7 days for a freshly created
        // account.
        assertEquals(2, cabinet.texts().count { it == "7 дн." })
    }

    @Test fun launchingAgainLandsOnCabinet() {
        server = standIn()
        signUp("boris", "secret1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // After signUp, the stored session sends the main screen to the cabinet instead of
        // sign-in.
        next(main, CabinetActivity::class.java)
    }

    @Test fun serverDaysShowAfterSyncOnResume() {
        server = standIn()
        signUp("vera", "secret1")
        // The counters change on the server after sign-up, so 3 and 0 days can only appear if the
        // cabinet syncs after it opens.
        server!!.setDays("vera", 3, 0)
        val cabinet = Robolectric.buildActivity(CabinetActivity::class.java).setup().get()
        idle(8000) { "3 дн." in cabinet.texts() && "0 дн." in cabinet.texts() }
    }

    @Test fun newerNewsAsksUpdateAndLandsInList() {
        server = standIn()
        signUp("gleb", "secret1")
        // Publishes a version 2.0 news item stamped with the current time in seconds, which the
        // cabinet must offer as an update.
        server!!.setNews("2.0", "Версия 2.0", "Что нового", System.currentTimeMillis() / 1000)
        val cabinet = Robolectric.buildActivity(CabinetActivity::class.java).setup().get()
        idle(8000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Доступна новая версия 2.0",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // After the update dialog is dismissed, the notifications entry must still list the same
        // news item.
        cabinet.tap(L.t(app, "ntf_title"))
        val list = ShadowDialog.getLatestDialog().window!!.decorView.texts()
        assertTrue(list.toString(), "Версия 2.0" in list)
    }

    @Test fun logoutReturnsToSignInAndKeepsDeviceId() {
        server = standIn()
        signUp("dina", "secret1")
        // The held reply checks that a cabinet response arriving after logout does not restore the
        // session or the cached cabinet data.
        val held = CountDownLatch(1).also { server!!.meHeld = it }   // ответ кабинета — только после выхода
        // Cleared so that the sync-finished line awaited below can only come from this test.
        AppLog.clearRecent()
        val cabinet = Robolectric.buildActivity(CabinetActivity::class.java).setup().get()
        // Captured before logout so the final assertions can show that logout keeps the same
        // device identifier.
        val deviceId = app.getSharedPreferences("zensanor", 0).getString("device_id_v2", null)
        cabinet.tap(L.t(app, "logout"))
        next(cabinet, AuthActivity::class.java)
        held.countDown()
        // Waits until the delayed request has fully completed before checking that nothing was
        // written back.
        idle(8000) { "ДНИ: синхронизация завершена" in AppLog.recentText() }
        assertNull(Secure.get(app, "session"))
        assertNull(Secure.get(app, "cabinet_data"))
        assertFalse(Account.isLoggedIn(app))
        next(Robolectric.buildActivity(MainActivity::class.java).setup().get(), AuthActivity::class.java)
        assertTrue(deviceId != null)
        assertEquals(deviceId, app.getSharedPreferences("zensanor", 0).getString("device_id_v2", null))
    }

    @Test fun deviceIdsSentToServerStayWhenTheScreenTurns() {
        val before = Device.idFields(app)
        // Switching to landscape changes the configuration; the identifier fields sent to the
        // server must not depend on orientation.
        RuntimeEnvironment.setQualifiers("+land")
        assertEquals(before, Device.idFields(app))
    }
}
