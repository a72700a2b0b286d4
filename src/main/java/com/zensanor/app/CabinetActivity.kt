package com.zensanor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import kotlin.concurrent.thread

/** Личный кабинет: логин, дни VPN и YouTube, состояние VPN и переходы к разделам. */
class CabinetActivity : Activity() {

    private var tvCursor: TvCursorHost? = null
    private lateinit var loginView: TextView
    private lateinit var vpnDaysView: TextView
    private lateinit var ytDaysView: TextView
    private lateinit var vpnStateView: TextView
    private lateinit var adminBtn: TextView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        if (!Account.isLoggedIn(this)) { toAuth(); return }
        tvCursor = TvCursorHost(this).attach()

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(Decor.dp(this@CabinetActivity, 20), Decor.dp(this@CabinetActivity, 8),
                Decor.dp(this@CabinetActivity, 20), Decor.dp(this@CabinetActivity, 8))
        }
        col.addView(Ui.screenTitle(this, L.t(this, "cabinet")))
        col.addView(Ui.gap(this, 16))

        val card = Ui.card(this)
        card.addView(Ui.sectionTitle(this, L.t(this, "account")))
        loginView = value(card)
        card.addView(Ui.divider(this))
        card.addView(Ui.sectionTitle(this, L.t(this, "vpn_left")))
        vpnDaysView = value(card)
        card.addView(Ui.divider(this))
        card.addView(Ui.sectionTitle(this, L.t(this, "yt_left")))
        ytDaysView = value(card)
        card.addView(Ui.divider(this))
        vpnStateView = value(card)
        col.addView(card, LinearLayout.LayoutParams(-1, -2))

        button(col, Ui.primaryButton(this, L.t(this, "connect_vpn")) {
            startActivity(Intent(this, VpnActivity::class.java))
        })
        button(col, Ui.primaryButton(this, L.t(this, "watch_yt")) {
            YouTubeGate.openFrom(this, "кабинет")
        })
        button(col, Ui.secondaryButton(this, L.t(this, "my_sub")) { showSub() })
        button(col, Ui.secondaryButton(this, L.t(this, "check_ip")) {
            startActivity(Intent(this, IpActivity::class.java))
        })
        button(col, Ui.secondaryButton(this, L.t(this, "ntf_title")) { showNotifications() })
        adminBtn = Ui.secondaryButton(this, "ЗАЯВКИ НА ВОССТАНОВЛЕНИЕ") {
            startActivity(Intent(this, AdminRecoveryActivity::class.java))
        }
        button(col, adminBtn)
        button(col, Ui.secondaryButton(this, L.t(this, "logout")) { Account.logout(this, "") })

        window.setBackgroundDrawable(SnowDrawable())
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isFillViewport = true
            addView(col, FrameLayout.LayoutParams(-1, -2))
        }
        setContentView(Decor.wrap(this, scroll))
        Ui.installInsets(scroll, 0, Decor.GARLAND_DP, 0, Decor.bottomInsetDp(this))
        render()
    }

    override fun onResume() {
        super.onResume()
        if (!Account.isLoggedIn(this)) { toAuth(); return }
        render()
        DaysSync.onAppResume(this, "кабинет") { answer ->
            // свежие дни YouTube — и в кэш гейта, которым читает YouTubeGate.days
            val yt = Account.ytDaysOf(answer)
            if (answer?.optBoolean("ok", false) == true && yt >= 0) YouTubeGate.saveDays(this, yt)
            render()
        }
        UpdateCheck.maybeCheck(this)
        if (AdminRecoveryAlert.isAdmin(this)) thread { AdminRecoveryAlert.notifyIfNew(this, AdminRecoveryAlert.load(this), "кабинет") }
    }

    private fun toAuth() {
        startActivity(Intent(this, AuthActivity::class.java))
        finish()
    }

    private fun value(card: LinearLayout): TextView = TextView(this).apply {
        textSize = 20f
        setTextColor(Ui.TEXT)
        typeface = Typeface.DEFAULT_BOLD
        setPadding(Decor.dp(this@CabinetActivity, 16), Decor.dp(this@CabinetActivity, 4),
            Decor.dp(this@CabinetActivity, 16), Decor.dp(this@CabinetActivity, 12))
        card.addView(this, LinearLayout.LayoutParams(-1, -2))
    }

    private fun button(col: LinearLayout, b: TextView) {
        col.addView(b, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(this@CabinetActivity, 12) })
    }

    /** Данные кабинета из защищённого хранилища; до первого ответа — «Загружаем данные…». */
    private fun render() {
        if (!::loginView.isInitialized) return
        val raw = Secure.get(this, "cabinet_data")
        val data = runCatching { JSONObject(raw ?: "") }.getOrNull()
        val days = " " + L.t(this, "days")
        if (data == null) {
            loginView.text = L.t(this, "loading")
            vpnDaysView.text = "—"
            ytDaysView.text = "—"
        } else {
            loginView.text = data.optString("login").ifBlank {
                getSharedPreferences("zensanor", MODE_PRIVATE).getString("cabinet_login", "").orEmpty()
            }
            vpnDaysView.text = data.optInt("vpn_days_left", 0).toString() + days
            val yt = YouTubeGate.days(this)
            ytDaysView.text = if (yt < 0) "—" else "$yt$days"
        }
        val on = ZensaNorVpnService.State.running
        vpnStateView.text = L.t(this, if (on) "vpn_on" else "vpn_off")
        vpnStateView.setTextColor(if (on) Ui.GOOD else Ui.DIM)
        adminBtn.visibility = if (AdminRecoveryAlert.isAdmin(this)) android.view.View.VISIBLE else android.view.View.GONE
    }

    /** Ссылка подписки, сохранённая при входе, — для другого клиента. */
    private fun showSub() {
        val url = getSharedPreferences("zensanor", MODE_PRIVATE).getString("sub_url", "").orEmpty()
        val dlg = AlertDialog.Builder(this)
            .setTitle(L.t(this, "my_sub"))
            .setMessage(L.t(this, "sub_hint") + "\n\n" + url.ifBlank { "—" })
            .setPositiveButton(L.t(this, "ok"), null)
        tvCursor?.let { dlg.showWithCursor(it) } ?: dlg.show()
    }

    /** Личные уведомления и журнал новостей — одним списком, новые сверху. */
    private fun showNotifications() {
        val personal = PersonalNotifications.recent(this).map {
            NotifyList.Entry("p${it.id}", it.createdAt, it.title, it.text, it.link, true)
        }
        val news = NewsLog.entries(this).map {
            NotifyList.Entry("n${it.ts}", it.ts, it.title, it.text, "", false)
        }
        // секунды и миллисекунды приводятся к одной шкале, как при показе даты
        val entries = (personal + news).sortedByDescending { if (it.ts > 10_000_000_000L) it.ts else it.ts * 1000L }
        NotifyList.show(this, entries, tvCursor) { PersonalNotifications.clearAll(this) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (tvCursor?.handleKey(event) == true) return true
        return super.dispatchKeyEvent(event)
    }
}
