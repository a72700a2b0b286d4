@file:JvmName("DecorKt")

package com.zensanor.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

/** Иконка линией слева от любого TextView. */
fun TextView.withIcon(kind: String, sizeDp: Int = 20, color: Int = 0xFF7FE7FF.toInt()) {
    setCompoundDrawablesWithIntrinsicBounds(Decor.icon(context, kind, sizeDp, color), null, null, null)
    compoundDrawablePadding = Decor.dp(context, 10)
}

/** Иконка в рамке справа от текста, текст по центру. */
fun TextView.centerWithIcon(kind: String, sizeDp: Int = 20, color: Int = 0xFF7FE7FF.toInt()) {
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
        setStroke(Decor.dp(context, 3), Color.parseColor("#FFD479"))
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
