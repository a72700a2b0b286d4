/*
 * Lists password-recovery requests fetched from an admin API and lets the admin confirm or reject
 * each one. buildScreen creates the layout once and keeps three holders (alertBox, statusText and
 * listBox) that every refresh clears and refills. load runs the GET request on the single-thread
 * pool and posts the JSON back to the main thread. There, onList writes the status line, rebuilds
 * the alert summary, hands the pending set to AdminRecoveryAlert and renders one card per item. A
 * card button calls decide, which posts on the same pool and, through onDecided, ends by calling
 * load again, so the list shows the server's new state.
 */
package com.zensanor.app

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Admin-only «requests for password recovery»: a list of requests raised by
 * people who can't get in, and the confirm / reject action on each.
 *
 * The temporary password is never shown here; the app only shows what the
 * API answered.
 */
class AdminRecoveryActivity : TvActivity() {

    /**
     * These holders are assigned only in buildScreen, so buildScreen must run before any load or
     * onList touches them; reading one earlier throws because it is lateinit.
     */
    private lateinit var alertBox: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var listBox: LinearLayout

    /**
     * Network results come back on pool threads; every view update is posted through this
     * main-looper handler, because views may only be changed on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single worker runs requests one at a time in the order they were submitted, so a list
     * reload queued after a decide sees the server state after that decision.
     */
    private val pool = Executors.newSingleThreadExecutor()

    private var tvCursor: TvCursorHost? = null

    /**
     * buildScreen comes before load because load writes statusText at once; the reversed order
     * would hit an uninitialised lateinit field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvCursor = TvCursorHost(this).attach()
        window.setBackgroundDrawable(SnowDrawable())
        AppLog.init(this)
        AppLog.add("recovery", "экран «заявки на восстановление» открыт")
        buildScreen()
        load()
    }

    /**
     * shutdown stops the pool from accepting new tasks; tasks already submitted still run to the
     * end.
     */
    override fun onDestroy() {
        super.onDestroy()
        pool.shutdown()
    }

    override fun onResume() {
        super.onResume()
        // Reload so the list is current whenever the screen comes back.
        load()
    }

