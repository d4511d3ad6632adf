/*
 * Base class for the app's activities: on creation, each one registers itself with
 * ActivityCollector and ActivityStackManager, so it can later be found by class. It also adds a
 * helper that starts an activity by class for a result. Its toolbar setup gives every activity
 * except MainActivity the toolbar's title and an up arrow that finishes the activity.
 */
package net.elrenix

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import net.elrenix.common.ActivityCollector

open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityCollector.getInstance().addActivity(this)
        // Registration also hooks a lifecycle observer, so the activity leaves
        // ActivityStackManager's list when it is destroyed.
        ActivityStackManager.getInstance().registerActivity(this)
    }

    fun startActivityForClass(activityClass: Class<out Activity>?, requestCode: Int) {
        val intent = Intent()
        // activityClass must not be null; the !! throws NullPointerException otherwise.
        intent.setClass(this, activityClass!!)
        startActivityForResult(intent, requestCode)
    }

    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        if (this !is MainActivity) {
            // The cast throws if toolbar is null or its title is not a plain String.
            val toolbarTitle = toolbar?.title as String
            supportActionBar?.title = toolbarTitle
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            toolbar?.setNavigationOnClickListener {
                finish()
            }
        }
    }

    fun self() = this
}
