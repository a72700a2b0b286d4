/*
 * Wraps Android's SpeechRecognizer so speech can be captured from a native button (startVisible)
 * or from a web page (startFromPage through Bridge). Button-mode outcomes go to onTextResult and
 * onSay, while every session is also reported to the page as JSON events through emit and
 * window.__rmtubeVoiceEmit. POLYFILL_JS defines that function and a SpeechRecognition look-alike
 * that calls window.RMtubeVoice, the same name as BRIDGE_NAME. The start methods set listening,
 * jsMode, lang and langAttempt before begin, and the listener callbacks read them afterwards. A
 * watchdog ends any session that the recognizer leaves unanswered.
 */
package com.zensanor.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * webProvider is called on every emit and may return null, in which case page events are silently
 * dropped; onSay receives user-facing status text and onTextResult receives the final recognized
 * phrase in button mode only.
 */
class VoiceSearch(
    private val activity: Activity,
    private val webProvider: () -> WebView?,
    private val onTextResult: (String) -> Unit,
    private val onSay: (String) -> Unit,
) {
    /**
     * Main-thread handler used for posting the watchdog and the delayed language-fallback retry.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The preferences are opened lazily on first use and only hold the voice_perm_asked flag.
     */
    private val prefs by lazy { activity.getSharedPreferences("zensanor", Context.MODE_PRIVATE) }

    private var recognizer: SpeechRecognizer? = null
    /**
     * True from begin until a result, an error, destroy or the watchdog; it stops a second start
     * from overlapping a running session.
     */
    private var listening = false
    /**
     * False for button sessions and true for page sessions; when true, outcomes are only emitted
     * to the page and never spoken or passed to onTextResult.
     */
    private var jsMode = false
    /**
     * Set only by startVisible when permission is missing, so that a later grant resumes a
     * button-mode start.
     */
    private var startAfterGrant = false
    /**
     * Reset to 0 and ru-RU by each start method; langAttempt allows exactly one switch to en-US
     * per session.
     */
    private var langAttempt = 0
    private var lang = LANG_RU
    /**
     * Lets onError swallow one error callback that arrives after the watchdog has already
     * cancelled and reported the session, so the page does not get a second error/end pair.
     */
    private var watchdogFired = false
    /**
     * The delayed en-US retry while it is pending; stop and destroy remove it.
     */
    private var langRetry: Runnable? = null

    /**
     * Does nothing unless still listening, so a watchdog left posted after a failed startListening
     * or a finished session has no effect.
     */
    private val watchdog = Runnable {
        if (listening) {
            listening = false
            watchdogFired = true
            Log.w("ZensaNorVoice", "ГОЛОС: распознаватель не ответил за ${WATCHDOG_MS / 1000} с — снимаю")
            try { recognizer?.cancel() } catch (_: Throwable) {}
            emitError("timeout", "Распознавание не ответило")
            emitEnd()
            if (!jsMode) onSay("Голосовой поиск не ответил. Попробуйте ещё раз")
        }
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            Log.i("ZensaNorVoice", "ГОЛОС: система готова слушать")
        }

        override fun onBeginningOfSpeech() {}

        override fun onRmsChanged(rmsdB: Float) {}

        override fun onBufferReceived(buffer: ByteArray?) {}

        // Only the first hypothesis is forwarded and blank partials are skipped; partials do not
        // clear the watchdog, so a long utterance still times out after WATCHDOG_MS.
        override fun onPartialResults(partialResults: Bundle?) {
            val part = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            if (part.isNotBlank()) emitResult(part, isFinal = false)
        }

        override fun onEndOfSpeech() {}

        override fun onEvent(eventType: Int, params: Bundle?) {}

        // The first of up to five hypotheses (EXTRA_MAX_RESULTS) is taken and trimmed, so "  hello
        // " is forwarded as "hello".
        override fun onResults(results: Bundle?) {
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                .orEmpty()
                .trim()
            // The session is closed and the watchdog removed before anything is emitted, so a
            // timeout cannot follow a delivered result.
            listening = false
            main.removeCallbacks(watchdog)
            Log.i("ZensaNorVoice", "ГОЛОС: результат «$text»")
            AppLog.add("voice", "голосовой поиск: распознано «$text»")

            // A result bundle holding only whitespace or no list at all is treated like a
            // no-speech error.
            if (text.isBlank()) {
                emitError("no-speech", "Речь не распознана")
                emitEnd()
                if (!jsMode) onSay("Речь не распознана. Попробуйте ещё раз")
                return
            }

            emitResult(text, isFinal = true)
            emitEnd()

            if (!jsMode) {
                onTextResult(text)
            }
        }

        // Every error ends the session, except the single language fallback, which starts a new
        // one.
        override fun onError(error: Int) {
            listening = false
            main.removeCallbacks(watchdog)

            // The watchdog already emitted timeout and end, so this callback is consumed without
            // reporting anything.
            if (watchdogFired) {
                watchdogFired = false
                return
            }

            val code = errorName(error)

            Log.w("ZensaNorVoice", "ГОЛОС: ошибка распознавания $error ($code)")

            // Русский язык недоступен (LANGUAGE_NOT_SUPPORTED / LANGUAGE_UNAVAILABLE):
            // один раз откатываемся на английский и пробуем ещё раз.
            if ((error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                    error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) &&
                langAttempt == 0
            ) {
                langAttempt = 1
                lang = LANG_EN
                AppLog.add("voice", "голосовой поиск: русский недоступен — пробую en-US")
                // The retry runs 250 ms later and keeps jsMode, so it reports to the same side;
                // the listening check avoids starting twice if another session began in between,
                // and begin emits a fresh start event.
                langRetry = Runnable {
                    langRetry = null
                    if (!listening) begin()
                }.also { main.postDelayed(it, 250L) }
                return
            }

            emitError(code, errorMessage(error))
            emitEnd()
            if (!jsMode) onSay(errorMessage(error))
        }
    }

    /**
     * This is the object to expose to the WebView under bridgeName.
     */
    val webBridge = Bridge()
    val bridgeName: String get() = BRIDGE_NAME

    /**
     * Any exception from the permission check counts as not granted.
     */
    fun hasPermission(): Boolean = try {
        activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    } catch (_: Throwable) {
        false
    }

    fun isAvailable(): Boolean = try {
        SpeechRecognizer.isRecognitionAvailable(activity)
    } catch (_: Throwable) {
        false
    }

    /**
     * The system dialog is shown at most once, because the flag is persisted before the request
     * and even a request that throws counts as asked; later calls only speak a hint to open app
     * settings.
     */
    fun requestPermissionOnce() {
        if (hasPermission()) return
        if (prefs.getBoolean("voice_perm_asked", false)) {
            onSay("Доступ к микрофону запрещён. Разрешите его в настройках приложения")
            return
        }
        prefs.edit().putBoolean("voice_perm_asked", true).apply()
        Log.i("ZensaNorVoice", "ГОЛОС: первый запрос разрешения RECORD_AUDIO")
        AppLog.add("voice", "голосовой поиск: запрашиваю разрешение на микрофон (один раз)")
        val failed = try {
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO)
            false
        } catch (_: Throwable) {
            true
        }
        if (failed) onSay("Не удалось запросить доступ к микрофону")
    }

    /**
     * Only a button-mode start resumes after a grant; startFromPage never sets startAfterGrant, so
     * the page must call start again.
     */
    fun onPermissionResult(granted: Boolean) {
        Log.i("ZensaNorVoice", "ГОЛОС: разрешение на микрофон выдано=$granted")
        AppLog.add("voice", "голосовой поиск: разрешение на микрофон выдано=$granted")
        if (!granted) {
            startAfterGrant = false
            onSay("Без доступа к микрофону голосовой поиск недоступен")
            return
        }
        if (startAfterGrant) {
            startAfterGrant = false
            startVisible("после выдачи разрешения")
        }
    }

    /**
     * where is used only in log text; a start while already listening just tells the user that
     * listening is in progress.
     */
    fun startVisible(where: String) {
        if (listening) {
            onSay("Слушаю…")
            return
        }
        if (!hasPermission()) {
            startAfterGrant = true
            requestPermissionOnce()
            return
        }
        if (!isAvailable()) {
            Log.w("ZensaNorVoice", "ГОЛОС: системное распознавание недоступно ($where)")
            AppLog.add("voice", "голосовой поиск недоступен на этом устройстве ($where)")
            onSay("Голосовой поиск недоступен на этом устройстве")
            return
        }
        jsMode = false
        langAttempt = 0
        lang = LANG_RU
        begin()
    }

    /**
     * It is silent when already listening, and each refusal is reported as error followed by end,
     * so the page's onend still runs and its instance stops running.
     */
    fun startFromPage() {
        if (listening) return
        if (!hasPermission()) {
            requestPermissionOnce()
            emitError("not-allowed", "Нет разрешения на микрофон")
            emitEnd()
            return
        }
        if (!isAvailable()) {
            emitError("service-not-allowed", "Распознавание недоступно")
            emitEnd()
            return
        }
        jsMode = true
        langAttempt = 0
        lang = LANG_RU
        begin()
    }

    /**
     * The session stays open until the recognizer answers with its final result or an error,
     * which emit end; the watchdog still ends it if no answer comes. A pending language retry is
     * cancelled and ends the session at once.
     */
    fun stop() {
        langRetry?.let { main.removeCallbacks(it); langRetry = null; emitEnd(); return }
        if (!listening) return
        try {
            recognizer?.stopListening()
        } catch (_: Throwable) {
        }
    }

    /**
     * It releases the recognizer without emitting end; a later begin creates a new one through
     * ensureRecognizer.
     */
    fun destroy() {
        main.removeCallbacks(watchdog)
        langRetry?.let { main.removeCallbacks(it) }
        langRetry = null
        listening = false
        try {
            recognizer?.destroy()
        } catch (_: Throwable) {
        }
        recognizer = null
    }

    /**
     * Sets listening before startListening and emits start before it, so the page sees start ahead
     * of any partial or result event.
     */
    private fun begin() {
        val rec = ensureRecognizer()
        if (rec == null) {
            onSay("Голосовой поиск недоступен на этом устройстве")
            emitError("service-not-allowed", "Распознавание недоступно")
            emitEnd()
            return
        }

        main.removeCallbacks(watchdog)
        watchdogFired = false
        listening = true

        val intent = buildIntent(lang)
        Log.i(
            "ZensaNorVoice",
            "ГОЛОС: запускаю SpeechRecognizer ($lang, режим=${if (jsMode) "страница" else "кнопка"})",
        )
        AppLog.add("voice", "голосовой поиск: запуск распознавания ($lang)")
        emitStart()

        // If startListening throws, listening is cleared here; the watchdog is still posted below
        // but does nothing, because it checks listening.
        try {
            rec.startListening(intent)
        } catch (e: Throwable) {
            listening = false
            Log.w("ZensaNorVoice", "ГОЛОС: startListening упал: ${e.message}")
            emitError("audio-capture", "Не удалось запустить распознавание")
            emitEnd()
            if (!jsMode) onSay("Не удалось запустить распознавание речи")
        }

        main.postDelayed(watchdog, WATCHDOG_MS)
    }

    /**
     * The recognizer is created once and reused, with the listener attached only at creation; if
     * creation throws, the field stays null and the next call tries again.
     */
    private fun ensureRecognizer(): SpeechRecognizer? {
        recognizer?.let { return it }
        if (!isAvailable()) return null

        val r = try {
            SpeechRecognizer.createSpeechRecognizer(activity)
        } catch (_: Throwable) {
            null
        }
        recognizer = r
        r?.setRecognitionListener(listener)
        return recognizer
    }

    /**
     * Partial results are requested so onPartialResults fires, and the same tag is set as both the
     * language and the language preference.
     */
    private fun buildIntent(language: String): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language)
        .putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
        .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.packageName)
        .putExtra(RecognizerIntent.EXTRA_PROMPT, "Говорите")

    /**
     * The payload is encoded twice: JSON text is quoted as a JS string literal and the polyfill
     * parses it again, so {"type":"end"} becomes window.__rmtubeVoiceEmit("{\"type\":\"end\"}").
     * The && guard keeps the script harmless on pages where the polyfill is absent, and
     * evaluateJavascript runs on the UI thread as WebView requires.
     */
    private fun emit(payload: JSONObject) {
        val web = webProvider() ?: return
        val script =
            "window.__rmtubeVoiceEmit && window.__rmtubeVoiceEmit(${JSONObject.quote(payload.toString())});"

        activity.runOnUiThread {
            try {
                web.evaluateJavascript(script, null)
            } catch (_: Throwable) {
            }
        }
    }

    private fun emitStart() {
        emit(
            JSONObject()
                .put("type", "start")
                .put("lang", lang),
        )
    }

    private fun emitEnd() {
        emit(JSONObject().put("type", "end"))
    }

    /**
     * results carries [[text, 0.95]], a fixed confidence; the polyfill builds its own result list
     * from text and ignores this field.
     */
    private fun emitResult(text: String, isFinal: Boolean) {
        emit(
            JSONObject()
                .put("type", if (isFinal) "result" else "partial")
                .put("text", text)
                .put("isFinal", isFinal)
                .put("lang", lang)
                .put(
                    "results",
                    JSONArray().put(JSONArray().put(text).put(0.95)),
                ),
        )
    }

    private fun emitError(code: String, message: String) {
        emit(
            JSONObject()
                .put("type", "error")
                .put("code", code)
                .put("message", message),
        )
    }

    /**
     * Maps platform error codes to Web Speech style error names; ERROR_SPEECH_TIMEOUT, for
     * example, becomes "no-speech", and ERROR_SERVER shares "network" with both network errors.
     */
    private fun errorName(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "audio-capture"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network"
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "no-speech"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "busy"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "not-allowed"
        SpeechRecognizer.ERROR_CLIENT -> "aborted"
        SpeechRecognizer.ERROR_SERVER -> "network"
        else -> "unknown"
    }

    /**
     * Spoken in button mode and sent as the message in page mode; unlisted codes get the generic
     * retry text.
     */
    private fun errorMessage(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "Микрофон недоступен"
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
            "Речь не распознана. Попробуйте ещё раз"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_SERVER ->
            "Распознаванию нужна сеть"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Нет доступа к микрофону"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
            "Распознаватель занят. Попробуйте через секунду"
        else -> "Голосовой поиск не сработал. Попробуйте ещё раз"
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so start, stop and abort hop
     * to the UI thread, while available and lang answer directly; abort behaves exactly like stop.
     */
    inner class Bridge {
        @JavascriptInterface
        fun available(): Boolean = isAvailable()

        @JavascriptInterface
        fun start() {
            activity.runOnUiThread { startFromPage() }
        }

        @JavascriptInterface
        fun stop() {
            activity.runOnUiThread { this@VoiceSearch.stop() }
        }

        @JavascriptInterface
        fun abort() {
            activity.runOnUiThread { this@VoiceSearch.stop() }
        }

        @JavascriptInterface
        fun lang(): String = this@VoiceSearch.lang
    }

    companion object {
        /**
         * The polyfill looks up window.RMtubeVoice, so this name and the name used to expose
         * webBridge must match it.
         */
        private const val BRIDGE_NAME = "RMtubeVoice"
        /**
         * Request code handed to requestPermissions.
         */
        const val REQ_AUDIO = 7301
        /**
         * 15 seconds without a result or an error before the watchdog cancels the session.
         */
        private const val WATCHDOG_MS = 15_000L
        const val LANG_RU = "ru-RU"
        const val LANG_EN = "en-US"

        /**
         * The script runs its setup only once per page, guarded by __rmtubeSpeechReady. Only the
         * most recently started instance receives events, and each event is dispatched
         * asynchronously through setTimeout 0. An end event clears _running and, before onend, the
         * active instance, so an instance that onend starts again stays active. The page's lang,
         * continuous and interimResults settings are not read: the language comes from the native
         * side, and partial results are delivered either way. Grammar lists are accepted as no-ops.
         */
        val POLYFILL_JS: String = """
(function(){
  if (window.__rmtubeSpeechReady) { return; }
  window.__rmtubeSpeechReady = 1;
  window.__rmtubeSpeechSeq = 0;
  window.__rmtubeSpeechActive = null;

  function alt(t, c) { return { transcript: t, confidence: c }; }
  function resultList(text, final) {
    var a = [alt(text, 0.95)];
    var r = { isFinal: !!final, length: 1, 0: a[0] };
    r.item = function(i){ return a[i]; };
    return [r];
  }

  function SR() {
    this.lang = 'ru-RU';
    this.continuous = false;
    this.interimResults = false;
    this.maxAlternatives = 1;
    this.onresult = null;
    this.onerror = null;
    this.onend = null;
    this.onstart = null;
    this.onaudioend = null;
    this.onaudiostart = null;
    this.onspeechend = null;
    this.onspeechstart = null;
    this.onnomatch = null;
    this._running = false;
    this._id = ++window.__rmtubeSpeechSeq;
  }
  SR.prototype.start = function() {
    if (this._running) { return; }
    this._running = true;
    window.__rmtubeSpeechActive = this;
    try {
      if (!window.RMtubeVoice) { this._fail('not-supported'); return; }
      if (!window.RMtubeVoice.available()) { this._fail('service-not-allowed'); return; }
      window.RMtubeVoice.start();
    } catch (e) { this._fail('not-supported'); }
  };
  SR.prototype.stop = function() {
    try { if (window.RMtubeVoice) window.RMtubeVoice.stop(); } catch (e) {}
  };
  SR.prototype.abort = function() {
    try { if (window.RMtubeVoice) window.RMtubeVoice.abort(); } catch (e) {}
  };
  SR.prototype._fail = function(code) {
    var self = this;
    setTimeout(function() {
      if (!self._running) { return; }
      self._running = false;
      if (self.onerror) { self.onerror({ type: 'error', error: code, message: '' }); }
      if (self.onend) { self.onend({ type: 'end' }); }
    }, 0);
  };

  function Grammar() {}
  Grammar.prototype.addFromString = function() {};
  Grammar.prototype.addFromUri = function() {};

  window.SpeechRecognition = SR;
  window.webkitSpeechRecognition = SR;
  window.SpeechGrammarList = Grammar;
  window.webkitSpeechGrammarList = Grammar;

  window.__rmtubeVoiceEmit = function(json) {
    var inst = window.__rmtubeSpeechActive;
    if (!inst) { return; }
    var e;
    try { e = (typeof json === 'string') ? JSON.parse(json) : json; }
    catch (_) { return; }
    if (!e || !e.type) { return; }
    setTimeout(function() {
      if (e.type === 'start') {
        if (inst.onstart) { inst.onstart({ type: 'start' }); }
        if (inst.onaudiostart) { inst.onaudiostart({ type: 'audiostart' }); }
        if (inst.onspeechstart) { inst.onspeechstart({ type: 'speechstart' }); }
        return;
      }
      if (e.type === 'partial' || e.type === 'result') {
        var final = (e.type === 'result') ? true : !!e.isFinal;
        var text = e.text || '';
        var ev = {
          type: 'result',
          resultIndex: 0,
          results: resultList(text, final)
        };
        if (inst.onresult) { inst.onresult(ev); }
        if (final) {
          if (inst.onaudioend) { inst.onaudioend({ type: 'audioend' }); }
          if (inst.onspeechend) { inst.onspeechend({ type: 'speechend' }); }
        }
        return;
      }
      if (e.type === 'nomatch') {
        if (inst.onnomatch) { inst.onnomatch({ type: 'nomatch' }); }
        return;
      }
      if (e.type === 'error') {
        if (inst.onerror) {
          inst.onerror({
            type: 'error',
            error: e.code || 'network',
            message: e.message || ''
          });
        }
        return;
      }
      if (e.type === 'end') {
        inst._running = false;
        if (window.__rmtubeSpeechActive === inst) { window.__rmtubeSpeechActive = null; }
        if (inst.onend) { inst.onend({ type: 'end' }); }
      }
    }, 0);
  };
})();
""".trimIndent()
    }
}
