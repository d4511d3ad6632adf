/*
 * Gives colour ints a withAlpha call that hands off to ColorBlendUtil.adjustAlpha.
 */
package net.elrenix.extensions

import androidx.annotation.ColorInt
import net.elrenix.core.util.ColorBlendUtil

fun @receiver:ColorInt Int.withAlpha(alpha: Float): Int = ColorBlendUtil.adjustAlpha(this, alpha)
