package com.zensanor.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Отдаёт на чтение текстовые файлы диагностики из внешнего каталога приложения.
 * Разрешены только имена семейств diagnostics-… и diag-… с расширением .txt, без путей.
 */
class DiagFileProvider : ContentProvider() {

    companion object {
        const val SEGMENT = "diagfiles"
        /** Семейства имён, которые отдаёт провайдер. */
        private val ALLOWED_PREFIXES = listOf("diagnostics-", "diag-")

        /**
         * fileFor compares against this same string, so URIs built by uriFor always pass the
         * authority check.
         */
        fun authority(ctx: Context): String = ctx.packageName + ".diagfiles"

        /** content://-Uri для файла отчёта. */
        fun uriFor(ctx: Context, file: File): Uri =
            Uri.Builder().scheme("content").authority(authority(ctx)).appendPath(file.name).build()

        /** Файл по Uri — ТОЛЬКО свой каталог диагностики, эвристика диагностического имени, без обхода. */
        fun fileFor(ctx: Context, uri: Uri): File? {
            if (uri.authority != authority(ctx)) return null
            val name = uri.lastPathSegment ?: return null
            // Example: diag-1.txt passes every check. ../diag-1.txt and a/diag-1.txt are rejected
            // here, report.txt fails the prefix check and diag-1.log fails the suffix check.
            if (name.isBlank() || name.contains('/') || name.contains('\\') || name.contains("..")) return null
            if (name != File(name).name) return null   // лишь простое имя файла, без чужих путей
            if (!name.endsWith(".txt")) return null
            if (ALLOWED_PREFIXES.none { name.startsWith(it) }) return null
            // Returns null when external storage is unavailable.
            val dir = ctx.getExternalFilesDir(null) ?: return null
            val f = File(dir, name)
            // Returns null for a missing file or a directory, which openFile turns into
            // FileNotFoundException.
            return if (f.isFile) f else null
        }
    }

    /**
     * Nothing to set up; all the work happens per call in openFile.
     */
    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String = "text/plain"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than exactly "r" is refused, including "rw" and "rt".
        if (mode != "r") throw FileNotFoundException("провайдер отдаёт отчёт только на чтение: $mode")
        val ctx = context ?: throw FileNotFoundException("нет контекста приложения")
        val f = fileFor(ctx, uri) ?: throw FileNotFoundException("файл не разрешён к передаче: $uri")
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    // Провайдер только отдаёт файлы — остальное не поддержано.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int = 0
}
