/*
 * Robolectric tests for the YouTube side of the app: the cabinet's watch button, the gate, music
 * download through DownloadService, the downloads list, the sleep timer in
 * PlaybackKeepAliveService, and voice search through the page's JavaScript bridge. Before each
 * test a fresh test AccountServer starts and an account is signed up; the server is stopped
 * afterwards. The helpers build on each other. page() opens MainActivity past the gate and fakes a
 * loaded URL and title on the shared WebView. downloadJob() taps the download button on such a
 * page and builds the service from the intent it sent. started() drains the started-service queue
 * until it finds the requested service. Main-looper time is advanced by hand with tick() or
 * idleFor.
 */
package com.zensanor.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import stubs.server.AccountServer

/** YouTube-экран, гейт, скачивание музыки и «Загрузки» — против стенда сервера. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: AccountServer

    @Before fun start() { server = standIn(); signUp("mira", "secret1") }
    @After fun stop() { server.stop() }

    /** «СМОТРЕТЬ YOUTUBE» в кабинете → экран, который открыл гейт. */
    private fun watchFromCabinet(): Intent {
        val cabinet = Robolectric.buildActivity(CabinetActivity::class.java).setup().get()
        cabinet.tap(L.t(app, "watch_yt"))
        var next: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the caller receives each
        // launch exactly once.
        idle(8000) { next = shadowOf(cabinet).nextStartedActivity; next != null }
        return next!!
    }

    /** Экран YouTube с пропуском гейта, на странице [url] с заголовком [title]. */
    private fun page(url: String, title: String): Activity {
        // Grants a single pass so MainActivity shows the web page instead of redirecting to the
        // gate.
        MainActivity.allowOnce()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity's WebView is reached through the reference held in WebHolder; both the
        // holder and its target are asserted non-null.
        val web = WebHolder.ref!!.get()!!
        web.loadUrl(url)
        // The shadow WebView loads nothing, so the title a real page would report is delivered to
        // the chrome client by hand.
        shadowOf(web).webChromeClient.onReceivedTitle(web, title)
        return main
    }

    /** Нажать «СКАЧАТЬ МУЗЫКУ» на ролике и поднять службу из отправленного задания. */
    private fun downloadJob(): ServiceController<DownloadService> {
        val main = page("https://m.youtube.com/watch?v=abc123", "Песня")
        var job: Intent? = null
        main.tap("СКАЧАТЬ МУЗЫКУ")
        // Other services started in the meantime are consumed and skipped by started().
        idle(8000) { job = started(DownloadService::class.java.name); job != null }
        // Only create() is called here; each test calls startCommand itself so it can set up the
        // list screen first.
        return Robolectric.buildService(DownloadService::class.java, job).create()
    }

    private fun started(cls: String): Intent? =
        generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == cls }

    /**
     * Advances the main looper's clock by one second, running everything that falls due in that
     * time.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Reads the first entry of the downloads list, so these tests rely on there being only one
     * job.
     */
    private fun status(): String = Downloads.list(app).first().status

    @Test fun watchWithDaysOpensYouTubePage() {
        val next = watchFromCabinet()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
        // With no video in the intent, the main screen opens the mobile YouTube home page.
        assertEquals("https://m.youtube.com/", shadowOf(WebHolder.ref!!.get()!!).lastLoadedUrl)
    }

    @Test fun watchWithoutDaysShowsNotPaid() {
        // With these counters the gate answers NO_DAYS, so the watch button opens the gate screen
        // instead of the page.
        server.setDays("mira", 7, 0)
        val next = watchFromCabinet()
        assertEquals(YouTubeGateScreen::class.java.name, next.component!!.className)
        val gate = Robolectric.buildActivity(YouTubeGateScreen::class.java, next).setup().get()
        assertTrue(gate.texts().toString(), L.t(app, "not_paid") in gate.texts())
    }

    @Test fun musicOfVideoIsSavedAndListedDone() {
        downloadJob().startCommand(0, 1)
        // Waits up to 20 seconds for the job to leave RUNNING, then requires DONE rather than a
        // failure or a cancel.
        idle(20_000) { status() != Downloads.RUNNING }
        assertEquals(Downloads.DONE, status())
        val audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val cols = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
        // The saved file must appear in MediaStore audio, named after the video id rather than the
        // page title, and be larger than 100 KiB.
        val (uri, name) = app.contentResolver.query(audio, cols, null, null, null)!!.use {
            assertTrue(it.moveToFirst()); ContentUris.withAppendedId(audio, it.getLong(0)) to it.getString(1)
        }
        assertTrue(name, name.startsWith("Ролик abc123"))
        assertTrue(app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size } > 100 * 1024)
        val list = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        assertTrue(list.texts().toString(), "Ролик abc123" in list.texts() && Downloads.DONE in list.texts())
    }

    @Test fun pageThatIsNoVideoSaysSo() {
        page("https://m.youtube.com/", "YouTube").tap("СКАЧАТЬ МУЗЫКУ")
        // A page that is not a watch URL must produce the toast text from MusicDownload.
        assertEquals(MusicDownload.notVideoText(), ShadowToast.getTextOfLatestToast())
    }

    @Test fun stopDuringJobMarksCancelled() {
        val svc = downloadJob()
        val list = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        svc.startCommand(0, 1)
        // Lets the job start running before the stop button is pressed.
        tick()
        list.tap("ОСТАНОВИТЬ СКАЧИВАНИЕ")
        val stop = started(DownloadService::class.java.name)!!
        assertEquals(DownloadService.ACTION_CANCEL, stop.action)
        // The cancel intent is delivered by hand to the same running service instance, with start
        // id 2.
        svc.get().onStartCommand(stop, 0, 2)
        idle(10_000) { status() == Downloads.CANCELLED }
        // One more tick lets the list refresh its row to show CANCELLED.
        tick()
        assertTrue(list.texts().toString(), Downloads.CANCELLED in list.texts())
    }

    @Test fun sleepTimerClosesPlaybackAndNudgesNoMore() {
        page("https://m.youtube.com/watch?v=abc123", "Песня")
        val web = WebHolder.ref!!.get()!!
        val svc = Robolectric.buildService(PlaybackKeepAliveService::class.java,
            started(PlaybackKeepAliveService::class.java.name)).create()
        PlaybackKeepAliveService.uiVisible = false
        // A deadline of 1 ms after the epoch has already passed, so the timer counts as expired at
        // the service's next check.
        app.getSharedPreferences("zensanor", Context.MODE_PRIVATE).edit().putLong("sleep_until", 1L).commit()
        // Eight seconds of looper time let the service run its periodic work and react to the
        // expired timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        // Последним странице ушёл стоп звука, а не новые тики нуджа.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("removeAttribute('src')"))
        svc.destroy()
    }

    @Test fun voiceStopFromPageWaitsForTheFinalResult() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Registers a recognition service with the package manager so SpeechRecognizer finds a
        // recognizer on the device.
        val asr = ComponentName("com.example.asr", "com.example.asr.Recognizer")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(asr); addIntentFilterForService(asr, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        page("https://m.youtube.com/", "YouTube")
        val web = WebHolder.ref!!.get()!!
        // The page talks to voice search through this JavaScript interface; the test calls it
        // directly, as the page would.
        val voice = shadowOf(web).getJavascriptInterface("RMtubeVoice") as VoiceSearch.Bridge
        // The last evaluated script carries escaped JSON; the event type is the text between the
        // escaped type key and the next backslash.
        fun lastEvent() = shadowOf(web).lastEvaluatedJavascript.substringAfter("type\\\":\\\"").substringBefore("\\")
        voice.start(); idle()
        assertEquals("start", lastEvent())
        voice.stop(); idle()
        // Stopping must not end the session yet: no end event may appear until the recognizer
        // delivers its final result.
        assertEquals("start", lastEvent())
        // Delivering the final recognition result is what must produce the end event.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("привет"))
        })
        idle()
        assertEquals("end", lastEvent())
    }
}
