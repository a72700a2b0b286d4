/*
 * Draws a passive progress bar. Setting frac clamps it to 0..1 and redraws only on a real change.
 * onDraw paints a rounded track, a filled part up to frac and a circular thumb at the same
 * position.
 */
package com.zensanor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Полоса перемотки большого экрана. Это не SeekBar: положение задаётся [frac] от 0 до 1,
 * полоса только рисует его.
 */
class TimelineBarView(ctx: Context) : View(ctx) {

    var frac: Float = 0f
        set(value) {
            val v = value.coerceIn(0f, 1f)
            if (v != field) { field = v; invalidate() }
        }

    /**
     * Converts dp to pixels; at density 2, the 6 dp bar is 12 px thick.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4a515c"); style = Paint.Style.FILL
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#ffd479"); style = Paint.Style.FILL
    }
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = dp(6f)                      // толщина полосы
        val cy = height / 2f
        val r = h / 2f
        canvas.drawRoundRect(RectF(0f, cy - r, width.toFloat(), cy + r), r, r, track)
        if (frac > 0f) {
            // Example: width 1000 and frac 0.001 give 1 px, which is raised to the bar thickness
            // so the rounded fill stays visible.
            val x = (width * frac).coerceAtLeast(h)   // скруглённый конец не сплюснуть в нитку
            canvas.drawRoundRect(RectF(0f, cy - r, x, cy + r), r, r, fill)
        }
        canvas.drawCircle(width * frac, cy, dp(9f), thumb)
    }
}
