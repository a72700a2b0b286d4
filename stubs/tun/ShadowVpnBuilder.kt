/*
 * Заглушка (stand-in) TUN-устройства для прогонов под Robolectric: тень VpnService.Builder.
 * Настоящий Builder здесь не работает (ему нужен разбор адресов Android и системная служба VPN),
 * поэтому тень записывает, что попросила служба (адреса, маршруты, DNS, MTU, приложения), а
 * establish() отдаёт настоящий открытый дескриптор — файл на чтение и запись вместо tun0.
 * Подключена для всех прогонов строкой shadows= в src/test/resources/robolectric.properties.
 */
package stubs.tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var real: VpnService.Builder

    // @JvmField: без сеттеров setSession/setMtu/setBlocking, совпавших бы с тенями ниже.
    @JvmField var session = ""
    @JvmField var mtu = 0
    @JvmField var blocking = true
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()

    @Implementation fun setSession(s: String): VpnService.Builder = real.also { session = s }
    @Implementation fun setMtu(m: Int): VpnService.Builder = real.also { mtu = m }
    @Implementation fun setBlocking(b: Boolean): VpnService.Builder = real.also { blocking = b }
    @Implementation fun addAddress(a: String, prefix: Int): VpnService.Builder = real.also { addresses += "$a/$prefix" }
    @Implementation fun addRoute(a: String, prefix: Int): VpnService.Builder = real.also { routes += "$a/$prefix" }
    @Implementation fun addDnsServer(a: String): VpnService.Builder = real.also { dnsServers += a }
    @Implementation fun addAllowedApplication(p: String): VpnService.Builder = real.also { allowedApps += p }
    @Implementation fun addDisallowedApplication(p: String): VpnService.Builder = real.also { disallowedApps += p }

    /** Открывает файл-«tun» и отдаёт его дескриптор с настоящим номером (из /proc/self/fd). */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val f = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        val raf = RandomAccessFile(f, "rw")
        val num = File("/proc/self/fd").listFiles()!!.first {
            runCatching { Files.readSymbolicLink(it.toPath()) == f.canonicalFile.toPath() }.getOrDefault(false)
        }.name.toInt()
        last = this
        // Номер и закрытие — свои: тень ParcelFileDescriptor под JDK 17 не может прочесть номер
        // (рефлексия в java.io закрыта).
        return object : ParcelFileDescriptor(null as ParcelFileDescriptor?) {
            override fun getFd(): Int = num
            override fun close() { raf.close(); f.delete() }
        }
    }

    companion object {
        /** Builder последнего establish(). */
        @Volatile var last: ShadowVpnBuilder? = null
    }
}
