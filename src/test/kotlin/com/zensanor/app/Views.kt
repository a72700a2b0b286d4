package com.zensanor.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Тестовый помощник: тексты дерева видов, нажатие по тексту, ожидание фоновой работы. */

fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

/** Тексты видимых TextView (EditText тоже — их текст и подсказка). */
fun View.texts(): List<String> = allViews().filter { it.isShown }.mapNotNull { v ->
    (v as? TextView)?.let { t -> t.text?.toString()?.takeIf { it.isNotBlank() } ?: t.hint?.toString() }
}

fun Activity.texts(): List<String> = window.decorView.texts()

/** Видимый TextView с этим текстом (точно, без учёта регистра). */
fun View.byText(text: String): TextView = allViews().filterIsInstance<TextView>()
    .firstOrNull { it.isShown && it.text.toString().equals(text, ignoreCase = true) }
    ?: error("нет «$text» среди: ${texts()}")

fun Activity.tap(text: String) { window.decorView.byText(text).performClick(); idle() }

/** Прокручивает главный цикл, пока [done] не станет true (фоновые потоки, сеть стенда). */
fun idle(timeoutMs: Long = 0, done: () -> Boolean = { true }) {
    val until = System.currentTimeMillis() + timeoutMs
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    } while (System.currentTimeMillis() < until)
    shadowOf(Looper.getMainLooper()).idle()
    check(done()) { "не дождались за $timeoutMs мс" }
}
