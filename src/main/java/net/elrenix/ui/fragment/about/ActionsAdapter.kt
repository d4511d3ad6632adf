package net.elrenix.ui.fragment.about

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import net.elrenix.R

/** The action rows of the about screen: icon, title and (when given) summary. */
class ActionsAdapter(layoutRes: Int) : BaseQuickAdapter<AboutFragment.ActionItem, BaseViewHolder>(layoutRes) {
    override fun convert(holder: BaseViewHolder, item: AboutFragment.ActionItem) {
        holder.setImageResource(R.id.icon, item.iconRes)
        holder.setText(R.id.title, item.titleRes)
        holder.setGone(R.id.summary, item.summaryRes == null)
        item.summaryRes?.let { holder.setText(R.id.summary, it) }
    }
}
