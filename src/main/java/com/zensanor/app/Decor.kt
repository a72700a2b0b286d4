package com.zensanor.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Декор вокруг КОНТЕНТА экрана (не внутри него):
 *  • наверху   — новогодняя гирлянда и облака
 *  • позади    — падающий снег
 *  • внизу     — сцена со снеговиком во всю ширину экрана
 */
object Decor {

    /** Зона, которую занимает гирлянда сверху. */
    const val GARLAND_DP = 46

    /**
     * Truncates rather than rounds: 46 dp at density 2.625 is 120.75 px, which becomes 120 px.
     */
    fun dp(ctx: Context, value: Int): Int = (value * ctx.resources.displayMetrics.density).toInt()

    /** Тег-метка: отступ сцены в список уже добавлен. */
    private const val TAG_SCENE_PAD = 0x7f0f0001

    /** Высота сцены снизу. */
    const val SCENE_DP = 165
    /** То же для коротких экранов (<640dp). */
    const val SNOWMAN_SHORT_DP = 96

    /**
     * This compares pixel height with 640 dp converted to pixels. At density 2, a 1200 px screen
     * is under 1280 px, so it gets 96.
     */
    fun bottomInsetDp(ctx: Context): Int =
        if (ctx.resources.displayMetrics.heightPixels < dp(ctx, 640)) SNOWMAN_SHORT_DP else SCENE_DP

    /**
     * Добавляет в конец прокручиваемого списка пустой вид высотой сцены снизу, чтобы последние
     * элементы не прятались за ней. Срабатывает только один раз на список.
     */
    fun scenePad(content: View) {
        val holder = holderOf(content) ?: return
        // The tag makes repeat calls do nothing. wrap already calls this for a ScrollView, so a
        // later call adds no second spacer.
        if (holder.getTag(TAG_SCENE_PAD) != null) return
        holder.setTag(TAG_SCENE_PAD, TAG_SCENE_PAD)
        // The spacer is 1 px wide, with its height taken from bottomInsetDp. Weight 1f lets it
        // also take any leftover space in the LinearLayout.
        holder.addView(View(holder.context), LinearLayout.LayoutParams(1, dp(holder.context, bottomInsetDp(holder.context)), 1f))
    }

    /**
     * Only a LinearLayout, or a ScrollView whose first child is one, can take the spacer. For
     * anything else scenePad does nothing.
     */
    private fun holderOf(content: View): LinearLayout? = when (content) {
        is ScrollView -> if (content.childCount == 0) null else content.getChildAt(0) as? LinearLayout
        is LinearLayout -> content
        else -> null
    }

    fun wrap(activity: Activity, content: View): FrameLayout {
        val c = activity
        val top = dp(c, GARLAND_DP)
        val bot = dp(c, bottomInsetDp(c))

        // У прокручиваемых видов нижний отступ под сцену даёт scenePad, а не padding.
        if (content is ScrollView) {
            // The garland inset is added to the existing top padding rather than replacing it.
            content.setPadding(content.paddingLeft, content.paddingTop + top,
                content.paddingRight, content.paddingBottom)
            content.overScrollMode = View.OVER_SCROLL_NEVER
            content.isVerticalScrollBarEnabled = false
            scenePad(content)
        } else {
            // There is no spacer here, so the scene height goes into the bottom padding instead.
            content.setPadding(content.paddingLeft, content.paddingTop + top, content.paddingRight,
                content.paddingBottom + bot)
        }
        val overlay = FrameLayout(c)
        overlay.setBackgroundColor(0)
        overlay.addView(SnowView(c), lp(-1, -1))          // 1. снег — самый нижний слой
        // 2. облака — сверху, за контентом
        overlay.addView(CloudsView(c),
            FrameLayout.LayoutParams(-1, (c.resources.displayMetrics.heightPixels * 0.18f).toInt())
                .apply { gravity = Gravity.TOP })
        // 3. сцена снизу — за контентом
        overlay.addView(SnowmanView(c),
            FrameLayout.LayoutParams(-1, bot).apply { gravity = Gravity.BOTTOM })
        // Add order sets the draw order. Content must come after snow, clouds and scene so it
        // draws over them, and before the garland.
        overlay.addView(content, lp(-1, -1))
        // 4. гирлянда — ПОВЕРХ контента, на свои зоны сверху
        overlay.addView(GarlandView(c),
            FrameLayout.LayoutParams(-1, top).apply { gravity = Gravity.TOP })
        // This is posted so the walk covers children attached after wrap returns. It also visits
        // the decor views, which get a frame only if clickable.
        overlay.post { overlay.applyTvFocus() }
        return overlay
    }

