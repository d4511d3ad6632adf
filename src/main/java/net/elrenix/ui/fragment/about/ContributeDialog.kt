/*
 * Wraps a CustomDialog that lists contributors by name, summary and an optional avatar, and opens
 * a contributor's link when its row is tapped. The constructor sets the title and icon once.
 * showContributors binds the list, attaches the adapter and shows the dialog, so it has to run
 * before a separate show() call for the dialog to have any content.
 */
package net.elrenix.ui.fragment.about

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import net.elrenix.R
import net.elrenix.extensions.isNotNull
import net.elrenix.extensions.setVisible
import net.elrenix.extensions.startIntent
import net.elrenix.ui.dialog.CustomDialog
import net.elrenix.util.CustomTabLauncher

class ContributeDialog(private val activity: Activity) {
    private val dialog = CustomDialog(activity)

    init {
        dialog.setTitle(R.string.label_contribute)
        dialog.setIcon(R.drawable.ic_local_florist_24)
    }

    fun showContributors(list: List<ContributeDataModel.DataBean>) {
        class Adapter : BaseQuickAdapter<ContributeDataModel.DataBean, BaseViewHolder>(R.layout.list_item_contribute) {
            override fun convert(holder: BaseViewHolder, item: ContributeDataModel.DataBean) {
                holder.setText(R.id.name, item.name)
                holder.setText(R.id.summary, item.summary)
                // The arrow hint appears only for rows whose url passes isNotNull, which marks
                // them as clickable.
                holder.setGone(R.id.arrow, !item.url.isNotNull())
                val avatarView = holder.getView<ImageView>(R.id.avatar)
                // Glide is asked to load only when an avatar url is present; otherwise the view is
                // hidden on the next line, so a recycled row does not keep an old image visible.
                if (item.avatar_url.isNotNull()) {
                    Glide.with(activity).load(item.avatar_url).into(avatarView)
                }
                avatarView.setVisible(item.avatar_url.isNotNull())
            }
        }
        val adapter = Adapter()
        // The click handler reads from the same list given to setList, so a position maps straight
        // to its contributor; a null url makes the tap do nothing.
        adapter.setOnItemClickListener { adapter, view, position ->
            val url = list[position].url
            if (url != null) {
                // Web links open in a custom tab, other schemes go to the system
                if (url.startsWith("http")) {
                    val launcher = CustomTabLauncher(activity)
                    launcher.setUrl(url)
                    launcher.launch()
                } else {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startIntent(intent, activity)
                }
            }
        }
        adapter.setList(list)

        dialog.setAdapter(adapter)
        dialog.show()
    }

    fun show() {
        dialog.show()
    }
}
