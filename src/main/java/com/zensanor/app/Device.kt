package com.zensanor.app

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Устойчивый отпечаток устройства.
 * Строится из ключа в Android Keystore, подписи этим ключом и аппаратных
 * признаков сборки. ANDROID_ID в основной отпечаток не входит: он меняется
 * после сброса настроек.
 */
object Device {
    private const val PROOF = "rmtube-device-proof-v1"
    private const val KEY_ALIAS = "rmtube_device_identity_v1"
    private const val PREFS = "zensanor"
    private const val PREF_ID = "device_id_v2"
    private const val PREF_MODE = "device_id_mode" // "hw" - по ключу, "legacy" - по старому ANDROID_ID

    /** Человеческая модель устройства — "Samsung Galaxy S25 Ultra". */
    fun model(): String {
        val m = Build.MANUFACTURER.orEmpty().trim()
        val bm = Build.MODEL.orEmpty().trim()
        // An empty MODEL falls back to the manufacturer, then to "Android".
        if (bm.isEmpty()) return if (m.isEmpty()) "Android" else m
        // The comparison ignores case. For example, "samsung" with "SM-S938B" gives "Samsung
        // SM-S938B", while "Xiaomi" with "Xiaomi 14" gives "Xiaomi 14".
        if (m.isNotEmpty() && !bm.lowercase().startsWith(m.lowercase()))
            return "${m.replaceFirstChar { it.uppercase() }} $bm"
        return bm
    }

    /**
     * Capped at 32 characters.
     */
    fun shortModel(): String = model().take(32)

