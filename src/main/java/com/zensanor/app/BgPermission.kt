/*
 * Walks the user through exempting the app from battery optimization so the VPN is not put to
 * sleep. ask returns early if the app is already exempt or if the last prompt was under six hours
 * ago. Otherwise it stores the current time in SharedPreferences and shows a dialog whose steps
 * depend on Build.MANUFACTURER. The positive button tries openVendorSettings and then falls back
 * to openAppSettings. The neutral button checks isExempt again and, if the app is still not
 * exempt, calls ask again with force set.
 */
package com.zensanor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast

/**
 * Управление фоновой работой: разрешение ignore battery optimizations + переход
 * в нативные экраны выключения оптимизации энергосбережения.
 *
 * Диалог показывается, пока разрешения нет, не чаще раза в 6 часов (если не force).
 */
object BgPermission {

    private const val PREFS = "zensanor"
    private const val KEY_LAST_ASK = "bg_ask_ts"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, compared against the difference between two
     * System.currentTimeMillis() readings.
     */
    private const val ASK_COOLDOWN_MS = 6L * 60 * 60 * 1000

    /** Уже дано разрешение на ignore battery optimizations? При ошибке считаем, что да. */
    fun isExempt(ctx: Context): Boolean = try {
        // Any throwable from the service lookup, the cast or the query yields true, so ask shows
        // nothing when the state cannot be read.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isIgnoringBatteryOptimizations(ctx.packageName)
    } catch (e: Throwable) { true }

