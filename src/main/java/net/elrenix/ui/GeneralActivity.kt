/*
 * Hosts one fragment, chosen by the screen type in the launching intent, inside a layout that also
 * holds a progress bar. Hosted fragments reach that progress bar through ToolbarFragment. The
 * companion object builds and sends the launching intent.
 */
package net.elrenix.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import net.elrenix.BaseActivity
import net.elrenix.R

/**
 * 通常のActivity
 */
class GeneralActivity : BaseActivity() {

    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general)
        progressBar = findViewById(R.id.progressbar)

        // -1 is not a registered type, so an intent without this extra ends up with no fragment.
        val type = intent.getIntExtra(Key.general_type, -1)
        val fragment = FragmentRegistry.createFragment(type)
        val args = intent.extras

        // Every extra, the type key included, becomes the fragment's arguments; ReaderFragment
        // reads its title and content from them.
        if (args != null && fragment != null)
            fragment.arguments = args

        // A recreated activity gets its fragment back from the FragmentManager.
        if (fragment != null && savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(R.id.fragment_container_view, fragment).commit()
    }

    companion object {
        /** The entry points, for callers that write GeneralActivity.launcher.start(...). */
        val launcher get() = this

        fun start(context: Context, type: Int) = startWithExtras(context, type, null)

        @JvmStatic
        fun startWithExtras(context: Context, type: Int, args: Bundle?) {
            val intent = Intent()
            intent.putExtra(Key.general_type, type)
            intent.setClass(context, GeneralActivity::class.java)
            // Merged after the type is written, so a general_type key inside args replaces the
            // type passed in.
            if (args != null) intent.putExtras(args)
            context.startActivity(intent)
        }
    }
}
