/*
 * Shows the manual as one tab per article category, each tab a list page. onCreate wires the
 * toolbar, progress bar and pager, whose adapter is built over the fragments list, then requests
 * the category table. onResponse parses the reply. On success, showArticles appends one page per
 * category and builds the tab indicator from the category titles. Any failure hides the indicator
 * and shows a toast. The progress bar is hidden on every reply path.
 */
package net.elrenix.ui.fragment.manual

import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import okhttp3.Response
import net.elrenix.BaseActivity
import net.elrenix.R
import net.elrenix.extensions.setVisible
import net.elrenix.core.ui.indicator.IndicatorController
import net.elrenix.core.util.blend
import net.elrenix.ui.adapter.FragmentListAdapter
import net.elrenix.util.ApiRequest
import net.elrenix.util.ToastUtil
import net.elrenix.ui.fragment.manual.model.ArticleItemsModel
import net.lucode.hackware.magicindicator.MagicIndicator

class ManualActivity : BaseActivity(), ApiRequest.ResponseCallback {
    private var adapter: FragmentListAdapter? = null
    private lateinit var progressBar: ProgressBar
    private lateinit var indicator: MagicIndicator
    private lateinit var viewPager: ViewPager2
    /**
     * Passed to the pager adapter and only appended to, by showArticles.
     */
    private val fragments = ArrayList<Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manual)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        progressBar = findViewById(R.id.progressbar)
        progressBar.setVisible(true)

        indicator = findViewById(R.id.indicator)
        viewPager = findViewById(R.id.view_pager)
        viewPager.isUserInputEnabled = true
        // Built over the still empty fragments list, before the request is sent.
        adapter = FragmentListAdapter(this, fragments)
        viewPager.adapter = adapter

        // Runs last, after the pager and adapter exist, since the reply fills them.
        loadArticles()
    }

    private fun createFragment(bean: ArticleItemsModel.DataBean): Fragment {
        // Each page gets its category before it is added, because ArticleFragment reads that data
        // when its view is created.
        val fragment = ArticleFragment(R.layout.recycler_view)
        fragment.setDataBean(bean)
        return fragment
    }

    private fun loadArticles() {
        val request = ApiRequest(ApiRequest.RequestMode.NORMAL)
        request.setUrl("https://api.articles.example/api/article/list_table")
        request.setCallback(this)
        request.execute()
    }

    private fun showArticles(tableList: List<ArticleItemsModel.DataBean>) {
        val viewTitleList = ArrayList<String>()

        for (bean in tableList) {
            viewTitleList.add(bean.categoryTitle)
            fragments.add(createFragment(bean))
            // indexOf gives the position just appended, for example 0, 1 and 2 for three distinct
            // categories.
            adapter?.notifyItemInserted(tableList.indexOf(bean))
        }

        // Titles were collected in the same order as the fragments, so tab i names page i.
        setupIndicator(viewTitleList)
    }

    private fun setupIndicator(viewTitleList: List<String>) {
        val titles = viewTitleList.toTypedArray()
        val controller = IndicatorController(this, viewPager, titles, 3)
        val color = ContextCompat.getColor(this, R.color.indicatorTitleColor)
        controller.setSelectedTitleColor(color)
        controller.setNormalTitleColor(color.blend(0.7F))
        // The indicator uses the title color at alpha 25 out of 255, giving a faint highlight.
        controller.setIndicatorColors(mutableListOf(ColorUtils.setAlphaComponent(color, 25)))
        controller.attachTo(indicator)
        // The pager is bound after the controller is attached, so the tabs follow page swipes.
        IndicatorController.bindViewPager(viewPager, indicator)
    }

    /** Nothing to page through: the tab strip goes. */
    private fun onLoadFailed() {
        // indicator is assigned in onCreate, so this relies on a reply arriving only after
        // onCreate has run.
        indicator.setVisible(false)
    }

    override fun onError(error: String) {
        ToastUtil.show(this, error)
        onLoadFailed()
        // The progress bar is hidden on the UI thread.
        runOnUiThread { progressBar.setVisible(false) }
    }

    override fun onResponse(response: Response, data: String) {
        // Hidden first, so the bar goes away whatever the parse outcome.
        progressBar.setVisible(false)

        try {
            val gson = Gson()
            val itemsModel = gson.fromJson(data, ArticleItemsModel::class.java)

            // Success needs status 0 and a non-empty data list. For example, status 0 with an
            // empty list falls through to the failure path.
            if (itemsModel.status != null && itemsModel.status == 0) {
                if (itemsModel.data != null && !itemsModel.data.isEmpty()) {
                    showArticles(itemsModel.data)
                    return
                }
            }

            // The server's msg is shown when present, otherwise a fixed text.
            if (itemsModel.msg != null) {
                onLoadFailed()
                ToastUtil.show(this, itemsModel.msg)
            } else {
                onLoadFailed()
                ToastUtil.show(this, "load error")
            }
        } catch (e: Exception) {
            // Malformed JSON ends here. So does an empty body, because Gson returns null and
            // reading status then throws. The exception text is shown.
            onLoadFailed()
            // The same failure handling as a bad status: the tab strip hides and the exception's
            // string is toasted.
            ToastUtil.show(this, e.toString())
        }
    }
}
