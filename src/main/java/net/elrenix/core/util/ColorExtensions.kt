package net.elrenix.core.util

import androidx.annotation.ColorInt

/** The colour at the given alpha (0..1). */
@ColorInt
fun @receiver:ColorInt Int.blend(alpha: Float): Int = ColorBlendUtil.adjustAlpha(this, alpha)
