/*
 * Заглушка (stand-in) привязки ядра Xray — libXray. Настоящего ядра здесь нет: LibXray проверяет,
 * что конфиг — JSON с inbounds и outbounds (и что TUN передан, если есть tun-вход), хранит
 * состояние «запущено» и, как настоящее ядро перед соединением, открывает свой сокет и отдаёт его
 * дескриптор в DialerController.protectFd. Пакетов никуда не шлёт.
 */
package libXray

import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Files
import org.json.JSONObject

/** Исключает сокеты ядра из VPN (VpnService.protect). */
interface DialerController {
    fun protectFd(fd: Long): Boolean
}

object LibXray {
    @Volatile private var dialer: DialerController? = null
    @Volatile private var tunFd = -1
    @Volatile private var running = false
    private var socket: DatagramSocket? = null

    fun registerDialerController(c: DialerController) { dialer = c }

    fun setTunFd(fd: Int) { tunFd = fd }

    /** Запрос `{datDir, configJSON}` → ответ `{success, error}`. */
    @Synchronized
    fun runXray(request: String): String {
        val err = runCatching {
            check(!running) { "ядро уже запущено" }
            val cfg = JSONObject(JSONObject(request).getString("configJSON"))
            val ins = cfg.optJSONArray("inbounds")
            check(ins != null && ins.length() > 0) { "в конфиге нет inbounds" }
            check((cfg.optJSONArray("outbounds")?.length() ?: 0) > 0) { "в конфиге нет outbounds" }
            val tun = (0 until ins.length()).any { ins.optJSONObject(it)?.optString("protocol") == "tun" }
            check(!tun || tunFd >= 0) { "TUN не передан" }
            val s = DatagramSocket(0, InetAddress.getLoopbackAddress())
            val fd = fdOf(s)
            if (fd >= 0) dialer?.protectFd(fd)
            socket = s
            running = true
        }.exceptionOrNull()
        return JSONObject().put("success", err == null)
            .apply { if (err != null) put("error", err.message ?: err.toString()) }.toString()
    }

    @Synchronized
    fun stopXray(): String {
        runCatching { socket?.close() }
        socket = null; running = false; tunFd = -1
        return JSONObject().put("success", true).toString()
    }

    fun getXrayState(): Boolean = running

    /** Номер дескриптора UDP-сокета: inode по порту из /proc/self/net/udp(6), затем /proc/self/fd. */
    private fun fdOf(s: DatagramSocket): Long = runCatching {
        val port = ":%04X".format(s.localPort)
        val inode = listOf("udp", "udp6").flatMap { File("/proc/self/net/$it").readLines().drop(1) }
            .map { it.trim().split(Regex("\\s+")) }.first { it[1].endsWith(port) }[9]
        File("/proc/self/fd").listFiles()!!.first {
            runCatching { Files.readSymbolicLink(it.toPath()).toString() == "socket:[$inode]" }.getOrDefault(false)
        }.name.toLong()
    }.getOrDefault(-1L)
}
