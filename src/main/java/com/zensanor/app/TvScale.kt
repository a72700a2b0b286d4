/*
 * Wraps a Context so that on TV its configuration reports a lower densityDpi, which shrinks
 * dp-based UI; off TV, or on any exception, the base Context is returned unchanged.
 */
package com.zensanor.app

import android.content.Context
import android.content.res.Configuration
import kotlin.math.roundToInt

/**
 * Escala la UI nativa en Android TV bajando densityDpi por TV_FACTOR
 * (acotado a 120..640, nunca la sube). Cualquier fallo → no escala
 * (Context tal cual).
 */
object TvScale {
    private const val TV_FACTOR = 0.625f

    fun wrap(base: Context): Context = runCatching {
        if (!TvMode.isTv(base)) return base
        val dpi = base.resources.displayMetrics.densityDpi
        // Worked example: 320 dpi becomes 200.
        val newDpi = (dpi * TV_FACTOR).roundToInt().coerceIn(120, 640)
        // Returns base when the clamp stops a reduction; 120 dpi gives 75, clamped back up to 120.
        if (newDpi >= dpi) return base
        val cfg = Configuration(base.resources.configuration).apply { densityDpi = newDpi }
        base.createConfigurationContext(cfg)
    }.getOrDefault(base)
}
