package com.zensanor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * «Забыли пароль?»: заявка на восстановление пароля. После подтверждения
 * администратором временный пароль приходит на это устройство сам
 * (RecoveryWatchService), а экран показывает состояние заявки и пароль.
 */
class ForgotPasswordActivity : Activity() {

    private val ui = Handler(Looper.getMainLooper())
    private val pool = Executors.newSingleThreadExecutor()

    private lateinit var login: EditText
    private lateinit var status: TextView
    private lateinit var stateCard: LinearLayout
    private lateinit var stateText: TextView
    private lateinit var codeBlock: LinearLayout
    private lateinit var codeText: TextView
    private var tvCursor: TvCursorHost? = null

    // Последний ответ сервера о заявке; closed — решение принято, опрашивать незачем.
    private var lastState = ""
    private var closed = false

    private val ticker = object : Runnable {
        override fun run() { refresh(); ui.postDelayed(this, 5000) }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        AppLog.init(this)
        tvCursor = TvCursorHost(this).attach()
        val dp = { v: Int -> Decor.dp(this, v) }

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }
        col.addView(Ui.screenTitle(this, "Восстановление пароля"))
        col.addView(Ui.paragraph(this,
            "Заявку подтверждает администратор. Временный пароль придёт на это устройство " +
                "сам — приложение будет ждать его даже в фоне. Заявку принимают только с " +
                "устройства, с которого уже входили в этот аккаунт."))

