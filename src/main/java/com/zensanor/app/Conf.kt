/*
 * Fetches an encrypted JSON config from each base URL in turn, then decrypts and validates it. It
 * returns the first valid result, or else the reason the last attempt failed. fetchAndDecrypt
 * calls bases for the URLs, read for each body, and parseAndDecrypt to check the envelope, decrypt
 * it and parse servers, recipes and ru_direct. encryptReport writes the same alg/iv/data envelope,
 * and both directions share the key that key() rebuilds.
 */
package com.zensanor.app

import android.content.Context
import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object Conf {

    /**
     * Each part holds eight values, and key() XORs each one with the MASKS entry at that part's
     * position, so four parts fill the 32 bytes that AES-256 needs.
     */
    private val keyPart1 =
        intArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
    private val keyPart2 =
        intArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
    private val keyPart3 =
        intArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
    private val keyPart4 =
        intArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
    /**
     * This is indexed by part number, so it needs one mask per key part; a fifth part would go
     * past MASKS and past the 32-byte output.
     */
    private val MASKS = intArrayOf(0x5A, 0xA5, 0x3C, 0xC3)

    /** Ключ = куски, каждый XOR своей маской. */
    private fun key(): ByteArray {
        val parts = arrayOf(keyPart1, keyPart2, keyPart3, keyPart4)
        val out = ByteArray(32)
        var idx = 0
        for ((p, part) in parts.withIndex()) {
            val mask = MASKS[p]
            for (v in part) {
                // toByte keeps only the low 8 bits, so for example 0x01 xor 0xC3 = 0xC2 is stored
                // as byte -62.
                out[idx++] = (v xor mask).toByte()
            }
        }
        return out
    }

    const val PATH = "/api/v1/conf"

    private const val ALG = "AES-256-GCM"
    private const val CONNECT_MS = 6_000
    private const val READ_MS = 8_000
    private const val MAX_BODY = 64 * 1024
    private const val MAX_SERVERS = 64

    /**
     * Any exception yields null rather than propagating, and each call draws a fresh random
     * 12-byte IV, so no two reports share a nonce by design.
     */
    fun encryptReport(plain: String): String? = runCatching {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(), "AES"), GCMParameterSpec(128, iv))
        // The GCM output is the ciphertext followed by the 16-byte tag, so a 10-byte plaintext
        // gives 26 bytes.
        val enc = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        JSONObject().apply {
            put("alg", ALG)
            put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            put("data", Base64.encodeToString(enc, Base64.NO_WRAP))
        }.toString()
    }.getOrNull()

    /** "<база>/api/v1/conf" для каждой базы из Account.bases(), без дублей. */
    fun bases(ctx: Context): List<String> =
        Account.bases(ctx).map { it.trimEnd('/') + PATH }.distinct()

    sealed class Result {
        data class Ok(
            val version: Int,
            val servers: List<String>,
            val recipes: List<Recipe> = emptyList(),
            val ruDirect: Boolean? = null,
        ) : Result()
        data class Fail(val reason: String) : Result()

        data class Recipe(val id: String, val frag: String, val rank: Int)
    }

    /**
     * Bases are tried in order, and the loop stops at the first Ok. Each failure overwrites last,
     * so the Fail describes only the last base tried, and an empty base list returns the initial
     * reason.
     */
    fun fetchAndDecrypt(ctx: Context): Result {
        var last = "нет ответа"
        for (url in bases(ctx)) {
            val body = try {
                read(url)
            } catch (e: Exception) {
                last = "сеть: ${e.javaClass.simpleName}"
                continue
            }
            if (body == null) {
                last = "сеть: нет ответа"
                continue
            }
            val r = parseAndDecrypt(body)
            if (r is Result.Ok) return r
            last = (r as Result.Fail).reason
        }
        return Result.Fail(last)
    }

    /**
     * Returns null for a status other than 200 or for a blank body. It also returns null when the
     * text is longer than MAX_BODY (65,536 chars), which is checked only after the whole body is
     * read. Connection and read exceptions propagate to fetchAndDecrypt.
     */
    private fun read(url: String): String? {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_MS
            readTimeout = READ_MS
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
        }
        return try {
            // This return still runs the finally block, so the connection is disconnected on every
            // path.
            if (c.responseCode != 200) return null
            val txt = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (txt.isBlank() || txt.length > MAX_BODY) null else txt
        } finally {
            runCatching { c.disconnect() }
        }
    }

    /**
     * Checks run from the outer envelope to the inner config, and the first one that fails returns
     * its reason.
     */
    private fun parseAndDecrypt(body: String): Result {
        val env = runCatching { JSONObject(body) }.getOrNull()
            ?: return Result.Fail("ответ не JSON")
        val alg = env.optString("alg", "")
        if (alg != ALG) return Result.Fail("алгоритм «$alg»")

        val ivB = env.optString("iv", ""); val dataB = env.optString("data", "")
        if (ivB.isBlank() || dataB.isBlank()) return Result.Fail("пустые iv/data")
        val iv = runCatching { Base64.decode(ivB, Base64.DEFAULT) }.getOrNull()
            ?: return Result.Fail("iv не base64")
        // Only a 12-byte IV is accepted, which matches what encryptReport produces.
        if (iv.size != 12) return Result.Fail("iv ${iv.size} байт")
        val data = runCatching { Base64.decode(dataB, Base64.DEFAULT) }.getOrNull()
            ?: return Result.Fail("data не base64")

        val plain = runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(), "AES"), GCMParameterSpec(128, iv))
            // A wrong key or altered iv/data fails the GCM tag check and throws, and that
            // exception becomes Fail.
            cipher.doFinal(data)
        }.getOrNull() ?: return Result.Fail("не расшифровалось (тег GCM)")

        val conf = runCatching { JSONObject(String(plain, Charsets.UTF_8)) }.getOrNull()
            ?: return Result.Fail("внутри не JSON")
        val version = runCatching { conf.getInt("version") }.getOrNull()
            ?: return Result.Fail("version не целое")
        if (version <= 0) return Result.Fail("version $version")
        val arr = conf.optJSONArray("servers") ?: return Result.Fail("нет списка servers")
        if (arr.length() < 1) return Result.Fail("пустой список")
        // Between 1 and MAX_SERVERS (64) entries are accepted.
        if (arr.length() > MAX_SERVERS) return Result.Fail("профилей ${arr.length()}")
        val servers = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val s = arr.optString(i, "")
            // A single entry that is missing or not a vless string rejects the whole config, and
            // the reason numbers entries from 1.
            if (!s.startsWith("vless://")) return Result.Fail("профиль ${i + 1} не vless")
            servers.add(s)
        }
        // Recipes and ru_direct are optional and never turn the result into Fail.
        val recipes = parseRecipes(conf)
        val ruDirect = parseRuDirect(conf)
        return Result.Ok(version, servers, recipes, ruDirect)
    }

    // ru_direct: поле присутствует → его значение; отсутствует → null.
    private fun parseRuDirect(conf: JSONObject): Boolean? =
        if (conf.has("ru_direct")) conf.optBoolean("ru_direct", true) else null

    // recipes из конверта, по возрастанию rank; при ошибке — пустой список.
    private fun parseRecipes(conf: JSONObject): List<Result.Recipe> = runCatching {
        val arr = conf.optJSONArray("recipes") ?: return@runCatching emptyList<Result.Recipe>()
        val out = ArrayList<Result.Recipe>(arr.length())
        for (i in 0 until arr.length()) {
            // Skipped entries still use up their index, so a third entry with no id or rank gets
            // id "server-2" and rank 2.
            val o = arr.optJSONObject(i) ?: continue
            val frag = o.optString("frag", "").trim()
            val id = o.optString("id", "").ifBlank { "server-$i" }
            out.add(Result.Recipe(id, frag, o.optInt("rank", i)))
        }
        // sortedBy is stable, so recipes with equal rank keep their array order, and entries with
        // a blank frag are kept.
        out.sortedBy { it.rank }
    }.getOrElse { emptyList() }
}
