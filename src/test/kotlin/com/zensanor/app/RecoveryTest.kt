/*
 * Robolectric tests of password recovery from start to finish. A request is sent from
 * ForgotPasswordActivity, which starts RecoveryWatchService; an administrator then decides in
 * AdminRecoveryActivity, and the tests check the resulting notifications, toasts and sign-in.
 * Every test starts a test AccountServer with one admin login and grants notification permission.
 * request() fills in the login if one is given and waits for the sending message to disappear.
 * requestAndOpenAdmin() builds on it: it starts the watch service from the intent the request
 * sent, switches the device to the admin account and waits for the confirm button. Tests then
 * treat the service stopping itself as the sign that the decision has arrived.
 */
package com.zensanor.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.widget.EditText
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.AccountServer

/** «Забыли пароль?» → заявка → решение администратора → сторож и временный пароль. */
@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: AccountServer

    @Before fun start() {
        // The login in this set is the one later signed up to reach the administrator screen.
        server = standIn(setOf("boss"))
        // Granted up front because several tests read the texts of posted notifications.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() { server.stop() }

    /** Экран восстановления: логин (если дан) и «Запросить…», ждём ответа сервера. */
    private fun request(login: String? = null): ActivityController<ForgotPasswordActivity> {
        val c = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup()
        val a = c.get()
        // Only the first EditText is filled; when login is null the field keeps whatever the
        // screen filled in itself.
        login?.let { a.window.decorView.allViews().filterIsInstance<EditText>().first().setText(it) }
        a.tap("Запросить восстановление пароля")
        // Waits until the sending message is gone, which happens both when the request is accepted
        // and when the server refuses it.
        idle(10000) { "Отправляем заявку…" !in a.texts() }
        return c
    }

    /** Заявка alice с устройства, где она уже входила; сторож запущен; открыт экран администратора. */
    private fun requestAndOpenAdmin(): Triple<ActivityController<ForgotPasswordActivity>,
            ServiceController<RecoveryWatchService>, ActivityController<AdminRecoveryActivity>> {
        // Signing up first leaves a stored login on this device, so the request comes from a known
        // device and needs no typed login.
        signUp("alice", "secret1")
        val forgot = request()
        // The request must have started the watch service; the service is built from that exact
        // intent and started with id 1.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(RecoveryWatchService::class.java.name, started?.component?.className)
        val svc = Robolectric.buildService(RecoveryWatchService::class.java, started).create().startCommand(0, 1)
        // Signing up the admin replaces the session on this device, while the watch keeps running
        // with its saved request.
        signUp("boss", "secret2")
        val admin = Robolectric.buildActivity(AdminRecoveryActivity::class.java).setup()
        idle(10000) { "ПОДТВЕРДИТЬ" in admin.get().texts() }
        return Triple(forgot, svc, admin)
    }

    /**
     * Collects EXTRA_TEXT from every posted notification; a missing text becomes the string "null"
     * through toString.
     */
    private fun notificationTexts(): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test fun requestFromKnownDeviceShowsUpForAdmin() {
        signUp("alice", "secret1")
        val forgot = request().get()   // логин подставлен из cabinet_login
        val req = RecoveryWatch.savedRequest(app)!!
        assertEquals("alice", req.login)
        assertTrue(forgot.texts().toString(), forgot.texts().any { "Заявка №${req.id}" in it })
        signUp("boss", "secret2")
        val admin = Robolectric.buildActivity(AdminRecoveryActivity::class.java).setup().get()
        idle(10000) { admin.texts().any { it.startsWith("ЗАЯВКА №${req.id}") } }
        assertTrue("alice" in admin.texts())
        // The admin screen must also report that the request came from a device this account had
        // already signed in on.
        assertTrue("да — с него уже входили" in admin.texts())
    }

    @Test fun confirmedPasswordReachesWatchAndSignsIn() {
        val (forgot, svc, admin) = requestAndOpenAdmin()
        admin.get().tap("ПОДТВЕРДИТЬ")
        // The watch service stopping itself signals that it has received the decision.
        idle(15000) { shadowOf(svc.get()).isStoppedBySelf }
        val code = RecoveryWatch.tempPassword(app)
        assertTrue(code.isNotBlank())
        assertTrue(notificationTexts().toString(), "Временный пароль: $code" in notificationTexts())
        // Pausing and resuming makes the recovery screen read the stored state again and show the
        // temporary password.
        forgot.pause().resume(); idle()
        assertTrue(forgot.get().texts().toString(), code in forgot.get().texts())

        // The temporary password must work as a real password and lead to the cabinet.
        val auth = signIn("alice", code)
        idle(10000) { shadowOf(auth).peekNextStartedActivity() != null }
        assertEquals(CabinetActivity::class.java.name, shadowOf(auth).nextStartedActivity.component?.className)
        assertEquals("alice", Account.me(app)?.optString("login"))
    }

    @Test fun rejectedRequestStopsWatchWithoutPassword() {
        val (forgot, svc, admin) = requestAndOpenAdmin()
        admin.get().tap("ОТКЛОНИТЬ")
        idle(15000) { shadowOf(svc.get()).isStoppedBySelf }
        // After a rejection, tempPassword must stay empty and no notification may announce a
        // password.
        assertEquals("", RecoveryWatch.tempPassword(app))
        assertTrue(notificationTexts().none { it.startsWith("Временный пароль") })
        forgot.pause().resume()
        idle(10000) { forgot.get().texts().any { "отклонена администратором" in it } }
    }

    @Test fun adminLeavingBeforeTheAnswerStillGetsIt() {
        val (_, _, admin) = requestAndOpenAdmin()
        admin.get().window.decorView.byText("ПОДТВЕРДИТЬ").performClick()
        // Destroying the admin screen right after the tap checks that the outcome still reaches
        // the user as a toast.
        admin.pause().stop().destroy()
        idle(10000) { ShadowToast.getTextOfLatestToast()?.contains("подтверждена") == true }
    }

    @Test fun adminIsAlertedOnComingToCabinet() {
        signUp("alice", "secret1")
        request()
        signUp("boss", "secret2")
        Robolectric.buildActivity(CabinetActivity::class.java).setup()
        // Just opening the cabinet as admin must raise a notification about the pending request.
        idle(10000) { notificationTexts().any { it.startsWith("от alice · ") } }
    }

    @Test fun signInBringsPersonalNotificationToCabinetList() {
        signUp("alice", "secret1")
        request()
        val auth = signIn("alice", "secret1")
        // Waits for both the cabinet launch and the personal notification fetched at sign-in.
        idle(10000) { shadowOf(auth).peekNextStartedActivity() != null && PersonalNotifications.recent(app).isNotEmpty() }
        // Built from the intent the sign-in screen actually sent, not from a fresh one.
        val cabinet = Robolectric.buildActivity(CabinetActivity::class.java, shadowOf(auth).nextStartedActivity).setup().get()
        cabinet.tap(L.t(app, "ntf_title"))
        val list = ShadowDialog.getLatestDialog().window!!.decorView.texts()
        assertTrue(list.toString(), "Запрошено восстановление пароля" in list)
    }

    @Test fun unknownLoginShowsServersRefusal() {
        val forgot = request("nobody").get()
        assertTrue(forgot.texts().toString(), "аккаунт с таким логином не найден" in forgot.texts())
        // A refused request saves nothing and starts no watch service.
        assertNull(RecoveryWatch.savedRequest(app))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }
}
