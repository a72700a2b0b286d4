/*
 * Shows the result of a failed YouTube gate check and offers a way forward: sign in, or open the
 * cabinet. The state, remaining days, login and purpose come in as intent extras. onCreate builds
 * one vertical column of title, text and buttons inside a transparent ScrollView over a snow
 * background. NO_DAYS gets the cabinet and OK buttons, and every other state gets a sign-in
 * button. Each time the screen returns to the foreground, onRestart runs the cached gate check
 * again on a background thread; on OK it either reopens the main screen or just closes.
 */
package com.zensanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Экран решения гейта YouTube ([YouTubeGate.openScreen]): нет входа, сессия устарела
 * или закончились дни. Отсюда — вход в аккаунт или личный кабинет.
 * Когда человек возвращается сюда (например, после кабинета), гейт проверяется снова.
 */
class YouTubeGateScreen : Activity() {

    /**
     * Created in onCreate and asked first about every key event in dispatchKeyEvent; it is null
     * only before onCreate has run.
     */
    private var tvCursor: TvCursorHost? = null
    /**
     * Kept as a field rather than a local because onRestart uses it later to decide whether to
     * reopen the main screen. Only "music" selects the download wording and behaviour.
     */
    private var purpose = "youtube"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvCursor = TvCursorHost(this).attach()
        window.setBackgroundDrawable(SnowDrawable())

        // A missing extra, or a name that matches no constant, makes valueOf throw; runCatching
        // then falls back to LOGGED_OUT, so a malformed intent still shows the sign-in variant.
        val state = runCatching {
            YouTubeGate.State.valueOf(intent.getStringExtra("yt_gate_state").orEmpty())
        }.getOrDefault(YouTubeGate.State.LOGGED_OUT)
        // Defaults to -1 when the extra is absent. It is clamped with maxOf before display, so a
        // missing count reads as 0 days.
        val days = intent.getIntExtra("yt_gate_days", -1)
        val login = intent.getStringExtra("yt_gate_login").orEmpty()
        purpose = intent.getStringExtra("yt_gate_purpose") ?: "youtube"
        // Only the exact value "music" changes the wording; a null purpose was already replaced by
        // "youtube" above.
        val what = if (purpose == "music") "Скачивание музыки" else "YouTube без рекламы"

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(Decor.dp(this@YouTubeGateScreen, 20), Decor.dp(this@YouTubeGateScreen, 12),
                Decor.dp(this@YouTubeGateScreen, 20), Decor.dp(this@YouTubeGateScreen, 16))
        }
        // Adds v at full width and wrap-content height (-1 and -2 are MATCH_PARENT and
        // WRAP_CONTENT) with a 16 dp top margin, which spaces the buttons from the text and from
        // each other.
        fun button(v: android.view.View) =
            col.addView(v, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(this@YouTubeGateScreen, 16) })

        when (state) {
            YouTubeGate.State.NO_DAYS -> {
                col.addView(Ui.screenTitle(this, L.t(this, "not_paid")).apply { withIcon("youtube", 22, Ui.GOLD) })
                col.addView(Ui.paragraph(this, L.t(this, "not_paid_msg")))
                if (purpose == "music") col.addView(Ui.paragraph(this, "$what работает только по подписке."))
                // Drops blank parts before joining with a middle dot. For example, an empty login
                // with days -1 leaves only the days part, showing 0 days.
                col.addView(Ui.caption(this, listOf(login, "${L.t(this, "yt_left")}: ${maxOf(days, 0)} ${L.t(this, "days")}")
                    .filter { it.isNotBlank() }.joinToString(" · ")))
                // Does not finish this screen, so coming back from the cabinet triggers onRestart
                // and a fresh gate check.
                button(Ui.primaryButton(this, L.t(this, "cabinet").uppercase()) {
                    startActivity(Intent(this, CabinetActivity::class.java))
                })
                button(Ui.secondaryButton(this, L.t(this, "ok")) { finish() })
            }
            else -> {
                // Any state other than NO_DAYS and SESSION_STALE, including LOGGED_OUT, gets the
                // plain sign-in wording.
                val stale = state == YouTubeGate.State.SESSION_STALE
                col.addView(Ui.screenTitle(this, if (stale) "Сессия устарела" else "Войдите в аккаунт")
                    .apply { withIcon("user", 22, Ui.FROST) })
                col.addView(Ui.paragraph(this,
                    if (stale) "Войдите заново${if (login.isNotBlank()) " как $login" else ""}, чтобы продолжить: $what."
                    else "$what доступно после входа в аккаунт."))
                button(Ui.primaryButton(this, if (stale) "ВОЙТИ СНОВА" else "ВОЙТИ") {
                    val i = Intent(this, AuthActivity::class.java)
                    // Only the stale case passes a reason extra to the sign-in screen; the login
                    // shown in the text is not passed along.
                    if (stale) i.putExtra("reason", "Сессия устарела — войдите в аккаунт заново")
                    startActivity(i)
                })
            }
        }

        // isFillViewport stretches the column to the full screen height when the content is
        // shorter than the viewport.
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isFillViewport = true
            addView(col)
        }
        setContentView(Decor.wrap(this, scroll))
        // The top inset is the garland height and the bottom inset is this device's bottom inset,
        // both applied to the scroll view rather than the column.
        Ui.installInsets(scroll, 0, Decor.GARLAND_DP, 0, Decor.bottomInsetDp(this))
    }

    /** Вернулись на экран (после входа или кабинета) — проверяем подписку ещё раз. */
    override fun onRestart() {
        super.onRestart()
        // The cached check runs on a plain thread so it does not block the main thread; its
        // outcome is posted back with runOnUiThread.
        Thread {
            // An exception or a null result counts as not OK, so the screen stays as it is.
            val ok = runCatching { YouTubeGate.checkCached(this, 2500L) }.getOrNull()?.state == YouTubeGate.State.OK
            runOnUiThread {
                // isFinishing stops any navigation if the user already left while the check was
                // running.
                if (!ok || isFinishing) return@runOnUiThread
                if (purpose != "music") {
                    // Grants a one-time pass before starting MainActivity so the gate is not shown
                    // again. REORDER_TO_FRONT brings an existing instance forward instead of
                    // stacking a new one.
                    YouTubeGate.allowOnceFromScreen()
                    startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                }
                // In the music case the screen only closes, returning to whatever opened it.
                finish()
            }
        }.start()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The TV cursor host gets the first chance at each key; only events it does not consume
        // reach the default dispatch.
        if (tvCursor?.handleKey(event) == true) return true
        return super.dispatchKeyEvent(event)
    }
}