    /** Показывает диалог с инструкцией. Не чаще раза в 6 часов, если не force. */
    fun ask(activity: Activity, force: Boolean = false) {
        if (isExempt(activity)) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no stored value the default is 0, so now minus 0 is far above the cooldown and the
        // first call always proceeds.
        val last = prefs.getLong(KEY_LAST_ASK, 0)
        // Example: if the last prompt was at time t, a call at t + 5 h returns here and a call at
        // t + 6 h goes on. force skips only this check, not the exemption check above.
        if (!force && System.currentTimeMillis() - last < ASK_COOLDOWN_MS) return
        // The timestamp is written before the dialog is built, so a dialog that fails to show in
        // the try block below still starts a new six-hour cooldown.
        prefs.edit().putLong(KEY_LAST_ASK, System.currentTimeMillis()).apply()

        // stepsFor lowercases this value and compares it exactly, so any brand not listed gets the
        // two generic steps.
        val vendor = Build.MANUFACTURER
        val steps = stepsFor(vendor)

        // Any error while building or showing the dialog is swallowed, and the user sees nothing.
        try {
            AlertDialog.Builder(activity)
                .setTitle("Чтобы VPN не отключался")
                .setMessage(
                    "Телефон усыпляет приложение — из-за этого рвётся VPN, долго грузятся страницы и встаёт видео.\n\n" +
                    "Что нужно сделать:\n$steps\n" +
                    "Если экран настроек не открылся сам — откройте его вручную: Настройки → Батарея → Запуск приложений → RM Tube → «Вручную» и включите все переключатели."
                )
                .setPositiveButton("ОТКРЫТЬ НАСТРОЙКИ") { _, _ ->
                    if (!openVendorSettings(activity)) openAppSettings(activity)
                }
                .setNeutralButton("ПРОВЕРИТЬ") { _, _ ->
                    if (isExempt(activity)) {
                        Toast.makeText(activity, "Готово: теперь приложение не усыпляется", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(activity, "Пока не разрешено — повторите шаги из списка", Toast.LENGTH_LONG).show()
                        ask(activity, force = true)
                    }
                }
                .setNegativeButton("Позже", null)
                .show()
        } catch (e: Throwable) { /* ошибки показа игнорируем */ }
    }

    /** Пошаговая инструкция под конкретного производителя — по-русски. */
    private fun stepsFor(manufacturer: String): String = when (manufacturer.lowercase()) {
        "xiaomi", "redmi", "poco" -> "1) Автозапуск — включить\n2) Экономия батареи → «Без ограничений»\n3) В списке недавних приложений закрепить (замочек)\n"
        "huawei", "honor" -> "1) Запуск приложений → «Управлять вручную»: все три пункта включить\n2) Батарея → «Не ограничивать»\n"
        "oneplus" -> "1) Автозапуск приложений — включить\n2) Экономия энергии → «Разрешить работу в фоне»\n"
        "oppo", "realme" -> "1) Автозапуск приложений — включить\n2) Экономия энергии → «Разрешить работу в фоне»\n"
        "vivo", "iqoo" -> "1) Автозапуск — включить\n2) Фоновые приложения → «Разрешить»\n"
        "samsung" -> "1) Батарея → «Без ограничений»\n2) Уход за устройством → Батарея → Ограничения в фоне → убрать приложение из списка\n"
        "tecno", "itel", "infinix", "transsion" -> "1) Автозапуск — включить\n2) Дополнительный запуск — включить\n3) Работа в фоне — включить\n4) В диспетчере приложений (Phone Master) снять галочку «Экономия энергии»\n"
        else -> "1) Разрешить работу в фоне\n2) Снять экономию батареи для приложения\n"
    }

    /**
     * Открывает прямо нужный экран OEM, где юзер вручную включает автозапуск.
     * Список activity-компонентов перебирает по одному, первый открывшийся — наш.
     * Возвращает false если ничего не открылось (тогда — fallback на App Info).
     */
    fun openVendorSettings(ctx: Context): Boolean {
        // Each entry is "package/class". The list is tried in order and the first component that
        // starts wins, so on every device the Transsion entries are attempted before the other
        // vendors.
        val candidates = listOf(
            // Transsion (Tecno / Itel / Infinix)
            "com.transsion.phonemaster/com.transsion.phonemaster.ui.powerkeeper.PowerKeeperActivity",
            "com.transsion.phonemaster/com.transsion.phonemaster.ui.phonemaster.PhoneMasterActivity",
            "com.transsion.phonemaster/.ui.powerkeeper.PowerKeeperActivity",
            "com.mediatek.duraspeed/com.mediatek.duraspeed.activity.ApplicationActivity",
            // Xiaomi / Redmi / Poco
            "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
            // Huawei / Honor
            "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager/com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
            // Samsung
            "com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity",
            "com.samsung.android.sm/com.samsung.android.sm.ui.battery.BatteryActivity",
            // OPPO / Realme / ColorOS
            "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity",
            // OnePlus
            "com.oneplus.security/com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
            // Vivo / iQOO
            "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
            // Meizu
            "com.meizu.safe/com.meizu.safe.permission.SmartBGActivity",
            // Asus
            "com.asus.mobilemanager/com.asus.mobilemanager.powersaver.PowerSaverSettings",
            // Letv
            "com.letv.android.letvsafe/com.letv.android.letvsafe.AutobootManageActivity",
            // Nokia / Evenwell
            "com.evenwell.powersaving.g3/com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"
        )
        // A component missing from this device makes startActivity throw. The catch then moves on
        // to the next candidate.
        for (cls in candidates) {
            val parts = cls.split("/")
            // Entries that do not split into exactly two parts are skipped and never launched.
            if (parts.size != 2) continue
            try {
                val i = Intent().setComponent(ComponentName(parts[0], parts[1]))
                // FLAG_ACTIVITY_NEW_TASK lets this work when ctx is not an Activity. The same flag
                // is added in the stock fallbacks below.
                ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (e: Throwable) { /* пробуем следующий */ }
        }
        // Стоковые экраны: ignore battery optimizations, затем App Info.
        val showIgnore = listOf(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + ctx.packageName))
        )
        // The stock screens are tried in order: first the system battery-optimization list, then
        // this app's details page. The first one that launches returns true.
        for (i in showIgnore) {
            try {
                ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (e: Throwable) {}
        }
        // false is returned only after every vendor and stock intent has failed. The caller then
        // runs openAppSettings, which tries the app-details intent one more time.
        return false
    }

    /**
     * Opens this app's system details page. A launch failure is silently ignored, so the positive
     * button may do nothing visible.
     */
    private fun openAppSettings(ctx: Context) {
        try {
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + ctx.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Throwable) {}
    }
}
