/*
 * Runs the app by hand under Robolectric against the local account server from standIn. It
 * resolves the manifest launcher, builds each activity in turn and follows the activity it starts,
 * then prints the final screen's visible texts and renders it to target/start-screen.png. The
 * server is stopped in finally, even when a step throws. Native graphics mode and the fixed
 * qualifiers (411×891 dp, xhdpi) make drawing produce real pixels at a phone-sized window.
 */
package com.zensanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Старт приложения (не тест: из обычного прогона исключён, запускается командой
 * `mvn -B test -Dtest=Start`). Поднимает стенд сервера аккаунтов, сохраняет его адрес как
 * cabinet_url, открывает активность-лаунчер из манифеста, идёт за экранами, которые она
 * открывает, печатает тексты экрана, на котором приложение остановилось, и пишет его в
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = standIn()
        try {
            println("Стенд сервера аккаунтов: ${server.base} (сохранён как cabinet_url)")
            // Null when the manifest has no MAIN/LAUNCHER activity for this package.
            var intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("в манифесте нет активности-лаунчера")
            var act: Activity
            var hops = 0
            while (true) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<out Activity>
                act = Robolectric.buildActivity(cls, intent).setup().get()
                // Runs work posted during creation and resume, so a screen that redirects at once
                // has already started its next activity.
                shadowOf(Looper.getMainLooper()).idle()
                val next = shadowOf(act).nextStartedActivity
                // Stops on no intent or an implicit one; hops is only incremented on a redirect,
                // so the sixth redirect breaks and at most five are followed.
                if (next?.component == null || ++hops > 5) break
                println("${cls.simpleName} → ${next.component!!.shortClassName}")
                intent = next
            }
            println("Экран: ${act.javaClass.simpleName}")
            val root = act.window.decorView
            root.texts().forEach { println("  $it") }
            val png = File("target/start-screen.png")
            png.parentFile?.mkdirs()
            // Before layout the decor view is 0 wide, so display size is used instead: w411dp at
            // xhdpi (density 2) gives 822 px.
            val w = root.width.takeIf { it > 0 } ?: act.resources.displayMetrics.widthPixels
            val h = root.height.takeIf { it > 0 } ?: act.resources.displayMetrics.heightPixels
            // Measuring and laying out to exactly w×h gives the tree bounds; drawing an unlaid
            // view would give an empty image.
            if (root.width == 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
                root.layout(0, 0, w, h)
            }
            // createBitmap throws on a zero size, which the fallback above prevents.
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            // PNG is lossless, so the quality 100 is ignored.
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Снимок экрана: ${png.absolutePath} (${w}x$h)")
        } finally {
            server.stop()
        }
    }
}