    private fun lp(w: Int, h: Int) = FrameLayout.LayoutParams(w, h)

    /** Иконка линией. */
    fun icon(ctx: Context, kind: String, sizeDp: Int = 20, color: Int = Ui.FROST,
             framed: Boolean = false) = IconDrawable(kind, dp(ctx, sizeDp), color, framed)
}

/** Иконка линией слева от любого TextView. */
fun TextView.withIcon(kind: String, sizeDp: Int = 20, color: Int = Ui.FROST) {
    setCompoundDrawablesWithIntrinsicBounds(Decor.icon(context, kind, sizeDp, color), null, null, null)
    compoundDrawablePadding = Decor.dp(context, 10)
}

/** Иконка в рамке справа от текста, текст по центру. */
fun TextView.centerWithIcon(kind: String, sizeDp: Int = 20, color: Int = Ui.FROST) {
    // The framed icon is 8 dp larger than requested, so the default 20 becomes 28 dp.
    setCompoundDrawablesWithIntrinsicBounds(null, null,
        Decor.icon(context, kind, sizeDp + 8, color, framed = true), null)
    compoundDrawablePadding = Decor.dp(context, 8)
    gravity = Gravity.CENTER
}

fun spacer(ctx: Context, heightDp: Int): View = View(ctx).apply {
    layoutParams = LinearLayout.LayoutParams(1, Decor.dp(ctx, heightDp))
}

/**
 * TV: фокус с пульта должен быть ВИДЕН. Поэтому свой фокус: рамка-foreground, которая
 * показывается только у вида в фокусе.
 */
fun View.tvFocus() {
    isFocusable = true
    // This is off so a touch tap triggers the click directly, without first moving focus.
    isFocusableInTouchMode = false
    foreground = GradientDrawable().apply {
        setColor(Color.TRANSPARENT)
        setStroke(Decor.dp(context, 3), Ui.GOLD)
        cornerRadius = Decor.dp(context, 16).toFloat()
        alpha = 0          // невидима, пока нет фокуса
    }
    // This replaces any existing focus listener on the view, just as the frame above replaces its
    // foreground.
    setOnFocusChangeListener { v, hasFocus -> v.foreground?.alpha = if (hasFocus) 255 else 0 }
}

/**
 * Обойти иерархию и раздать всем нажимаемым видам свой фокус.
 */
fun ViewGroup.applyTvFocus() {
    for (i in 0 until childCount) {
        val v = getChildAt(i)
        // WebView и EditText вместе с их содержимым не трогаем.
        if (v is WebView || v is EditText) continue
        // A clickable ViewGroup gets the frame and still has its children walked.
        if (v.isClickable || v is Button || v is ImageButton) v.tvFocus()
        if (v is ViewGroup) v.applyTvFocus()
    }
}

fun TextView.ghostPlate() {
    background = GradientDrawable().apply {
        setColor(Color.TRANSPARENT); cornerRadius = 6f
    }
}

fun iconLine(ctx: Context, text: String, color: Int, kind: String, sizeDp: Int = 18) =
    TextView(ctx).apply {
        this.text = text; textSize = 15f; setTextColor(color)
        // Only top padding is set, which spaces consecutive lines apart.
        setPadding(0, Decor.dp(ctx, 10), 0, 0)
        withIcon(kind, sizeDp, color)
    }
