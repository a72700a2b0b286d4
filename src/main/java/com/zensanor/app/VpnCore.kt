package com.zensanor.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URLDecoder
import java.util.Random
import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ядро VPN: вызовы ядра Xray (libXray), DNS-пробы и план DNS для ZensaNorVpnService,
 * разбор vless-профилей из Conf и конфиг ядра, который VpnActivity передаёт службе.
 */
object VpnCore {

    /** Профиль из ссылки vless://uuid@host:port?параметры#название. */
    data class Endpoint(
        val label: String,
        val uuid: String,
        val host: String,
        val port: Int,
        val params: Map<String, String>,
    ) {
        companion object {
            /** null — ссылка не разбирается. */
            fun parse(link: String): Endpoint? = runCatching {
                if (!link.startsWith("vless://")) return null
                val rest = link.removePrefix("vless://")
                val label = URLDecoder.decode(rest.substringAfter('#', ""), "UTF-8")
                val main = rest.substringBefore('#')
                val query = main.substringAfter('?', "")
                val auth = main.substringBefore('?').trimEnd('/')
                val uuid = URLDecoder.decode(auth.substringBeforeLast('@'), "UTF-8")
                val hostPort = auth.substringAfterLast('@')
                val host = hostPort.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
                val port = hostPort.substringAfterLast(':').toInt()
                if (uuid.isBlank() || host.isBlank() || port !in 1..65535) return null
                val params = query.split('&').filter { '=' in it }.associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                Endpoint(label.ifBlank { "$host:$port" }, uuid, host, port, params)
            }.getOrNull()
        }
    }

    data class DnsCandidate(val server: String, val label: String, val plain: Boolean)

    enum class DnsAnswer { OK, NXDOMAIN, NO_ANSWER }

    // ── Ядро ────────────────────────────────────────────────────────────────

    fun isRunning(): Boolean = LibXray.getXrayState()

    fun stop() {
        LibXray.stopXray()
    }

    /** Вызов ядра по имени; ошибки — в ответе `{success:false, error}`, без исключений. */
    fun invoke(method: String, payload: JSONObject = JSONObject()): JSONObject = runCatching {
        when (method) {
            "runXray" -> JSONObject(LibXray.runXray(JSONObject()
                .put("datDir", payload.optString("datDir"))
                .put("configJSON", payload.optString("xrayJson")).toString()))
            "getXrayState" -> JSONObject().put("success", true)
                .put("data", JSONObject().put("running", LibXray.getXrayState()))
            else -> JSONObject().put("success", false).put("error", "неизвестный метод $method")
        }
    }.getOrElse { JSONObject().put("success", false).put("error", it.message ?: it.toString()) }

    // ── DNS ─────────────────────────────────────────────────────────────────

    /** DNS-серверы реальных (не VPN) сетей, активная — первой. */
    fun operatorDnsServers(ctx: Context): List<String> = runCatching {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nets = listOfNotNull(cm.activeNetwork) + cm.allNetworks
        nets.distinct().filter { n ->
            val c = cm.getNetworkCapabilities(n)
            c != null && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }.flatMap { n -> cm.getLinkProperties(n)?.dnsServers.orEmpty() }
            .mapNotNull { it.hostAddress }.distinct()
    }.getOrDefault(emptyList())

    /** Кандидаты для проб — серверы оператора, обычный DNS по UDP. */
    fun dnsCandidates(op: List<String>): List<DnsCandidate> =
        op.distinct().map { DnsCandidate(it, "оператор", true) }

    /** A-запрос m.youtube.com к серверу по UDP/53, ответ ждём ~900 мс. */
    fun probeDnsName(server: String): DnsAnswer = runCatching {
        val id = Random().nextInt(0x10000)
        val q = java.io.ByteArrayOutputStream().apply {
            write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            for (part in "m.youtube.com".split('.')) { write(part.length); write(part.toByteArray()) }
            write(byteArrayOf(0, 0, 1, 0, 1))
        }.toByteArray()
        DatagramSocket().use { s ->
            s.soTimeout = 900
            s.send(DatagramPacket(q, q.size, InetAddress.getByName(server), 53))
            val buf = ByteArray(512)
            val p = DatagramPacket(buf, buf.size)
            s.receive(p)
            val rid = ((buf[0].toInt() and 0xFF) shl 8) or (buf[1].toInt() and 0xFF)
            val rcode = buf[3].toInt() and 0x0F
            val answers = ((buf[6].toInt() and 0xFF) shl 8) or (buf[7].toInt() and 0xFF)
            when {
                p.length < 12 || rid != id || (buf[2].toInt() and 0x80) == 0 -> DnsAnswer.NO_ANSWER
                rcode == 3 -> DnsAnswer.NXDOMAIN
                rcode == 0 && answers > 0 -> DnsAnswer.OK
                else -> DnsAnswer.NO_ANSWER
            }
        }
    }.getOrDefault(DnsAnswer.NO_ANSWER)

