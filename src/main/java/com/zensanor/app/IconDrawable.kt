/*
 * Draws monochrome line icons as an Android Drawable. Each icon is a set of strokes and fills on a
 * 24-unit square grid, picked by an exact string match on kind. draw() takes the smaller side of
 * the bounds, may paint a rounded frame and shrink the drawing area inside it, then moves and
 * scales the canvas so the grid maps onto that area before drawIcon() draws the shapes. Two paints
 * carry the icon colour, one stroked and one filled, and two more with fixed colours paint the
 * frame. setAlpha and setColorFilter change these shared paints and ask for a redraw, so the
 * change shows on the next draw.
 */
package com.zensanor.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Векторные иконки в сетке 24×24 (тонкая обводка), выбираются по имени kind.
 * При framed рисуется скруглённая рамка, а иконка уменьшается внутри неё.
 */
class IconDrawable(
    private val kind: String,
    private val sizePx: Int,
    private val color: Int,
    private val framed: Boolean = false
) : Drawable() {
    /**
     * Outline paint for most shapes. Its width of 2 is in grid units, so it grows with the icon.
     * Round caps and joins soften line ends and corners such as arrowheads and the check mark.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = this@IconDrawable.color; style = Paint.Style.STROKE; strokeWidth = 2f
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Solid paint in the same colour, used for dots, play triangles, the star, the notes and the
     * download arrow body.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = this@IconDrawable.color; style = Paint.Style.FILL
    }
    /**
     * Frame background and outline use fixed colours that do not depend on the colour argument, so
     * framed icons of any colour share the same frame.
     */
    private val frameFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.parseColor("#000000"); style = Paint.Style.FILL
    }
    private val frameStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.parseColor("#1b6f8c"); style = Paint.Style.STROKE; strokeWidth = 1.5f
    }

    /**
     * Both intrinsic sizes return sizePx, so a layout that uses them gives the icon a square slot.
     */
    override fun getIntrinsicWidth(): Int = sizePx
    override fun getIntrinsicHeight(): Int = sizePx

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Empty bounds (zero width or height) draw nothing, which also avoids a zero scale below.
        if (b.isEmpty) return
        // Only the smaller side is used and drawing starts at the top-left of the bounds. In a
        // 100×60 rect the icon fills a 60×60 square at the left, not the centre.
        val size = minOf(b.width(), b.height()).toFloat()
        // When framed, 20% of the side is kept clear on every edge, so the icon spans 60% of the
        // side. For size 48, pad is 9.6.
        val pad = if (framed) size * 0.2f else 0f
        if (framed) {
            // The frame rect is inset by 1px so the 1.5px outline, which extends 0.75px past the
            // path, stays inside the bounds.
            val r = RectF(b.left + 1f, b.top + 1f, b.left + size - 1f, b.top + size - 1f)
            val radius = size * 0.2f
            // The fill is drawn before the outline so the outline stays visible on top of it.
            canvas.drawRoundRect(r, radius, radius, frameFill)
            canvas.drawRoundRect(r, radius, radius, frameStroke)
        }
        // Масштаб из сетки 24×24 в доступную область
        val s = (size - pad * 2f) / 24f
        // Worked numbers for s: an unframed 48px icon gives s = 48/24 = 2. A framed one gives s =
        // (48 − 19.2)/24 = 1.2. The save count lets restoreToCount undo exactly this translate and
        // scale, so the caller's canvas keeps its own transform.
        val save = canvas.save()
        // Translate first, then scale, so grid point (0,0) lands at the padded corner and grid
        // point 24 at the far padded edge.
        canvas.translate(b.left + pad, b.top + pad); canvas.scale(s, s)
        // The stroke width is set again before every draw. Since the canvas is scaled, 2 grid
        // units become 2·s pixels, e.g. 4px at s = 2.
        paint.strokeWidth = 2f
        drawIcon(canvas)
        canvas.restoreToCount(save)
    }

    private fun drawIcon(c: Canvas) {
        // Matching is exact and case-sensitive. Any kind not listed falls to the last branch, a
        // plain circle of radius 7 at the grid centre. Angles below follow Canvas.drawArc:
        // degrees, with 0 at three o'clock and clockwise increasing, since y grows downward.
        when (kind) {
            "eye", "eye_off" -> {
                // Two 180° arcs over the same oval trace its full outline: the first covers the
                // lower half and the second the upper half.
                val oval = RectF(3f, 7.5f, 21f, 16.5f)
                c.drawArc(oval, 0f, 180f, false, paint)
                c.drawArc(oval, 180f, 180f, false, paint)
                c.drawCircle(12f, 12f, 2.6f, fill)
                // Only the eye_off kind adds a diagonal from the lower left to the upper right
                // across the eye.
                if (kind == "eye_off") c.drawLine(4.5f, 19.5f, 19.5f, 4.5f, paint)
            }
            "traffic" -> {
                // Two vertical shafts with open chevron heads, one pointing up and one pointing
                // down.
                c.drawLine(8f, 20f, 8f, 5f, paint)
                c.drawPath(Path().apply { moveTo(4.5f, 8.5f); lineTo(8f, 4.5f); lineTo(11.5f, 8.5f) }, paint)
                c.drawLine(16f, 4f, 16f, 19f, paint)
                c.drawPath(Path().apply { moveTo(12.5f, 15.5f); lineTo(16f, 19.5f); lineTo(19.5f, 15.5f) }, paint)
            }
            "signal" -> {
                // Each arc sweeps from 200° to 340°, a 140° band centred on 270° (straight up).
                // Both ovals are centred near y = 18, so the dot at 18.5 sits under the two bands.
                c.drawArc(RectF(2f, 8f, 22f, 28f), 200f, 140f, false, paint)
                c.drawArc(RectF(6.5f, 12f, 17.5f, 23f), 200f, 140f, false, paint)
                c.drawCircle(12f, 18.5f, 1.4f, fill)
            }
            "power" -> {
                // Starting at −60° and sweeping 300° leaves a 60° gap centred at the top, where
                // the vertical line from y = 2.5 to 11 passes through.
                c.drawArc(RectF(4f, 4f, 20f, 20f), -60f, 300f, false, paint)
                c.drawLine(12f, 2.5f, 12f, 11f, paint)
            }
            "shield" -> {
                // Closed outline: flat top corners, straight sides down to y = 12, then two cubic
                // curves meeting at the bottom point (12, 21.5).
                val p = Path().apply {
                    moveTo(12f, 2.5f); lineTo(20f, 5.5f); lineTo(20f, 12f)
                    cubicTo(20f, 17f, 16f, 20f, 12f, 21.5f)
                    cubicTo(8f, 20f, 4f, 17f, 4f, 12f)
                    lineTo(4f, 5.5f); close()
                }
                c.drawPath(p, paint)
            }
            "globe" -> {
                // Circle of radius 9, a narrow inner oval as a meridian, and one horizontal line
                // as the equator.
                c.drawCircle(12f, 12f, 9f, paint)
                c.drawOval(RectF(8f, 3f, 16f, 21f), paint)
                c.drawLine(3f, 12f, 21f, 12f, paint)
            }
            "server" -> {
                // Two stacked rounded boxes, each with a filled dot and a horizontal line at the
                // same y as the box centre.
                c.drawRoundRect(RectF(3.5f, 4f, 20.5f, 10.5f), 2f, 2f, paint)
                c.drawRoundRect(RectF(3.5f, 13.5f, 20.5f, 20f), 2f, 2f, paint)
                c.drawCircle(7f, 7.2f, 1.1f, fill); c.drawCircle(7f, 16.8f, 1.1f, fill)
                c.drawLine(11f, 7.2f, 17f, 7.2f, paint); c.drawLine(11f, 16.8f, 17f, 16.8f, paint)
            }
            "user" -> {
                c.drawCircle(12f, 8f, 4f, paint)
                // Upper half of an oval whose bottom edge is the grid edge at y = 24, giving
                // shoulders under the head circle.
                c.drawArc(RectF(4f, 12f, 20f, 24f), 180f, 180f, false, paint)
            }
            "clock" -> {
                c.drawCircle(12f, 12f, 9f, paint)
                // The hands run from the centre to twelve o'clock and from the centre down and to
                // the right.
                c.drawLine(12f, 7f, 12f, 12f, paint)
                c.drawLine(12f, 12f, 16f, 14f, paint)
            }
            "wallet" -> {
                c.drawRoundRect(RectF(3f, 6f, 21f, 19f), 3f, 3f, paint)
                c.drawLine(3f, 10.5f, 21f, 10.5f, paint)
                c.drawCircle(17f, 14.5f, 1.4f, fill)
            }
            "bell" -> {
                val p = Path().apply {
                    // The bell body is a closed path: straight sides from y = 17 up to 11, joined
                    // by one cubic curve over the top.
                    moveTo(6f, 17f); lineTo(6f, 11f); cubicTo(6f, 5.5f, 18f, 5.5f, 18f, 11f); lineTo(18f, 17f); close()
                }
                c.drawPath(p, paint)
                // Lower half of a small oval under the rim, followed by a wider line across the
                // rim.
                c.drawArc(RectF(9f, 16f, 15f, 21f), 0f, 180f, false, paint)
                c.drawLine(4f, 17f, 20f, 17f, paint)
            }
            "gear" -> {
                // Three horizontal lines with filled knobs at different x positions, drawn as
                // sliders.
                c.drawLine(3.5f, 7f, 20.5f, 7f, paint)
                c.drawLine(3.5f, 12f, 20.5f, 12f, paint)
                c.drawLine(3.5f, 17f, 20.5f, 17f, paint)
                c.drawCircle(9f, 7f, 2.3f, fill)
                c.drawCircle(15f, 12f, 2.3f, fill)
                c.drawCircle(7.5f, 17f, 2.3f, fill)
            }
            "youtube" -> {
                // Stroked rounded rectangle with a filled play triangle inside.
                c.drawRoundRect(RectF(2.5f, 5f, 21.5f, 19f), 4.5f, 4.5f, paint)
                val play = Path().apply { moveTo(10f, 8.5f); lineTo(16f, 12f); lineTo(10f, 15.5f); close() }
                c.drawPath(play, fill)
            }
            "forward" -> {
                c.drawLine(4f, 12f, 19f, 12f, paint)
                c.drawPath(Path().apply { moveTo(14f, 6f); lineTo(20f, 12f); lineTo(14f, 18f) }, paint)
            }
            "calendar" -> {
                c.drawRoundRect(RectF(3.5f, 5f, 20.5f, 20.5f), 2.5f, 2.5f, paint)
                c.drawLine(3.5f, 10f, 20.5f, 10f, paint)
                c.drawLine(8f, 3f, 8f, 7f, paint); c.drawLine(16f, 3f, 16f, 7f, paint)
                c.drawCircle(9f, 15f, 1.1f, fill); c.drawCircle(15f, 15f, 1.1f, fill)
            }
            "snowflake" -> {
                c.drawLine(12f, 3f, 12f, 21f, paint)
                c.drawLine(4.2f, 7.5f, 19.8f, 16.5f, paint)
                c.drawLine(4.2f, 16.5f, 19.8f, 7.5f, paint)
                c.drawLine(12f, 3f, 9.5f, 5.5f, paint); c.drawLine(12f, 3f, 14.5f, 5.5f, paint)
                c.drawLine(12f, 21f, 9.5f, 18.5f, paint); c.drawLine(12f, 21f, 14.5f, 18.5f, paint)
            }
            "phone" -> {
                c.drawRoundRect(RectF(7f, 2.5f, 17f, 21.5f), 2.5f, 2.5f, paint)
                c.drawLine(10.5f, 5.5f, 13.5f, 5.5f, paint)
                c.drawCircle(12f, 18.5f, 0.9f, fill)
            }
            "music" -> {
                // One filled polygon forms both stems and the slanted beam. The two filled circles
                // drawn after it add the note heads at the lower ends.
                val notes = Path().apply {
                    moveTo(15f, 3.5f); lineTo(15f, 14.4f); lineTo(13f, 14.4f); lineTo(13f, 6.4f)
                    lineTo(7f, 8f); lineTo(7f, 17.6f); lineTo(9f, 17.6f); lineTo(9f, 19.6f)
                    lineTo(5f, 19.6f); lineTo(5f, 9.2f); close()
                }
                c.drawPath(notes, fill)
                c.drawCircle(6.4f, 19f, 2.6f, fill); c.drawCircle(14.4f, 17.4f, 2.6f, fill)
            }
            "shorts" -> {
                c.drawRoundRect(RectF(7f, 2.5f, 17f, 21.5f), 3.5f, 3.5f, paint)
                c.drawPath(Path().apply { moveTo(10.5f, 9f); lineTo(14.5f, 12f); lineTo(10.5f, 15f); close() }, fill)
            }
            "play" -> {
                // The play kind is drawn only with the fill paint, so it has no stroked outline.
                c.drawPath(Path().apply { moveTo(7f, 4.5f); lineTo(20f, 12f); lineTo(7f, 19.5f); close() }, fill)
            }
            "back" -> {
                c.drawLine(20f, 12f, 5f, 12f, paint)
                c.drawPath(Path().apply { moveTo(10f, 6f); lineTo(4f, 12f); lineTo(10f, 18f) }, paint)
            }
            "home" -> {
                // The roof is an open path, and so is the body, which has no top edge. The door is
                // a stroked rectangle that reaches the floor line.
                c.drawPath(Path().apply { moveTo(2.5f, 11.5f); lineTo(12f, 3.5f); lineTo(21.5f, 11.5f) }, paint)
                c.drawPath(Path().apply { moveTo(5f, 11f); lineTo(5f, 20.5f); lineTo(19f, 20.5f); lineTo(19f, 11f) }, paint)
                c.drawRect(10f, 15f, 14f, 20.5f, paint)
            }
            "gift" -> {
                c.drawRect(4f, 11f, 20f, 20f, paint)
                c.drawLine(4f, 14.5f, 20f, 14.5f, paint)
                c.drawLine(12f, 11f, 12f, 20f, paint)
                // Two cubic curves start and end at (12, 11) and form the bow above the box.
                c.drawPath(Path().apply { moveTo(12f, 11f); cubicTo(7f, 11f, 6f, 4f, 12f, 6.5f); cubicTo(18f, 4f, 17f, 11f, 12f, 11f) }, paint)
            }
            "fullscreen" -> {
                c.drawPath(Path().apply { moveTo(3.5f, 9f); lineTo(3.5f, 3.5f); lineTo(9f, 3.5f) }, paint)
                c.drawPath(Path().apply { moveTo(15f, 3.5f); lineTo(20.5f, 3.5f); lineTo(20.5f, 9f) }, paint)
                c.drawPath(Path().apply { moveTo(20.5f, 15f); lineTo(20.5f, 20.5f); lineTo(15f, 20.5f) }, paint)
                c.drawPath(Path().apply { moveTo(9f, 20.5f); lineTo(3.5f, 20.5f); lineTo(3.5f, 15f) }, paint)
            }
            "search" -> {
                c.drawCircle(10.5f, 10.5f, 6.5f, paint)
                c.drawLine(15.5f, 15.5f, 20.5f, 20.5f, paint)
            }
            "plus" -> {
                c.drawLine(12f, 5f, 12f, 19f, paint); c.drawLine(5f, 12f, 19f, 12f, paint)
            }
            "subs" -> {
                c.drawRoundRect(RectF(3.5f, 4.5f, 20.5f, 9.5f), 2f, 2f, paint)
                c.drawLine(3.5f, 13.5f, 20.5f, 13.5f, paint)
                c.drawLine(3.5f, 18f, 20.5f, 18f, paint)
            }
            "trash" -> {
                c.drawLine(4f, 7f, 20f, 7f, paint)
                c.drawPath(Path().apply { moveTo(6.5f, 7f); lineTo(7.5f, 20.5f); lineTo(16.5f, 20.5f); lineTo(17.5f, 7f) }, paint)
                c.drawLine(9.5f, 4f, 14.5f, 4f, paint)
            }
            "refresh" -> {
                // Starting at −50° and sweeping 280° ends at 230°, leaving an 80° gap at the top.
                // The open chevron near the top right marks the arrow end.
                c.drawArc(RectF(4f, 4f, 20f, 20f), -50f, 280f, false, paint)
                c.drawPath(Path().apply { moveTo(15.5f, 2.5f); lineTo(19.5f, 5.5f); lineTo(15f, 8.5f) }, paint)
            }
            "copy" -> {
                c.drawRoundRect(RectF(3.5f, 3.5f, 15.5f, 15.5f), 2f, 2f, paint)
                c.drawRoundRect(RectF(8.5f, 8.5f, 20.5f, 20.5f), 2f, 2f, paint)
            }
            "transfer" -> {
                c.drawLine(4f, 8f, 17f, 8f, paint)
                c.drawPath(Path().apply { moveTo(14f, 4.5f); lineTo(18.5f, 8f); lineTo(14f, 11.5f) }, paint)
                c.drawLine(20f, 16f, 7f, 16f, paint)
                c.drawPath(Path().apply { moveTo(10f, 12.5f); lineTo(5.5f, 16f); lineTo(10f, 19.5f) }, paint)
            }
            "check" -> {
                c.drawPath(Path().apply { moveTo(4.5f, 12.5f); lineTo(10f, 18f); lineTo(19.5f, 6.5f) }, paint)
            }
            "star" -> {
                // Ten vertices alternate between outer points and inner corners, filled as one
                // closed path.
                val star = Path().apply {
                    moveTo(12f, 3f); lineTo(14.6f, 9.2f); lineTo(21f, 9.8f); lineTo(16f, 14.2f)
                    lineTo(17.6f, 20.8f); lineTo(12f, 17.3f); lineTo(6.4f, 20.8f)
                    lineTo(8f, 14.2f); lineTo(3f, 9.8f); lineTo(9.4f, 9.2f); close()
                }
                c.drawPath(star, fill)
            }
            "flag" -> {
                c.drawLine(6f, 3f, 6f, 21f, paint)
                // Pole line and a closed pennant with a notch at x = 15.5 on the right edge.
                c.drawPath(Path().apply { moveTo(6f, 4.5f); lineTo(19f, 4.5f); lineTo(15.5f, 9f); lineTo(19f, 13.5f); lineTo(6f, 13.5f); close() }, paint)
            }
            "apps" -> {
                c.drawRoundRect(RectF(3.5f, 3.5f, 10.5f, 10.5f), 2f, 2f, paint)
                c.drawRoundRect(RectF(13.5f, 3.5f, 20.5f, 10.5f), 2f, 2f, paint)
                c.drawRoundRect(RectF(3.5f, 13.5f, 10.5f, 20.5f), 2f, 2f, paint)
                c.drawRoundRect(RectF(13.5f, 13.5f, 20.5f, 20.5f), 2f, 2f, paint)
            }
            "share" -> {
                c.drawLine(8.5f, 10.5f, 15.5f, 6.5f, paint)
                c.drawLine(8.5f, 13.5f, 15.5f, 17.5f, paint)
                c.drawCircle(18f, 5f, 3f, fill); c.drawCircle(6f, 12f, 3f, fill); c.drawCircle(18f, 19f, 3f, fill)
            }
            "logout" -> {
                c.drawPath(Path().apply { moveTo(14f, 4f); lineTo(5f, 4f); lineTo(5f, 20f); lineTo(14f, 20f) }, paint)
                c.drawLine(11f, 12f, 21f, 12f, paint)
                c.drawPath(Path().apply { moveTo(17f, 8f); lineTo(21f, 12f); lineTo(17f, 16f) }, paint)
            }
            "download" -> {
                // Filled arrow: a 2-unit-wide shaft down to y = 12.5, then a triangle head ending
                // at y = 18. The baseline below it is a stroked two-point path.
                val arrow = Path().apply {
                    moveTo(11f, 3.5f); lineTo(13f, 3.5f); lineTo(13f, 12.5f); lineTo(17f, 12.5f)
                    lineTo(12f, 18f); lineTo(7f, 12.5f); lineTo(11f, 12.5f); close()
                }
                c.drawPath(arrow, fill)
                c.drawPath(Path().apply { moveTo(4f, 18.5f); lineTo(20f, 18.5f) }, paint)
            }
            else -> c.drawCircle(12f, 12f, 7f, paint)
        }
    }

    /**
     * Alpha goes to all four paints, so the frame fades together with the icon.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha; fill.alpha = alpha
        frameFill.alpha = alpha; frameStroke.alpha = alpha
        invalidateSelf()
    }
    /**
     * Only the two icon paints receive the filter, so the frame keeps its fixed colours.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter; fill.colorFilter = colorFilter; invalidateSelf()
    }
    /**
     * Reports translucent output, because anti-aliased edges and any area not covered by strokes
     * stay partly or fully transparent.
     */
    @Deprecated("нужно для старых версий")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
