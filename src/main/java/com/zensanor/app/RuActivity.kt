/*
 * Keeps the list of domains that are routed directly, without VPN, and lets the user edit it. The
 * list is built from three comma-separated lists in SharedPreferences: the list from the server,
 * the user's own domains, and server domains the user has hidden. downloadList fetches the server
 * list on a single background thread and applies the result on the main looper. Every change
 * writes to prefs and then calls render, which rebuilds the rows from prefs each time. The fields
 * list, statusView and restoreBtn must be assigned before the first render at the end of onCreate.
 */
package com.zensanor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Экран «Российские ресурсы»: домены, которые идут напрямую, без VPN.
 * Список с сервера, свои домены и убранные домены хранятся в настройках.
 */
class RuActivity : Activity() {

    private lateinit var list: LinearLayout
    private lateinit var statusView: TextView
    private lateinit var restoreBtn: TextView
    private var tvCursor: TvCursorHost? = null

    /**
     * All keys of this screen live in this file: ru_direct, ru_custom, ru_removed, ru_server_list
     * and ru_server_ts. Lists are joined with commas, so a value that contains a comma is read
     * back as two entries.
     */
    private val prefs by lazy { getSharedPreferences("zensanor", MODE_PRIVATE) }

    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single thread runs downloads one at a time, in the order they were requested.
     */
    private val pool = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cursor host is kept so that dispatchKeyEvent can pass key events to it first.
        tvCursor = TvCursorHost(this).attach()
        window.setBackgroundDrawable(SnowDrawable())

