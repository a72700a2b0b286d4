/*
 * Rewrites free-form debug text so it can be shown publicly. It replaces proxy links, identifiers,
 * profile labels, transport names, hosts, addresses, carriers and DNS providers with generic
 * Russian words. The replacements run in one fixed order. The last three patterns tidy up phrases
 * that the earlier replacements produce.
 */
package com.zensanor.app

import java.util.Locale

/** Публичная подготовка текста отладки. */
object Sanitize {
    // ссылки-ключи vless://, vmess://, trojan:// и подобные
    private val LINK = Regex("""(?i)\b(?:vless|vmess|vless|trojan|ss|shadowsocks|hysteria2?|tuic|wireguard)://\S+""")
    /**
     * Full UUIDs are replaced before the shortened forms, so the short patterns only see what is
     * left.
     */
    private val UUID = Regex("""(?i)\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\b""")
    private val UUID_SHORT = Regex("""(?i)\bUUID\s+[0-9a-f]{4,}(?:…|\.\.\.)?""")
    private val UUID_TAIL = Regex("""(?i)\b[0-9a-f]{8}…""")
    private val PROFILE = Regex("""\bRM-[A-Za-z0-9._-]+""")
    private val METHOD = Regex("""(?i)\bМетод\s*(\d+)""")
    // технические слова-транспорты ловим целиком
    private val TRANSPORT = Regex("""(?i)\b(?:XHTTP|REALITY|Vision|VLESS|VMess|Trojan|Shadowsocks|gRPC|WebSocket|WS|QUIC|kcp|TCP|H2|HTTP2|WARP|Cloudflare|SNI)\b""")
    // доменные имена (с поддоменами, в зонах из списка)
    private val HOST = Regex("""(?i)\b(?:[a-z0-9](?:[a-z0-9_-]*[a-z0-9])?\.)+(?:ru|com|net|org|online|io|me|info|xyz|top|site|app|dev|cloud|tv|co|su|biz|pro|link|one|live|world|space|store|shop|club|fun|website|host|tech|digital|google|googlevideo|yandex|mail|online)\b""")
    private val IP4 = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")
    private val IP6 = Regex("""(?i)\b(?:[0-9a-f]{0,4}:){2,}[0-9a-f]{0,4}\b""")
    private val CARRIER = Regex("""(?i)\b(?:YOTA|ЙОТА|МТС|MTS|МЕГАФОН|MEGAFON|БИЛАЙН|BEELINE|ТЕЛЕ2|TELE2|РОСТЕЛЕКОМ|ROSTELECOM|ТИНЬКОФФ|TINKOFF|СБЕРМОБАЙЛ|SBERMOBILE|МОТИВ|MOTIV|БИЛАЙН|MEGAFON)\b""")
    private val DNS_SERVICE = Regex("""(?i)\b(?:Яндекс|Yandex|Selectel|Google|Cloudflare)\b""")
    // частые склейки после замен
    private val DOUBLE_PROFILE = Regex("""(?i)\bпрофиль\s+профиль\b""")
    private val PORT_LEFT = Regex("""(?i)\b(канал|сервер):\d{2,5}\b""")
    private val PROFILE_PARENS = Regex("""(?i)(профиль\s*\d+)\s*\((?:сервер|канал)\)""")

    // нумерация профилей стабильная в пределах процесса: «RM-..» → 1,2,3 …
    private val labelNumbers = HashMap<String, Int>()
    /**
     * Labels are lowercased and numbered in order of first appearance, and they keep that number
     * for the life of the process. For example, "RM-A" gets 1, "rm-a" also gets 1, and then "RM-B"
     * gets 2. The map is shared across all calls, so access to it is locked.
     */
    private fun profileNumber(label: String): Int = synchronized(labelNumbers) {
        val key = label.lowercase(Locale.US)
        labelNumbers.getOrPut(key) { labelNumbers.size + 1 }
    }

    /** Скрывает приватные детали — порядок замен важен. */
    fun public(text: String): String {
        if (text.isBlank()) return text
        var out = text
        // Links are replaced first, so a UUID or host inside a link goes away with the whole link
        // instead of leaving fragments.
        out = LINK.replace(out, "ссылка")
        out = UUID.replace(out, "идентификатор")
        out = UUID_SHORT.replace(out, "UUID скрыт")
        out = UUID_TAIL.replace(out, "идентификатор…")
        out = PROFILE.replace(out) { m -> "профиль ${profileNumber(m.value)}" }
        out = DOUBLE_PROFILE.replace(out, "профиль")
        out = METHOD.replace(out) { m -> "обход ${m.groupValues[1]}" }
        out = TRANSPORT.replace(out, "канал")
        out = HOST.replace(out, "канал")
        out = IP4.replace(out, "сервер")
        // Clock times such as 12:34:56 also match the IPv6 pattern, so only matches containing
        // "::" or all eight groups (seven colons) are replaced.
        out = IP6.replace(out) { m -> if ("::" in m.value || m.value.count { it == ':' } == 7) "сервер" else m.value }
        out = CARRIER.replace(out, "оператор")
        out = DNS_SERVICE.replace(out, "сервис")
        out = PORT_LEFT.replace(out) { m -> m.groupValues[1] }
        out = PROFILE_PARENS.replace(out) { m -> m.groupValues[1] }
        return out
    }
}