    /**
     * Layout from top to bottom: the title, two fixed captions, alertBox, the status line, listBox
     * and two buttons, all inside a ScrollView whose isFillViewport stretches the column to at
     * least the screen height.
     */
    private fun buildScreen() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }

        root.addView(TextView(this).apply {
            text = "ЗАЯВКИ НА ВОССТАНОВЛЕНИЕ ПАРОЛЯ"
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Ui.GOLD)
            letterSpacing = 0.04f
        })
        root.addView(vgap(8))
        root.addView(Ui.caption(this,
            "Человек забыл пароль и не может войти в приложение. Он нажимает " +
                "«Запросить восстановление пароля» — заявка появляется здесь. " +
                "Нажмите «ПОДТВЕРДИТЬ», и на ЭТО ЖЕ устройство уйдёт ВРЕМЕННЫЙ " +
                "ПАРОЛЬ: приложение получит его само. Пароль действует, пока " +
                "человек им не войдёт и не поставит свой новый, но не дольше " +
                "24 часов. В базе от него только хеш — показать его здесь нельзя."))
        root.addView(vgap(8))
        root.addView(Ui.caption(this,
            "Заявку принимает только устройство, с которого у аккаунта уже был " +
                "успешный вход. Заявок не больше 1 в час на аккаунт и 1 в час на " +
                "устройство — заваливать вас уведомлениями нельзя. Заявка ждёт " +
                "решения 24 часа (было 1 час)."))

        alertBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(alertBox, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        statusText = TextView(this).apply {
            setTextSize(14f)
            setTextColor(Ui.DIM)
            setPadding(0, dp(10), 0, 0)
        }
        root.addView(statusText)

        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(listBox, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        root.addView(vgap(12))
        root.addView(Ui.secondaryButton(this, "ОБНОВИТЬ СПИСОК") { load() })
        root.addView(vgap(8))
        root.addView(Ui.secondaryButton(this, "НАЗАД В КАБИНЕТ") { finish() })

        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isFillViewport = true
            addView(root)
        }
        setContentView(Decor.wrap(this, scroll))
        // Keep below the status bar; keep above the system navigation bar.
        Ui.installInsets(scroll, 0, Decor.GARLAND_DP, 0, Decor.bottomInsetDp(this))
    }

    /**
     * The status text changes at once on the main thread, and the GET sends the limit as the
     * string "50". Each tap queues another request, and since every result fully rebuilds the
     * screen, the last answer to arrive is what stays shown.
     */
    private fun load() {
        statusText.text = "Загружаем заявки…"
        pool.execute {
            val j = Account.get(this, PATH_LIST, mapOf("limit" to LIMIT.toString()))
            ui.post { onList(j) }
        }
    }

    /**
     * There are three outcomes. A null answer is shown as a connection failure. An answer without
     * ok=true shows the server's error text. In both cases the cards already shown are kept.
     * Otherwise the whole screen is rebuilt; for example, pending=3 with 7 items gives "Ждут
     * решения: 3. Всего показано: 7."
     */
    private fun onList(j: JSONObject?) {
        if (j == null) {
            // No answer: network error.
            statusText.text = "Нет связи с сервером — попробуйте ещё раз"
            toast("Сервер недоступен")
            return
        }
        if (!j.optBoolean("ok", false)) {
            // Show the server's own reason for the refusal.
            val err = j.optString("error").ifBlank { "Сервер отказал" }
            statusText.text = err
            AppLog.add("recovery", "список заявок: отказ — «$err»")
            return
        }

        // A missing "items" array is treated as empty, so an ok answer without it leads to the "no
        // requests" card, not a failure.
        val items = j.optJSONArray("items") ?: JSONArray()
        // Both counters come from the server's own fields, not from counting the items, and
        // default to 0 when absent.
        val pending = j.optInt("pending", 0)
        val untrusted = j.optInt("recent_untrusted", 0)
        statusText.text = if (pending > 0)
            "Ждут решения: $pending. Всего показано: ${items.length()}."
        else
            "Ждут решения: нет. Всего показано: ${items.length()}."

        showAlert(pending, untrusted, items)

        // Pass the state built from this list to the alert, which notifies only about new requests.
        AdminRecoveryAlert.notifyIfNew(
            this,
            AdminRecoveryAlert.State(pending, untrusted, pendingRequests(items)),
            "экран заявок")

        // The old cards are removed first; without this, every reload would append a second copy
        // of the list.
        listBox.removeAllViews()
        if (items.length() == 0) {
            listBox.addView(vgap(8))
            val noneCard = Ui.card(this)
            noneCard.addView(Ui.sectionTitle(this, "ЗАЯВОК ПОКА НЕТ"))
            noneCard.addView(Ui.caption(this,
                "Как только человек запросит восстановление пароля с этого " +
                    "устройства, заявка появится здесь."),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
            listBox.addView(noneCard, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            return
        }
        for (i in 0 until items.length()) {
            // An entry that is not a JSON object is skipped, but it is still counted in
            // items.length() on the status line.
            val d = items.optJSONObject(i) ?: continue
            listBox.addView(vgap(10))
            listBox.addView(requestCard(d), LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    // -- Mark «there is a new request» --------------------------------

    /** Waiting-for-decision requests from a list JSON → for [AdminRecoveryAlert.State]. */
    private fun pendingRequests(items: JSONArray): List<AdminRecoveryAlert.Request> {
        // Only entries whose status is exactly "pending" are kept. A missing id or created_at
        // becomes 0, and a missing device_trusted counts as untrusted. onList calls this twice on
        // the same array, once through showAlert and once for the alert state, so both get the
        // same list.
        val out = mutableListOf<AdminRecoveryAlert.Request>()
        for (i in 0 until items.length()) {
            val d = items.optJSONObject(i) ?: continue
            if (d.optString("status") != "pending") continue
            out += AdminRecoveryAlert.Request(
                d.optLong("id", 0),
                d.optString("login"),
                d.optLong("created_at", 0),
                d.optString("device_model"),
                d.optBoolean("device_trusted", false),
            )
        }
        return out
    }

    /**
     * The alert area is cleared on every call and stays empty when both counters are zero or
     * below. The pending card and the untrusted-attempts line are built independently, so either
     * one can appear alone.
     */
    private fun showAlert(pending: Int, untrusted: Int, items: JSONArray) {
        alertBox.removeAllViews()
        if (pending <= 0 && untrusted <= 0) return
        val left = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        if (pending > 0) {
            val card = Ui.card(this)
            card.addView(Ui.sectionTitle(this, "ЕСТЬ ЗАЯВКА НА ВОССТАНОВЛЕНИЕ ПАРОЛЯ"))
            val requests = pendingRequests(items)
            // At most five here; the rest are in the list below.
            for (r in requests.take(5)) {
                val who = r.login.ifBlank { "неизвестного логина" }
                val time = fmt(r.created)
                // Flag requests from a device without a prior successful login.
                val trust = if (r.trusted) "" else " · устройство не из истории"
                card.addView(Ui.bullet(this, "user", "от $who · $time$trust", Ui.GOLD), left)
            }
            // The overflow line uses the server's pending count, not the size of the list: with
            // pending=8 there are five bullets and "И ещё 3".
            if (pending > 5)
                card.addView(Ui.caption(this, "И ещё ${pending - 5} — ниже в списке."), left)
            card.addView(Ui.gap(this, 10))
            card.addView(Ui.caption(this,
                "Подтвердите заявку кнопкой «ПОДТВЕРДИТЬ» в её карточке: " +
                    "временный пароль уйдёт на устройство заявителя сам. Заявка " +
                    "ждёт решения 24 часа."),
                left)
            alertBox.addView(card, left)
            alertBox.addView(vgap(8))
        }
        // The red line reports recent_untrusted as the server gives it; no card or button in this
        // activity is tied to those attempts.
        if (untrusted > 0) {
            alertBox.addView(Ui.bullet(this, "shield",
                "За сутки отклонено попыток с чужого устройства: $untrusted. " +
                    "Код таким заявкам не выдаётся — это защита от входа под " +
                    "чужим логином.",
                Ui.BAD), left)
            alertBox.addView(vgap(8))
        }
    }

    // -- One request card ---------------------------------------------

    private fun requestCard(d: JSONObject): LinearLayout {
        // A missing id becomes 0, and that 0 is also what the buttons would send as request_id.
        val id = d.optLong("id", 0)
        val login = d.optString("login")
        val status = d.optString("status")
        val model = d.optString("device_model").ifBlank { "устройство без модели" }
        val trusted = d.optBoolean("device_trusted", false)
        // Buttons — only on requests waiting for a decision; in history — only the outcome.
        val pending = status == "pending"

        val left = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val card = Ui.card(this)
        card.addView(Ui.sectionTitle(this, "ЗАЯВКА №$id · ${statusTitle(status).uppercase()}"))
        card.addView(row("Логин", login.ifBlank { "—" }), left)
        card.addView(row("Устройство", model), left)
        card.addView(row("Устройство в истории",
            if (trusted) "да — с него уже входили" else "НЕТ — подтвердить нельзя"), left)
        card.addView(row("Создана", fmt(d.optLong("created_at", 0))), left)
        if (pending) {
            // expires_in is in seconds; leftText turns it into hours and minutes, or the expired
            // wording when it is 0 or less.
            card.addView(row("Ждёт решения", leftText(d.optInt("expires_in", 0))), left)
        } else {
            card.addView(row("Решение", fmt(d.optLong("decided_at", 0))), left)
            card.addView(row("Администратор", d.optString("admin").ifBlank { "—" }), left)
        }
        // The same expires_in field gives the remaining time of an active temporary password, so
        // both rows read one value.
        if (d.optBoolean("temp_active", false)) {
            // Only whether a temporary password is active is shown, never the password.
            card.addView(row("Временный пароль",
                "действует, ещё ${leftText(d.optInt("expires_in", 0))}"), left)
        }
        val attempts = d.optInt("attempts", 0)
        // The row appears only after at least one wrong entry, and the "of 5" limit is fixed text
        // here.
        if (attempts > 0) card.addView(row("Неверных вводов", "$attempts из 5"), left)

        // There are three button states: pending and trusted gives confirm plus reject; pending
        // and untrusted gives reject only; any other status gives no buttons.
        if (pending && trusted) {
            card.addView(Ui.divider(this, 16), left)
            card.addView(vgap(4))
            card.addView(Ui.primaryButton(this, "ПОДТВЕРДИТЬ") { decide(id, true) }, left)
            card.addView(vgap(8))
            card.addView(Ui.secondaryButton(this, "ОТКЛОНИТЬ") { decide(id, false) }, left)
            card.addView(vgap(4))
            card.addView(Ui.caption(this,
                "«ПОДТВЕРДИТЬ» создаёт временный пароль и отправляет его на " +
                    "устройство заявки №$id. На этом экране пароль не показывается."))
        } else if (pending) {
            // A device without a prior login cannot be confirmed; only rejection is offered.
            card.addView(Ui.divider(this, 16), left)
            card.addView(Ui.caption(this,
                "Устройство не из истории успешных входов — подтвердить такую " +
                    "заявку нельзя. Нажатие «ОТКЛОНИТЬ» закроет её."))
            card.addView(vgap(8))
            card.addView(Ui.secondaryButton(this, "ОТКЛОНИТЬ") { decide(id, false) }, left)
        }
        return card
    }

    /**
     * Both cells have zero width and get their width from the weights, so the label takes 45% of
     * the row and the right-aligned value 55%, whatever the text length.
     */
    private fun row(label: String, value: String): LinearLayout {
        val line = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(16), dp(6), dp(16), dp(6))
        }
        line.addView(TextView(this).apply {
            text = label
            textSize = 13f
            setTextColor(Ui.DIM)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.45f)
        })
        line.addView(TextView(this).apply {
            text = value
            textSize = 14f
            setTextColor(Ui.TEXT)
            gravity = Gravity.END
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.55f)
        })
        return line
    }

    // -- Actions ------------------------------------------------------

    private fun decide(id: Long, confirm: Boolean) {
        val path = if (confirm) PATH_CONFIRM else PATH_REJECT
        statusText.text = if (confirm) "Подтверждаем заявку №$id…" else "Отклоняем заявку №$id…"
        AppLog.add("recovery", "${if (confirm) "подтверждаем" else "отклоняем"} заявку №$id")
        pool.execute {
            val j = Account.post(this, path, mapOf("request_id" to id.toString()))
            ui.post { onDecided(id, confirm, j) }
        }
    }

    /**
     * On a null answer the list is not reloaded, so the cards keep their old state and buttons.
     */
    private fun onDecided(id: Long, confirm: Boolean, j: JSONObject?) {
        if (j == null) {
            statusText.text = "Нет связи с сервером — решение не отправлено"
            toast("Сервер недоступен, попробуйте ещё раз")
            return
        }
        val ok = j.optBoolean("ok", false)
        // Show the server's message as is, falling back to its error.
        val answer = j.optString("message").ifBlank {
            j.optString("error").ifBlank { if (ok) "Готово" else "Сервер отказал" }
        }
        statusText.text = answer
        AppLog.add("recovery", "заявка №$id: $answer")
        toast(answer)
        // The list is reloaded after every answer, refusals included, so each card reflects what
        // the server now holds; a screen already left (its pool shut down) reloads nothing.
        if (!isDestroyed) load()
    }

    /**
     * An unknown status string is shown as it came from the server.
     */
    private fun statusTitle(status: String): String = when (status) {
        "pending" -> "ждёт решения"
        "confirmed" -> "подтверждена — пароль ждёт выдачи"
        "issued" -> "временный пароль выдан устройству"
        "used" -> "пароль изменён"
        "expired" -> "срок истёк"
        "rejected" -> "отклонена"
        else -> status
    }

    /**
     * Whole hours come first, then the minutes left over; seconds are dropped. For example, 5400
     * gives h=1 and m=30, so "1 ч. 30 мин.", and 59 gives "0 мин.".
     */
    private fun leftText(seconds: Int): String {
        if (seconds <= 0) return "срок истёк"
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        return (if (h > 0) "$h ч. " else "") + "$m мин."
    }

    /**
     * Epoch seconds are multiplied by 1000 for Date, and the result is formatted with the device
     * locale and default time zone. A value of 0 or less, or any formatting failure, gives a dash.
     */
    private fun fmt(epochSec: Long): String {
        if (epochSec <= 0) return "—"
        return try {
            SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(epochSec * 1000))
        } catch (_: Throwable) { "—" }
    }

    private fun dp(v: Int) = Decor.dp(this, v)
    /**
     * A blank View that spans the full width and is h dp tall, used as vertical spacing between
     * blocks.
     */
    private fun vgap(h: Int) = android.view.View(this).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(h))
    }

    /**
     * Any failure while showing the toast is swallowed, so a message that cannot be shown never
     * stops the caller.
     */
    private fun toast(text: String) {
        try { android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_LONG).show() }
        catch (_: Throwable) { }
    }

    /**
     * LIMIT is the most entries requested per load. The paths are relative and handed to Account
     * together with the parameters.
     */
    companion object {
        private const val LIMIT = 50

        private const val PATH_LIST = "/api/v1/admin/recovery"
        private const val PATH_CONFIRM = "/api/v1/admin/recovery/confirm"
        private const val PATH_REJECT = "/api/v1/admin/recovery/reject"
    }
}
