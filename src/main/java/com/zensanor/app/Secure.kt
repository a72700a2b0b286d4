package com.zensanor.app

import android.content.Context

/**
 * Защищённое хранилище сессии и снимка кабинета (session, cabinet_data): свой
 * приватный файл настроек, отдельный от "zensanor", — выход из аккаунта
 * очищает только его, идентификатор устройства и настройки остаются.
 */
object Secure {
    private const val FILE = "zensanor_secure"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun get(ctx: Context, key: String): String? = prefs(ctx).getString(key, null)

    fun put(ctx: Context, key: String, value: String) {
        prefs(ctx).edit().putString(key, value).apply()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().commit()
    }
}
