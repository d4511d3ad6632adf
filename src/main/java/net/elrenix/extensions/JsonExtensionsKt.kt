package net.elrenix.extensions

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import net.elrenix.data.DataUtil

/**
 * Converts an arbitrary object to Json using Gson.
 *
 * @return the method receiver object as a Json string.
 */
fun Any.json(): String = Gson().toJson(this)

fun String.toMd5(): String = DataUtil.stringToMD5(this)

/**
 * A new Gson is built on every call, and malformed input throws JsonSyntaxException.
 */
fun <T> String.of(classOfT: Class<T>): T = Gson().fromJson(this, classOfT)

/**
 * This is true for every non-null string, including an empty one.
 */
inline val String?.isNotNull: Boolean get() = this != null

fun <T> String.fromJson(classOfT: Class<T>): T = of(classOfT)

@JvmName("fromJsonOf")
fun <T> fromJson(json: String, classOfT: Class<T>): T = json.of(classOfT)

fun Any.toJson(): String = json()

/** Indented, for files that people read. */
fun Any.toPrettyJson(): String = GsonBuilder().setPrettyPrinting().create().toJson(this)

@JvmName("isNotNullOf")
fun String?.isNotNull(): Boolean = isNotNull