    /** Порядок для ядра: отвечающие, затем непроверенные серверы оператора, NXDOMAIN — в конце. */
    fun dnsPlanOrdered(op: List<String>, ok: List<String>, nx: List<String>): List<String> =
        (ok + op.filter { it !in ok && it !in nx } + nx).distinct()

    /** Ставит `dns.servers` конфига ядра; пустой план оставляет конфиг как есть. */
    fun applyDnsPlan(configJson: String, servers: List<String>): String {
        if (servers.isEmpty()) return configJson
        val cfg = JSONObject(configJson)
        val dns = cfg.optJSONObject("dns") ?: JSONObject().also { cfg.put("dns", it) }
        dns.put("servers", JSONArray(servers))
        return cfg.toString()
    }

    // ── Конфиг ядра ─────────────────────────────────────────────────────────

    /**
     * tun-вход, vless-выход профиля, direct и dns; фрагментация по
     * ZensaNorVpnService.fragmentSpec; при ru_direct — российские домены и подсети напрямую.
     */
    fun buildConfig(ctx: Context, ep: Endpoint): String {
        val prefs = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
        val p = ep.params
        val network = p["type"].orEmpty().ifBlank { "tcp" }
        val security = p["security"].orEmpty().ifBlank { "none" }
        val stream = JSONObject().put("network", network).put("security", security)
        when (security) {
            "tls" -> stream.put("tlsSettings", JSONObject()
                .put("serverName", p["sni"] ?: ep.host).put("fingerprint", p["fp"] ?: "chrome")
                .apply { p["alpn"]?.let { put("alpn", JSONArray(it.split(','))) } })
            "reality" -> stream.put("realitySettings", JSONObject()
                .put("serverName", p["sni"].orEmpty()).put("fingerprint", p["fp"] ?: "chrome")
                .put("publicKey", p["pbk"].orEmpty()).put("shortId", p["sid"].orEmpty())
                .put("spiderX", p["spx"].orEmpty()))
        }
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", p["path"] ?: "/")
                .put("host", p["host"].orEmpty()))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", p["serviceName"].orEmpty()))
            "xhttp" -> stream.put("xhttpSettings", JSONObject().put("path", p["path"] ?: "/")
                .put("host", p["host"].orEmpty()).put("mode", p["mode"] ?: "auto"))
        }
        val outbounds = JSONArray()
        val frag = ZensaNorVpnService.fragmentSpec(ctx)?.split('|')?.takeIf { it.size == 3 }
        if (frag != null) {
            stream.put("sockopt", JSONObject().put("dialerProxy", "fragment"))
        }
        val user = JSONObject().put("id", ep.uuid).put("encryption", "none")
        p["flow"]?.takeIf { it.isNotBlank() }?.let { user.put("flow", it) }
        outbounds.put(JSONObject().put("tag", "proxy").put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                .put("address", ep.host).put("port", ep.port).put("users", JSONArray().put(user)))))
            .put("streamSettings", stream))
        outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
        outbounds.put(JSONObject().put("tag", "dns-out").put("protocol", "dns"))
        if (frag != null) {
            outbounds.put(JSONObject().put("tag", "fragment").put("protocol", "freedom")
                .put("settings", JSONObject().put("fragment", JSONObject()
                    .put("packets", frag[0]).put("length", frag[1]).put("interval", frag[2]))))
        }

        val rules = JSONArray()
            .put(JSONObject().put("type", "field").put("port", "53").put("outboundTag", "dns-out"))
        if (prefs.getBoolean("ru_direct", true)) {
            fun list(key: String) = (prefs.getString(key, "") ?: "").split(",")
                .map { it.trim().lowercase() }.filter { it.isNotBlank() }
            val domains = (list("ru_server_list") - list("ru_removed").toSet() + list("ru_custom") +
                SplitList.domains(ctx)).distinct()
            if (domains.isNotEmpty()) rules.put(JSONObject().put("type", "field")
                .put("domain", JSONArray(domains.map { "domain:$it" })).put("outboundTag", "direct"))
            val cidrs = SplitList.cidrs(ctx)
            if (cidrs.isNotEmpty()) rules.put(JSONObject().put("type", "field")
                .put("ip", JSONArray(cidrs)).put("outboundTag", "direct"))
        }

        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(JSONObject().put("tag", "tun-in").put("protocol", "tun")
                .put("settings", JSONObject().put("name", "tun0")
                    .put("MTU", ZensaNorVpnService.resolveMtu(ctx)))
                .put("sniffing", JSONObject().put("enabled", true)
                    .put("destOverride", JSONArray(listOf("http", "tls", "quic"))))))
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules))
            .toString()
    }
}
