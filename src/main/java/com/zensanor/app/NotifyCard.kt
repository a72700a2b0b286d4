/*
 * Builds and shows a notification card as a plain Dialog, and provides link helpers for callers.
 * show stacks a title row, date, body, a separate link line, a hint line and a row of action
 * buttons into one card. It wraps the card in a ScrollView inside a padded FrameLayout, shows the
 * dialog and hands it to a host or to TvNav. It returns a Handle whose setters change the shown
 * views, and setLink goes back through bindLink via a closure created in show. Link taps use
 * openUrl, which starts an activity only when canOpenUrl finds a non-stub handler. Focus is placed
 * on the first action button once after layout and again 450 ms later.
 */
package com.zensanor.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Layout
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.regex.Pattern

/**
 * Карточка-уведомление ZensaNor на обычном Dialog, без AlertDialog.
 *
 * Структура карточки: заголовок со значком → дата → тело (слева) →
 * ссылка отдельным элементом → ряд действий (первое — основное, залитое
 * цветом [accent]). Тап по ссылке — пытаемся открыть сами; не вышло —
 * показываем подсказку под ссылкой.
 */
object NotifyCard {

    /**
     * Card fill and the text colour on the accent-filled primary button; both are resolved once,
     * when the object is first accessed.
     */
    private val FILL = Color.parseColor("")
    private val ON_ACCENT = Color.parseColor("")

    /** Одна кнопка ряда действий. */
    class Action(val title: String, val onClick: () -> Unit)

    /** Управление уже показанным уведомлением (наполнение по событиям). */
    class Handle(
        val dialog: Dialog,
        private val bodyView: TextView,
        private val dateView: TextView,
        private val linkView: TextView,
        private val title: String,
        private val accent: Int,
        private val onLink: (String) -> Unit,
    ) {
        fun setBody(text: String) { bodyView.text = text }
        // A blank date hides the line so it takes no space, the same rule show applies at
        // creation.
        fun setDate(text: String) {
            dateView.text = text
            dateView.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
        }
        // The closure from show stores the trimmed url and rebinds the link line and its hint.
        fun setLink(url: String) { onLink(url) }
        fun dismiss() {
            // Any Throwable from dismiss is swallowed, so repeated calls do not throw to the
            // caller.
            try { dialog.dismiss() } catch (t: Throwable) {}
        }
    }

    private fun dp(activity: Activity, value: Int): Int = Decor.dp(activity, value)

    /** Кнопка ряда: сначала её действие (ошибки глушатся), затем диалог закрывается. */
    private fun onActionClick(action: Action, dialogRef: Dialog?) {
        // Errors from the action are swallowed so the dialog still closes; dialogRef is read at
        // click time, after show has assigned it.
        try { action.onClick() } catch (t: Throwable) {}
        dialogRef?.dismiss()
    }

    /**
     * Показать карточку.
     * @param title    строка-заголовок (выводится заглавными).
     * @param accent   цвет рамки/заголовка/основной кнопки.
     * @param icon     имя значка Ui.icon.
     * @param actions  ряд кнопок; null → одна кнопка, которая просто закрывает карточку.
     * @param host     вставка-курсор: диалог передаётся ей, без неё — в TvNav.
     */
    fun show(
        activity: Activity,
        body: String,
        title: String = L.t(activity, "ntf_title"),
        date: String = "",
        link: String = "",
        accent: Int = Ui.GOLD,
        icon: String = "bell",
        actions: List<Action>? = null,
        host: TvCursorHost? = null,
    ): Handle? {
        // Nothing is built on a finishing or destroyed activity, so callers must handle a null
        // Handle.
        if (activity.isFinishing || activity.isDestroyed) return null
        try {
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.plate(activity, FILL, accent, 20, 2)
                // содержимое обрезается по контуру фона
                clipToOutline = true
                setPadding(dp(activity, 20), dp(activity, 18), dp(activity, 20), dp(activity, 16))
            }

            // Заголовок: значок + строка.
            val headRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            headRow.addView(Ui.icon(activity, icon, 22, accent))
            val titleView = TextView(activity).apply {
                text = title.uppercase()
                textSize = 14f
                setTypeface(Typeface.DEFAULT_BOLD)
                letterSpacing = 0.10f                // капс-заголовок с разрядкой
                setTextColor(accent)
                includeFontPadding = false
                setPadding(dp(activity, 12), 0, 0, 0)
            }
            // weight=1 — заголовок занимает остаток строки
            headRow.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(headRow)

            val dateView = TextView(activity).apply {
                textSize = 12f
                setTextColor(Ui.DIM)
                includeFontPadding = false
                setPadding(0, dp(activity, 7), 0, 0)
                visibility = if (date.isBlank()) View.GONE else View.VISIBLE
                text = date
            }
            card.addView(dateView)

            // Тело: обычный TextView, слева, без переносов по слогам.
            val bodyView = TextView(activity).apply {
                textSize = 15f
                setTextColor(Ui.TEXT)
                gravity = Gravity.START
                setLineSpacing(dp(activity, 5).toFloat(), 1f)
                setPadding(0, dp(activity, 10), 0, 0)
                // autoLinkMask turns URLs in the body into spans, and LinkMovementMethod is what
                // makes those spans react to clicks.
                autoLinkMask = Linkify.WEB_URLS      // ссылки в теле тоже кликабельны
                linksClickable = true
                setLinkTextColor(Ui.FROST)
                movementMethod = LinkMovementMethod.getInstance()
                breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
                hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
                text = body
            }
            card.addView(bodyView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ))

