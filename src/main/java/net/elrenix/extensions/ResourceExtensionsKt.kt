package net.elrenix.extensions

import android.app.Activity
import android.content.res.ColorStateList
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.Dimension
import androidx.annotation.Px
import com.androlua.LuaApplication
import net.elrenix.R
import net.elrenix.util.DensityUtil

inline val Activity.colorAccent: Int
    get() {
        @AttrRes val colorAttribute = R.attr.colorAccent
        val typedValue = TypedValue()
        val a = obtainStyledAttributes(typedValue.data, intArrayOf(colorAttribute))
        // The result is 0 when the attribute cannot be resolved.
        val color = a.getColor(0, 0)
        // The array goes back for reuse, so it must be recycled only after the colour is read.
        a.recycle()
        return color
    }

inline val @receiver:ColorInt Int.colorStateList: ColorStateList
    get() = ColorStateList.valueOf(this)

inline val @receiver:Dimension(unit = Dimension.DP) Int.dpToPx: Int
    /**
     * This uses the application instance, so no view or activity context is needed.
     */
    @Px get() = DensityUtil.dp2px(LuaApplication.getInstance(), this)
