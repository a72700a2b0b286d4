package com.zensanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * Экран VPN: состояние туннеля (ZensaNorVpnService.State), подключение по первому профилю
 * из конфигурации кабинета и отключение. Сюда ведут «К VPN» и уведомления VPN.
 */
class VpnActivity : Activity() {

    private val ui = Handler(Looper.getMainLooper())
    private val pool = Executors.newSingleThreadExecutor()
    private var tvCursor: TvCursorHost? = null
    private lateinit var statusView: TextView
    private lateinit var detailView: TextView
    private lateinit var reasonView: TextView

    // Состояние службы меняется в ней самой — экран перечитывает его раз в секунду.
    private val ticker = object : Runnable {
        override fun run() { render(); ui.postDelayed(this, 1000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvCursor = TvCursorHost(this).attach()
        window.setBackgroundDrawable(SnowDrawable())

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(Decor.dp(this@VpnActivity, 20), Decor.dp(this@VpnActivity, 12),
                Decor.dp(this@VpnActivity, 20), Decor.dp(this@VpnActivity, 16))
        }
        col.addView(Ui.screenTitle(this, "VPN").apply { withIcon("shield", 22, Ui.FROST) })
        col.addView(Ui.paragraph(this, "Подключение через первый сервер из вашего кабинета."))
        col.addView(Ui.gap(this, 20))

        val card = Ui.card(this)
        statusView = Ui.sectionTitle(this, "")
        detailView = Ui.caption(this, "")
        card.addView(statusView)
        card.addView(detailView)
        col.addView(card, LinearLayout.LayoutParams(-1, -2))

        col.addView(Ui.primaryButton(this, "ПОДКЛЮЧИТЬ") { connect() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(this@VpnActivity, 20) })
        col.addView(Ui.secondaryButton(this, "ОТКЛЮЧИТЬ") { disconnect() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(this@VpnActivity, 12) })

        reasonView = Ui.caption(this, "")
        col.addView(reasonView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(this@VpnActivity, 16) })

        col.addView(Ui.secondaryButton(this, "РОССИЙСКИЕ РЕСУРСЫ") {
            startActivity(Intent(this, RuActivity::class.java))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(this@VpnActivity, 16) })

        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isFillViewport = true
            addView(col)
        }
        val root = Decor.wrap(this, scroll)
        Ui.installInsets(scroll, 0, Decor.GARLAND_DP, 0, Decor.bottomInsetDp(this))
        setContentView(root)
        render()
    }

    override fun onResume() {
        super.onResume()
        ui.removeCallbacks(ticker)
        ticker.run()
        PersonalNotifications.showPending(this, "экран VPN")
        PersonalNotifications.startPulse(this)
    }

    override fun onPause() {
        ui.removeCallbacks(ticker)
        PersonalNotifications.stopPulse(this)
        super.onPause()
    }

    /** Хозяин ТВ-курсора для карточки личных уведомлений. */
    fun notifCardHost(): TvCursorHost? = tvCursor

    private fun render() {
        val s = ZensaNorVpnService.State
        statusView.text = s.status
        statusView.setTextColor(when {
            s.running -> Ui.GOOD
            s.error != null -> Ui.BAD
            else -> Ui.DIM
        })
        detailView.text = if (s.running && s.endpointLabel.isNotBlank()) "Сервер: ${s.endpointLabel}" else ""
    }

    /** Строка под кнопками: ход подключения или причина отказа. */
    private fun note(text: String, color: Int = Ui.BAD) {
        reasonView.text = text; reasonView.setTextColor(color)
    }

    private fun connect() {
        note("")
        // Разрешение на VPN: система спрашивает один раз, ответ приходит в onActivityResult.
        val ask = VpnService.prepare(this)
        if (ask != null) startActivityForResult(ask, REQ_VPN) else fetchAndStart()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_VPN) return
        if (resultCode == RESULT_OK) fetchAndStart() else note("VPN не разрешён системой")
    }

    private fun fetchAndStart() {
        note("Получаем настройки…", Ui.DIM)
        pool.execute {
            val res = Conf.fetchAndDecrypt(this)
            if (res is Conf.Result.Fail) {
                ui.post { note("Не удалось получить настройки: ${res.reason}") }
                return@execute
            }
            // Список раздельной маршрутизации (RU) — для правил direct в конфиге.
            SplitList.refresh(this, false)
            val ep = (res as Conf.Result.Ok).servers.firstOrNull()?.let { VpnCore.Endpoint.parse(it) }
            if (ep == null) {
                ui.post { note("Не удалось разобрать профиль сервера") }
                return@execute
            }
            val config = VpnCore.buildConfig(this, ep)
            ui.post {
                ZensaNorVpnService.State.endpointLabel = ep.label
                startForegroundService(Intent(this, ZensaNorVpnService::class.java)
                    .setAction(ZensaNorVpnService.ACTION_START)
                    .putExtra(ZensaNorVpnService.EXTRA_CONFIG, config))
                note("")
                render()
            }
        }
    }

    private fun disconnect() {
        note("")
        startService(Intent(this, ZensaNorVpnService::class.java).setAction(ZensaNorVpnService.ACTION_STOP))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (tvCursor?.handleKey(event) == true) return true
        return super.dispatchKeyEvent(event)
    }

    companion object {
        private const val REQ_VPN = 41
    }
}
