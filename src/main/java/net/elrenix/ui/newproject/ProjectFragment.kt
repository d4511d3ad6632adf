/*
 * Shows the projects held by a ProjectViewModel in a list. Tapping a row opens the editor, and a
 * long press opens a popup to delete or export that project. The view model's projects LiveData is
 * the shared state: removeProject and addProject change its list in place and post it back, and
 * the observer then refreshes the adapter and shows or hides the empty view. Export takes two
 * steps: the menu starts an activity with request code 2 and stores exportIndex, then
 * onActivityResult opens the returned URI for writing and copies a zip of the project into it.
 */
package net.elrenix.ui.newproject

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androlua.LuaUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.android.material.snackbar.BaseTransientBottomBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.elrenix.R
import net.elrenix.extensions.scopeWhileAttached
import net.elrenix.core.util.CacheFileUtil
import net.elrenix.core.util.IntentUtil
import net.elrenix.editor.ui.activity.EditorActivity
import net.elrenix.project.ProjectInfo
import net.elrenix.ui.adapter.ProjectAdapter
import net.elrenix.ui.dialog.CustomDialog
import net.elrenix.ui.fragment.BaseFragment
import net.elrenix.util.ToastUtil
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException
import java.io.OutputStream

class ProjectFragment : BaseFragment(), OnItemClickListener {
    /**
     * Nullable, but set in onCreate; the later `!!` uses depend on onCreate having run before the
     * view is built.
     */
    private var viewModel: ProjectViewModel? = null
    private lateinit var adapter: ProjectAdapter
    /**
     * Holds the inflated empty view, and also serves as the view whose attachment scopes the
     * export coroutine.
     */
    private lateinit var layout: FrameLayout
    /**
     * Row being exported, kept between the menu choice and onActivityResult because the result
     * carries only the chosen URI; starts at 0.
     */
    private var exportIndex = 0
    /**
     * Nothing is removed unless the user confirms; cancel just dismisses the dialog.
     */
    private fun showDeleteDialog(index: Int) {
        val dialog = CustomDialog(requireActivity())
        dialog.setTitle(R.string.tips)
        dialog.setMessage(R.string.message_confirm_delete)
        dialog.setPositiveButton(R.string.delete) { _, _ -> removeProject(index) }
        dialog.setNegativeButton(R.string.cancel, null)
        dialog.show()
    }

    private fun openEditor(projectInfo: ProjectInfo) {
        // The editor is given only the absolute path of the project directory.
        val intent = EditorActivity.launcher.newIntent(
            requireActivity(),
            projectInfo.projectDir.absolutePath
        )
        requireActivity().startActivity(intent)
    }

