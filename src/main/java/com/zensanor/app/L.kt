/*
 * Looks up interface text in one of two built-in dictionaries, Russian or English, picked by a
 * language code stored under "lang" in the "zensanor" shared preferences. set writes that code and
 * current reads it. t checks the stored code again on every lookup, so a language switched through
 * set applies to the very next string without restarting anything. f runs the same lookup and
 * fills in format arguments.
 */
package com.zensanor.app

import android.content.Context

/** Язык интерфейса: ru (основной) / en. Ключ → перевод. */
object L {
    /**
     * Default language: current returns it when no code is saved. t also falls back to the Russian
     * dictionary for any code that is not exactly EN.
     */
    const val RU = "ru"
    /**
     * The only code that selects the English dictionary, compared by exact string equality.
     */
    const val EN = "en"

    /**
     * Russian dictionary, used for every stored code except EN. It should hold the same keys as en
     * with matching placeholders. For example, "ntf_page" needs two %d in both languages, because
     * f passes the same arguments whichever language is active.
     */
    private val ru = mapOf(
        "cabinet" to "Личный кабинет",
        "account" to "Аккаунт",
        "vpn_left" to "VPN осталось",
        "yt_left" to "YouTube",
        "traffic" to "Трафик",
        "balance" to "Баланс",
        "days" to "дн.",
        "connect_vpn" to "VPN",
        "watch_yt" to "СМОТРЕТЬ YOUTUBE",
        "my_sub" to "МОЯ ПОДПИСКА",
        "check_ip" to "МОЙ IP",
        "site_2ip" to "2IP.RU",
        "logout" to "ВЫЙТИ ИЗ АККАУНТА",
        "not_paid" to "YouTube не оплачен",
        "not_paid_msg" to "Продлите подписку, чтобы смотреть YouTube без рекламы. VPN при этом работает.",
        "ok" to "Понятно",
        "sub_hint" to "Ссылка для другого приложения (v2rayTun и подобных):",
        "loading" to "Загружаем данные…",
        "vpn_on" to "VPN включён",
        "vpn_off" to "VPN выключен",
        "device" to "Железо",
        "prices" to "",
        "topup" to "ПОПОЛНИТЬ",
        "transfer" to "ПЕРЕВОД",
        "invite" to "ПРИГЛАСИТЬ ДРУГА",
        "invite_done" to "Код приглашения",
        "invite_code_label" to "ВАШ КОД ПРИГЛАШЕНИЯ",
        "invite_gift" to "Друг вводит ваш код при регистрации — получает 7 дней VPN и 7 дней YouTube. Вам — 7 дней за каждого друга.",
        "invite_copy" to "Скопировать код",
        "invite_copied" to "Код скопирован",
        "invite_no_code" to "Код не получен — обновите кабинет",
        "logins" to "Последние входы",
        "transfer_hint" to "Логин друга и сколько дней перевести",
        "transfer_ok" to "Переведено",
        "topup_hint" to "Оплата подключается.",
        "soon" to "Скоро",
        "ntf_title" to "УВЕДОМЛЕНИЯ",
        "ntf_personal" to "ЛИЧНОЕ",
        "ntf_empty" to "Уведомлений пока нет",
        "ntf_page" to "%d из %d",
        "ntf_prev" to "‹ НАЗАД",
        "ntf_prev_cd" to "Предыдущая страница",
        "ntf_next" to "ВПЕРЁД ›",
        "ntf_next_cd" to "Следующая страница",
        "ntf_clear" to "ОЧИСТИТЬ",
        "ntf_ok" to "ПОНЯТНО",
        "ntf_clear_title" to "Очистить уведомления?",
        "ntf_clear_text" to "Список уведомлений станет пустым.",
        "ntf_clear_yes" to "ОЧИСТИТЬ",
        "ntf_cancel" to "ОТМЕНА",
        "ntf_link_open" to "Открыть ссылку %s",
        "ntf_no_browser" to "Не нашлось приложения, чтобы открыть ссылку:\n%s",
        "ntf_no_browser_hint" to "Не открылось. Скопируйте адрес: %s"
    )

