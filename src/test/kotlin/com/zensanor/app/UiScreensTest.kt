/*
 * Opens each Ui-based screen directly with Robolectric, checks that its expected labels are among
 * the visible texts and snaps it to target/ui-<name>.png for a visual check. Only the admin test
 * starts a local account server and signs up. The television test moves the on-screen pointer with
 * D-pad keys onto the password eye icon and presses OK, checking that the click reached it.
 */
package com.zensanor.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.KeyEvent
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.AccountServer
import java.io.File
import kotlin.math.abs
import kotlin.math.round

/** Экраны на общих элементах Ui: открываются, показывают своё, курсор пульта нажимает. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UiScreensTest {
    /**
     * JUnit makes a new instance per test, so this is the application of the current test.
     */
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Set only by tests that need a server, so stop() has nothing to do for the others.
     */
    private var server: AccountServer? = null

    @After fun stop() { server?.stop() }

    private fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    /**
     * Each wanted string must equal one visible text exactly, case-sensitively; the failure
     * message lists every text found.
     */
    private fun Activity.shows(vararg want: String) {
        val t = texts()
        for (w in want) assertTrue("нет «$w» среди $t", w in t)
    }

    /** Снимок окна в target/ — проверить глазами, что текст читается поверх заглушек. */
    private fun Activity.snap(name: String) {
        val root = window.decorView
        // Uses the laid-out window size; createBitmap throws if it is still 0×0, so this relies on
        // setup() having laid the window out.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // outputStream does not create folders, so target/ must already exist.
        File("target/ui-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun authShowsFieldsAndButtons() {
        val a = open(AuthActivity::class.java)
        a.shows("RM Tube", "ЛОГИН", "Введите логин", "ПАРОЛЬ", "Введите пароль", "ВОЙТИ",
            "РЕГИСТРАЦИЯ", "Забыли пароль?")
        a.snap("auth")
    }

    @Test fun ruShowsSwitchFieldAndButtons() {
        val a = open(RuActivity::class.java)
        a.shows("Российские ресурсы", "Не использовать VPN для российских ресурсов", "СВОЙ ДОМЕН",
            "ДОБАВИТЬ", "ЗАГРУЗИТЬ ОБНОВЛЕНИЕ", "К VPN", "Список пуст — нажмите «Загрузить обновление».")
        a.snap("ru")
    }

    @Test fun ruAddPutsTypedDomainInList() {
        val a = open(RuActivity::class.java)
        // single() also checks that the screen has exactly one input field.
        a.window.decorView.allViews().filterIsInstance<EditText>().single().setText("https://MySite.ru/")
        a.tap("ДОБАВИТЬ")
        // The typed URL (scheme, capitals, trailing slash) is expected to be reduced to the bare
        // lowercase host, both on screen and in ru_custom.
        a.shows("mysite.ru")
        assertEquals("mysite.ru", app.getSharedPreferences("zensanor", 0).getString("ru_custom", ""))
    }

    @Test fun ipShowsCardsButtonsAndFailedCheck() {
        val a = open(IpActivity::class.java)
        a.shows("Проверка IP", "СТАТУС VPN", "VPN отключён", "СТРАНА И ГОРОД ВЫХОДА", "ОБНОВИТЬ", "В КАБИНЕТ")
        // No server address is saved in this test, so the check is expected to end in its failure
        // text within 8 s.
        idle(8000) { "Не удалось" in a.texts() }
        a.snap("ip")
    }

    @Test fun adminRecoveryShowsEmptyList() {
        // "secret1" has 7 characters, above the server's 6-character minimum.
        server = standIn(setOf("boss"))
        signUp("boss", "secret1")
        val a = open(AdminRecoveryActivity::class.java)
        // With no requests the server reports pending 0, which the screen shows as "нет".
        idle(8000) { "ЗАЯВОК ПОКА НЕТ" in a.texts() }
        a.shows("ЗАЯВКИ НА ВОССТАНОВЛЕНИЕ ПАРОЛЯ", "Ждут решения: нет. Всего показано: 0.",
            "ОБНОВИТЬ СПИСОК", "НАЗАД В КАБИНЕТ")
        a.snap("admin")
    }

    /** Указатель стартует в центре окна и идёт на 24 dp за нажатие; OK нажимает то, что под ним. */
    @Config(qualifiers = "television")
    @Test fun tvPointerClicksButtonUnderIt() {
        val a = open(AuthActivity::class.java)
        val root = a.window.decorView
        val eye = root.allViews().first { it.contentDescription == "показать пароль" }
        val r = Rect().also { eye.getGlobalVisibleRect(it) }
        // One pointer step in pixels. Example: at density 2 a step is 48 px, and an icon 150 px
        // right of centre takes round(3.125) = 3 presses.
        val step = 24 * a.resources.displayMetrics.density
        fun press(code: Int) {
            // Both key events must report handled; a key the screen ignores fails the test here.
            assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)))
            assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)))
        }
        // Positive offsets press right or down, negative ones left or up; rounding leaves the
        // pointer within half a step of the icon centre.
        fun go(delta: Float, plus: Int, minus: Int) =
            repeat(abs(round(delta / step).toInt())) { press(if (delta > 0) plus else minus) }
        // Offsets are measured from the window centre, where the pointer starts.
        go(r.exactCenterX() - root.width / 2f, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT)
        go(r.exactCenterY() - root.height / 2f, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("скрыть пароль", eye.contentDescription)
        a.snap("tv")
    }
}
