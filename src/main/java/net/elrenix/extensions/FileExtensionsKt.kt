package net.elrenix.extensions

import android.os.Environment
import java.io.File
import java.io.FileFilter

/**
 * The filter applies at every level, so a directory it rejects is never descended into.
 */
fun File.getAllFiles(filter: FileFilter = FileFilter { true }): ArrayList<File> {
    val files: ArrayList<File> = ArrayList()
    // File.listFiles() may return null
    val directoryFiles: Array<File> = listFiles(filter) ?: return files
    // Entries that are neither a file nor a directory are skipped.
    for (file in directoryFiles) {
        when {
            file.isFile -> files.add(file)
            file.isDirectory -> files.addAll(file.getAllFiles(filter))
        }
    }
    return files
}

inline val File.hasFile: Boolean get() = list() != null && list()!!.size > 1

/**
 * The mkdirs() result is ignored, and the same File is returned so calls can chain.
 */
val File.mkdirs: File
    get() = apply { mkdirs() }

inline val File.relativePath: String get() {
    val storage = Environment.getExternalStorageDirectory().absolutePath
    return if (absolutePath.startsWith(storage)) {
        // The storage prefix is removed and the leading separator is kept.
        absolutePath.replace(storage, "")
    } else {
        absolutePath
    }
}

/**
 * The parts are joined with the platform separator and the path is not normalised.
 */
fun File.next(path: String): File = "${absolutePath}${File.separatorChar}$path".toFile

inline fun List<File>.removes() = forEach { it.delete() }

inline val String.toFile: File get() = File(this)
