/*
 * Builds a login and registration screen in code, checks the typed credentials, and posts them as
 * a form to a list of server bases in turn. The form is assembled and sent on a single background
 * executor, and every UI update is handed back to the main thread through the Handler. One mode
 * flag switches the visible fields, the button captions and the request path, and decides whether
 * an "already taken" registration falls back to a login. On success the chosen base, login,
 * session and response snapshot are stored, the cabinet screen is opened, and this activity
 * finishes.
 */
package com.zensanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.io.BufferedReader
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

import org.json.JSONObject

/** Вход на аккаунт. Режим входа ↔ регистрации переключается под кнопкой. */
class AuthActivity : Activity() {

    /**
     * Main-thread handler; the background task posts every status change and the final navigation
     * through it, because views may only be touched on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so two quick taps on the main button queue their requests one after the
     * other instead of running them in parallel; onDestroy shuts it down.
     */
    private val pool = Executors.newSingleThreadExecutor()

    private lateinit var login: EditText
    private lateinit var pass: EditText
    private lateinit var confirm: EditText
    private lateinit var pass2: EditText
    private lateinit var pass2Block: LinearLayout
    private lateinit var refField: EditText
    private lateinit var refBlock: LinearLayout
    private lateinit var status: TextView
    /**
     * False means login and true means registration; the switch button flips it, and submit reads
     * it again on the worker thread.
     */
    private var registerMode = false
    private var tvCursor: TvCursorHost? = null

