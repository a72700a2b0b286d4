package com.zensanor.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Форматы времени для строк интерфейса. */
object Fmt {
    /** Секунды Unix → «дд.ММ.гггг ЧЧ:мм»; «—», если времени нет. */
    fun minute(epochSec: Long): String {
        if (epochSec <= 0) return "—"
        return try {
            SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(epochSec * 1000))
        } catch (_: Throwable) { "—" }
    }
}
