/*
 * Small UI helpers: host activity casting, default SharedPreferences, compact HTML parsing, a
 * dialog's message view, lookups for resource colours and strings, and styling for a
 * CustomDialog's negative button. The colour lookups chain: a resource id resolves through
 * ContextCompat before withAlpha adjusts it. Top-level and @JvmName variants forward to the
 * extension forms.
 */
package net.elrenix.extensions

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.text.Spanned
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import net.elrenix.R
import net.elrenix.ui.dialog.CustomDialog

fun Fragment.appActivity(): AppCompatActivity {
    // requireActivity throws if the fragment is not attached, and the cast throws
    // ClassCastException if the host is not an AppCompatActivity.
    return requireActivity() as AppCompatActivity
}

val Context.defaultPreferences: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(this)

inline val String.htmlSpanned: Spanned
    get() = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)

/**
 * Null when the dialog holds no view with the platform message id.
 */
inline val AlertDialog.messageTextView: TextView?
    get() = findViewById<TextView>(android.R.id.message)

fun @receiver:ColorRes Int.getColorFromRes(context: Context): Int = ContextCompat.getColor(context, this)

fun @receiver:StringRes Int.getStringFromRes(context: Context): String = context.getString(this)

/**
 * The button is set with a null listener, then the given listener is attached to the button
 * directly. It is called with this dialog and BUTTON_NEGATIVE, the usual callback arguments. Text
 * and background both take the resolved lightRed colour, passed through withAlpha with 0.8 and
 * 0.05.
 */
fun CustomDialog.setUndesirableButton(@StringRes stringRes: Int, listener: DialogInterface.OnClickListener) {
    setNegativeButton(stringRes, null)
    negativeButton.setOnClickListener { listener.onClick(this, DialogInterface.BUTTON_NEGATIVE) }
    negativeButton.setTextColor(R.color.lightRed.getColorFromRes(context).withAlpha(0.8f))
    negativeButton.background.setTint(R.color.lightRed.getColorFromRes(context).withAlpha(0.05f))
}

fun Fragment.asAppCompatActivity(): AppCompatActivity = appActivity()

@JvmName("defaultPreferencesOf")
fun Context.getDefaultPreferences(): SharedPreferences = defaultPreferences

fun String.toHtmlSpanned(): Spanned = htmlSpanned

@JvmName("messageTextViewOf")
fun AlertDialog.getMessageTextView(): TextView? = messageTextView

@JvmName("colorFromRes")
fun getColorFromRes(@ColorRes res: Int, context: Context): Int = res.getColorFromRes(context)

@JvmName("stringFromRes")
fun getStringFromRes(@StringRes res: Int, context: Context): String = res.getStringFromRes(context)
