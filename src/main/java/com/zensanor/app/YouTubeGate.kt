package com.zensanor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Единая точка решения для YouTube: прошёл ли вход и есть ли у аккаунта активная
 * подписка (≥1 день).
 *
 * Блокируем только при явном признаке: нет токена, сессия устарела или ноль дней.
 *
 * Каждый шаг решения пишется в понятный лог через [AppLog] (экран «Логи»).
 */
object YouTubeGate {

    enum class State {
        /** Нет сохранённого токена => показать приглашение войти. */
        LOGGED_OUT,
        /** Сессия устарела — просим ПОВТОРНЫЙ вход. */
        SESSION_STALE,
        /** Вошёл, но дней YouTube = 0 => «Подписка закончилась». */
        NO_DAYS,
        /** Есть дни => пускаем YouTube. */
        OK,
    }

    data class Decision(val state: State, val daysLeft: Int = -1, val login: String = "")

    /** Откуда открыто действие (для «Логи»), например «главная». */
    @Volatile private var pendingFrom: String = "главная"
    fun from(where: String) { pendingFrom = where }
    fun fromWhere(): String = pendingFrom

    /** Короткие названия действий для сообщений в «Логи». */
    const val WHAT_YOUTUBE = "YouTube"
    const val WHAT_MUSIC = "музыка"

    /** Флаг диагностики: 1 — считать, что дней нет (см. [forced]). */
    const val PREF_FORCE_NO_DAYS = "yt_force_no_days"

    /**
     * Решение онлайн-гейта. Вызывать из ФОНОВОГО потока.
     *
     * @param what короткое название действия для «Логи»: «YouTube» или «музыка».
     *
     * Алгоритм:
     *  · нет токена  → LOGGED_OUT (в «Логи» — «вход не выполнен»);
     *  · есть токен  → зовём /me (при успешном ответе он же обновляет аккаунт):
     *      – сессия устарела  → SESSION_STALE («сессия устарела…»);
     *      – daysLeft ≥ 1     → OK (действие выполняем);
     *      – daysLeft ≤ 0     → NO_DAYS (экран «подписка истекла»).
     *  · дни неизвестны ни с сервера, ни из сохранённых → OK.
     */
    fun check(ctx: Context, what: String = WHAT_YOUTUBE): Decision {
        val yt = Account.token(ctx)
        val where = pendingFrom
        appLog(ctx, "гейт $what: открытие из «$where», вход=${yt.isNotBlank()}")
        if (yt.isBlank()) {
            appLog(ctx, "гейт $what: вход не выполнен — показываю приглашение войти")
            return Decision(State.LOGGED_OUT)
        }
        // Сохранённые дни — запасной путь, если сервер дней не сообщил.
        val cachedDays = savedDays(ctx)
        // /me проверяет сессию и заодно обновляет аккаунт.
        val answer = runCatching { Account.me(ctx) }.getOrNull()
        if (Account.isSessionStale(answer)) {
            appLog(ctx, "гейт $what: сессия устарела (401/unauthorized) — прошу войти заново")
            return Decision(State.SESSION_STALE, -1, savedValue(ctx, "login"))
        }
        if (answer != null && answer.optBoolean("ok", false)) Account.saveAccount(ctx, answer)

        // null — остаток дней неизвестен.
        val cached = choice(knowsDays(answer), daysOf(answer), cachedDays)
        val login = answer?.optString("login").orEmpty().ifBlank { savedValue(ctx, "login") }

        // Диагностика: принудительно считаем, что дней нет.
        if (forced(ctx)) {
            appLog(ctx, "гейт $what: включена диагностика «нет дней» (yt_force_no_days)")
            return Decision(State.NO_DAYS, 0, login)
        }
        if (cached == null) {
            // Сервер не сообщил остаток дней, и сохранённого значения нет — не блокируем.
            appLog(ctx, "гейт $what: сервер не сообщил остаток дней — не блокирую, открываю YouTube")
            return Decision(State.OK, -1, login)
        }
        saveDays(ctx, cached)
        val st = if (cached > 0) State.OK else State.NO_DAYS
        val result = if (st == State.OK) "открываю YouTube" else "показываю «подписка закончилась»"
        appLog(ctx, "гейт $what: дней осталось $cached → $result")
        return Decision(st, cached, login)
    }

