package com.zensanor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Сцена снизу, за контентом. Заглушка рисунка: тёмный холм земли во всю ширину. */
class SnowmanView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1C2A3E") }

    init {
        isClickable = false; isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        canvas.drawOval(-w * 0.1f, h * 0.35f, w * 1.1f, h * 1.6f, paint)
    }
}
