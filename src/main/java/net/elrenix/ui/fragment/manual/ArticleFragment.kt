/*
 * Lists the articles of one category and opens the one tapped. The category data is handed in
 * through setDataBean before the view is created and feeds the adapter in onViewCreated. A tap
 * looks up the same list by position and branches on the article's type. Markdown and untyped
 * articles go to ArticleDetailFragment through GeneralActivity. Lua and url articles first fetch
 * their content with an ArticleLoader, then open a script screen or a custom tab.
 */
package net.elrenix.ui.fragment.manual

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import org.apache.commons.io.FileUtils
import net.elrenix.R
import net.elrenix.extensions.start
import net.elrenix.core.util.CacheFileUtil
import net.elrenix.util.CustomTabLauncher
import net.elrenix.util.ToastUtil
import net.elrenix.ui.GeneralActivity
import net.elrenix.ui.FragmentRegistry
import net.elrenix.ui.fragment.manual.model.ArticleItemsModel

class ArticleFragment(layout: Int = R.layout.recycler_view) : Fragment(layout), OnItemClickListener {
    /**
     * Must be set before onViewCreated, which reads it once to fill the list.
     */
    private var dataBean: ArticleItemsModel.DataBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        val articleList = dataBean?.article
        val adapter = ArticleListAdapter(R.layout.list_item_simple_text)
        recyclerView.adapter = adapter
        // The adapter gets the same list that onItemClick indexes by position, so a tapped row
        // maps to its article.
        adapter.setList(articleList)
        adapter.setOnItemClickListener(this)
    }

    fun setDataBean(bean: ArticleItemsModel.DataBean) {
        dataBean = bean
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Returns without action when the data bean or its article list is null.
        val article = dataBean?.article?.get(position) ?: return

        // The type string picks the route. For example, "lua" fetches the content for the
        // article's id and runs it as a script, while any string not listed only gets a toast.
        when (article.type) {
            // Articles without a type are opened like markdown ones
            null -> openArticle(article)
            "md" -> openArticle(article)
            "lua" -> {
                // The content is fetched by the article's id, and the response text is the script
                // itself.
                val loader = ArticleLoader(requireContext())
                loader.setArticleId(article.id)
                loader.setListener(object : ArticleLoader.Listener {
                    override fun onContentLoaded(text: String) {
                        // The fetched script goes through a temp file because
                        // LuaDebugActivity.createIntent takes a file.
                        // Nothing opens once the list has been left.
                        val file = CacheFileUtil.getTempFile(activity ?: return)
                        // The whole script is written into the temp file before the intent is
                        // built from that file.
                        FileUtils.writeStringToFile(file, text)
                        val intent = LuaDebugActivity.createIntent(activity, file)
                        intent.start(requireActivity())
                    }

                    override fun onError(error: String) {
                        // Skipped when the fragment is detached, since context is null then.
                        ToastUtil.show(context ?: return, error)
                    }
                })
                loader.load()
            }
            "url" -> {
                val loader = ArticleLoader(requireContext())
                loader.setArticleId(article.id)
                loader.setListener(object : ArticleLoader.Listener {
                    override fun onContentLoaded(text: String) {
                        // For url articles the loaded content is the link itself, and it is opened
                        // only while an activity is attached.
                        val launcher = CustomTabLauncher(activity ?: return)
                        launcher.setLink(text)
                        launcher.open()
                    }

                    override fun onError(error: String) {
                        ToastUtil.show(context ?: return, error)
                    }
                })
                loader.load()
            }
            else -> {
                ToastUtil.show(R.string.toast_unsupported_type, requireContext())
            }
        }
    }

    /**
     * Sends the id and title to the detail screen, which GeneralActivity hosts under the manual
     * fragment type.
     */
    private fun openArticle(bean: ArticleItemsModel.DataBean.ArticleBean) {
        val arguments = ArticleDetailFragment.createArguments(bean.id, bean.title)
        GeneralActivity.startWithExtras(requireActivity(), FragmentRegistry.getTypeManual(), arguments)
    }
}