    /**
     * Быстрая проверка с ТАЙМАУТОМ — для действий по кнопкам.
     *
     * Отличие от [check]: /me запускается в потоке и ждём его не дольше
     * [timeoutMs]. Успел ответить — решаем по ответу; не успел — по сохранённым
     * дням, а если их нет — OK.
     *
     * Вызывать из фонового потока.
     */
    fun checkCached(ctx: Context, timeoutMs: Long = 800L, what: String = WHAT_YOUTUBE): Decision {
        if (Account.token(ctx).isBlank()) return Decision(State.LOGGED_OUT)
        // Диагностику «нет дней» и локальный кэш читаем ДО сети.
        val forcedNoDays = forced(ctx)
        val cached = savedDays(ctx)
        // Сеть уходит в отдельный поток; ответ берём, только если он пришёл ДО дедлайна.
        var fresh: JSONObject? = null
        val done = CountDownLatch(1)
        Thread {
            fresh = runCatching { Account.me(ctx) }.getOrNull()
            done.countDown()
        }.start()
        runCatching { done.await(timeoutMs, TimeUnit.MILLISECONDS) }
        val answer = fresh
        if (Account.isSessionStale(answer)) {
            appLog(ctx, "гейт $what: сессия устарела (401/unauthorized) — прошу войти заново")
            return Decision(State.SESSION_STALE, -1, savedValue(ctx, "login"))
        }
        if (answer != null && answer.optBoolean("ok", false)) Account.saveAccount(ctx, answer)
        val login = answer?.optString("login").orEmpty().ifBlank { savedValue(ctx, "login") }
        if (forcedNoDays) return Decision(State.NO_DAYS, 0, login)
        val days = choice(knowsDays(answer), daysOf(answer), cached)
        if (days != null) {
            saveDays(ctx, days)
            return Decision(if (days > 0) State.OK else State.NO_DAYS, days, login)
        }
        return Decision(State.OK, -1, login)
    }

