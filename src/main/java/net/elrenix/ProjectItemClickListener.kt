/*
 * Turns a click on a directory in the file browser into a project import. It hands the setup's
 * activity, the browser dialog and the clicked file to importProject.
 */
package net.elrenix

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import hange.litefileloader.FileListItem
import hange.litefileloader.ui.listener.OnItemClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.elrenix.extensions.scopeWhileAttached

/**
 * 项目点击监听器
 */
internal class ProjectItemClickListener(private val setup: FileBrowserSetup) :
    OnItemClickListener {
    override fun onItemClick(
        adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
        view: View,
        item: FileListItem,
        position: Int,
    ) {
        // The coroutine starts on the main dispatcher in a scope taken from the activity's
        // floating button. importProject itself moves loading and copying onto Dispatchers.IO.
        setup.activity.mFloatingActionButton.scopeWhileAttached(
            Dispatchers.Main) {
            launch {
                importProject(setup.activity, setup.browser, item.getFile())
            }
        }
    }
}
