/*
 * Builds and shows a centered dialog card that lists notifications three per page, with
 * previous/next paging, a clear button behind a confirmation and an OK button that closes it.
 * show() builds every view first, then closes a local renderPage() over two mutable values, the
 * current list and the 1-based page number, which the pager buttons, the clear action and the
 * returned Handle all change before calling renderPage() again. entryView() draws one
 * notification, pagerButton() and divider() produce repeated pieces, fitScroll() caps the scroll
 * height after layout, and confirmClear() shows a separate AlertDialog. Any failure while building
 * or showing is logged, and show() then returns null.
 */
package com.zensanor.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.format.DateFormat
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

/**
 * Плашка «Список уведомлений» (новые сверху) с пагинацией.
 *
 * Листание: по 3 уведомления на страницу, кнопки «Назад» / «Вперёд».
 * Кнопка «Очистить» (с подтверждением) вызывает onClear и тут же
 * перерисовывает список пустым.
 */
object NotifyList {

    /** По сколько уведомлений показывать на одной странице. */
    private const val PAGE_SIZE = 3

    /** Одно уведомление для отрисовки. */
    data class Entry(
        val key: String,
        val ts: Long,
        val title: String,
        val text: String,
        val link: String,
        val personal: Boolean,
    )

    /** Хэндл живой плашки — позволяет обновить список или закрыть её. */
    class Handle internal constructor(
        val dialog: Dialog,
        private val update: (List<Entry>) -> Unit,
    ) {
        /**
         * Failures from dismissing, for example on a window that is already gone, come back inside
         * the Result instead of being thrown.
         */
        fun dismiss(): Result<Unit> = runCatching { dialog.dismiss() }

        /** Подменить содержимое списка (пагинация сброшена на 1-ю страницу). */
        fun setEntries(items: List<Entry>) { update(items) }
    }

