package com.zensanor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Открытие страниц RMTube в Telegram.
 *
 * Если установлен известный клиент, ему отдаётся tg://resolve. Нет клиента или он не принял
 * ссылку — откат на https-ссылку t.me.
 */
object Telegram {

    const val BOT = "RMTube_bot"
    const val CHANNEL = "RMTube_official"

    /** Пакеты клиентов, которым отдаётся tg://resolve. */
    private val PACKAGES = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.telegram.plus",
        "org.thunderdog.challegram",
    )

    private fun packageOrNull(ctx: Context): String? =
        PACKAGES.firstOrNull {
            // getPackageInfo throws when the package is absent, so isSuccess marks installed
            // clients; the first match in list order wins.
            runCatching { ctx.packageManager.getPackageInfo(it, 0) }.isSuccess
        }

    /** tg://resolve?domain=... — открывает конкретную страницу в клиенте. */
    fun appLink(username: String, start: String = ""): String =
        "tg://resolve?domain=${username.trim().removePrefix("@")}" +
            if (start.trim().isEmpty()) "" else "&start=${Uri.encode(start.trim())}"

    fun webLink(username: String): String = "https://t.me/${username.trim().removePrefix("@")}"

    /**
     * Открывает ссылку. Telegram-ссылка разбирается и открывается через [open]; прочие уходят
     * обычным ACTION_VIEW тому, что для них зарегистрировано.
     */
    fun openLink(ctx: Context, url: String, what: String): Boolean {
        val raw = url.trim()
        if (raw.isEmpty()) return false
        val name = usernameOf(raw) ?: return openRaw(ctx, raw, what)
        return open(ctx, name, what, startOf(raw))
    }

    /** Логин из t.me/<логин>, t.me/<логин>?start=..., tg://resolve?domain=... и @<логин>, иначе null. */
    private fun usernameOf(url: String): String? {
        val u = url.trim()
        // The query form is tried first; the prefix group keeps a key like xdomain= from matching,
        // and only letters, digits and underscores are captured.
        Regex("""(?:^|[/?&])domain=([A-Za-z0-9_]+)""").find(u)?.let { return it.groupValues[1] }
        Regex("""(?i)^(?:https?://)?(?:www\.)?(?:t\.me|telegram\.me|telegram\.dog)/([A-Za-z0-9_]+)""")
            .find(u)?.let { return it.groupValues[1] }
        if (u.startsWith("@")) {
            val bare = u.removePrefix("@").trim()
            // A bare @login counts only if everything after the @ is login characters, so
            // @name/path returns null.
            if (bare.matches(Regex("[A-Za-z0-9_]+"))) return bare
        }
        return null
    }

    /** Параметр start, если в ссылке он уже есть. */
    private fun startOf(url: String): String =
        Regex("""[?&]start=([^&\s]*)""").find(url)?.groupValues?.get(1)
            ?.let { Uri.decode(it) }.orEmpty()

    /** Внешняя ссылка: отдаём обычному обработчику того, что открывает такие адреса. */
    private fun openRaw(ctx: Context, url: String, what: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A missing handler becomes false instead of an exception.
        val ok = runCatching { ctx.startActivity(intent); true }.getOrDefault(false)
        AppLog.add("tg",
            "$what: открываю внешнюю ссылку $url — ${if (ok) "ок" else "не вышло"}")
        return ok
    }

    /** Откатные ссылки. Порядок — от лучшей к самой совместимой. */
    fun open(ctx: Context, username: String, what: String, start: String = ""): Boolean {
        val resolve = appLink(username, start)
        // t.me поддерживает ?start=, так что при старте он сохранён и на откатной ступени.
        val web = webLink(username) + if (start.isBlank()) "" else "?start=${Uri.encode(start)}"

        val pkg = packageOrNull(ctx)
        if (pkg != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resolve)).setPackage(pkg)
            if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // startActivity throws when no activity accepts the intent; runCatching turns that
            // into false so the web fallback runs.
            if (runCatching { ctx.startActivity(intent); true }.getOrDefault(false)) {
                AppLog.add("tg", "$what: открываю приложение Telegram — $resolve (пакет $pkg)")
                return true
            }
            AppLog.add("tg", "$what: Telegram не принял $resolve — откат на ссылку")
        } else {
            AppLog.add("tg", "$what: приложение Telegram не установлено — открываю ссылку $web")
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(web))
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val ok = runCatching { ctx.startActivity(intent); true }.getOrDefault(false)
        AppLog.add("tg", if (ok) "$what: откат сработал — открываю $web"
                         else "$what: не удалось открыть ни $resolve, ни $web")
        return ok
    }

    /**
     * Both defaults point at the constants above; any other username may be passed instead.
     */
    fun openBot(ctx: Context, username: String = BOT): Boolean = open(ctx, username, "наш телеграм-бот")
    fun openChannel(ctx: Context, username: String = CHANNEL): Boolean = open(ctx, username, "наш телеграм-канал")
}