            // Ссылка — отдельный фокусируемый элемент полной ширины.
            val linkView = TextView(activity).apply {
                textSize = 15f
                setTypeface(Typeface.DEFAULT_BOLD)
                setTextColor(Ui.FROST)
                gravity = Gravity.START
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                setLineSpacing(dp(activity, 4).toFloat(), 1f)
                setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10))
                isClickable = true                 // обязательно для DPAD-клика по фокусу
                isFocusable = true
                isFocusableInTouchMode = false     // только DPAD, без тач-фокуса
                isSingleLine = false
                // Unlimited lines without horizontal scrolling let a long URL wrap over several
                // lines instead of scrolling sideways on one.
                maxLines = Int.MAX_VALUE
                setHorizontallyScrolling(false)
                breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
                hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
                background = Ui.touch(activity, Color.TRANSPARENT,
                    Color.parseColor(""), 12, Ui.LINE)
                // Starts hidden; bindLink shows it only for a non-blank url.
                visibility = View.GONE
            }
            card.addView(linkView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(activity, 10) })
            // Подсказка, если ссылку открыть не удалось.
            val hintView = TextView(activity).apply {
                textSize = 12f
                setTextColor(Ui.DIM)
                setLineSpacing(dp(activity, 3).toFloat(), 1f)
                setPadding(0, dp(activity, 8), 0, 0)
                // Stays hidden until a link tap fails to open anything.
                visibility = View.GONE
            }
            card.addView(hintView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ))

            // Ряд действий. dlg — чтобы кнопка закрывала диалог.
            val actionRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                setPadding(0, dp(activity, 16), 0, 0)
            }
            // With actions == null there is a single button with an empty onClick; it still closes
            // the card because onActionClick always dismisses afterwards.
            val acts = actions
                ?: listOf(Action(L.t(activity, "")) { })
            // Captured by every button lambda before it is assigned below; since lambdas read the
            // var when clicked, they see the created Dialog.
            var dlg: Dialog? = null   // заполняется после построения контента
            acts.forEachIndexed { i, act ->
                val primary = i == 0
                val btn = TextView(activity).apply {
                    text = act.title
                    textSize = 14f
                    setTypeface(Typeface.DEFAULT_BOLD)
                    letterSpacing = 0.06f
                    gravity = Gravity.CENTER
                    minimumHeight = dp(activity, 46)
                    setPadding(dp(activity, 22), dp(activity, 12), dp(activity, 22), dp(activity, 12))
                    if (primary) {
                        setTextColor(ON_ACCENT); background = Ui.touch(activity, accent, accent, 14)
                    } else {
                        setTextColor(Ui.FROST); background = Ui.touch(activity, Color.TRANSPARENT,
                            Color.parseColor(""), 14, Ui.LINE)
                    }
                    isClickable = true
                    isFocusable = true
                    contentDescription = act.title
                    setOnClickListener { onActionClick(act, dlg) }
                }
                actionRow.addView(btn, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { if (i > 0) leftMargin = dp(activity, 10) })
            }
            card.addView(actionRow)
            dlg = Dialog(activity)

            // Kept in sync by the Handle closure, which overwrites it on each setLink.
            var curLink = link.trim()
            bindLink(curLink, linkView, activity, hintView)

            // Контент в скролле; высота ограничивается после раскладки.
            val scroll = ScrollView(activity).apply {
                // The ScrollView wraps its content; its height is capped later in
                // fitScrollAndFocus, once measured.
                isFillViewport = false
                setBackgroundColor(Color.TRANSPARENT)
                addView(card, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ))
            }
            val wrap = FrameLayout(activity).apply {
                setBackgroundColor(Color.TRANSPARENT)
                setPadding(dp(activity, 18), dp(activity, 16), dp(activity, 18), dp(activity, 16))
                addView(scroll, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER))
            }
            dlg!!.apply {
                // requestWindowFeature должен быть до setContentView
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(wrap)
                // Tapping outside the card closes it.
                setCanceledOnTouchOutside(true)
            }
            dlg!!.show()
            // окно поперёк экрана, по центру, с затемнением позади
            dlg!!.window?.apply {
                // A transparent window background leaves only the card's own plate visible, with
                // the wrap padding as a clear margin.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                // Reassigning attributes is what applies the changed gravity, size and dim amount
                // to the window.
                attributes = (attributes ?: WindowManager.LayoutParams()).apply {
                    gravity = Gravity.CENTER
                    width = WindowManager.LayoutParams.MATCH_PARENT
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                    dimAmount = 0.55f
                }
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            // Posting runs after the first layout pass, so scroll.height is already measured when
            // the 80% cap is checked.
            wrap.post { fitScrollAndFocus(activity, scroll, actionRow) }
            // повторная попытка поставить фокус после показа
            wrap.postDelayed({ focusDialogContent(dlg, actionRow) }, 450L)

            // A host, when given, takes the dialog instead of TvNav; errors in either are
            // swallowed so the already shown card stays.
            if (host != null) {
                try { host.attachDialog(dlg!!) } catch (t: Throwable) {}
            } else {
                try { TvNav.installDialog(dlg!!) } catch (t: Throwable) {}
            }

            // The url passed to setLink goes to this closure, which rebinds the same link and hint
            // views.
            return Handle(dlg!!, bodyView, dateView, linkView, title, accent) { url ->
                curLink = url.trim()
                bindLink(curLink, linkView, activity, hintView)
            }
        } catch (t: Throwable) {
            // Any failure while building or showing is logged and reported as null.
            Log.w("ZensaNor", "КАРТОЧКА: не показана: ${t.message}")
            return null
        }
    }

    /** Показать ссылку отдельной строкой (или скрыть при пустой); тап — открыть. */
    private fun bindLink(url: String, view: TextView, activity: Activity, hintView: TextView) {
        // Trimmed again so both the initial link and later setLink values pass through the same
        // rule.
        val u = url.trim()
        // A blank url hides the link and any earlier failure hint.
        if (u.isBlank()) { view.visibility = View.GONE; hintView.visibility = View.GONE; return }
        view.text = u
        view.visibility = View.VISIBLE
        view.contentDescription = L.f(activity, "ntf_link_open", u)
        hintView.visibility = View.GONE
        // tvFocus is called only while the view has no foreground, so rebinding through setLink
        // skips it once a foreground exists.
        if (view.foreground == null) {
            try { view.tvFocus() } catch (t: Throwable) {}
        }
        // не открылось — подсказка под ссылкой
        view.setOnClickListener {
            if (openUrl(activity, u)) {
                hintView.visibility = View.GONE
            } else {
                hintView.text = L.f(activity, "ntf_no_browser_hint", u)
                hintView.visibility = View.VISIBLE
            }
        }
    }

    /** Ограничить скролл 80% высоты экрана и поставить фокус на первую кнопку ряда. */
    private fun fitScrollAndFocus(activity: Activity, scroll: ScrollView, actionRow: LinearLayout) {
        try {
            // Example: heightPixels 1080 gives maxH 864; a scroll measured at 1000 is set to 864,
            // one at 700 is left alone. The cap only shrinks.
            val maxH = (activity.resources.displayMetrics.heightPixels * 0.80f).toInt()
            if (scroll.height > maxH) {
                val lp = scroll.layoutParams as FrameLayout.LayoutParams
                lp.height = maxH
                scroll.layoutParams = lp
                scroll.requestLayout()
            }
            // Child 0 is the primary action button.
            actionRow.getChildAt(0)?.requestFocus()
        } catch (t: Throwable) {
        }
    }

    /** Если в окне диалога нет фокуса (или он на контейнере) — поставить его на первую кнопку. */
    private fun focusDialogContent(dialog: Dialog?, fallback: LinearLayout) {
        try {
            val dv = dialog?.window?.decorView
            val cur = dv?.findFocus()
            // Focus on a ViewGroup counts as no useful focus, so it moves to the first button as
            // well.
            if (cur == null || cur is ViewGroup) fallback.getChildAt(0)?.requestFocus()
        } catch (t: Throwable) {}
    }

    /**
     * Есть ли приложение, открывающее [url], кроме системной заглушки
     * (frameworkpackagestubs/Stub). Без startActivity — только проверка.
     */
    fun canOpenUrl(ctx: Context, url: String): Boolean {
        try {
            if (url.isBlank()) return false
            // MATCH_DEFAULT_ONLY limits resolution to activities that accept CATEGORY_DEFAULT,
            // which an implicit startActivity requires; no match gives false.
            val r = ctx.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)), PackageManager.MATCH_DEFAULT_ONLY) ?: return false
            val pkg = r.activityInfo?.packageName.orEmpty()
            val name = r.activityInfo?.name.orEmpty()
            // A match is rejected when its package contains frameworkpackagestubs or its class
            // name contains Stub, ignoring case; missing activityInfo yields empty strings and
            // passes.
            return !(pkg.contains("frameworkpackagestubs", ignoreCase = true)
                || name.contains("Stub", ignoreCase = true))
        } catch (t: Throwable) { return false }
    }

    /** Открыть [url], при неудаче — [backup]. */
    fun openUrl(activity: Activity, url: String, backup: String? = null): Boolean {
        val candidates = listOfNotNull(url, backup)
            .map { it.trim() }.filter { it.isNotBlank() }.distinct()
        // Tried in order; a candidate is skipped when it has no non-stub handler or startActivity
        // throws. An empty list or no success returns false.
        for (candidate in candidates) {
            if (!canOpenUrl(activity, candidate)) continue
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(candidate)))
                return true
            } catch (t: Throwable) { }
        }
        return false
    }

    /** Окно «нет браузера» с адресом [url]. */
    fun showNoBrowser(activity: Activity, url: String, host: TvCursorHost? = null) {
        // Same guard as show: nothing is shown on a finishing or destroyed activity.
        if (activity.isFinishing || activity.isDestroyed) return
        try {
            val dlg = AlertDialog.Builder(activity)
                .setTitle(L.t(activity, ""))
                .setMessage(L.f(activity, "ntf_no_browser", url))
                .setNegativeButton(L.t(activity, ""), null)
            // With a host the dialog goes through showWithCursor; on dismiss, focus is restored in
            // the activity window on the next frame via post.
            if (host != null) {
                // после закрытия вернуть фокус в окно активности
                dlg.showWithCursor(host).setOnDismissListener {
                    val decor = activity.window?.decorView as? ViewGroup
                    decor?.post { focusGroup(decor) }
                }
            } else {
                dlg.show()
            }
        } catch (t: Throwable) {
            Log.w("ZensaNor", "КАРТОЧКА: окно «нет браузера» не показано: ${t.message}")
        }
    }

    private fun focusGroup(group: ViewGroup) {
        // Errors from TvNav are swallowed so a dismiss listener never throws.
        try { TvNav.focusFirstIfNeeded(group) } catch (t: Throwable) {}
    }

    /**
     * Отделить первую http(s)-ссылку от текста. Возвращает
     * (текст без ссылки или «URL: …», если он пуст; адрес или "").
     */
    fun splitLink(text: String): Pair<String, String> {
        // Blank input yields two empty strings.
        if (text.isBlank()) return Pair("", "")
        val m = Pattern.compile("https?://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE).matcher(text)
        // Without a link the text comes back trimmed with an empty address.
        if (!m.find()) return Pair(text.trim(), "")
        val link = m.group().trim().trimEnd(*charArrayOf())
        // The link is cut out and the two sides joined, then the rest goes through two replacement
        // passes and trimming.
        var rest = text.substring(0, m.start()) + text.substring(m.end())
        rest = Regex("").replace(rest, "\n")
        rest = Regex("").replace(rest, "\n\n").trim().trimEnd(*charArrayOf()).trim()
        // When only the link was present, the body becomes "URL: " plus the link, so the first
        // value is never blank here.
        if (rest.isBlank()) rest = "URL: $link"
        return Pair(rest, link)
    }
}
