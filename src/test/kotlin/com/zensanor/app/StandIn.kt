package com.zensanor.app

import android.content.Context
import android.widget.EditText
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.server.AccountServer

/**
 * Тестовый помощник: стенд сервера аккаунтов (stubs/server) и вход на нём так же,
 * как это делает AuthActivity. Сервер останавливает сам тест (@After).
 */

private fun app(): Context = RuntimeEnvironment.getApplication()

/** Запускает стенд и сохраняет его адрес как cabinet_url — Account.bases(ctx) ставит его первым. */
fun standIn(admins: Set<String> = emptySet()): AccountServer {
    val server = AccountServer(admins).start()
    app().getSharedPreferences("zensanor", Context.MODE_PRIVATE).edit()
        .putString("cabinet_url", server.base).commit()
    return server
}

/**
 * Регистрация через Account.post (токен и поля устройства он добавляет сам); при успехе
 * сохраняет сессию и снимок кабинета, как AuthActivity.submit. Возвращает ответ сервера.
 */
fun signUp(login: String, password: String): JSONObject {
    val ctx = app()
    val jo = Account.post(ctx, "/api/v1/register", mapOf(
        "login" to login, "password" to password, "password2" to password,
        "device_model" to Device.model(),
    )) ?: error("стенд не ответил на /api/v1/register")
    if (!jo.optBoolean("ok", false)) return jo
    val p = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
    p.edit().putString("cabinet_login", login)
        .putString("cabinet_url", Account.bases(ctx).first())
        .commit()
    Secure.put(ctx, "cabinet_data", jo.toString())
    Account.saveSession(ctx, jo.optString("session"))
    p.edit().putString("sub_url", jo.optString("sub_url"))
        .putString("last_screen", "cabinet").commit()
    return jo
}

/** Вход через экран AuthActivity без сохранённой сессии: логин, пароль, «ВОЙТИ». */
fun signIn(login: String, password: String): AuthActivity {
    Secure.clear(app())
    val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
    val fields = auth.window.decorView.allViews().filterIsInstance<EditText>()
    fields[0].setText(login); fields[1].setText(password)
    auth.tap("ВОЙТИ")
    return auth
}
