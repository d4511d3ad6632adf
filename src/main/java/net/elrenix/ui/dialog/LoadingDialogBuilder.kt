/*
 * Builds a dialog around a custom loading layout. Both setMessage overloads write into that
 * layout's message view instead of the standard dialog message.
 */
package net.elrenix.ui.dialog

import android.app.Activity
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.elrenix.R

class LoadingDialogBuilder(context: Activity) : MaterialAlertDialogBuilder(context) {

    private val messageView: TextView

    init {
        // The layout is inflated once per builder, so messageView exists before any setMessage
        // override can reach it.
        val view = context.layoutInflater.inflate(R.layout.dialog_load, null)
        setView(view)
        messageView = view.findViewById(R.id.message)
        view.findViewById<ContentLoadingProgressBar>(R.id.progressbar)
    }

    /**
     * Returns the builder itself so calls can still be chained.
     */
    override fun setMessage(messageId: Int): MaterialAlertDialogBuilder {
        messageView.setText(messageId)
        return this
    }

    override fun setMessage(message: CharSequence?): MaterialAlertDialogBuilder {
        messageView.text = message
        return this
    }
}