    /** Сохранённые дни; если их нет — из данных кабинета. -1 = неизвестно. */
    private fun savedDays(ctx: Context): Int {
        val prefs = ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE)
        if (prefs.contains("yt_days_left")) return prefs.getInt("yt_days_left", -1)
        return daysOf(data(ctx))
    }

    /** Флаг диагностики: пометить подписку «неактивной». */
    private fun forced(ctx: Context): Boolean =
        ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE).getInt(PREF_FORCE_NO_DAYS, 0) == 1

    private fun data(ctx: Context): JSONObject? =
        runCatching { JSONObject(Secure.get(ctx, "cabinet_data") ?: "{}") }.getOrNull()

    private fun savedValue(ctx: Context, key: String): String = data(ctx)?.optString(key).orEmpty()

    /** Дни из ответа: явный 'yt_days_left', иначе 'yt_until' (секунды Unix). -1 = неизвестно. */
    internal fun daysOf(answer: JSONObject?): Int {
        if (answer == null) return -1
        val d = answer.optInt("yt_days_left", Int.MIN_VALUE)
        if (d != Int.MIN_VALUE) return maxOf(d, 0)
        val until = answer.optLong("yt_until", 0L)
        if (until > 0L) return maxOf(((until - System.currentTimeMillis() / 1000L) / 86400L).toInt(), 0)
        return -1
    }

    private fun knowsDays(answer: JSONObject?): Boolean {
        if (answer == null) return false
        if (answer.has("yt_days_left")) return true
        return answer.optLong("yt_until", 0L) > 0L
    }

    /** Последнее локальное значение — только как запасной путь, если сервер дней не сообщил. */
    private fun choice(knows: Boolean, fresh: Int, cached: Int): Int? =
        if (knows) fresh else if (cached >= 0) cached else null

    fun saveDays(ctx: Context, d: Int) {
        ctx.getSharedPreferences("zensanor", Context.MODE_PRIVATE).edit()
            .putInt("yt_days_left", d)
            .putLong("yt_days_ts", System.currentTimeMillis())
            .apply()
    }

    fun days(ctx: Context): Int = savedDays(ctx)

    /**
     * Открыть YouTube из кнопки/ссылки так, чтобы не оставлять старый экран без
     * ответа. Быстрая проверка ждёт сеть до 2.5 сек, затем открываем YouTube либо
     * показываем нужное состояние.
     *
     * @param where короткое название источника для «Логи».
     */
    fun openFrom(activity: Activity, where: String) {
        from(where)
        val busy = YouTubeBusy.show(activity, "Открываем YouTube…")
        appLog(activity, "гейт YouTube: нажато «Смотреть YouTube» из «$where» — показываю реакцию сразу")
        Thread {
            val decision = runCatching { checkCached(activity, 2500L) }.getOrNull()
            val state = stateOf(decision)
            activity.runOnUiThread {
                busy?.finish()
                appLog(activity, "гейт YouTube: решение $state — перехожу на экран")
                when (state) {
                    State.OK -> {
                        MainActivity.allowOnce()
                        activity.startActivity(
                            Intent(activity, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                        )
                    }
                    State.LOGGED_OUT, State.NO_DAYS, State.SESSION_STALE -> openScreen(activity, decision, "youtube")
                }
            }
        }.start()
    }

    /**
     * Онлайн-проверка для «Скачать музыку»:
     * 1) быстрый /me с ТАЙМАУТОМ ([checkCached], до 2.5 сек);
     * 2) подписка активна → вызываем [onAllowed];
     * 3) дней нет/вход не выполнен/сессия устарела → показываем экран решения.
     */
    fun gateMusic(activity: Activity, where: String, onAllowed: () -> Unit) {
        from(where)
        appLog(activity, "гейт музыка: нажато «СКАЧАТЬ МУЗЫКУ» из «$where» — проверяю подписку")
        Thread {
            val decision = runCatching { checkCached(activity, 2500L, WHAT_MUSIC) }.getOrNull()
            val s = stateOf(decision)
            activity.runOnUiThread {
                if (s == State.OK) {
                    appLog(activity, "гейт музыка: подписка активна — запускаю скачивание")
                    onAllowed()
                } else {
                    val result = when (s) {
                        State.LOGGED_OUT -> "нет входа"
                        State.SESSION_STALE -> "сессия устарела, нужен повторный вход"
                        else -> "подписка закончилась"
                    }
                    appLog(activity, "гейт музыка: скачивание НЕ запускаю — $result")
                    openScreen(activity, decision, "music")
                }
            }
        }.start()
    }

    /**
     * Быстрый локальный фильтр без сети: блокируем, если нет токена, сохранённая
     * сессия устарела или сохранено 0 дней.
     */
    fun musicBlocked(ctx: Context): Boolean {
        if (Account.token(ctx).isBlank()) return true
        if (Account.isSessionStaleSaved(ctx)) return true
        return savedDays(ctx) == 0
    }

    /** Открыть экран решения гейта. */
    fun openScreen(activity: Activity, decision: Decision?, purpose: String) {
        activity.startActivity(
            Intent(activity, YouTubeGateScreen::class.java)
                .putExtra("yt_gate_state", stateOf(decision).name)
                .putExtra("yt_gate_days", decision?.daysLeft ?: -1)
                .putExtra("yt_gate_login", decision?.login.orEmpty())
                .putExtra("yt_gate_purpose", purpose),
        )
    }

    fun stateOf(decision: Decision?): State = decision?.state ?: State.OK

    /** Разовый пропуск через [MainActivity.allowOnce] после того, как гейт пустил YouTube. */
    fun allowOnceFromScreen() {
        MainActivity.allowOnce()
    }

    /** Записать шаг в «Логи»; ошибки записи игнорируются. */
    private fun appLog(ctx: Context, text: String) {
        runCatching { AppLog.add("youtube", text) }
    }
}
