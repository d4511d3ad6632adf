package net.elrenix.extensions

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import net.elrenix.core.util.IntentUtil

/**
 * Starts an activity using this Intent from a provided [Context].
 *
 * @param context the context to start the activity from.
 */
fun Intent.start(context: Context) = context.startActivity(this)

/**
 * Starts the activity represented by this [Class] from a [Fragment].
 *
 * @param fragment The fragment from which to start the Activity.
 */
fun Class<*>.start(fragment: Fragment) =
        fragment.startActivity(IntentUtil.createIntent(fragment.context, this))

fun Intent.startIntent(context: Context) = start(context)

@JvmName("startIntentOf")
fun startIntent(intent: Intent, context: Context) = intent.start(context)

fun startActivityFromFragment(activityClass: Class<*>, fragment: Fragment) = activityClass.start(fragment)
