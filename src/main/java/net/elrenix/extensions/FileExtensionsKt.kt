/*
 * Kotlin helpers for files. They list plain files recursively, build child paths, and trim paths
 * against external storage. They also offer chaining shortcuts, and the wrappers at the bottom
 * forward to these.
 */
package net.elrenix.extensions

import android.os.Environment
import java.io.File
import java.io.FileFilter

/**
 * Walks the tree depth first. The filter applies at every level to files and folders alike, so a
 * rejected folder is never entered, and folders never appear in the result.
 */
fun File.getAllFiles(filter: FileFilter = FileFilter { true }): ArrayList<File> {
    val files: ArrayList<File> = ArrayList()
    // File.listFiles() may return null
    val directoryFiles: Array<File> = listFiles(filter) ?: return files
    for (file in directoryFiles) {
        when {
            file.isFile -> files.add(file)
            file.isDirectory -> files.addAll(file.getAllFiles(filter))
        }
    }
    return files
}

/**
 * Returns false when list() gives null, as for a non-directory or an I/O error, and when the array
 * is empty.
 */
fun File.hasChildren(): Boolean = list() != null && list()!!.size > 0

/**
 * Returns the receiver whatever mkdirs() reports, so a failed or already-existing directory still
 * chains.
 */
val File.mkdirs: File
    get() = apply { mkdirs() }

inline val File.relativePath: String get() {
    val storage = Environment.getExternalStorageDirectory().absolutePath
    // With storage root R, R/a/b.txt becomes /a/b.txt. Paths outside storage come back absolute.
    return if (absolutePath.startsWith(storage)) {
        absolutePath.replace(storage, "")
    } else {
        absolutePath
    }
}

/**
 * Joins the parts as plain strings with the platform separator, so path may hold further segments.
 */
fun File.resolveChild(path: String): File = "${absolutePath}${File.separatorChar}$path".toFile()

fun List<File>.deleteAll() = forEach { it.delete() }

fun String.toFile(): File = File(this)

@JvmName("toFileOf")
fun toFile(path: String): File = File(path)

fun File.listFilesRecursive(): List<File> = getAllFiles()

fun File.ensureDirectory(): File = mkdirs

fun File.getStoragePath(): String = relativePath
