/*
 * Keeps a process-wide list of live BaseActivity instances so other code can find an open activity
 * by its class. registerActivity adds an activity and attaches a lifecycle observer that removes
 * it on ON_DESTROY, so the list holds only activities that are not yet destroyed. findActivity
 * scans that list in registration order.
 */
package net.elrenix

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.gson.internal.Primitives

class ActivityStackManager private constructor() {
    companion object {
        private var instance: ActivityStackManager? = null

        /**
         * Creates the single instance on the first call; every later call returns that same
         * object.
         */
        fun getInstance(): ActivityStackManager {
            if (instance == null) {
                instance = ActivityStackManager()
            }
            return instance as ActivityStackManager
        }
    }

    private val activities = arrayListOf<BaseActivity>()

    // Activities are matched by simple class name, not by class identity
    fun <T> findActivity(javaClass: Class<T>): T? {
        for (activity in getInstance().activities) {
            if (activity::class.java.simpleName == javaClass.simpleName) {
                // Returns the first activity whose simple name matches, cast to T; if a class from
                // another package with the same simple name matches first, the cast throws
                // ClassCastException.
                return Primitives.wrap(javaClass).cast(activity)
            }
        }
        return null
    }

    fun registerActivity(activity: BaseActivity) {
        activities += activity
        activity.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Dropping the entry on destroy means findActivity never returns a destroyed
                // activity.
                if (event == Lifecycle.Event.ON_DESTROY) {
                    activities -= activity
                }
            }
        })
    }
}
