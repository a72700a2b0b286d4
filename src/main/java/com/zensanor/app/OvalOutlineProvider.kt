/*
 * Supplies an oval outline shrunk evenly toward the view's center on every side, read by the
 * framework for shadows and clipping.
 */
package com.zensanor.app

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// Oval outline inset on every side by half of ~14.5% of the view's smaller dimension.
private class OvalOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // For a 200x100 view, 100 * 0.145 / 2 is about 7.25, truncated to 7, giving oval (7, 7,
        // 193, 93).
        val r = minOf(view.width, view.height) * 0.14499998f / 2f
        val inset = r.toInt()
        outline.setOval(inset, inset, view.width - inset, view.height - inset)
    }
}
