/*
 * Base fragment for screens inside GeneralActivity. It takes the activity's toolbar as its action
 * bar and exposes that toolbar and the activity's progress bar to subclasses.
 */
package net.elrenix.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import net.elrenix.R

open class ToolbarFragment : Fragment() {

    /**
     * Casts the host, so any activity other than GeneralActivity throws here.
     */
    private val generalActivity get() = requireActivity() as GeneralActivity

    lateinit var mToolbar: Toolbar

    val toolbar: Toolbar get() = mToolbar

    val progressBar get() = generalActivity.progressBar

    fun setToolbarTitleRes(@StringRes title: Int) {
        mToolbar.setTitle(title)
    }

    fun setToolbarTitle(text: String) {
        mToolbar.title = text
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toolbar is looked up in the activity, so subclasses must call super.onViewCreated
        // before setting a title.
        mToolbar = requireActivity().findViewById(R.id.toolbar)
        generalActivity.setSupportActionBar(mToolbar)
    }
}
