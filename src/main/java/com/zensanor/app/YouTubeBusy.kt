/*
 * Shows a full-screen overlay with a spinner and a caption on top of an activity's content while a
 * YouTube video is being opened. show builds the overlay and attaches it, then schedules a caption
 * change after SLOW_MS on a main-looper handler. finish cancels that pending change and removes
 * the overlay from its parent. show returns null if any step fails, so callers have to handle a
 * missing overlay.
 */
package com.zensanor.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Полноэкранный индикатор, показывающий что идёт подготовка открытия YouTube-видео.
 *
 * Через [SLOW_MS] подпись меняется на «проверяем подписку», чтобы было понятно
 * что приложение просто загружается, а не зависло.
 *
 * Снимается вызовом [finish].
 */
class YouTubeBusy private constructor(
    private val root: View,
    private val caption: TextView,
) {
    /**
     * Bound to the main looper so the delayed caption change and the removal both touch views on
     * the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    private val slow = Runnable {
        // The parent is null once finish has removed the overlay, so a detached caption is left
        // unchanged.
        if (root.parent != null) {
            caption.text = "Загружаем… проверяем подписку"
        }
    }

    fun finish() {
        ui.removeCallbacks(slow)
        // Removal is posted to the main thread, so finish can be called from any thread; a second
        // call finds no parent and does nothing.
        ui.post {
            try {
                (root.parent as? ViewGroup)?.removeView(root)
            } catch (_: Throwable) {
            }
        }
    }

    companion object {
        private const val SLOW_MS = 2_000L

        fun show(activity: Activity, text: String): YouTubeBusy? {
            // With a density of 2.0, dp(24) gives 48 pixels.
            fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

            return try {
                val caption = TextView(activity).apply {
                    this.text = text
                    textSize = 16f
                    setTypeface(Typeface.DEFAULT_BOLD)
                    setTextColor(Ui.TEXT)
                    gravity = Gravity.CENTER
                    setPadding(dp(24), dp(12), dp(24), 0)
                }

                val spinner = ProgressBar(activity).apply {
                    isIndeterminate = true
                    layoutParams = LinearLayout.LayoutParams(dp(56), dp(56))
                }

                val box = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    addView(spinner)
                    addView(caption, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                }

                val root = FrameLayout(activity).apply {
                    setBackgroundColor(Color.parseColor("#CC0B1220"))
                    // Being clickable and focusable, the overlay takes touches itself, so the
                    // content underneath cannot be tapped while it is shown.
                    isClickable = true
                    isFocusable = true
                    addView(box, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER))
                }

                // addContentView places the overlay above the existing content, and MATCH_PARENT
                // stretches it across the whole content area.
                activity.addContentView(root, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))

                val busy = YouTubeBusy(root, caption)
                // If finish runs within 2000 ms, this callback is removed and the first caption is
                // never replaced.
                busy.ui.postDelayed(busy.slow, SLOW_MS)
                busy
            } catch (_: Throwable) {
                // Если оверлей не получился — возвращаем null
                null
            }
        }
    }
}
