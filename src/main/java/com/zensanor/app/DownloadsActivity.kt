package com.zensanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Экран «Загрузки»: задания скачивания музыки с состоянием и прогрессом.
 * Пока экран виден, список обновляется раз в секунду. «Остановить» отменяет текущую закачку.
 */
class DownloadsActivity : Activity() {

    private lateinit var list: LinearLayout
    private lateinit var stopBtn: TextView
    private var tvCursor: TvCursorHost? = null
    private val ui = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            render()
            ui.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvCursor = TvCursorHost(this).attach()
        window.setBackgroundDrawable(SnowDrawable())

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(Decor.dp(this@DownloadsActivity, 20), Decor.dp(this@DownloadsActivity, 12),
                Decor.dp(this@DownloadsActivity, 20), Decor.dp(this@DownloadsActivity, 16))
        }
        val title = Ui.screenTitle(this, "Загрузки")
        title.withIcon("download", 22, Ui.FROST)
        col.addView(title)
        col.addView(Ui.paragraph(this, "Музыка сохраняется в папку Music/RM Tube."))

        stopBtn = Ui.secondaryButton(this, "ОСТАНОВИТЬ СКАЧИВАНИЕ") {
            startService(Intent(this, DownloadService::class.java).setAction(DownloadService.ACTION_CANCEL))
        }
        col.addView(stopBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(this@DownloadsActivity, 16) })

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val card = Ui.card(this)
        card.addView(list, LinearLayout.LayoutParams(-1, -2))
        col.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(this@DownloadsActivity, 16) })

        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isFillViewport = true
            addView(col)
        }
        setContentView(Decor.wrap(this, scroll))
        Ui.installInsets(scroll, 0, Decor.GARLAND_DP, 0, Decor.bottomInsetDp(this))
        render()
    }

    override fun onResume() {
        super.onResume()
        ui.post(tick)
    }

    override fun onPause() {
        ui.removeCallbacks(tick)
        super.onPause()
    }

    private fun render() {
        val records = Downloads.list(this)
        stopBtn.visibility = if (records.any { it.status == Downloads.RUNNING }) View.VISIBLE else View.GONE
        list.removeAllViews()
        if (records.isEmpty()) {
            list.addView(Ui.caption(this, "Скачанной музыки пока нет"))
            return
        }
        records.forEachIndexed { i, r ->
            if (i > 0) list.addView(Ui.divider(this, 8), LinearLayout.LayoutParams(-1, -2))
            list.addView(Ui.sectionTitle(this, MusicDownload.showTitle(r.title)))
            val color = when {
                r.status == Downloads.DONE -> Ui.GOOD
                r.status == Downloads.RUNNING -> Ui.FROST
                r.status.startsWith("ошибка") -> Ui.BAD
                else -> Ui.DIM
            }
            list.addView(Ui.caption(this, r.status + progress(r)).apply { setTextColor(color) })
        }
    }

    private fun progress(r: Downloads.Record): String = when {
        r.total > 0 && r.status == Downloads.RUNNING -> " · ${r.done * 100 / r.total}% · ${DownloadService.human(r.done)} из ${DownloadService.human(r.total)}"
        r.done > 0 -> " · ${DownloadService.human(r.done)}"
        else -> ""
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (tvCursor?.handleKey(event) == true) return true
        return super.dispatchKeyEvent(event)
    }
}
