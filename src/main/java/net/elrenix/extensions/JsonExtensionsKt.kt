package net.elrenix.extensions

import com.google.gson.Gson
import net.elrenix.data.DataUtil

/**
 * Converts an arbitrary object to Json using Gson.
 *
 * @return the method receiver object as a Json string.
 */
fun Any.json(): String = Gson().toJson(this)

fun String.md5(): String = DataUtil.stringToMD5(this)

/**
 * A new Gson is built on every call, and malformed input throws JsonSyntaxException.
 */
fun <T> String.of(classOfT: Class<T>): T = Gson().fromJson(this, classOfT)

/**
 * This is true for every non-null string, including an empty one.
 */
inline val String?.isNotNull: Boolean get() = this != null
