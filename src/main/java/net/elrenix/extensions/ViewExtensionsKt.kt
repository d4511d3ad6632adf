package net.elrenix.extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * The layout is taken from two levels up, so any other nesting throws ClassCastException.
 */
inline val TextInputEditText.inputLayout: TextInputLayout
    get() = parent.parent as TextInputLayout

/**
 * Sets the bottom padding for the given view.
 *
 * @param paddingBottom the bottom padding for the view.
 * @see View.setPadding
 */
fun View.padBottom(paddingBottom: Int) = setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

/**
 * Sets the top padding for the given view.
 *
 * @param paddingTop the top padding for the view.
 * @see View.setPadding
 */
fun View.padTop(paddingTop: Int) = setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

/**
 * Returns a bitmap representation of this View.
 * @return bitmap representation of this view.
 */
inline fun View.toBitmap(): Bitmap {
    // createBitmap throws IllegalArgumentException for a width or height of 0, so the view must
    // already be laid out.
    val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val c = Canvas(b)
    // Undoing the scroll offset draws the currently visible content at the bitmap's origin.
    c.translate(-scrollX.toFloat(), -scrollY.toFloat())
    draw(c)
    return b
}

fun View.visible(isVisible: Boolean) {
    // GONE is used rather than INVISIBLE, so a hidden view takes no layout space.
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

fun View.setPaddingTop(paddingTop: Int) = padTop(paddingTop)

fun View.setPaddingBottom(paddingBottom: Int) = padBottom(paddingBottom)

fun View.setVisible(isVisible: Boolean) = visible(isVisible)