    private fun setupRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        // removeProject and addProject edit and post back the same list reference read from
        // projects.value that is handed to the adapter here, and the observer only calls
        // notifyDataSetChanged without passing new data.
        adapter =
            ProjectAdapter(R.layout.list_item_projects, viewModel!!.projects.value)
        // Each emission also toggles the empty view; for example, deleting the last project posts
        // an empty list and shows it.
        viewModel!!.projects.observe(viewLifecycleOwner, Observer { data: List<ProjectInfo> ->
            updateEmptyView(data.isEmpty())
            adapter.notifyDataSetChanged()
        })
        adapter.setOnItemClickListener(this)
        recyclerView.adapter = adapter
        adapter.setOnItemLongClickListener { _, view: View, position: Int ->
            showProjectMenu(
                view,
                position
            )
            // Returning true marks the long press as handled.
            true
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showProjectMenu(view: View, index: Int) {
        // The menu is built at runtime from a string array and items are matched by title, so the
        // array's order decides behavior: entry 0 deletes, entry 1 exports, and any other entry
        // does nothing.
        val builder = MenuBuilder(requireActivity())
        val items = requireActivity().resources.getStringArray(R.array.projects_menu)
        for (name in items) {
            builder.add(name)
        }
        builder.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                val title = item.title.toString()
                if (title == items[0]) {
                    showDeleteDialog(index)
                } else if (title == items[1]) {
                    // If the view model or its list is null, nothing is exported.
                    val info =  viewModel?.projects?.value?.get(index)
                    info?.let {
                        // Suggested file name, e.g. app name "Demo" with versionName "1.0" gives
                        // "Demo_1.0.fap".
                        val intent = IntentUtil.createIntent(
                            "*/*",
                            it.appConfig.name + "_" + it.appConfig.versionName + ".fap"
                        )
                        // Request code 2 is the value onActivityResult matches. The result arrives
                        // later, so setting exportIndex after this call still happens in time.
                        startActivityForResult(intent, 2)
                        exportIndex = index
                    }
                }
                return false
            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })
        // The popup is anchored to the long-pressed row's view.
        @SuppressLint("RestrictedApi") val popupHelper =
            MenuPopupHelper(requireActivity(), builder, view)
        popupHelper.show()
    }

    /**
     * The index comes from the popup's row position. The project directory is removed first, then
     * the entry, and the list is reposted so the observer refreshes the rows.
     */
    private fun removeProject(index: Int) {
        val data = viewModel!!.projects.value
        val info = data!![index]
        LuaUtil.rmDir(info.projectDir)
        data.removeAt(index)
        viewModel!!.projects.postValue(data)
    }

    //显示或隐藏空视图
    @SuppressLint("InflateParams")
    private fun updateEmptyView(show: Boolean) {
        // The empty view is looked up by id each time. It is inflated on the first empty state and
        // only toggled visible or gone after that.
        val emptyView = requireView().findViewById<View>(R.id.empty_view)
        if (show) {
            if (emptyView == null) {
                val rootView =
                    requireActivity().layoutInflater.inflate(R.layout.empty_view, null, false)
                // Margins are set after addView because a view inflated with a null parent gets
                // its LayoutParams from the FrameLayout here, which is what the cast below needs.
                layout.addView(rootView)
                //设置外边距
                val margins =
                    requireActivity().resources.getDimensionPixelOffset(R.dimen.view_general_spacing)
                (rootView.layoutParams as FrameLayout.LayoutParams).setMargins(
                    margins,
                    margins,
                    margins,
                    margins
                )
            } else emptyView.visibility = View.VISIBLE
        } else if (emptyView != null) {
            emptyView.visibility = View.GONE
        }
    }

    private fun showCreateProjectDialog() {
        val dialog = CreateProjectDialog()
        dialog.show(childFragmentManager, null)
    }

    fun addProject(dir: File) {
        // Appends the new directory to the end of the list and posts it, so the observer refreshes
        // the adapter and hides the empty view.
        val info = ProjectInfo(dir)
        val data = viewModel?.projects?.value
        data?.add(info)
        viewModel?.projects?.postValue(data)
    }

    // Zips the project into a temporary file and copies it to the given stream
    private suspend fun exportProject(project: File, os: OutputStream) = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. The project is zipped into a temporary file, then copied to
        // the stream; the result is true unless the copy throws IOException.
        val zip = CacheFileUtil.getTempZipFile(requireContext())
        LuaUtil.zip(project.absolutePath, zip.parent, zip.name)
        var status = true
        try {
            FileUtils.copyFile(zip, os)
        } catch (e: IOException) {
            status = false
        }
        status
    }

    override fun onActionButtonClick(view: View) {
        showCreateProjectDialog()
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The adapter position indexes the view model's list directly.
        val info = viewModel!!.projects.value!![position]
        openEditor(info)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result or missing data ends here, before the progress indicator is shown.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                // Export destination chosen
                2 -> {
                    // Every path below hides this progress again: no URI, a failed open, or the
                    // end of the export.
                    getMainActivity()?.showProgress()
                    layout.scopeWhileAttached(Dispatchers.Main) {
                        val info = viewModel?.projects?.value?.get(exportIndex)
                        val dir = info?.projectDir
                        if (data.data != null) {
                            val os =
                                requireActivity().contentResolver.openOutputStream(data.data!!)
                            // If the stream cannot be opened or the project entry is gone, the
                            // document at the chosen URI is deleted so no export file remains
                            // there.
                            if (os == null || dir == null) {
                                DocumentsContract.deleteDocument(
                                    requireActivity().contentResolver,
                                    data.data!!
                                )
                                getMainActivity()?.hideProgress()
                                return@scopeWhileAttached
                            }
                            launch {
                                // `use` closes the stream whether exportProject returns or throws.
                                val isSuccess = os.use { exportProject(dir, it) }
                                if (isSuccess) {
                                    // The indefinite snackbar stays until the user taps OK.
                                    getMainActivity()?.showSnackbar(
                                        R.string.message_export_success,
                                        BaseTransientBottomBar.LENGTH_INDEFINITE
                                    )?.setAction(android.R.string.ok) {}?.show()
                                } else {
                                    ToastUtil.showError(
                                        R.string.prompt_export_failed,
                                        requireActivity()
                                    )
                                }
                                getMainActivity()?.hideProgress()
                            }
                        } else getMainActivity()?.hideProgress()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the list survives configuration changes.
        viewModel = ViewModelProvider(this)[ProjectViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_project, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be assigned before setupRecyclerView, because the observer may call
        // updateEmptyView, which adds views to layout.
        layout = view.findViewById(R.id.layout)
        setupRecyclerView()
    }
}