    /**
     * Старый отпечаток — по ANDROID_ID и полям сборки.
     */
    fun legacyFingerprint(ctx: Context): String {
        val aid = try { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) } catch (_: Throwable) { null }
        // ВАЖНО: строка должна быть точь-в-точь как прежде (поля через |), иначе
        // хэш не совпадёт со старым.
        val raw = listOf(aid.orEmpty(), ctx.packageName, Build.BRAND, Build.MODEL, Build.DEVICE, Build.HARDWARE).joinToString("|")
        return sha256(raw).take(32)
    }

    /**
     * Основной устойчивый отпечаток (по «ключу устройства»). Кеш в prefs
     * используется, пока ключ доступен; иначе отпечаток пересчитывается.
     */
    fun fingerprint(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cached = prefs.getString(PREF_ID, "").orEmpty()
        // keyPair() also creates the key when it is missing. The cache is used only while a key
        // exists. Otherwise the id is recomputed and overwrites it.
        if (cached.isNotEmpty() && keyPair() != null) return cached
        val kp = keyPair()
        // Without a key, this marker stands in for the public key and proof() returns "". The id
        // then rests on hardware() alone.
        val keyState = if (kp == null) "нет-ключа" else hex(kp.public.encoded)
        // Отпечаток от аппаратного ключа + «сборки». ANDROID_ID сюда не входит.
        // Each ECDSA signature is randomized, so only whether the key signs goes into the hash:
        // the same key and hardware give the same id even when the stored value is lost.
        val raw = "key=${keyState}|proof=${if (proof(kp).isNotEmpty()) "ok" else ""}|hw=${hardware(ctx)}"
        // SHA-256 hex is 64 characters. Keeping 32 keeps the first 16 bytes.
        val fp = sha256(raw).take(32)
        prefs.edit().putString(PREF_ID, fp).apply()
        AppLog.add("device", "идентификатор железа: $fp | androidId: ${androidFingerprint(ctx)} | прежний: ${legacyFingerprint(ctx)} | ${describeKey()}")
        return fp
    }

    /**
     * Поля отпечатка для отправки на сервер.
     * device_id — основной hw-отпечаток, а в режиме "legacy" — прежний.
     */
    fun idFields(ctx: Context): Map<String, String> {
        val hw = fingerprint(ctx)
        val legacy = legacyFingerprint(ctx)
        val android = androidFingerprint(ctx)
        val mode = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PREF_MODE, "hw") ?: "hw"
        // Any stored mode other than "legacy" is treated as "hw".
        if (mode == "legacy") {
            // In legacy mode only device_id changes. The hw id is still sent as device_id_hw.
            return mapOf("device_id" to legacy, "device_id_hw" to hw, "device_id_android" to android, "device_id_legacy" to legacy)
        }
        return mapOf("device_id" to hw, "device_id_hw" to hw, "device_id_android" to android, "device_id_legacy" to legacy)
    }

    /**
     * Отпечаток по ANDROID_ID вместе с аппаратной строкой.
     */
    fun androidFingerprint(ctx: Context): String {
        val aid = try { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) } catch (_: Throwable) { null }
        // Отпечаток = android_id + аппаратная строка (та же, что в основном ключе).
        return sha256("android=${aid.orEmpty()}|hw=${hardware(ctx)}").take(32)
    }

    fun fingerprintForServer(ctx: Context): String {
        return idFields(ctx)["device_id"] ?: fingerprint(ctx)
    }

    /**
     * Однократное переключение на прежний отпечаток как основной device_id.
     */
    fun fallbackToLegacy(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Repeated calls do nothing. Nothing here sets the mode back to "hw".
        if (prefs.getString(PREF_MODE, "hw") == "legacy") return
        prefs.edit().putString(PREF_MODE, "legacy").apply()
        AppLog.add("device", "мягкий переход: сервер не принял новый идентификатор, отправляем прежний как основной, новый остаётся рядом (device_id_hw). Аккаунт не теряется.")
    }

    /** Сводка всех идентификаторов для отчёта. */
    fun describeIds(ctx: Context): String {
        val aid = try { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) } catch (_: Throwable) { null }.orEmpty()
        // Only the first 8 characters of ANDROID_ID go into the report, plus its length.
        val shortAid = if (aid.length > 8) aid.take(8) + "…" else aid
        return "ID ключа=${fingerprint(ctx)} | ID android=${androidFingerprint(ctx)} | прежний=${legacyFingerprint(ctx)} | ANDROID_ID=$shortAid (${aid.length} знаков) | ${describeKey()}"
    }

    /** Описание, что создано/прочитано в Android Keystore — для отчёта. */
    fun describeKey(): String {
        val kp = keyPair() ?: return "ключ=НЕТ (Keystore недоступен) подпись=нет"
        val hw = runCatching {
            val kf = KeyFactory.getInstance(kp.private.algorithm, "AndroidKeyStore")
            val info = kf.getKeySpec(kp.private, KeyInfo::class.java)
            // securityLevel is read from API 31. Older versions only report
            // isInsideSecureHardware.
            if (Build.VERSION.SDK_INT >= 31)
                "аппаратнаяЗащита=${info.securityLevel} strongBox=${info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX}"
            else
                "аппаратнаяЗащита=${info.isInsideSecureHardware}"
        }.getOrElse { "аппаратнаяЗащита=неизвестно (${it.javaClass.simpleName})" }
        // Shows the first 16 hex characters of the public key, which is 8 bytes.
        return "ключ=EC-P256 $hw подпись=${if (proof(kp).isNotEmpty()) "ok" else "нет"} ключПоСчёту=${hex(kp.public.encoded).take(16)}"
    }

    // ---- внутреннее ----

    private fun keyPair(): KeyPair? {
        val existing = runCatching {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // A missing entry, or one that is not a private-key entry, counts as no key.
            val entry = ks.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry ?: return@runCatching null
            KeyPair(entry.certificate.publicKey, entry.privateKey)
        }.getOrNull()
        // A failed read also leads here. Generation then reuses the same alias.
        return existing ?: generate()
    }

    private fun generate(): KeyPair? {
        // Сначала пробуем StrongBox, затем обычное хранилище.
        for (strongBox in listOf(true, false)) {
            val kp = runCatching {
                val g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                val spec = KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_SIGN
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                // setIsStrongBoxBacked exists from API 28. If StrongBox is refused, runCatching
                // yields null and the next pass tries plain storage.
                if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    spec.setIsStrongBoxBacked(true)
                }
                g.initialize(spec.build()); g.generateKeyPair()
            }.getOrNull()
            if (kp != null) {
                AppLog.add("device", "ключ устройства создан (${if (strongBox) "запрошен StrongBox" else "обычное хранилище"}): ${describeKey()}")
                return kp
            }
        }
        AppLog.add("device", "не удалось создать ключ в Keystore — работаем на аппаратных признаках")
        return null
    }

    private fun proof(kp: KeyPair?): String {
        kp ?: return ""
        return runCatching {
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initSign(kp.private); update(PROOF.toByteArray())
            }
            hex(sig.sign()).take(32)
        }.getOrDefault("")
    }

    private fun hardware(ctx: Context): String {
        return listOf(
            Build.FINGERPRINT, Build.BOARD, Build.HARDWARE, Build.DEVICE, Build.PRODUCT,
            Build.BOOTLOADER, Build.SUPPORTED_ABIS.joinToString(","),
            runCatching { Build.getSerial() }.getOrNull().orEmpty(),
            // The application's metrics, shorter side first: a rotation or a split-screen window
            // changes neither.
            ctx.applicationContext.resources.displayMetrics.let {
                "${minOf(it.widthPixels, it.heightPixels)}x${maxOf(it.widthPixels, it.heightPixels)}@${it.densityDpi}"
            }
        ).joinToString("|")
    }

    /**
     * A null array gives "".
     */
    private fun hex(b: ByteArray?): String = (b ?: ByteArray(0)).joinToString("") { "%02x".format(it) }
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
