package net.elrenix.extensions

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * Creates, and automatically manages a CoroutineScope tied to the lifecycle of this View. This is
 * useful as it allows us to stop coroutines as soon as the enclosing view is detached.
 *
 * <strong>Example Usage</strong>:
 * ```
 * override fun onCreateView(...): View? {
 *   myView.scopeWhileAttached(Dispatchers.Main) {
 *      launch {
 *        // Do something asynchronously.
 *      }
 *   }
 * }
 * ```
 *
 * @param context the context the scope is built from.
 * @param exec block run with the view-bound scope as receiver.
 */
inline fun View.scopeWhileAttached(context: CoroutineContext, crossinline exec: CoroutineScope.() -> Unit) {
    // This is a child of any Job in the context, so cancelling that parent also cancels this
    // scope.
    val job = Job(context[Job]) // cancelled when the view is detached
    // The listener is never removed, and once the job is cancelled a later reattach does not
    // restart it.
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit

        override fun onViewDetachedFromWindow(v: View) = job.cancel()
    })
    // exec runs at once on the calling thread, whether or not the view is attached yet.
    CoroutineScope(context + job).exec()
}