    /**
     * Показывает плашку по центру экрана. Возвращает [Handle] для обновления,
     * null — если показать не удалось (плашка не критична).
     *
     * @param entries уведомления, новые сверху (первая — самая свежая).
     * @param host контейнер курсора. Если передан, диалог прикрепляется к нему
     *   через attachDialog; иначе — через [TvNav.installDialog].
     * @param onClear вызывается после подтверждения «Очистить».
     */
    fun show(
        activity: Activity,
        entries: List<Entry>,
        host: TvCursorHost? = null,
        onClear: () -> Unit,
    ): Handle? {
        // A finishing or destroyed activity cannot host a dialog, so nothing is built and the
        // caller gets null.
        if (activity.isFinishing || activity.isDestroyed) return null
        // Every step up to the Handle runs inside runCatching, so any exception while building or
        // showing ends in the onFailure log and a null return.
        return runCatching {
            fun dp(value: Int): Int = Decor.dp(activity, value)

            // current and page are state shared by renderPage, the pager listeners, the clear
            // handler and the Handle's update lambda; every change to either must be followed by
            // renderPage().
            var current = entries
            var page = 1
            // Rounds up and never returns 0: for 7 entries, (7 + 3 - 1) / 3 = 3 pages; for an
            // empty list, 1 page, so the "page N of M" label stays meaningful.
            fun pageCount(): Int =
                if (current.isEmpty()) 1 else (current.size + PAGE_SIZE - 1) / PAGE_SIZE

            // --- Контейнер плашки.
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.plate(activity, FILL, Ui.GOLD, 20, 2)
                clipToOutline = true
                setPadding(dp(20), dp(18), dp(20), dp(16))
            }

            // --- Шапка: иконка + заголовок + число уведомлений у правого края.
            val header = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // The bell icon goes first, then the title, which takes all remaining width with
            // weight 1, so totalView is pushed to the right edge.
            header.addView(Ui.icon(activity, "bell", 22, Ui.GOLD))
            header.addView(TextView(activity).apply {
                text = L.t(activity, "ntf_title")
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.10f
                setTextColor(Ui.GOLD)
                includeFontPadding = false
                setPadding(dp(12), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Its text is filled only by renderPage, with the entry count, or nothing when the
            // list is empty.
            val totalView = TextView(activity).apply {
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Ui.DIM)
                includeFontPadding = false
            }
            header.addView(totalView)
            card.addView(header)
            card.addView(divider(activity, 14))

            // --- Тело: вертикальная прокрутка с уведомлениями текущей страницы.
            val body = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.TRANSPARENT)
            }
            val scroll = ScrollView(activity).apply {
                setBackgroundColor(Color.TRANSPARENT)
                // Filling the viewport is turned off so the scroll wraps its content; fitScroll
                // later caps its height.
                isFillViewport = false
                overScrollMode = View.OVER_SCROLL_NEVER
                isVerticalScrollBarEnabled = false
                clipToPadding = false
            }
            scroll.addView(body, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ))
            card.addView(scroll, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            // --- Пагинация: «Назад», номер страницы, «Вперёд».
            val pageBar = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(12), 0, 0)
            }
            // The empty lambdas are placeholders: the real listeners are set further down, once
            // page and renderPage exist.
            val prevBtn = pagerButton(activity, L.t(activity, "ntf_prev"), L.t(activity, "ntf_prev_cd")) {}
            val pageLabel = TextView(activity).apply {
                textSize = 13f
                setTextColor(Ui.DIM)
                gravity = Gravity.CENTER
                includeFontPadding = false
            }
            val nextBtn = pagerButton(activity, L.t(activity, "ntf_next"), L.t(activity, "ntf_next_cd")) {}
            pageBar.addView(prevBtn, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            pageBar.addView(pageLabel, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            pageBar.addView(nextBtn, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            card.addView(pageBar)

            // --- Действия у правого края: «Очистить» и «Ок».
            // «Ок» закрывает плашку; «Очистить» — с подтверждением, после
            // которого список сразу перерисовывается пустым.
            val buttons = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                setPadding(0, dp(14), 0, 0)
            }
            val clearBtn = TextView(activity).apply {
                text = L.t(activity, "ntf_clear")
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.05f
                gravity = Gravity.CENTER
                minimumHeight = dp(46)
                setTextColor(Ui.FROST)
                setPadding(dp(18), dp(12), dp(18), dp(12))
                // Transparent background with a thin line border, so the clear action looks
                // secondary next to the filled gold OK button.
                background = Ui.touch(activity, Color.TRANSPARENT, Color.parseColor("#1b2637"), 14, Ui.LINE)
                isClickable = true
                isFocusable = true
                // Off in touch mode so a tap acts at once and does not only move focus first;
                // D-pad focus still works through isFocusable and tvFocus.
                isFocusableInTouchMode = false
                tvFocus()
            }
            buttons.addView(clearBtn, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val okBtn = TextView(activity).apply {
                text = L.t(activity, "ntf_ok")
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.06f
                gravity = Gravity.CENTER
                minimumHeight = dp(46)
                setTextColor(ON_ACCENT)
                setPadding(dp(22), dp(12), dp(22), dp(12))
                background = Ui.touch(activity, Ui.GOLD, Ui.GOLD, 14)
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = false
                tvFocus()
            }
            buttons.addView(okBtn, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dp(10)
            })
            card.addView(buttons)

            /** Перерисовать страницу + счётчики. Вызывается из всех мутаций. */
            fun renderPage() {
                val pages = pageCount()
                // Keeps page inside 1..pages after the list changes, so the subList below never
                // starts past the end.
                page = page.coerceIn(1, pages)
                body.removeAllViews()
                // The total counts every entry, not just those on the current page.
                totalView.text = if (current.isEmpty()) "" else "${current.size}"
                // With an empty list a single centered placeholder text is shown instead of
                // entries.
                if (current.isEmpty()) {
                    body.addView(TextView(activity).apply {
                        text = L.t(activity, "ntf_empty")
                        textSize = 15f
                        setTextColor(Ui.DIM)
                        gravity = Gravity.CENTER
                        includeFontPadding = false
                        setPadding(0, dp(22), 0, dp(22))
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                } else {
                    // Page 3 of 7 entries gives from = 6 and slice = subList(6, min(9, 7)), so
                    // only the seventh entry; dividers go only between entries, never above the
                    // first.
                    val from = (page - 1) * PAGE_SIZE
                    val slice = current.subList(from, minOf(from + PAGE_SIZE, current.size))
                    slice.forEachIndexed { index, entry ->
                        if (index > 0) body.addView(divider(activity, 12))
                        body.addView(entryView(activity, entry))
                    }
                }
                // With one page, for example 3 entries or none, the whole pager row is hidden.
                pageBar.visibility = if (pages > 1) View.VISIBLE else View.GONE
                pageLabel.text = L.f(activity, "ntf_page", page, pages)
                // At either end the button is dimmed to 35% and disabled, so focus and taps show
                // it cannot move.
                prevBtn.alpha = if (page > 1) 1f else 0.35f
                nextBtn.alpha = if (page < pages) 1f else 0.35f
                prevBtn.isEnabled = page > 1
                nextBtn.isEnabled = page < pages
                // Высота прокрутки — по содержимому, но не больше 52% экрана.
                scroll.post { fitScroll(activity, scroll) }
            }

            // These listeners replace the empty ones given to pagerButton; they check the bounds
            // again before changing page, so a stray tap cannot leave the valid range.
            prevBtn.setOnClickListener { if (page > 1) { page--; renderPage() } }
            nextBtn.setOnClickListener { if (page < pageCount()) { page++; renderPage() } }

            // --- Диалог: фон транспарентный (карточка рисует свою подложку).
            val dialog = Dialog(activity)
            okBtn.setOnClickListener {
                // A failing dismiss is ignored; OK only closes the dialog and never changes the
                // list.
                runCatching { dialog.dismiss() }
            }
            clearBtn.setOnClickListener {
                // Runs only after the user confirms in the separate AlertDialog; cancelling leaves
                // the list as it was.
                confirmClear(activity, host) {
                    // The caller's onClear is guarded, so even if it throws, the list on screen is
                    // still emptied and the clear is logged.
                    runCatching { onClear() }
                    current = emptyList()
                    page = 1
                    renderPage()
                    AppLog.add("notify", "уведомления: список очищен")
                }
            }
            // The first page is drawn before the dialog is shown, so it never opens empty.
            renderPage()

            // The padded transparent root keeps the card off the screen edges, while the window
            // itself spans the full width.
            val root = FrameLayout(activity).apply {
                setBackgroundColor(Color.TRANSPARENT)
                setPadding(dp(18), dp(16), dp(18), dp(16))
                addView(card, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER))
            }
            // The title bar has to be turned off before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(root)
            // A tap outside the card closes the dialog, just as OK does.
            dialog.setCanceledOnTouchOutside(true)
            dialog.show()
            // The window's background, size, gravity and dim are set after show(); a null window
            // skips this block and the dialog stays as shown.
            dialog.window?.let { w ->
                w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // If the window has no attributes, fresh LayoutParams are used so the settings
                // below can still be applied.
                val p = w.attributes ?: WindowManager.LayoutParams()
                p.gravity = Gravity.CENTER
                p.width = ViewGroup.LayoutParams.MATCH_PARENT
                p.height = ViewGroup.LayoutParams.WRAP_CONTENT
                p.dimAmount = 0.55f
                w.attributes = p
                // Затемнение фона под плашкой.
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            // Фокус на «Ок» — пульт сразу работает внутри плашки.
            root.post { runCatching { okBtn.requestFocus() } }
            // Повторно через 450 мс, если фокус так и не попал на кнопку.
            root.postDelayed({
                runCatching {
                    // Focus on nothing, or on a container instead of a button, counts as a miss
                    // and is sent to OK again.
                    val focused = dialog.window?.decorView?.findFocus()
                    if (focused == null || focused is ViewGroup) okBtn.requestFocus()
                }
            }, 450)
            // Привязать диалог к курсору хоста, иначе — к TvNav.
            if (host != null) {
                // Failures to attach are ignored: the dialog is already showing and still works
                // without cursor handling.
                runCatching { host.attachDialog(dialog) }
            } else {
                runCatching { TvNav.installDialog(dialog) }
            }
            // The Handle is the last value of runCatching and so becomes the result of show(); its
            // update lambda swaps in the new list, goes back to page 1 and redraws.
            Handle(dialog) { fresh ->
                current = fresh
                page = 1
                renderPage()
            }
        }.onFailure {
            // Only the message is logged; the caller gets null from getOrNull and can go on
            // without the list.
            Log.w("ZensaNor", "СПИСОК УВЕДОМЛЕНИЙ: не показан: ${it.message}")
        }.getOrNull()
    }

    /**
     * Ограничивает высоту прокручиваемого тела: по содержимому, но не больше
     * 52% высоты экрана.
     */
    private fun fitScroll(activity: Activity, scroll: ScrollView) {
        runCatching {
            // For a 1080 px tall screen maxH = 561; content 700 px tall caps the scroll at 561,
            // content 400 px tall (a shorter page after a capped one too) lets it wrap again.
            val maxH = (activity.resources.displayMetrics.heightPixels * 0.52f).toInt()
            val current = scroll.getChildAt(0)?.height ?: scroll.height
            // The cast holds because show() adds the scroll to the card, a LinearLayout; if it
            // fails, runCatching swallows it and the height stays uncapped.
            val lp = scroll.layoutParams as LinearLayout.LayoutParams
            val height = if (current > maxH) maxH else LinearLayout.LayoutParams.WRAP_CONTENT
            if (lp.height != height) {
                lp.height = height
                scroll.layoutParams = lp
                scroll.requestLayout()
            }
        }
    }

    /**
     * A 1 px horizontal line with equal top and bottom margins, converted from dp, to separate
     * sections and entries.
     */
    private fun divider(ctx: Context, marginDp: Int): View {
        return View(ctx).apply {
            setBackgroundColor(Ui.LINE)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1,
            ).apply { topMargin = Decor.dp(ctx, marginDp); bottomMargin = Decor.dp(ctx, marginDp) }
        }
    }

    /** Одно уведомление: мета (дата/время + [личное]) / заголовок / текст / ссылка. */
    private fun entryView(ctx: Activity, n: Entry): LinearLayout {
        fun dp(v: Int) = Decor.dp(ctx, v)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL

            // Мета-строка: дата/время по таймстампу (секунды или миллисекунды)
            // + бейдж личного уведомления.
            val meta = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            if (n.ts > 0) {
                // Values up to 10_000_000_000 are taken as seconds and multiplied by 1000, larger
                // ones as milliseconds: 1_700_000_000 becomes 1_700_000_000_000 ms. A zero or
                // negative ts shows no date at all.
                val millis = if (n.ts > 10_000_000_000L) n.ts else n.ts * 1000L
                meta.addView(TextView(ctx).apply {
                    text = DateFormat.format("dd.MM.yyyy HH:mm", millis).toString()
                    textSize = 12f
                    setTextColor(Ui.DIM)
                    includeFontPadding = false
                })
            }
            if (n.personal) {
                meta.addView(TextView(ctx).apply {
                    text = L.t(ctx, "ntf_personal")
                    textSize = 10f
                    typeface = Typeface.DEFAULT_BOLD
                    letterSpacing = 0.08f
                    setTextColor(Ui.FROST)
                    includeFontPadding = false
                    setPadding(dp(10), 0, 0, 0)
                })
            }
            // The meta row is added only when it has a date or a personal badge, so an entry with
            // neither starts with its title and no empty gap.
            if (meta.childCount > 0) addView(meta, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            // Заголовок — цветом текста, жирный.
            if (n.title.isNotBlank()) {
                addView(TextView(ctx).apply {
                    text = n.title
                    textSize = 15f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(Ui.TEXT)
                    includeFontPadding = false
                    setPadding(0, dp(5), 0, 0)
                    // Многострочный, перенос по целым словам, без дефисов.
                    isSingleLine = false
                    // The simple break strategy with hyphenation off moves whole words to the next
                    // line instead of splitting them with a hyphen.
                    breakStrategy = android.text.Layout.BREAK_STRATEGY_SIMPLE
                    hyphenationFrequency = android.text.Layout.HYPHENATION_FREQUENCY_NONE
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }

            // Текст уведомления — полностью, переносы по целым СЛОВАМ.
            if (n.text.isNotBlank()) {
                addView(TextView(ctx).apply {
                    text = n.text
                    textSize = 14f
                    setTextColor(Ui.TEXT)
                    setLineSpacing(dp(4).toFloat(), 1f)
                    setPadding(0, dp(5), 0, 0)
                    isSingleLine = false
                    // Перенос по целым словам, без дефисных разрывов слов.
                    breakStrategy = android.text.Layout.BREAK_STRATEGY_SIMPLE
                    hyphenationFrequency = android.text.Layout.HYPHENATION_FREQUENCY_NONE
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }

            // Ссылка (trim) — кликабельная, подчёркнутая.
            if (n.link.isNotBlank()) {
                // The trimmed url is the one shown, read out in the content description and
                // opened, so all three always match.
                val url = n.link.trim()
                addView(TextView(ctx).apply {
                    text = url
                    textSize = 13f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(Ui.FROST)
                    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    setPadding(0, dp(7), 0, 0)
                    isClickable = true
                    isFocusable = true
                    isFocusableInTouchMode = false
                    contentDescription = L.f(ctx, "ntf_link_open", url)
                    // Многострочная, перенос без дефисов.
                    isSingleLine = false
                    breakStrategy = android.text.Layout.BREAK_STRATEGY_SIMPLE
                    hyphenationFrequency = android.text.Layout.HYPHENATION_FREQUENCY_NONE
                    setOnClickListener {
                        // openUrl reports whether anything opened the url; only on false is the
                        // no-browser notice shown.
                        val opened = NotifyCard.openUrl(ctx, url)
                        if (!opened) NotifyCard.showNoBrowser(ctx, url)
                    }
                    // The link is focusable so a remote can reach and open it; the entry's other
                    // views cannot take focus.
                    tvFocus()
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    /** Кнопка пагинации (Назад / Вперёд) — TV-фокус + тач. */
    private fun pagerButton(ctx: Activity, label: String, desc: String, onTap: () -> Unit): TextView {
        fun dp(v: Int) = Decor.dp(ctx, v)
        return TextView(ctx).apply {
            text = label
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.04f
            gravity = Gravity.CENTER
            minimumHeight = dp(40)
            setPadding(dp(16), dp(8), dp(16), dp(8))
            setTextColor(Ui.FROST)
            background = Ui.touch(ctx, Color.TRANSPARENT, Color.parseColor("#1b2637"), 12, Ui.LINE)
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = false
            contentDescription = desc
            tvFocus()
            // onTap runs on every click; show() replaces this listener for both pager buttons.
            setOnClickListener { onTap() }
        }
    }

    /** Маленькое модальное подтверждение «Очистить всё?» — отдельный AlertDialog. */
    private fun confirmClear(ctx: Activity, host: TvCursorHost?, onYes: () -> Unit) {
        // If building or showing the confirmation fails, the failure is logged and onYes never
        // runs, so the list is not cleared.
        runCatching {
            val builder = AlertDialog.Builder(ctx)
                .setTitle(L.t(ctx, "ntf_clear_title"))
                .setMessage(L.t(ctx, "ntf_clear_text"))
                .setPositiveButton(L.t(ctx, "ntf_clear_yes")) { _, _ -> onYes() }
                .setNegativeButton(L.t(ctx, "ntf_cancel"), null)
            // With a host the confirmation is shown through showWithCursor; without one it is
            // shown plainly and then registered with TvNav, as show() does for the main dialog.
            val dlg = if (host != null) builder.showWithCursor(host) else builder.show()
            if (host == null) runCatching { TvNav.installDialog(dlg) }
            // Centering is cosmetic, so a failure there is ignored and the confirmation stays
            // open.
            runCatching { Ui.centerDialog(dlg) }
        }.onFailure {
            Log.w("ZensaNor", "СПИСОК УВЕДОМЛЕНИЙ: подтверждение не показано: ${it.message}")
        }
    }

    /**
     * Text color of the OK button on its gold fill.
     */
    private val ON_ACCENT = Color.parseColor("#1a1300")
    /**
     * Fill color of the card background passed to Ui.plate.
     */
    private val FILL = Color.parseColor("#1b1c22")
}
