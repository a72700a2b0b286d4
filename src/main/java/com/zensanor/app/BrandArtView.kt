/*
 * Draws one of three fixed brand glyphs (a play button, a shield or a music note) as vectors sized
 * to the view. onDraw fits a padded square into the view's bounds and passes its corner and side
 * to the routine chosen by kind. Every routine places its points as fractions of that side, so the
 * art scales to any size. Two Paint objects, one for fills and one for strokes, are shared by all
 * routines, so each routine sets shader, width and colour before it draws. The view is purely
 * decorative: it takes no clicks, no focus and no accessibility.
 */
package com.zensanor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** Векторный фирменный знак: кнопка воспроизведения, щит или нота. */
class BrandArtView @JvmOverloads constructor(
    context: Context,
    private val kind: Kind,
    private val color: Int = 0xFFFFFFFF.toInt(),
    private val solid: Boolean = true,
    private val details: Boolean = true,
) : View(context) {

    /**
     * The glyph is fixed at construction and never changes afterwards.
     */
    enum class Kind { PLAY, SHIELD, NOTE }

    /**
     * Shared fill paint. drawShield puts a gradient shader on it for a moment and clears the
     * shader right after.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Round caps and joins soften the ends and corners of the outlines, stems and the shine curve.
     * The stroke starts out in the colour passed to the constructor.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = this@BrandArtView.color
    }

    init {
        isClickable = false; isFocusable = false; isFocusableInTouchMode = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        // Nothing is drawn before layout or when the view is collapsed, because a zero side would
        // give an empty square.
        if (w <= 0f || h <= 0f) return
        // Example: a 200×100 view gives size 100, pad 7, inner 86, x = 50 + 7 = 57 and y = 7, so
        // the glyph sits centred horizontally in an 86-unit square.
        val size = minOf(w, h)
        val pad = size * 0.07f
        val x = (w - size) / 2f + pad
        val y = (h - size) / 2f + pad
        val inner = size - pad * 2f
        when (kind) {
            Kind.PLAY -> drawPlay(canvas, x, y, inner)
            Kind.SHIELD -> drawShield(canvas, x, y, inner)
            Kind.NOTE -> drawNote(canvas, x, y, inner)
        }
    }

    private fun drawPlay(canvas: Canvas, x: Float, y: Float, s: Float) {
        val cx = x + s / 2f; val cy = y + s / 2f
        fill.shader = null
        // solid picks a stronger translucent disc and ring. The triangle is always filled with
        // color itself.
        fill.color = withAlpha(color, if (solid) 46 else 20)
        canvas.drawCircle(cx, cy, s * .48f, fill)
        stroke.strokeWidth = s * .05f
        stroke.color = withAlpha(color, if (solid) 190 else 110)
        canvas.drawCircle(cx, cy, s * .48f, stroke)
        // The triangle's base sits at .40 and its tip at .74 of the side, centred vertically on
        // .50.
        val arrow = Path().apply {
            moveTo(x + s * .40f, y + s * .30f)
            lineTo(x + s * .74f, y + s * .50f)
            lineTo(x + s * .40f, y + s * .70f)
            close()
        }
        fill.color = color
        canvas.drawPath(arrow, fill)
    }

    private fun drawShield(canvas: Canvas, x: Float, y: Float, s: Float) {
        fun px(v: Float) = x + s * v
        fun py(v: Float) = y + s * v
        // The outline runs from the top centre over the right shoulder curve, down the straight
        // right side and along the curved right flank to the bottom point at .965. It then mirrors
        // that path on the left and returns to the top, with its control points mirrored around
        // .50.
        val shield = Path().apply {
            moveTo(px(.50f), py(.035f))
            cubicTo(px(.65f), py(.095f), px(.80f), py(.115f), px(.925f), py(.115f))
            lineTo(px(.925f), py(.455f))
            cubicTo(px(.925f), py(.700f), px(.760f), py(.855f), px(.50f), py(.965f))
            cubicTo(px(.240f), py(.855f), px(.075f), py(.700f), px(.075f), py(.455f))
            lineTo(px(.075f), py(.115f))
            cubicTo(px(.200f), py(.115f), px(.350f), py(.095f), px(.500f), py(.035f))
            close()
        }
        // A diagonal gradient from the upper left toward the bottom fades from a stronger to a
        // weaker alpha of color. CLAMP holds the end colours beyond the gradient line.
        fill.shader = LinearGradient(
            px(.30f), py(.05f), px(.65f), py(1f),
            intArrayOf(withAlpha(color, if (solid) 150 else 46), withAlpha(color, if (solid) 26 else 8)),
            null, Shader.TileMode.CLAMP)
        canvas.drawPath(shield, fill)
        // The shader is cleared so that later plain-colour fills on the shared paint are not
        // overridden by the gradient.
        fill.shader = null
        stroke.strokeWidth = s * if (solid) .038f else .030f
        stroke.color = withAlpha(color, if (solid) 255 else 170)
        canvas.drawPath(shield, stroke)
        // An open curve along the upper-left edge, stroked thinly as a highlight.
        val shine = Path().apply {
            moveTo(px(.165f), py(.230f))
            cubicTo(px(.180f), py(.145f), px(.345f), py(.120f), px(.470f), py(.075f))
        }
        stroke.strokeWidth = s * .020f
        stroke.color = withAlpha(color, if (solid) 200 else 90)
        canvas.drawPath(shine, stroke)
        // Draws a padlock: a half-circle shackle that starts at 180° and sweeps 180° over the top,
        // then a rounded body, then a keyhole made of a circle and a narrow bar in a fixed colour
        // that does not depend on color. Inside apply, color refers to the Paint's own property
        // and is set to the view's color field.
        if (details) {
            canvas.drawArc(RectF(px(.420f), py(.335f), px(.580f), py(.520f)), 180f, 180f, false,
                stroke.apply { strokeWidth = s * .042f; color = this@BrandArtView.color })
            fill.color = color
            canvas.drawRoundRect(RectF(px(.378f), py(.475f), px(.622f), py(.700f)), s * .045f, s * .045f, fill)
            fill.color = Color.argb(210, 10, 18, 40)
            canvas.drawCircle(px(.500f), py(.565f), s * .030f, fill)
            canvas.drawRoundRect(RectF(px(.486f), py(.575f), px(.514f), py(.640f)), s * .012f, s * .012f, fill)
        }
    }

    /**
     * Draws two oval note heads, the right one raised, with stems rising from their right edges. A
     * slanted filled beam joins the stems. Everything is drawn in full color with a stroke width
     * of .055 of the side.
     */
    private fun drawNote(canvas: Canvas, x: Float, y: Float, s: Float) {
        fun px(v: Float) = x + s * v
        fun py(v: Float) = y + s * v
        fill.color = color
        canvas.drawOval(RectF(px(.235f), py(.690f), px(.400f), py(.820f)), fill)
        canvas.drawOval(RectF(px(.585f), py(.620f), px(.750f), py(.750f)), fill)
        stroke.strokeWidth = s * .055f
        stroke.color = color
        canvas.drawLine(px(.395f), py(.755f), px(.395f), py(.245f), stroke)
        canvas.drawLine(px(.745f), py(.685f), px(.745f), py(.175f), stroke)
        val beam = Path().apply {
            moveTo(px(.395f), py(.245f))
            lineTo(px(.745f), py(.175f))
            lineTo(px(.745f), py(.300f))
            lineTo(px(.395f), py(.370f))
            close()
        }
        canvas.drawPath(beam, fill)
    }

    /**
     * Keeps the RGB of base and replaces its alpha. The alpha is clamped first, so 300 becomes 255
     * and -5 becomes 0.
     */
    private fun withAlpha(base: Int, alpha: Int): Int =
        Color.argb(alpha.coerceIn(0, 255), Color.red(base),
            Color.green(base), Color.blue(base))
}