        login = EditText(this).apply {
            hint = "Введите логин"
            textSize = 16f
            setTextColor(Color.WHITE)
            setHintTextColor(Ui.FAINT)
            background = null
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(56)
            setPadding(dp(16), 0, dp(8), 0)
            setText(getSharedPreferences("zensanor", MODE_PRIVATE).getString("cabinet_login", "").orEmpty())
        }
        col.addView(Ui.fieldBlock(this, "ЛОГИН", Ui.fieldPlate(this, login)),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(24) })
        col.addView(Ui.primaryButton(this, "Запросить восстановление пароля") { request() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(24) })

        status = TextView(this).apply {
            textSize = 14f
            setPadding(0, dp(16), 0, 0)
            setTextColor(Ui.GOOD)
        }
        col.addView(status)

        // Состояние заявки и временный пароль, когда он пришёл
        stateCard = Ui.card(this).apply { visibility = View.GONE }
        stateCard.addView(Ui.sectionTitle(this, "ЗАЯВКА"))
        stateText = Ui.caption(this, "")
        stateCard.addView(stateText, LinearLayout.LayoutParams(-1, -2))
        codeBlock = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        codeBlock.addView(Ui.divider(this, 16), LinearLayout.LayoutParams(-1, -2))
        codeBlock.addView(Ui.sectionTitle(this, "ВРЕМЕННЫЙ ПАРОЛЬ"))
        codeText = TextView(this).apply {
            textSize = 26f
            typeface = Typeface.MONOSPACE
            setTextColor(Ui.GOLD)
            setTextIsSelectable(true)
            setPadding(dp(16), dp(4), dp(16), dp(4))
        }
        codeBlock.addView(codeText)
        codeBlock.addView(Ui.caption(this,
            "Войдите с ним на экране входа и поставьте свой новый пароль. " +
                "Пароль действует не дольше 24 часов."), LinearLayout.LayoutParams(-1, -2))
        stateCard.addView(codeBlock, LinearLayout.LayoutParams(-1, -2))
        col.addView(stateCard, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })

        col.addView(Ui.secondaryButton(this, "КО ВХОДУ") {
            startActivity(Intent(this, AuthActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })

        window.setBackgroundDrawable(SnowDrawable())
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isFillViewport = true
            addView(col, FrameLayout.LayoutParams(-1, -2))
        }
        setContentView(Decor.wrap(this, scroll))
        Ui.installInsets(scroll, 0, Decor.GARLAND_DP, 0, Decor.bottomInsetDp(this))
        show()
    }

    override fun onResume() {
        super.onResume()
        ui.removeCallbacks(ticker)
        ui.post(ticker)
    }

    override fun onPause() {
        ui.removeCallbacks(ticker)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        pool.shutdown()
    }

    private fun status(t: String, bad: Boolean) {
        status.text = t
        status.setTextColor(if (bad) Ui.BAD else Ui.GOOD)
    }

    private fun request() {
        val u = login.text.toString().trim().lowercase()
        if (u.length < 3) { status("Ошибка: логин минимум 3 символа", true); return }
        status("Отправляем заявку…", false)
        // Без разрешения пароль не появится в уведомлении — только на этом экране.
        if (Build.VERSION.SDK_INT >= 33 && !RecoveryWatch.allowed(this)) {
            runCatching { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7) }
        }
        pool.execute {
            val j = Account.post(this, RecoveryWatch.PATH_REQUEST,
                mapOf("login" to u, "device_model" to Device.model()))
            ui.post { onRequested(u, j) }
        }
    }

    private fun onRequested(u: String, j: JSONObject?) {
        if (j == null) { status("Ошибка: кабинет не ответил", true); return }
        if (!j.optBoolean("ok", false)) {
            // Отказ сервера — его же словами.
            val err = j.optString("error").ifBlank { j.optString("message") }
            status(err.ifBlank { "Сервер отказал" }, true)
            AppLog.add("pwreset", "заявка не принята — «${err.take(60)}»")
            return
        }
        val id = j.optString("request_id")
        RecoveryWatch.saveRequest(this, id, u)
        lastState = ""
        closed = false
        AppLog.add("pwreset", "заявка №$id отправлена — запускаю сторожа")
        runCatching { startForegroundService(Intent(this, RecoveryWatchService::class.java)) }
            .onFailure { AppLog.add("pwreset", "сторож не запущен: ${it.message}") }
        status(j.optString("message").ifBlank { "Заявка №$id отправлена." }, false)
        show()
    }

    /** Опрос статуса, пока экран открыт и пароля ещё нет. */
    private fun refresh() {
        val req = RecoveryWatch.savedRequest(this)
        if (req == null || closed || !RecoveryWatch.pending(this)) { show(); return }
        pool.execute {
            val net = RecoveryWatch.getStatus(this, req)
            val j = runCatching { JSONObject(net.body) }.getOrNull()
            // Пароль выдаётся один раз: кто бы его ни получил — сохраняем.
            val code = j?.let { RecoveryWatch.codeOf(it) }.orEmpty()
            if (code.isNotBlank()) RecoveryWatch.saveTempPassword(this, code)
            ui.post {
                if (RecoveryWatch.savedRequest(this)?.id != req.id) return@post
                lastState = when {
                    net.status == 0 -> "нет связи с сервером — проверим ещё раз"
                    j == null -> "ответ сервера не разобран (HTTP ${net.status})"
                    !j.optBoolean("ok", false) -> j.optString("error").ifBlank { "сервер отказал" }
                    else -> j.optString("status").lowercase().let { st ->
                        closed = st in setOf("rejected", "expired", "used")
                        statusTitle(st)
                    }
                }
                show()
            }
        }
    }

    private fun show() {
        val req = RecoveryWatch.savedRequest(this)
        if (req == null) { stateCard.visibility = View.GONE; return }
        stateCard.visibility = View.VISIBLE
        val code = RecoveryWatch.tempPassword(this)
        val state = if (code.isNotBlank()) "временный пароль получен" else lastState.ifBlank { "отправлена" }
        stateText.text = "№${req.id} · логин ${req.login}\nСостояние: $state"
        codeText.text = code
        codeBlock.visibility = if (code.isBlank()) View.GONE else View.VISIBLE
    }

    private fun statusTitle(status: String): String = when (status) {
        "pending" -> "ждёт решения администратора"
        "confirmed" -> "подтверждена — пароль в пути"
        "issued" -> "временный пароль выдан этому устройству"
        "used" -> "пароль уже изменён"
        "expired" -> "срок заявки истёк"
        "rejected" -> "отклонена администратором"
        else -> status
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (tvCursor?.handleKey(event) == true) return true
        return super.dispatchKeyEvent(event)
    }
}