    // Адреса кабинета — перебираются по порядку, пока один не ответит.
    private fun bases(): List<String> = listOf(
        "http://203.0.113.10",
        "http://203.0.113.10:2087",
        "http://203.0.113.10",
    )

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The cursor host is kept so dispatchKeyEvent can offer it every key first.
        tvCursor = TvCursorHost(this).attach()

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.TRANSPARENT)   // фон уже нарисован на окне
            setPadding(Decor.dp(this@AuthActivity, 20), Decor.dp(this@AuthActivity, 8),
                Decor.dp(this@AuthActivity, 20), Decor.dp(this@AuthActivity, 8))
        }

        // Заголовок и подзаголовок
        col.addView(
            TextView(this).apply {
                text = "RM Tube"
                textSize = 23f
                setTextColor(Ui.TEXT)
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
                withIcon("snowflake", 22, Ui.FROST)   // зимняя тема
            }
        )
        col.addView(
            Ui.paragraph(
                this,
                "YouTube без рекламы и VPN — один аккаунт",
            )
        )

        // The inputs are created before their blocks because the blocks wrap them; the two
        // password fields are converted to hidden-text input later by passwordRow.
        login = field("Введите логин")
        pass = field("Введите пароль")
        pass2 = field("Повторите пароль")
        refField = field("Код приглашения")

        col.addView(Ui.fieldBlock(this, "ЛОГИН", Ui.fieldPlate(this, login)),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(this@AuthActivity, 24) })
        col.addView(Ui.fieldBlock(this, "ПАРОЛЬ", passwordRow(pass)),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(this@AuthActivity, 16) })
        // «Повторите пароль» — только в регистрации
        pass2Block = Ui.fieldBlock(this, "ПОВТОРИТЕ ПАРОЛЬ", passwordRow(pass2)).apply {
            // Starts hidden because the screen opens in login mode with registerMode false.
            visibility = View.GONE
        }
        col.addView(pass2Block,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(this@AuthActivity, 16) })

        // Код приглашения — только при регистрации, необязательный.
        refBlock = Ui.fieldBlock(this, "КОД ПРИГЛАШЕНИЯ (ЕСЛИ ЕСТЬ)", Ui.fieldPlate(this, refField)).apply {
            visibility = View.GONE
        }
        col.addView(refBlock,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = Decor.dp(this@AuthActivity, 16) })

        // скрытое поле-заглушка
        confirm = EditText(this).apply { visibility = View.GONE }
        col.addView(confirm)

        // Kept in a local so the mode switch can rename it between login and registration
        // captions.
        val go = Ui.primaryButton(this, "ВОЙТИ") { submit() }
        col.addView(go, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = Decor.dp(this@AuthActivity, 24)
        })

        // Переключатель режима — под главной кнопкой
        lateinit var switchBtn: TextView
        // Declared lateinit first so the click lambda can refer to the button it belongs to and
        // change its own caption.
        switchBtn = Ui.secondaryButton(this, "РЕГИСТРАЦИЯ") {
            registerMode = !registerMode
            pass2Block.visibility = if (registerMode) View.VISIBLE else View.GONE
            // The invite block copies the repeat-password block's visibility, so both appear or
            // disappear together.
            refBlock.visibility = pass2Block.visibility
            switchBtn.text = if (registerMode) "У МЕНЯ УЖЕ ЕСТЬ АККАУНТ" else "РЕГИСТРАЦИЯ"
            go.text = if (registerMode) "ЗАРЕГИСТРИРОВАТЬСЯ" else "ВОЙТИ"
            // Clears any message from the previous mode; an empty string gets the good color.
            status("")
        }
        col.addView(switchBtn, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = Decor.dp(this@AuthActivity, 12)
        })

        // Забыли пароль? — отдельный экран восстановления
        col.addView(Ui.secondaryButton(this, "Забыли пароль?") {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = Decor.dp(this@AuthActivity, 12)
        })

        // Если в интенте передана причина — она сразу видна в статусе
        status = TextView(this).apply {
            textSize = 14f
            setPadding(0, Decor.dp(this@AuthActivity, 16), 0, 0)
            setTextColor(Ui.GOOD)
        }
        col.addView(status)
        // A non-blank "reason" extra is shown at once in the error color, overriding the good
        // color set just above.
        intent?.getStringExtra("reason")?.takeIf { it.isNotBlank() }?.let {
            status.text = it
            status.setTextColor(Ui.BAD)
        }

        col.addView(Ui.gap(this, 20))
        val promo = TextView(this).apply {
            text = "Свободный доступ: VPN и YouTube — 7 дней бесплатно"
            textSize = 13f
            setTextColor(Ui.DIM)
            withIcon("gift", 18, Ui.GOLD)   // подарок — золото
        }
        col.addView(promo)

        // Фон — на окне
        window.setBackgroundDrawable(SnowDrawable())
        // The column and scroll view stay transparent so the snow drawable on the window shows
        // through; fill-viewport stretches a short column to the full height.
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isFillViewport = true
            addView(col, FrameLayout.LayoutParams(-1, -2))
        }
        setContentView(Decor.wrap(this, scroll))
        // Top padding reserves room for the garland decoration and bottom padding the device's
        // bottom inset.
        Ui.installInsets(scroll, 0, Decor.GARLAND_DP, 0, Decor.bottomInsetDp(this))
    }

    /**
     * No background of its own, because fieldPlate supplies the visible frame around it.
     */
    private fun field(hint: String) = EditText(this).apply {
        this.hint = hint
        textSize = 16f
        setTextColor(Color.WHITE)
        setHintTextColor(Ui.FAINT)
        background = null
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = Decor.dp(this@AuthActivity, 56)
        setPadding(Decor.dp(this@AuthActivity, 16), 0, Decor.dp(this@AuthActivity, 8), 0)
    }

    /** Строка пароля: поле + кнопка «глаз» (показать/скрыть). */
    private fun passwordRow(f: EditText): LinearLayout {
        // Sets both the password input type and the transformation, so the text starts masked.
        f.inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        f.transformationMethod = PasswordTransformationMethod.getInstance()
        val eye = ImageButton(this).apply {
            setImageDrawable(Decor.icon(this@AuthActivity, "eye_off", 22, Ui.ICE))
            setBackgroundColor(Color.TRANSPARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "показать пароль"
            setOnClickListener {
                // Masked state is read from the current transformation, so one button toggles both
                // ways: masked shows plain text with the "eye" icon, and plain text goes back to
                // masked with "eye_off".
                val hidden = f.transformationMethod is PasswordTransformationMethod
                f.transformationMethod = if (hidden) null else PasswordTransformationMethod.getInstance()
                setImageDrawable(Decor.icon(this@AuthActivity, if (hidden) "eye" else "eye_off", 22, Ui.ICE))
                contentDescription = if (hidden) "скрыть пароль" else "показать пароль"
                // Puts the cursor back at the end of the text after the transformation is swapped.
                f.text?.let { f.setSelection(it.length) }
            }
        }
        // Поле и «глаз» — в одной пластине
        return Ui.fieldPlate(this, f, eye)
    }

    /**
     * Color is picked from the message prefix: "Ошибка: …" or "Не …" is shown as bad, anything
     * else such as "Входим…" or an empty string as good.
     */
    private fun status(t: String) {
        status.text = t
        status.setTextColor(
            if (t.startsWith("Ошибка") || t.startsWith("Не "))
                Ui.BAD else Ui.GOOD
        )
    }

    /**
     * Код приглашения: принимает и сам код, и ссылку или текст
     * с параметром ref=.
     */
    private fun refCode(): String {
        // Returns an empty string for a blank field, and submit then leaves out the ref parameter
        // entirely.
        var v = refField.text.toString().trim()
        if (v.isBlank()) return ""
        // ссылка или «код + текст»: берём часть после ref=
        val i = v.indexOf("ref=", ignoreCase = true)
        // The match ignores case, so "REF=" works too; skipping 4 characters drops exactly "ref=".
        // Text without it is kept whole.
        if (i >= 0) v = v.substring(i + 4)
        // отрезаем всё, что идёт дальше самого кода
        return v.substringBefore('&').substringBefore('#').trim()
    }

    /**
     * Validates on the UI thread, then does all network and storage work on the pool.
     */
    private fun submit() {
        // The login is trimmed and lowercased before both the length check and sending, so " Bob "
        // goes out as "bob" (3 characters, accepted).
        val u = login.text.toString().trim().lowercase()
        val p1 = pass.text.toString()
        val p2 = pass2.text.toString()
        if (u.length < 3) { status("Ошибка: логин минимум 3 символа"); return }
        // The password is not trimmed; its length counts every character, spaces included.
        if (p1.length < 6) { status("Ошибка: пароль минимум 6 символов"); return }
        if (registerMode && p1 != p2) { status("Ошибка: пароли не совпадают"); return }

        // Mode picks the endpoint, which is appended to each base in the loop below.
        val path = if (registerMode) "/api/v1/register" else "/api/v1/login"
        status(if (registerMode) "Создаём аккаунт…" else "Входим…")

        // Everything in this block runs off the main thread; results return only through ui.post.
        pool.execute {
            val body = StringBuilder()
                .append("login=").append(URLEncoder.encode(u, "UTF-8"))
                .append("&password=").append(URLEncoder.encode(p1, "UTF-8"))
            if (registerMode) {
                body.append("&password2=").append(URLEncoder.encode(p2, "UTF-8"))
            }
            // Every device identifier pair from Device.idFields is sent URL-encoded, so values
            // with "&" or "=" cannot split the form.
            for ((k, v) in Device.idFields(this)) {
                body.append('&').append(k)
                    .append('=').append(URLEncoder.encode(v, "UTF-8"))
            }
            body.append("&device_model=")
                .append(URLEncoder.encode(Device.model(), "UTF-8"))
            // Код приглашения — только при регистрации и если введён.
            if (registerMode && refCode().isNotBlank()) {
                // Example: the field "see ref=AB12&x=1#top" sends "&ref=AB12".
                body.append("&ref=").append(URLEncoder.encode(refCode(), "UTF-8"))
            }
            val bodyStr = body.toString()

            // Filled only by an ok response; it stays null if every base failed at the transport
            // level.
            var success: JSONObject? = null
            var successBase = ""
            var lastErr: String? = null
            // Bases are tried in order. A thrown error (timeout, blank body, non-JSON text)
            // records its message and moves to the next base, while any JSON reply ends the
            // search.
            for (base in Account.bases(this)) {
                val r = runCatching { post("$base$path", bodyStr) }
                r.exceptionOrNull()?.let { lastErr = it.message }
                // Null here means that attempt threw, and the loop moves on.
                val jo = r.getOrNull() ?: continue

                // Регистрация на уже занятом логине: пробуем войти с тем же
                // паролем; при удаче результатом становится ответ входа.
                if (!jo.optBoolean("ok", false) && registerMode &&
                    jo.optString("error", "").contains("занят", ignoreCase = true)
                ) {
                    // The fallback body repeats the device fields and model but never the invite
                    // code.
                    val loginBody = StringBuilder()
                        .append("login=").append(URLEncoder.encode(u, "UTF-8"))
                        .append("&password=").append(URLEncoder.encode(p1, "UTF-8"))
                    for ((k, v) in Device.idFields(this)) {
                        loginBody.append('&').append(k)
                            .append('=').append(URLEncoder.encode(v, "UTF-8"))
                    }
                    loginBody.append("&device_model=")
                        .append(URLEncoder.encode(Device.model(), "UTF-8"))
                    val relog = runCatching {
                        post("$base/api/v1/login", loginBody.toString())
                    }.getOrNull()
                    // If the fallback login fails, control falls through to the ok check below,
                    // which shows the original "taken" error.
                    if (relog?.optBoolean("ok", false) == true) {
                        Log.i("ZensaNor", "регистрация: логин уже был — вошли повторным входом")
                        success = relog
                        successBase = base
                        break
                    }
                }

                // The first ok reply wins, and the base that produced it is remembered.
                if (jo.optBoolean("ok", false)) { success = jo; successBase = base; break }
                // A JSON reply that is not ok is final: the server's error text (or "не удалось")
                // is shown, and later bases are not tried.
                val err = jo.optString("error", "не удалось")
                ui.post { status("Ошибка: $err") }
                return@execute
            }

            val jo = success
            // Null after the loop means no base gave JSON; the last exception message, or "кабинет
            // не ответил", is reported.
            if (jo == null) {
                val m = lastErr ?: "кабинет не ответил"
                ui.post { status("Ошибка: $m") }
                return@execute
            }

            // optString returns an empty string when "sub_url" is absent, and that empty value is
            // still saved below.
            val url = jo.optString("sub_url")
            getSharedPreferences("zensanor", MODE_PRIVATE).edit()
                .putString("cabinet_login", u)
                .putString("cabinet_url", successBase)   // база, с которой реально работали
                .apply()

            // Снимок ответа кабинета — в защищённое хранилище
            Secure.put(this, "cabinet_data", jo.toString())
            // The session and snapshot are saved before navigation, so they already exist when the
            // next screen starts.
            Account.saveSession(this, jo.optString("session"))
            PersonalNotifications.onLogin(this)
            getSharedPreferences("zensanor", MODE_PRIVATE).edit()
                .putString("sub_url", url).apply()

            // Copied before posting, so the message and toast reflect the mode this request was
            // built with.
            val created = registerMode
            ui.post {
                status(if (created) "Учётная запись создана" else "Готово. Открываем приложение…")
                // Кабинет запоминается последним экраном
                getSharedPreferences("zensanor", MODE_PRIVATE).edit()
                    .putString("last_screen", "cabinet").apply()
                // О созданной записи — тостом поверх кабинета
                if (created) {
                    Toast.makeText(this, "Учётная запись создана",
                        Toast.LENGTH_LONG).show()
                }
                // Opens the cabinet and finishes this activity, so Back does not return to the
                // login form.
                startActivity(Intent(this, CabinetActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Sends the form body as UTF-8 with 15 s connect and 20 s read timeouts and parses the reply
     * as one JSON object.
     */
    private fun post(urlStr: String, body: String): JSONObject {
        val c = URL(urlStr).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 15000
        c.readTimeout = 20000
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.setRequestProperty("Accept", "application/json")
        OutputStreamWriter(c.outputStream, "UTF-8").use { it.write(body) }
        val code = c.responseCode
        // Non-2xx replies are read from the error stream, so a 4xx carrying a JSON error still
        // reaches the caller as an object.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        // An empty or missing body becomes IOException("HTTP 503"), for example, which the caller
        // records as the last error.
        if (text.isBlank()) throw IOException("HTTP $code")
        // Text that is not a JSON object makes the constructor throw, which runCatching in submit
        // also treats as a failed base.
        return JSONObject(text)
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets a running task finish but accepts no new ones.
        pool.shutdown()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A key the TV cursor handles is consumed here and never reaches the views.
        if (tvCursor?.handleKey(event) == true) return true
        return super.dispatchKeyEvent(event)
    }
}
