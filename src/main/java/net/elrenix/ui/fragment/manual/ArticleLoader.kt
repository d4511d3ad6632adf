/*
 * Fetches one article's content by id and reports the result to a listener. setArticleId and
 * setListener configure it, and load sends the request with the loader itself as callback.
 * onResponse or onError then turn the reply into a listener call: the content on a zero status
 * with content present, otherwise an error message.
 */
package net.elrenix.ui.fragment.manual

import android.content.Context
import com.google.gson.Gson
import okhttp3.Response
import net.elrenix.R
import net.elrenix.util.ApiRequest
import net.elrenix.ui.fragment.manual.model.ArticleDataModel

class ArticleLoader(private val context: Context) : ApiRequest.ResponseCallback {
    /**
     * Stays 0 if setArticleId is never called, and goes into the query string as is.
     */
    private var articleId: Int = 0
    /**
     * May be null, in which case results are dropped.
     */
    private var listener: Listener? = null
    /**
     * The id is read here when the URL is built, but the listener is read only when the reply
     * arrives.
     */
    fun load() {
        val request = ApiRequest(ApiRequest.RequestMode.NORMAL)
        request.setUrl("https://api.articles.example/api/article/list?id=$articleId")
        request.setCallback(this)
        request.execute()
    }

    fun setArticleId(id: Int) {
        articleId = id
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onResponse(response: Response, data: String) {
        try {
            val gson = Gson()
            // Parsing, the status check and the listener call all sit inside the try. So an
            // exception thrown by the listener's onContentLoaded is also reported through onError.
            val bean = gson.fromJson(data, ArticleDataModel::class.java)
            // A bad status or missing content is an error too, so that the caller stops waiting.
            if (bean.status != null && bean.status == 0 && bean.data != null && bean.data.content != null) {
                listener?.onContentLoaded(bean.data.content)
            } else {
                // For example, status 1, or status 0 with null content, gives the localized
                // load-failed text.
                listener?.onError(context.getString(R.string.toast_load_failed))
            }
        } catch (e: Exception) {
            listener?.onError(e.toString())
        }
    }

    override fun onError(error: String) {
        // Transport errors pass through unchanged.
        listener?.onError(error)
    }

    interface Listener {
        fun onContentLoaded(text: String)
        fun onError(error: String)
    }
}
