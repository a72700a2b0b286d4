/*
 * СТЕНД (stand-in) сервера аккаунтов RM Tube — кабинета, к которому ходит приложение
 * (/api/v1/…). Настоящий сервер здесь недоступен, поэтому этот маленький HTTP-сервер
 * (JDK com.sun.net.httpserver, только 127.0.0.1) делает его работу в памяти: учётные записи
 * с хешированными паролями, сессии, дни VPN/YouTube, зашифрованный конфиг (Conf.encryptReport
 * самого приложения), списки RU и split, новости, личные уведомления, отчёты диагностики,
 * заявки на восстановление пароля и задания на скачивание музыки. Данные списков — в
 * stubs/server/data. Администраторы — логины, переданные в конструктор.
 * Звук из ролика здесь получить нельзя: задание делает свой файл (тон WAV, > 100 КБ),
 * название — из ссылки. Каждый ответ — JSON-объект, ошибки тоже (кроме 304 и самих файлов).
 * Используется тестами и стартом (src/test/kotlin/com/zensanor/app/Start.kt).
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zensanor.app.Conf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class AccountServer(
    admins: Set<String> = emptySet(),
    private val port: Int = 0,
    private val dataDir: File = File("stubs/server/data"),
) {
    private val admins = admins.map { it.trim().lowercase() }.toSet()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "stand-in-dl").apply { isDaemon = true } }
    private val lock = Any()
    private val rnd = SecureRandom()

    private class Acc(val login: String, var pass: String, val subId: String) {
        var vpnUntil = 0L
        var ytUntil = 0L
        val devices = HashSet<String>()                 // устройства, с которых был успешный вход
        val notes = ArrayList<Note>()
    }
    private class Note(val id: Int, val title: String, val text: String, val ts: Long) { var read = false }
    private class Req(val id: Long, val login: String, val created: Long, val devices: Set<String>,
                      val model: String, val trusted: Boolean) {
        var status = "pending"
        var decided = 0L
        var admin = ""
        var temp: String? = null                       // хеш временного пароля, пока он действует
        var tempPlain: String? = null                  // сам пароль — до единственной выдачи
        var tempUntil = 0L
        var attempts = 0
    }
    private class Job(val id: String, val login: String, val title: String) {
        var state = "queued"
        var bytes: ByteArray? = null
    }
    private class Reply(val code: Int, val body: ByteArray, val type: String = JSON_TYPE,
                        val headers: Map<String, String> = emptyMap())
    private class Call(val path: String, val p: Map<String, String>, val token: String, val raw: String)

    private val accounts = HashMap<String, Acc>()
    private val sessions = HashMap<String, String>()    // токен → логин
    private val requests = ArrayList<Req>()
    private val jobs = LinkedHashMap<String, Job>()
    private val diag = ArrayList<JSONObject>()
    private var news: JSONObject? = null
    private var noteSeq = 0
    private var reqSeq = 0L
    private var jobSeq = 0

    /** /api/v1/conf отвечает отказом (не 2xx, JSON с ошибкой). */
    @Volatile var confRefused = false

    /** Пока задан, /api/v1/me отвечает только после countDown() — поздний ответ кабинета. */
    @Volatile var meHeld: CountDownLatch? = null

    val base: String get() = "http://127.0.0.1:${http!!.address.port}"

    fun start(): AccountServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val p = Executors.newCachedThreadPool { Thread(it, "stand-in-http").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { handle(it) }
        s.start()
        http = s; pool = p
        return this
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow(); worker.shutdownNow()
    }

    // ---- изменения на стороне сервера (тесты, старт) ----

    fun setDays(login: String, vpnDays: Int, ytDays: Int) = synchronized(lock) {
        val a = accounts[login.trim().lowercase()] ?: error("нет учётной записи $login")
        val now = System.currentTimeMillis()
        a.vpnUntil = now + vpnDays * DAY
        a.ytUntil = now + ytDays * DAY
    }

    fun setNews(version: String, title: String, text: String, ts: Long) = synchronized(lock) {
        news = JSONObject().put("version", version).put("title", title).put("text", text)
            .put("link", fileNews().optString("link")).put("ts", ts)
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val r = try {
            val c = parse(ex)
            if (c.path == "/api/v1/me") meHeld?.await(20, TimeUnit.SECONDS)
            synchronized(lock) { expire(); route(c) }
        } catch (e: Exception) {
            err(500, "ошибка сервера: ${e.message}")
        }
        try {
            ex.responseHeaders.add("Content-Type", r.type)
            r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
            if (r.body.isNotEmpty()) ex.responseBody.use { it.write(r.body) }
        } catch (_: Exception) {
            // клиент оборвал соединение (например, отмена скачивания)
        } finally {
            ex.close()
        }
    }

    private fun parse(ex: HttpExchange): Call {
        val p = HashMap<String, String>()
        form(ex.requestURI.rawQuery, p)
        val raw = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        if (ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("x-www-form-urlencoded")) form(raw, p)
        val token = ex.requestHeaders.getFirst("X-RM-Token").orEmpty().ifBlank { p["token"].orEmpty() }
        return Call(ex.requestURI.path.trimEnd('/'), p, token, raw)
    }

    private fun form(s: String?, into: MutableMap<String, String>) {
        for (part in s.orEmpty().split('&')) {
            if (part.isEmpty()) continue
            val k = URLDecoder.decode(part.substringBefore('='), "UTF-8")
            into[k] = URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
        }
    }

    private fun route(c: Call): Reply = when (c.path) {
        "/api/v1/register" -> register(c)
        "/api/v1/login" -> login(c)
        "/api/v1/me" -> user(c)?.let { json(200, account(it, c.token)) } ?: unauthorized()
        "/api/v1/conf" -> conf()
        "/api/v1/ru" -> ok().put("domains", JSONArray(lines("ru.txt"))).reply()
        "/api/v1/split" -> split(c)
        "/api/v1/news" -> (news ?: fileNews()).let { JSONObject(it.toString()).put("ok", true).reply() }
        "/api/v1/notifications" -> notifications(c)
        "/api/v1/notifications/read" -> markRead(c)
        "/api/v1/diag" -> diag(c)
        "/api/v1/admin/recovery" -> adminList(c)
        "/api/v1/admin/recovery/confirm", "/api/v1/admin/recovery/reject" -> decide(c)
        "/api/v1/recovery/request" -> recoveryRequest(c)
        "/api/v1/recovery/status" -> recoveryStatus(c)
        "/api/v1/dl" -> dlCreate(c)
        else -> if (c.path.startsWith("/api/v1/dl/")) dlJob(c) else err(404, "нет такого раздела: ${c.path}")
    }

    // ---- учётные записи ----

    private fun register(c: Call): Reply {
        val login = c.p["login"].orEmpty().trim().lowercase()
        val pass = c.p["password"].orEmpty()
        if (login.length < 3 || login.any { it.isWhitespace() }) return err(400, "логин минимум 3 символа, без пробелов")
        if (pass.length < 6) return err(400, "пароль минимум 6 символов")
        if (c.p.containsKey("password2") && c.p["password2"] != pass) return err(400, "пароли не совпадают")
        if (accounts.containsKey(login)) return err(409, "логин «$login» уже занят")
        val a = Acc(login, hash(pass), hex(8))
        val now = System.currentTimeMillis()
        a.vpnUntil = now + FREE_DAYS * DAY
        a.ytUntil = now + FREE_DAYS * DAY
        accounts[login] = a
        return signedIn(a, c)
    }

    private fun login(c: Call): Reply {
        val a = accounts[c.p["login"].orEmpty().trim().lowercase()] ?: return err(401, BAD_LOGIN)
        val pass = c.p["password"].orEmpty()
        if (verify(pass, a.pass)) return signedIn(a, c)
        // временный пароль из подтверждённой заявки — пока действует
        val r = requests.lastOrNull { it.login == a.login && it.temp != null } ?: return err(401, BAD_LOGIN)
        if (verify(pass, r.temp!!)) return signedIn(a, c)
        if (++r.attempts >= MAX_ATTEMPTS) { r.status = "expired"; r.temp = null; r.tempPlain = null }
        return err(401, BAD_LOGIN)
    }

    private fun signedIn(a: Acc, c: Call): Reply {
        a.devices += devices(c)
        val token = hex(24)
        sessions[token] = a.login
        return json(200, account(a, token))
    }

    private fun account(a: Acc, token: String): JSONObject = ok()
        .put("session", token).put("token", token).put("login", a.login)
        .put("sub_id", a.subId).put("sub_url", "$base/sub/${a.subId}")
        .put("vpn_days_left", daysLeft(a.vpnUntil)).put("yt_days_left", daysLeft(a.ytUntil))
        .put("role", if (a.login in admins) "admin" else "user")

    private fun user(c: Call): Acc? = sessions[c.token]?.let { accounts[it] }

    private fun devices(c: Call): Set<String> =
        listOf("device_id", "device_id_hw", "device_id_android", "device_id_legacy")
            .mapNotNull { c.p[it]?.trim()?.takeIf(String::isNotEmpty) }.toSet()

    private fun daysLeft(until: Long): Int {
        val left = until - System.currentTimeMillis()
        return if (left <= 0) 0 else ((left + DAY - 1) / DAY).toInt()
    }

    // ---- конфиг и списки ----

    private fun conf(): Reply {
        if (confRefused) return err(503, "конфигурация временно недоступна")
        val plain = JSONObject(data("conf.json").readText())
        val env = Conf.encryptReport(plain.toString()) ?: return err(500, "не удалось зашифровать конфигурацию")
        return Reply(200, env.toByteArray())
    }

    private fun split(c: Call): Reply {
        user(c) ?: return unauthorized()
        val s = JSONObject(data("split.json").readText())
        val version = s.getInt("version")
        if (c.p["since"] == version.toString()) return Reply(304, ByteArray(0))
        val domains = s.getJSONArray("domains"); val cidrs = s.getJSONArray("cidrs")
        val hash = MessageDigest.getInstance("SHA-256").digest("$domains|$cidrs".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return ok().put("version", version).put("hash", hash).put("domains", domains).put("cidrs", cidrs).reply()
    }

    private fun fileNews() = JSONObject(data("news.json").readText())

    // ---- личные уведомления ----

    private fun notifications(c: Call): Reply {
        val a = user(c) ?: return unauthorized()
        val since = c.p["since_id"]?.toIntOrNull() ?: 0
        val items = JSONArray()
        a.notes.filter { it.id > since }.sortedByDescending { it.id }.forEach {
            items.put(JSONObject().put("id", it.id).put("title", it.title).put("text", it.text)
                .put("link", "").put("ts", it.ts).put("read", it.read))
        }
        return ok().put("items", items).put("unread", a.notes.count { !it.read }).reply()
    }

    private fun markRead(c: Call): Reply {
        val a = user(c) ?: return unauthorized()
        val ids = c.p["ids"].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
        val marked = a.notes.filter { it.id in ids && !it.read }.onEach { it.read = true }.size
        return ok().put("marked", marked).reply()
    }

    private fun note(a: Acc, title: String, text: String) {
        a.notes += Note(++noteSeq, title, text, System.currentTimeMillis() / 1000)
    }

    private fun diag(c: Call): Reply {
        val env = runCatching { JSONObject(c.raw) }.getOrNull() ?: return err(400, "отчёт не JSON")
        diag += env
        return ok().put("stored", diag.size).reply()
    }

    // ---- восстановление пароля ----

    private fun recoveryRequest(c: Call): Reply {
        val a = accounts[c.p["login"].orEmpty().trim().lowercase()]
            ?: return err(404, "аккаунт с таким логином не найден")
        val dev = devices(c)
        val r = Req(++reqSeq, a.login, System.currentTimeMillis(), dev,
            c.p["device_model"].orEmpty(), dev.any { it in a.devices })
        requests += r
        note(a, "Запрошено восстановление пароля",
            "С устройства «${r.model.ifBlank { "без модели" }}» запрошено восстановление пароля. " +
                "Без подтверждения администратора пароль не выдаётся.")
        return ok().put("request_id", r.id).put("status", r.status)
            .put("message", "Заявка №${r.id} отправлена администратору").reply()
    }

    /** Статус заявки; временный пароль (поле temp_password) выдаётся один раз и только её устройству. */
    private fun recoveryStatus(c: Call): Reply {
        val id = c.p["request_id"]?.toLongOrNull()
        val r = requests.firstOrNull { it.id == id } ?: return err(404, "заявка не найдена")
        if (r.devices.isNotEmpty() && devices(c).none { it in r.devices }) return err(403, "заявка сделана с другого устройства")
        val o = ok().put("request_id", r.id).put("status", r.status).put("expires_in", left(r))
        r.tempPlain?.let { o.put("temp_password", it); r.tempPlain = null; r.status = "issued" }
        return o.reply()
    }

    private fun adminList(c: Call): Reply {
        admin(c)?.let { return it }
        val now = System.currentTimeMillis()
        val limit = c.p["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 50
        val items = JSONArray()
        requests.sortedByDescending { it.id }.take(limit).forEach { r ->
            items.put(JSONObject().put("id", r.id).put("login", r.login).put("status", r.status)
                .put("created_at", r.created / 1000).put("device_model", r.model)
                .put("device_trusted", r.trusted).put("expires_in", left(r))
                .put("decided_at", r.decided / 1000).put("admin", r.admin)
                .put("temp_active", r.temp != null).put("attempts", r.attempts))
        }
        return ok().put("pending", requests.count { it.status == "pending" })
            .put("recent_untrusted", requests.count { !it.trusted && now - it.created < DAY })
            .put("items", items).reply()
    }

    private fun decide(c: Call): Reply {
        admin(c)?.let { return it }
        val confirm = c.path.endsWith("/confirm")
        val id = c.p["request_id"]?.toLongOrNull()
        val r = requests.firstOrNull { it.id == id } ?: return err(404, "заявка №${c.p["request_id"]} не найдена")
        if (r.status != "pending") return err(409, "заявка №${r.id} уже закрыта (${r.status})")
        if (confirm && !r.trusted) return err(403, "устройство заявки №${r.id} не из истории входов — подтвердить нельзя")
        r.decided = System.currentTimeMillis()
        r.admin = user(c)!!.login
        if (!confirm) {
            r.status = "rejected"
            return ok().put("message", "Заявка №${r.id} отклонена").reply()
        }
        val temp = (1..10).map { TEMP_CHARS[rnd.nextInt(TEMP_CHARS.length)] }.joinToString("")
        requests.filter { it.login == r.login }.forEach { it.temp = null; it.tempPlain = null }
        r.status = "confirmed"; r.temp = hash(temp); r.tempPlain = temp; r.tempUntil = r.decided + DAY
        return ok().put("message", "Заявка №${r.id} подтверждена: временный пароль уйдёт на устройство заявки").reply()
    }

    private fun admin(c: Call): Reply? {
        val a = user(c) ?: return unauthorized()
        return if (a.login in admins) null else err(403, "нужны права администратора")
    }

    /** Секунды до конца ожидания решения (pending) или действия временного пароля. */
    private fun left(r: Req): Long {
        val now = System.currentTimeMillis()
        return when {
            r.status == "pending" -> (r.created + DAY - now) / 1000
            r.temp != null -> (r.tempUntil - now) / 1000
            else -> 0
        }.coerceAtLeast(0)
    }

    private fun expire() {
        val now = System.currentTimeMillis()
        for (r in requests) {
            if (r.status == "pending" && now - r.created >= DAY) r.status = "expired"
            if (r.temp != null && now >= r.tempUntil) { r.status = "expired"; r.temp = null; r.tempPlain = null }
        }
    }

    // ---- скачивание музыки ----

    private fun dlCreate(c: Call): Reply {
        val a = user(c) ?: return unauthorized()
        if (daysLeft(a.ytUntil) <= 0) return err(403, "Нужна активная подписка — пополните её в личном кабинете")
        val url = c.p["url"].orEmpty().trim()
        if (!url.startsWith("http")) return err(400, "нет ссылки на ролик")
        val j = Job("j${++jobSeq}${hex(4)}", a.login, titleOf(url))
        jobs[j.id] = j
        worker.execute { prepare(j) }
        return ok().put("id", j.id).put("queue", queueOf(j)).put("state", j.state).reply()
    }

    private fun prepare(j: Job) {
        synchronized(lock) { j.state = "working" }
        try { Thread.sleep(PREPARE_MS) } catch (_: InterruptedException) { return }
        val bytes = runCatching { tone(j.id) }.getOrNull()
        synchronized(lock) { j.bytes = bytes; j.state = if (bytes == null) "error" else "done" }
    }

    private fun dlJob(c: Call): Reply {
        val rest = c.path.removePrefix("/api/v1/dl/")
        val a = user(c) ?: return unauthorized()
        val j = jobs[rest.substringBefore('/')]?.takeIf { it.login == a.login } ?: return err(404, "задание не найдено")
        when (rest.substringAfter('/', "")) {
            "status" -> return ok().put("id", j.id).put("state", j.state).put("queue", queueOf(j))
                .apply { if (j.state == "error") put("error", "файл не получился") }.reply()
            "", "chunk" -> {}
            else -> return err(404, "нет такого раздела: ${c.path}")
        }
        val bytes = j.bytes ?: return err(409, "файл ещё не готов — готовится на сервере")
        val from = (c.p["offset"]?.toLongOrNull() ?: 0L).coerceIn(0, bytes.size.toLong()).toInt()
        val size = c.p["size"]?.toLongOrNull() ?: bytes.size.toLong()
        val to = minOf(bytes.size.toLong(), from + size.coerceAtLeast(0)).toInt()
        return Reply(200, bytes.copyOfRange(from, to), "audio/wav", mapOf(
            "X-Total-Size" to bytes.size.toString(),
            "X-Title" to URLEncoder.encode(j.title, "UTF-8")))
    }

    private fun queueOf(j: Job): Int =
        if (j.state == "done" || j.state == "error") 0
        else jobs.values.takeWhile { it !== j }.count { it.state == "queued" || it.state == "working" } + 1

    /** Название из ссылки: id ролика (v= или последний сегмент пути), иначе адрес сайта. */
    private fun titleOf(url: String): String {
        val u = runCatching { URI(url) }.getOrNull()
        val v = u?.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("v=") }?.substring(2)
        val id = v?.takeIf { it.isNotBlank() } ?: u?.path.orEmpty().trimEnd('/').substringAfterLast('/')
        return "Ролик " + id.ifBlank { u?.host ?: url }
    }

    /** Свой файл задания: 3 с тона в WAV (моно, 16 бит, 22050 Гц) — около 130 КБ. */
    private fun tone(seed: String): ByteArray {
        val rate = 22050; val n = rate * 3
        val freq = 220.0 + (seed.hashCode() and 0xFF)
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((sin(2 * PI * freq * i / rate) * 8000).toInt().toShort())
        return b.array()
    }

    // ---- мелочи ----

    private fun data(name: String) = File(dataDir, name)
    private fun lines(name: String) = data(name).readLines().map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }

    private fun hex(bytes: Int) = ByteArray(bytes).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }

    /** Пароль хранится только хешем: PBKDF2-SHA256 с солью, "соль:хеш" в base64. */
    private fun hash(pass: String, salt: ByteArray = ByteArray(16).also(rnd::nextBytes)): String {
        val spec = PBEKeySpec(pass.toCharArray(), salt, 10_000, 256)
        val h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        val e = Base64.getEncoder()
        return e.encodeToString(salt) + ":" + e.encodeToString(h)
    }

    private fun verify(pass: String, stored: String): Boolean {
        val salt = Base64.getDecoder().decode(stored.substringBefore(':'))
        return MessageDigest.isEqual(hash(pass, salt).toByteArray(), stored.toByteArray())
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun JSONObject.reply() = json(200, this)
    private fun json(code: Int, o: JSONObject) = Reply(code, o.toString().toByteArray())
    private fun err(code: Int, msg: String) = json(code, JSONObject().put("ok", false).put("error", msg))
    private fun unauthorized() = err(401, "unauthorized")

    private companion object {
        const val JSON_TYPE = "application/json; charset=utf-8"
        const val DAY = 86_400_000L
        const val FREE_DAYS = 7
        const val MAX_ATTEMPTS = 5
        const val PREPARE_MS = 1_000L
        const val BAD_LOGIN = "неверный логин или пароль"
        const val TEMP_CHARS = "abcdefghjkmnpqrstuvwxyz23456789"
    }
}