    /**
     * English dictionary, keyed identically to ru. A key added to only one map shows the raw key
     * in the other language, because t does not fall back between dictionaries.
     */
    private val en = mapOf(
        "cabinet" to "Account",
        "account" to "Account",
        "vpn_left" to "VPN left",
        "yt_left" to "YouTube without ads",
        "traffic" to "Traffic",
        "balance" to "Balance",
        "days" to "days",
        "connect_vpn" to "VPN",
        "watch_yt" to "WATCH YOUTUBE",
        "my_sub" to "MY SUBSCRIPTION",
        "check_ip" to "MY IP",
        "site_2ip" to "2IP.RU",
        "logout" to "LOG OUT",
        "not_paid" to "YouTube is not paid",
        "not_paid_msg" to "Renew your subscription to watch YouTube without ads. VPN keeps working.",
        "ok" to "OK",
        "sub_hint" to "Link for another client (v2rayTun and similar):",
        "loading" to "Loading…",
        "vpn_on" to "VPN is on",
        "vpn_off" to "VPN is off",
        "device" to "Device",
        "prices" to "",
        "topup" to "TOP UP",
        "transfer" to "TRANSFER",
        "invite" to "INVITE A FRIEND",
        "invite_done" to "Invite code",
        "invite_code_label" to "YOUR INVITE CODE",
        "invite_gift" to "A friend enters your code at sign-up and gets 7 VPN days and 7 YouTube days. You get 7 days for each friend.",
        "invite_copy" to "Copy code",
        "invite_copied" to "Code copied",
        "invite_no_code" to "No code yet — refresh the account",
        "logins" to "Recent sign-ins",
        "transfer_hint" to "Friend's login and how many days to send",
        "transfer_ok" to "Transferred",
        "topup_hint" to "Top-up is being connected.",
        "soon" to "Soon",
        "ntf_title" to "NOTIFICATIONS",
        "ntf_personal" to "PERSONAL",
        "ntf_empty" to "No notifications yet",
        "ntf_page" to "%d of %d",
        "ntf_prev" to "‹ BACK",
        "ntf_prev_cd" to "Previous page",
        "ntf_next" to "NEXT ›",
        "ntf_next_cd" to "Next page",
        "ntf_clear" to "CLEAR",
        "ntf_ok" to "GOT IT",
        "ntf_clear_title" to "Clear notifications?",
        "ntf_clear_text" to "The notification list will be emptied.",
        "ntf_clear_yes" to "CLEAR",
        "ntf_cancel" to "CANCEL",
        "ntf_link_open" to "Open link %s",
        "ntf_no_browser" to "No app was found to open the link:\n%s",
        "ntf_no_browser_hint" to "It did not open. Copy the address: %s"
    )

    /**
     * Reads the saved code, or RU if nothing is saved. The elvis operator covers the nullable
     * platform return. A value saved through set comes back as written, even if it is neither RU
     * nor EN.
     */
    fun current(ctx: Context): String =
        ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
            .getString("lang", RU) ?: RU

    /**
     * Saves the code without checking it. apply writes to disk in the background, but the shared
     * preferences object updates in memory right away, so a current call made just after this sees
     * the new value.
     */
    fun set(ctx: Context, lang: String) {
        ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
            .edit().putString("lang", lang).apply()
    }

    fun t(ctx: Context, key: String): String {
        // Only an exact match picks English, so "en-US" or "de" both give Russian.
        val dict = if (current(ctx) == EN) en else ru
        // A key missing from the chosen map comes back unchanged. For example, t(ctx, "missing")
        // returns "missing", so a typo shows on screen instead of throwing.
        return dict[key] ?: key
    }

    /** Перевод [key] как строка формата с аргументами [args]. */
    fun f(ctx: Context, key: String, vararg args: Any?): String = t(ctx, key).format(*args)
}
