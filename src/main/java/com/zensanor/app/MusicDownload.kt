package com.zensanor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast

/**
 * Скачивание аудио делает НЕ телефон, а наш сервер.
 *
 * Телефон только отправляет в DownloadService ссылку на ролик, токен пользователя и адрес
 * сервера; дальше служба работает с сервером сама.
 *
 * Для записи файла в общую папку на старых Android (до 10) нужно разрешение
 * WRITE_EXTERNAL_STORAGE — запрашиваем его, когда пользователь нажимает «Скачать».
 * От уведомлений мы не зависим: даже если их запретить, скачивание всё равно идёт.
 */
object MusicDownload {

    /** Код запроса разрешений. */
    const val REQ_PERM = 4711

    /** Адрес нашего сервера. */
    const val SERVER = "http://203.0.113.10"

    private const val TAG = "ZensaNor"

    /** Последний ролик, о котором знаем. */
    @Volatile
    var currentUrl: String = ""
        private set

    /** Название этого ролика. */
    @Volatile
    var currentTitle: String = ""
        private set

    /** Запоминает ссылку и название ролика. */
    fun rememberVideo(url: String, title: String) {
        currentUrl = url
        currentTitle = title
    }

    /**
     * Запускает скачивание через наш сервер.
     * Возвращает true, если задание отправлено. false — на странице нет ролика, сначала нужно
     * разрешение на запись или не получилось запустить службу.
     */
    fun start(activity: Activity, url: String, title: String): Boolean {
        if (!isVideoUrl(url)) {
            Log.w(TAG, "СКАЧИВАНИЕ: страница не ролик ($url) — не отправляю")
            return false
        }
        // Если разрешение на запись ещё нужно, показан диалог — задание не отправляем.
        if (!askWritePermission(activity)) return false
        val token = Account.token(activity)

        Log.i(TAG, "СКАЧИВАНИЕ: отправляю на сервер $url (ролик «$title»)")
        return runCatching {
            val intent = Intent(activity, DownloadService::class.java)
                .setAction(DownloadService.ACTION_SERVER)
                .putExtra(DownloadService.EXTRA_VIDEO_URL, url)
                .putExtra(DownloadService.EXTRA_TOKEN, token)
                .putExtra(DownloadService.EXTRA_SERVER, Account.bases(activity).first())
                .putExtra(DownloadService.EXTRA_ID, "")
                .putExtra(DownloadService.EXTRA_TITLE, title)
            activity.startForegroundService(intent)
            toast(activity, "Качаем на сервере: ${showTitle(title).take(40)}…")
            Log.i(TAG, "СКАЧИВАНИЕ: задание отправлено в службу")
            true
        }.onFailure { e ->
            Log.w(TAG, "СКАЧИВАНИЕ: служба не запустилась: ${e.message}")
            toast(activity, "Не удалось начать скачивание")
        }.getOrDefault(false)
    }

    /**
     * Проверяет разрешения перед скачиванием. На Android 9 и старше без разрешения на запись
     * показывает диалог с запросом и возвращает false. Иначе возвращает true; разрешение на
     * уведомления (Android 13+) лишь запрашивается и скачивание не останавливает.
     */
    fun askWritePermission(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            AlertDialog.Builder(activity)
                .setTitle("Нужно разрешение")
                .setMessage(
                    "На этой версии Android, чтобы сохранить музыку файлом в папку Music, нужно " +
                        "разрешение на запись. Без него скачать не получится."
                )
                .setPositiveButton("Разрешить") { _, _ ->
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_PERM
                    )
                }
                .setNegativeButton("Не сейчас", null)
                .showWithCursor(TvCursorHost(activity))
            return false
        }
        // Уведомления — по желанию: отказ лишь скрывает полоску прогресса.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.i(TAG, "СКАЧИВАНИЕ: разрешения на уведомления нет — качаю, прогресс покажу на вкладке")
            runCatching {
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_PERM)
            }
        }
        return true
    }

    /** Это страница ролика (а не всего сайта): /watch?v= или /shorts/ на YouTube. */
    fun isVideoUrl(url: String): Boolean {
        if (!url.startsWith("http")) return false
        val onYoutube = url.contains("youtube.com") || url.contains("youtu.be")
        val isVideoPage = url.contains("/watch?v=") || url.contains("/shorts/")
        return onYoutube && isVideoPage
    }

    /** Название для показа пользователю; пустое заменяется на «ролик без названия». */
    fun showTitle(title: String): String =
        title.trim().ifBlank { "ролик без названия" }

    /** Понятное сообщение, когда на странице нет ролика для скачивания. */
    fun notVideoText(): String =
        "Откройте ролик (не главную страницу) и дайте ему поиграть 3–5 секунд, " +
            "затем нажмите «Скачать» ещё раз."

    private fun toast(activity: Activity, text: String) {
        runCatching { Toast.makeText(activity, text, Toast.LENGTH_LONG).show() }
    }
}
