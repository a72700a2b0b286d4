/*
 * Draws a rounded frame (wide glow, fill, then thin stroke) over one rectangle, either tracked
 * from WebView page coordinates or given directly in screen coordinates. setPageRect and
 * setScreenRect each switch the mode, store their rect and invalidate, and clear hides the frame.
 * onDraw converts the page rect to overlay coordinates, nudges it inside the optional page clip,
 * then cuts it to the container and skips drawing when too little is left. Page rects are
 * converted only inside onDraw, so a moved WebView is reflected only after this view is redrawn.
 */
package com.zensanor.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.webkit.WebView

/**
 * Marco de enfoque a pantalla completa. Dibuja un rect dado en coordenadas
 * de página de un WebView (setPageRect) o ya en pantalla (setScreenRect),
 * recortado contra su contenedor. No recibe foco ni toques.
 */
class TvFocusBoxView(context: android.content.Context) : View(context) {

    /**
     * Multiplies every size given in dp; at density 2 the 4dp stroke is 8 px.
     */
    private val dp = context.resources.displayMetrics.density
    /**
     * Wider than the main stroke and drawn first, so the thin stroke sits centred on it as a halo.
     */
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 10f * dp
        color = Color.parseColor("#55FFD479")
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f * dp
        color = Color.parseColor("#FFD479")
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.parseColor("#22FFD479")
    }

    // MODO A: rect de página + WebView + escala; se mapea a pantalla en
    // cada draw. MODO B (screen) si no hay página.
    private var pageWeb: WebView? = null
    private var pageX = 0f
    private var pageY = 0f
    private var pageW = 0f
    private var pageH = 0f
    private var pageScale = 1f
    private var pageClip: RectF? = null   // recorte secundario en página
    private var screenRect: RectF? = null // modo B (explícito, sin página)
    private var clipView: View? = null    // contenedor en modo B
    private var hasAnything = false

    init {
        isClickable = false
        isFocusable = false
        isEnabled = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** Rect en PÁGINA (× scale = px de WebView). clip = caja de recorte en página. */
    fun setPageRect(x: Float, y: Float, w: Float, h: Float, scale: Float, wv: WebView, clip: RectF? = null) {
        pageWeb = wv; pageX = x; pageY = y; pageW = w; pageH = h
        // A zero or negative scale would collapse or flip the mapped rect, so it falls back to 1.
        pageScale = if (scale > 0f) scale else 1f
        // Copied, so later changes to the caller's RectF do not move the clip.
        pageClip = clip?.let { RectF(it) }
        // Clearing screenRect selects page mode, because onDraw picks the mode only from whether
        // screenRect is null.
        screenRect = null; clipView = null; hasAnything = true
        invalidate()
    }

    /** Rect ya en PANTALLA (modo B explícito). */
    fun setScreenRect(left: Float, top: Float, right: Float, bottom: Float, clip: View?) {
        screenRect = RectF(left, top, right, bottom)
        pageClip = null; clipView = clip; pageWeb = null
        hasAnything = true
        invalidate()
    }

    /** ¿Hay ya un rect calculado? */
    val hasRect: Boolean get() = hasAnything

    /**
     * With screenRect and pageWeb both null, onDraw treats this as page mode with no WebView and
     * returns before drawing.
     */
    fun clear() {
        screenRect = null; clipView = null; pageWeb = null; pageClip = null
        hasAnything = false
        invalidate()
    }

    /** Mapea el rect de página a coords locales del overlay. Devuelve null
     *  si el WebView no está visible o no tiene tamaño. */
    private fun mapPageRect(wv: WebView): RectF? {
        if (wv.visibility != View.VISIBLE || wv.width <= 0 || wv.height <= 0) return null
        val loc = IntArray(2); val me = IntArray(2)
        runCatching { wv.getLocationOnScreen(loc) }
        runCatching { getLocationOnScreen(me) }
        // Page units times scale give WebView pixels, offset by the WebView's position relative to
        // this overlay; a WebView at screen x 200, overlay at 0, pageX 50 and scale 2 give left
        // 300.
        val l = loc[0] - me[0] + pageX * pageScale
        val t = loc[1] - me[1] + pageY * pageScale
        return RectF(l, t, l + pageW * pageScale, t + pageH * pageScale)
    }

    /** El área CONTENEDOR (pageWeb en modo página o clipView en modo B)
     *  en coords locales del overlay = el límite duro del recorte. */
    private fun containerScreenClip(page: Boolean): RectF? {
        val v = if (page) pageWeb else clipView
        if (v == null || v.visibility != View.VISIBLE || v.width <= 0 || v.height <= 0) return null
        val loc = IntArray(2); val me = IntArray(2)
        runCatching { v.getLocationOnScreen(loc) }
        runCatching { getLocationOnScreen(me) }
        // The container's own bounds in pixels, with no page scaling, form the hard clip.
        val l = (loc[0] - me[0]).toFloat(); val t = (loc[1] - me[1]).toFloat()
        return RectF(l, t, l + v.width, t + v.height)
    }

    /** Mapea pageClip a coords locales del overlay; null si no hay pageClip
     *  o el WebView no está visible o no tiene tamaño. */
    private fun pageClipRect(wv: WebView): RectF? {
        val c = pageClip ?: return null
        if (wv.visibility != View.VISIBLE || wv.width <= 0 || wv.height <= 0) return null
        val loc = IntArray(2); val me = IntArray(2)
        runCatching { wv.getLocationOnScreen(loc) }
        runCatching { getLocationOnScreen(me) }
        // Uses the same offset and scaling as mapPageRect, so the clip and the frame share one
        // coordinate space.
        val l = loc[0] - me[0] + c.left * pageScale
        val t = loc[1] - me[1] + c.top * pageScale
        return RectF(l, t, l + c.width() * pageScale, t + c.height() * pageScale)
    }

    /** Pinta el marco: recorte secundario contra pageClip (solo en modo
     *  página) y luego recorte duro contra el contenedor. */
    override fun onDraw(canvas: Canvas) {
        val page = screenRect == null
        val wv = pageWeb
        val r = if (page) {
            val pr = if (wv != null) mapPageRect(wv) else null
            if (pr == null) return
            RectF(pr)
        } else RectF(screenRect ?: return)
        // recorte secundario contra pageClip (solo en modo página)
        val contR = if (page && wv != null) pageClipRect(wv) else null
        if (contR != null) {
            // The 1 px tolerance stops rounding overshoot from shifting the rect.
            val nx = r.left < contR.left - 1f; val ny = r.top < contR.top - 1f
            val rRight = r.right > contR.right + 1f; val rBot = r.bottom > contR.bottom + 1f
            if (nx || ny || rRight || rBot) {
                // empuja de VUELTA adentro por eje (ancho y alto)
                var dx = 0f; var dy = 0f
                // The right edge is checked before the left, so a rect wider than the clip is
                // aligned to its right edge and the intersect below trims the left. For a clip
                // spanning 0..100, a rect spanning 90..130 shifts by -30 to 60..100.
                if (r.right > contR.right) dx = contR.right - r.right
                else if (r.left < contR.left) dx = contR.left - r.left
                if (r.top < contR.top) dy = contR.top - r.top
                else if (r.bottom > contR.bottom) dy = contR.bottom - r.bottom
                r.offset(dx, dy)
            }
            // If the shifted rect still misses the clip, the whole clip is framed.
            if (!r.intersect(contR)) r.set(contR)
        }
        // umbrales: si tras el recorte duro NO queda área útil real → ocultar
        val origArea = r.width() * r.height()
        // A rect with no positive area draws nothing.
        if (origArea <= 0f) return
        val box = RectF(r)
        val clip = containerScreenClip(page)
        // The visible part must overlap the container, be at least 12dp on each side and keep at
        // least 28% of the area. A 200×100 rect needs at least 5600 px² still visible.
        if (clip != null && (!box.intersect(clip) || box.width() < dp * 12f || box.height() < dp * 12f ||
                    box.width() * box.height() < origArea * 0.28f)) return
        // Repeats the size check for the case with no container, where the block above is skipped.
        if (box.width() < dp * 12f || box.height() < dp * 12f) return
        // Restoring to the saved count keeps clipRect from affecting anything drawn after this
        // view.
        val save = canvas.save()
        if (clip != null) canvas.clipRect(clip)
        val rad = 14f * dp
        canvas.drawRoundRect(box, rad, rad, glow)
        canvas.drawRoundRect(box, rad, rad, fill)
        canvas.drawRoundRect(box, rad, rad, stroke)
        canvas.restoreToCount(save)
    }
}
