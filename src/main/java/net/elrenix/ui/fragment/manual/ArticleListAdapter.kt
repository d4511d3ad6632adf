/*
 * BaseQuickAdapter inflates the given layout for each row and calls convert with its ArticleBean.
 * Only the title goes into R.id.text; id and type are not read here.
 */
package net.elrenix.ui.fragment.manual

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import net.elrenix.R
import net.elrenix.ui.fragment.manual.model.ArticleItemsModel

/** A category's articles, one title a row. */
class ArticleListAdapter(layout: Int) :
    BaseQuickAdapter<ArticleItemsModel.DataBean.ArticleBean, BaseViewHolder>(layout) {

    override fun convert(holder: BaseViewHolder, item: ArticleItemsModel.DataBean.ArticleBean) {
        holder.setText(R.id.text, item.title)
    }
}