        val ctx: Context = this
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(Decor.dp(ctx, 20), Decor.dp(ctx, 12), Decor.dp(ctx, 20), Decor.dp(ctx, 16))
        }

        val title = Ui.screenTitle(this, "Российские ресурсы")
        title.withIcon("flag", 22, Ui.FROST)
        col.addView(title)
        col.addView(Ui.paragraph(this,
            "Эти адреса идут напрямую, без VPN: банки, госуслуги, почта, маркетплейсы."))
        col.addView(Ui.gap(this, 20))

        val toggleCard = Ui.card(this)
        toggleCard.addView(Ui.switchRow(this, "Не использовать VPN для российских ресурсов",
            prefs.getBoolean("ru_direct", true)) {
            prefs.edit().putBoolean("ru_direct", it).apply()
        })
        col.addView(toggleCard, LinearLayout.LayoutParams(-1, -2))

        val input = EditText(this).apply {
            hint = "например: mysite.ru"
            textSize = 16f
            setHintTextColor(Ui.FAINT); setTextColor(Color.WHITE)
            inputType = InputType.TYPE_TEXT_VARIATION_URI
            background = null
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = Decor.dp(ctx, 56)
            setPadding(Decor.dp(ctx, 16), 0, Decor.dp(ctx, 16), 0)
        }
        col.addView(Ui.fieldBlock(this, "СВОЙ ДОМЕН", Ui.fieldPlate(this, input)),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(ctx, 16) })

        col.addView(Ui.primaryButton(this, "ДОБАВИТЬ") {
            var host = input.text.toString().trim().lowercase()
                .removePrefix("http://").removePrefix("https://").trimEnd('/')
            if (host.isNotBlank()) {
                val own = custom().toMutableList()
                // Duplicates are skipped, so the own list stays unique. Blank input does nothing
                // at all.
                if (!own.contains(host)) own.add(host)
                saveCustom(own)
                // возврат в список с сервера, если до этого убирали
                prefs.edit().putString("ru_removed", (removed() - host).joinToString(",")).apply()
                input.setText(""); render()
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(ctx, 12) })

        col.addView(Ui.secondaryButton(this, "ЗАГРУЗИТЬ ОБНОВЛЕНИЕ") { downloadList() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(ctx, 12) })

        statusView = Ui.caption(this, "")
        col.addView(statusView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(ctx, 16) })

        restoreBtn = TextView(this).apply {
            textSize = 16f
            setTextColor(Ui.FROST)
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = Decor.dp(ctx, 56)
            setPadding(Decor.dp(ctx, 16), 0, Decor.dp(ctx, 16), 0)
            background = Ui.touch(ctx, Color.TRANSPARENT, Color.parseColor("#1b2637"), 16, Ui.LINE)
            isClickable = true; isFocusable = true
            visibility = View.GONE
            withIcon("refresh", 18, Ui.FROST)
            setOnClickListener {
                // Clearing ru_removed brings back every hidden server domain at once. The own list
                // is not touched.
                prefs.edit().putString("ru_removed", "").apply(); render()
            }
        }
        col.addView(restoreBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(ctx, 12) })

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val listCard = Ui.card(this)
        listCard.addView(list, LinearLayout.LayoutParams(-1, -2))
        col.addView(listCard, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(ctx, 16) })

        // обратная ссылка на VPN-экран
        col.addView(Ui.secondaryButton(this, "К VPN") {
            // finish() closes this screen, so Back from the VPN screen does not return here.
            startActivity(Intent(this, VpnActivity::class.java))
            finish()
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(ctx, 16) })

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

    /**
     * A null or empty value gives an empty list. For example, "a.ru, ,B.ru" gives [a.ru, b.ru],
     * because blank pieces are dropped after trimming.
     */
    private fun split(raw: String?) =
        raw.orEmpty().split(",").map { it.trim().lowercase() }.filter { it.isNotBlank() }

    private fun custom() = split(prefs.getString("ru_custom", ""))
    private fun saveCustom(list: List<String>) =
        prefs.edit().putString("ru_custom", list.joinToString(",")).apply()
    private fun removed() = split(prefs.getString("ru_removed", ""))
    private fun server() = split(prefs.getString("ru_server_list", ""))

    private fun downloadList() {
        statusView.setTextColor(Ui.DIM); statusView.text = "Загружаем список с сервера…"
        // The network call runs off the main thread. Views and prefs are only touched inside
        // ui.post.
        pool.execute {
            val res = Account.get(this, "/api/v1/ru", emptyMap())
            ui.post {
                val arr = res?.optJSONArray("domains")
                // The request fails when there is no response, when ok is not true or when there
                // is no domains array. In that case the stored server list and its timestamp are
                // left as they were.
                if (res == null || !res.optBoolean("ok", false) || arr == null) {
                    statusView.setTextColor(Ui.BAD)
                    statusView.text = "Не удалось загрузить: кабинет не ответил"
                    return@post
                }
                val hosts = ArrayList<String>()
                for (i in 0 until arr.length()) {
                    val h = arr.optString(i).trim().lowercase()
                    if (h.isNotBlank()) hosts.add(h)
                }
                // Duplicates are removed before saving. A successful reply with an empty array
                // still replaces the list and sets the timestamp.
                prefs.edit()
                    .putString("ru_server_list", hosts.distinct().joinToString(","))
                    .putLong("ru_server_ts", System.currentTimeMillis()).apply()
                render()
            }
        }
    }

    /** Убрать домен: свой — удаляем; с сервера — в список скрытых. */
    private fun remove(host: String) {
        // If a host is both an own domain and a server domain, the first tap only deletes the own
        // copy, so the row stays through the server list. A second tap then hides it.
        if (host in custom()) {
            saveCustom(custom() - host)
        } else {
            prefs.edit().putString("ru_removed",
                (removed() + host).distinct().joinToString(",")).apply()
        }
        render()
    }

    private fun render() {
        val ctx: Context = this
        list.removeAllViews()
        val server = server()
        val own = custom()
        val removedSet = removed().toSet()

        // The linked set keeps server domains first, in server order, then own domains, and drops
        // repeats. Hiding filters only the server part. Example: server [a,b,c], removed {b}, own
        // [c,d] gives {a,c,d}, which is 3 domains.
        val hosts = linkedSetOf<String>()
        hosts += server.filter { it !in removedSet }
        hosts += own

        val ts = prefs.getLong("ru_server_ts", 0L)
        // A timestamp of 0 means a successful download has never been recorded.
        val updatedAt = if (ts > 0)
            SimpleDateFormat("dd.MM в HH:mm", Locale.getDefault()).format(Date(ts)) else null
        statusView.setTextColor(Ui.DIM)
        // There are three cases. No server domains and no timestamp shows a prompt to download.
        // Server domains without a timestamp show only the count. Otherwise the count and the
        // update time are shown, and the count includes own domains.
        statusView.text = when {
            server.isEmpty() && updatedAt == null ->
                "Список с сервера ещё не загружался. Нажмите «Загрузить обновление»."
            updatedAt == null -> "В списке ${hosts.size} доменов."
            else -> "В списке ${hosts.size} доменов, обновлён $updatedAt."
        }

        // The count covers every hidden entry, including ones no longer in the current server
        // list.
        restoreBtn.visibility = if (removedSet.isEmpty()) View.GONE else View.VISIBLE
        restoreBtn.text = "Вернуть убранные домены (${removedSet.size})"

        if (hosts.isEmpty()) {
            list.addView(TextView(this).apply {
                text = "Список пуст — нажмите «Загрузить обновление»."
                textSize = 15f; setTextColor(Ui.FAINT); gravity = Gravity.START
                setPadding(Decor.dp(ctx, 16), Decor.dp(ctx, 16), Decor.dp(ctx, 16), Decor.dp(ctx, 16))
            }, LinearLayout.LayoutParams(-1, -2))
            return
        }

        // A divider goes before every row except the first.
        hosts.forEachIndexed { i, host ->
            if (i > 0) list.addView(Ui.divider(this))
            list.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = Decor.dp(ctx, 56)
                setPadding(Decor.dp(ctx, 16), Decor.dp(ctx, 6), Decor.dp(ctx, 8), Decor.dp(ctx, 6))
                addView(TextView(this@RuActivity).apply {
                    text = host; textSize = 16f; setTextColor(Ui.TEXT); gravity = Gravity.START
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(ImageView(this@RuActivity).apply {
                    setImageDrawable(Decor.icon(this@RuActivity, "trash", 20, Ui.BAD))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = "убрать домен $host"
                    background = Ui.touch(
                        this@RuActivity,
                        Color.TRANSPARENT,
                        Color.parseColor("#33FF7B72"), 0,
                    )
                    isClickable = true
                    isFocusable = true
                    // Each listener captures the host of its own row.
                    setOnClickListener { remove(host) }
                    tvFocus()
                }, LinearLayout.LayoutParams(Decor.dp(ctx, 48), Decor.dp(ctx, 48)))
            }, LinearLayout.LayoutParams(-1, -2))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the executor from taking new downloads.
        pool.shutdown()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // When the cursor host handles the key, the event goes no further.
        if (tvCursor?.handleKey(event) == true) return true
        return super.dispatchKeyEvent(event)
    }
}
