/*
 * Shows the saved snapshots of one file's local history as a list, loading the named Model from
 * ModelStore when the view is created. Tapping a row writes that snapshot's text to a cache file
 * and opens it in TextEditorActivity. Swiping a row removes it right away from both model.list and
 * the adapter and shows a snackbar. The snackbar's undo action and its dismiss callback share one
 * Boolean flag, so the removal is saved through ModelStore only when the snackbar closes without
 * undo. Dragging is enabled but does nothing.
 */
package net.elrenix.editor.ui.fragment

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.chad.library.adapter.base.listener.OnItemSwipeListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import net.elrenix.R
import net.elrenix.core.util.CacheFileUtil
import net.elrenix.data.Model
import net.elrenix.data.ModelStore
import net.elrenix.editor.ui.fragment.viewedit.webco.TextEditorActivity
import net.elrenix.extensions.startIntent
import net.elrenix.util.RecyclerUtils
import net.elrenix.project.ProjectConfig
import net.elrenix.ui.ToolbarFragment
import org.apache.commons.io.FileUtils

/**
 * 本地修改历史
 */
class LocalHistoryFragment : ToolbarFragment() {

    /**
     * Key for ModelStore.loadModel, taken from the fragment arguments in onCreate so it is set
     * before onViewCreated reads it.
     */
    private var historyName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        historyName = arguments?.getString("local_history_name_key").toString()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.recycler_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setToolbarTitleRes(R.string.title_local_history)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())

        //load data
        if (!TextUtils.isEmpty(historyName)) {
            // Reached only with a non-empty history name; otherwise no adapter or swipe handling
            // is attached and the list stays empty.
            val modelStore = ModelStore()
            val model: Model? = modelStore.loadModel(historyName)

            // Cuts the project directory path out of the file path, so "/p/proj/src/a.lua" with
            // project "/p/proj" becomes "/src/a.lua".
            toolbar.subtitle = model?.file?.replace(ProjectConfig.getProjectDir().absolutePath, "")

            // Sorted in place before binding, because the click and swipe handlers index
            // model.list by adapter position and need both in the same order.
            model?.list?.sort()
            val adapter = HistoryAdapter(R.layout.list_item_project_code_cache)
            adapter.setList(model?.list)

            adapter.setOnItemClickListener { _, _, position ->
                model?.run {
                    // Valid only while model.list and the adapter data stay in step, which the
                    // swipe and undo handlers keep.
                    val snapshot = list[position]
                    val file = CacheFileUtil.getCacheFile(requireContext())

                    // Throws if the snapshot has null data.
                    FileUtils.writeStringToFile(file, snapshot.data!!, Charsets.UTF_8)
                    val intent = TextEditorActivity.newEditableIntent(requireContext(), file, false)
                    intent.startIntent(requireActivity())
                }
            }

            recyclerView.adapter = adapter

            // Both listeners get the same model, adapter and store that the click handler uses.
            RecyclerUtils.enableDragAndSwipe(recyclerView, EmptyDragListener(), SwipeDeleteListener(model, adapter, modelStore))
        }
    }

    private inner class HistoryAdapter(layoutResId: Int) : BaseQuickAdapter<Model.Item, BaseViewHolder>(layoutResId) {
        /**
         * Line one shows the formatted time and line two shows the data length and md5, e.g. 120
         * characters give "120 / " followed by the md5.
         */
        override fun convert(holder: BaseViewHolder, item: Model.Item) {
            val timeStamp = item.timestamp?.toLong()
            // Items without a timestamp leave both text views untouched.
            if (timeStamp != null) {
                holder.setText(R.id.name, formatTimestamp(timeStamp))
                holder.setText(R.id.info, "${item.data?.length} / ${item.md5}")
            }
        }
    }

    private inner class SwipeDeleteListener(val model: Model?, val adapter: HistoryAdapter, val modelStore: ModelStore) : OnItemSwipeListener {
        override fun onItemSwipeStart(holder: RecyclerView.ViewHolder, pos: Int) {}

        override fun onItemSwiped(holder: RecyclerView.ViewHolder, pos: Int) {
            // pos is the adapter position, which matches model.list because both were removed from
            // and inserted into together.
            val removed = model?.list?.get(pos)
            if (removed != null) {
                model?.list?.remove(removed)
                adapter.remove(removed)

                // Shared between the undo listener, which sets it, and the dismiss callback, which
                // reads it to decide whether to save.
                val undone = Ref.BooleanRef()

                Snackbar.make(requireView(), R.string.delete_success, Snackbar.LENGTH_LONG).addCallback(DeleteUndoCallback(undone, this, pos, removed)).setAction(R.string.edit_undo, UndoClickListener(undone, this, pos, removed)).show()
            }
        }

        override fun onItemSwipeMoving(c: Canvas, holder: RecyclerView.ViewHolder, dX: Float, dY: Float, isCurrentlyActive: Boolean) {}

        override fun clearView(holder: RecyclerView.ViewHolder, pos: Int) {}

        private inner class UndoClickListener(private val undone: Ref.BooleanRef, private val swipe: SwipeDeleteListener, private val position: Int, private val item: Model.Item) : View.OnClickListener {
            override fun onClick(v: View?) {
                // Puts the item back at its swiped position in model.list and in the adapter data,
                // then notifies only that insertion.
                swipe.model?.list!!.add(position, item)
                undone.element = true
                swipe.adapter.data.add(position, item)
                swipe.adapter.notifyItemInserted(position)
            }
        }

        private inner class DeleteUndoCallback(private val undone: Ref.BooleanRef, private val swipe: SwipeDeleteListener, position: Int, item: Model.Item) : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                // Runs on any kind of dismissal, so the flag alone tells whether undo was pressed;
                // only a deletion that is not undone reaches ModelStore.
                if (!undone.element) {
                    swipe.modelStore.saveModel(swipe.model!!)
                }
            }
        }
    }

    /**
     * Required by RecyclerUtils.enableDragAndSwipe; every callback is empty.
     */
    private class EmptyDragListener : OnItemDragListener {
        override fun onItemDragStart(holder: RecyclerView.ViewHolder, pos: Int) {}

        override fun onItemDragMoving(source: RecyclerView.ViewHolder, from: Int, target: RecyclerView.ViewHolder, to: Int) {}

        override fun onItemDragEnd(holder: RecyclerView.ViewHolder, pos: Int) {}
    }

    @SuppressLint("SimpleDateFormat")
    private fun formatTimestamp(timestamp: Long): String {
        // Takes milliseconds since the epoch and formats them in the device's time zone, e.g. 0 in
        // UTC gives "1970-01-01 00:00:00".
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(timestamp))
    }
}
