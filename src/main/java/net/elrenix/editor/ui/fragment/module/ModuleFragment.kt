/*
 * Lists the modules installed under the IDE module directory, lets the user switch each one on or
 * off for the open project, open its readme, or delete it. onViewCreated scans the subdirectories,
 * keeps the valid ModuleInfo entries and hands them to ModuleAdapter together with the project's
 * appConfig.modules list. The adapter edits that list in place, then commitProjectInfo republishes
 * the project and writes appConfig as JSON to its config file. Deletion goes through
 * confirmDeleteModule, whose callback updates the open project, the list and the subtitle, then
 * starts removeProjectModuleDependency to strip the module name from each project's app.json.
 */
package net.elrenix.editor.ui.fragment.module

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import java.io.File
import java.io.FileFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.elrenix.R
import net.elrenix.extensions.asAppCompatActivity
import net.elrenix.extensions.fromJson
import net.elrenix.extensions.getAccentColor
import net.elrenix.extensions.getColorFromRes
import net.elrenix.extensions.resolveChild
import net.elrenix.extensions.toJson
import net.elrenix.extensions.withAlpha
import net.elrenix.core.config.AppConfig
import net.elrenix.core.config.AppProjectConfig
import net.elrenix.editor.ui.fragment.EditorFragment
import net.elrenix.viewmodel.EditorViewModel
import net.elrenix.project.ProjectConfig
import net.elrenix.project.ProjectInfo
import net.elrenix.ui.FragmentRegistry
import net.elrenix.ui.GeneralActivity
import net.elrenix.util.ToastUtil

class ModuleFragment : EditorFragment() {
    /**
     * Filled from the "project_dir" argument and carried across recreation through
     * onSaveInstanceState.
     */
    private var projectDir: String? = null
    private lateinit var adapter: ModuleAdapter
    private lateinit var editorModel: EditorViewModel

    /**
     * Read from the view model on each access. When it is null the adapter gets no checked list,
     * so toggling a switch records nothing.
     */
    private val currentProjectInfo: ProjectInfo?
        get() = editorModel.project.value

    override fun getViewPager(): ViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            projectDir = bundle.getString("project_dir")
        }
        // Runs after the argument read, so a value saved before recreation replaces the original
        // argument.
        restoreProjectDir(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_module, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("project_dir", projectDir)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        editor?.setRunning(false)

        restoreProjectDir(savedInstanceState)
        // Scoped to the activity, so this fragment shares the project with anything else in the
        // activity that uses the same view model.
        editorModel = ViewModelProvider(requireActivity()).get(EditorViewModel::class.java)

        val ideModuleDir = AppProjectConfig.getIDEModuleDir(requireActivity())
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        val finishedModuleList = ArrayList<ModuleInfo>()
        // listFiles returns null when the path is not a readable directory; the check below then
        // leaves the list empty.
        val moduleDirs = ideModuleDir.listFiles(
            ModuleDirFilter
        )
        if (moduleDirs != null) {
            for (moduleDir in moduleDirs) {
                val module = ModuleInfo.Factory.fromDirectory(moduleDir)
                // Entries that fail validation are left out, so the subtitle count covers valid
                // modules only.
                if (module.valid) {
                    finishedModuleList.add(module)
                }
            }
        }
        val actionBar = asAppCompatActivity().supportActionBar
        actionBar?.subtitle = asAppCompatActivity().getString(R.string.title_number_of_numbers, finishedModuleList.size)
        val projectInfo = currentProjectInfo
        val checkedModuleList = if (projectInfo != null) {
            // Creates the list inside appConfig itself, so the adapter and the JSON writer work on
            // the same object. Adding "x" through a switch then appears in the next write as
            // "modules":["x"].
            if (projectInfo.appConfig.modules == null) {
                projectInfo.appConfig.modules = ArrayList()
            }
            projectInfo.appConfig.modules
        } else {
            null
        }
        adapter = ModuleAdapter(finishedModuleList, checkedModuleList, R.layout.list_item_module)
        adapter.setList(finishedModuleList)
        recyclerView.adapter = adapter
    }

    private fun restoreProjectDir(bundle: Bundle?) {
        if (bundle != null && bundle.containsKey("project_dir")) {
            projectDir = bundle.getString("project_dir")
        }
    }

    /**
     * Passes the current project back to setProject before writing it to disk, so the view model
     * gets the edited config as well as the file.
     */
    private fun commitProjectInfo() {
        editorModel.setProject(editorModel.project.value)
        writeProjectFile()
    }

    private fun writeProjectFile() {
        val gson = Gson()
        // Gson serializes the whole appConfig. When there is no project, the null-safe call on
        // configFile skips the write.
        val content = gson.toJson(currentProjectInfo?.appConfig)
        currentProjectInfo?.configFile?.writeText(content)
    }

    fun confirmDeleteModule(moduleInfo: ModuleInfo, runnable: Runnable) {
        MaterialAlertDialogBuilder(requireActivity()).apply {
            setTitle(R.string.title_confirm_delete)
            setMessage(
                asAppCompatActivity().getString(
                    R.string.message_module_remove,
                    moduleInfo.moduleConfig?.displayName
                )
            )
            // Nothing is deleted when the module has no config. The callback runs only after
            // deleteDirectory returns normally; if it throws, a toast shows the error and the
            // project, list and subtitle stay unchanged.
            setPositiveButton(R.string.delete) { dialog, which ->
                moduleInfo.moduleConfig?.let {
                    try {
                        // The directory is found by the config's name under the module directory,
                        // not by the folder that was scanned.
                        org.apache.commons.io.FileUtils.deleteDirectory(
                            AppProjectConfig.getIDEModuleDir(context)
                                .resolveChild(it.name)
                        )
                        runnable.run()
                    } catch (e: Exception) {
                        ToastUtil.showError(e.toString(), asAppCompatActivity())
                    }
                }
            }
            setNegativeButton(android.R.string.cancel, null)
            val dialog = show()
            // getButton returns the button only once the dialog has been shown, so the tint has to
            // come after show().
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                ?.setTextColor(getColorFromRes(R.color.lightRed, asAppCompatActivity()))
        }
    }

    /**
     * Runs on the IO dispatcher. A project whose file fails to read or parse shows a toast on the
     * main thread, and the loop moves on to the next project.
     */
    suspend fun removeProjectModuleDependency(targetModuleName: String?) {
        withContext(Dispatchers.IO) {
            val projectsDir = ProjectConfig.getProjectDir()
            val projectDirs = projectsDir.listFiles(ProjectDirFilter)
            if (projectDirs == null) return@withContext
            for (projectDir in projectDirs) {
                // Projects without an app.json are skipped.
                val projectConfigFile = projectDir.resolveChild("app.json")
                if (!projectConfigFile.exists()) continue
                try {
                    val projectConfigStr = projectConfigFile.readText()
                    val projectConfig = projectConfigStr.fromJson<AppConfig>(AppConfig::class.java)
                    val modules = projectConfig.modules
                    if (modules == null || modules.size <= 0) continue
                    // Only files that list the module are rewritten. remove drops the first match,
                    // so ["a","b"] with target "b" becomes ["a"].
                    if (modules.contains(targetModuleName)) {
                        modules.remove(targetModuleName)
                        val newProjectConfigStr = projectConfig.toJson()
                        projectConfigFile.writeText(newProjectConfigStr)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { ToastUtil.showError(e.toString(), asAppCompatActivity()) }
                }
            }
        }
    }

    /**
     * Returns false, so every key event is passed on unhandled.
     */
    override fun handleKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    /**
     * checkedModuleList is the project's appConfig.modules object itself, so changes made here go
     * straight into the config that commitProjectInfo saves.
     */
    private inner class ModuleAdapter(
        private val moduleList: ArrayList<ModuleInfo>,
        private val checkedModuleList: MutableList<String>?,
        layoutResId: Int
    ) : BaseQuickAdapter<ModuleInfo, BaseViewHolder>(layoutResId) {
        @SuppressLint("RestrictedApi")
        override fun convert(holder: BaseViewHolder, module: ModuleInfo) {
            // Falls back through orEmpty when the module has no config. This name is the key used
            // for the checked state and for cleaning up other projects.
            val name = module.moduleConfig?.name.orEmpty()
            Log.d("fa2", "name:\"" + module.moduleConfig?.name + '"')
            // A fresh MenuBuilder is built on each click from the module_menu string array.
            holder.getView<View>(R.id.menu).setOnClickListener { view ->
                val builder = MenuBuilder(requireActivity())
                val menus = requireActivity().resources.getStringArray(R.array.module_menu)
                for (menu: String in menus) builder.add(menu)
                // Implement Menu callback
                builder.setCallback(object : MenuBuilder.Callback {
                    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                        // Items are matched by title text, and the first array entry triggers
                        // deletion. Returning false leaves the selection unconsumed.
                        if (item.title.toString() == menus[0]) {
                            confirmDeleteModule(
                                module,
                                Runnable {
                                    // Remove module from AppConfig
                                    val moduleList = currentProjectInfo?.appConfig?.modules
                                    // The open project is saved only when it actually references
                                    // the deleted module.
                                    if (moduleList != null && moduleList.contains(module.name)) {
                                        currentProjectInfo?.appConfig?.modules?.remove(module.name)
                                        commitProjectInfo()
                                    }
                                    // Update module list
                                    this@ModuleAdapter.moduleList.remove(module)
                                    // The position is read when the callback runs, so it reflects
                                    // rows that have moved since binding.
                                    adapter.removeAt(holder.bindingAdapterPosition)
                                    // Other projects are cleaned up in the background, after the
                                    // directory is already deleted.
                                    CoroutineScope(Dispatchers.IO).launch { removeProjectModuleDependency(name) }
                                    val actionBar = asAppCompatActivity().supportActionBar
                                    if (actionBar != null) {
                                        actionBar.subtitle = asAppCompatActivity().getString(
                                            R.string.title_number_of_numbers,
                                            adapter.data.size
                                        )
                                    }
                                }
                            )
                        }
                        return false
                    }

                    @SuppressLint("RestrictedApi")
                    override fun onMenuModeChange(menu: MenuBuilder) {
                        // do nothing
                    }
                })
                val popup = MenuPopupHelper(requireActivity(), builder, view)
                popup.show()
            }

            val help: TextView = holder.getView(R.id.help)
            // The help link is hidden when the module has no readme. Clicking it opens the readme
            // through the license screen, titled with the display name.
            help.setVisibility(if (module.readmeExists) View.VISIBLE else View.GONE)
            help.setTextColor(asAppCompatActivity().getAccentColor().withAlpha(0.5f))
            help.setOnClickListener {
                val args = Bundle()
                args.putString("arg_title", module.moduleConfig?.displayName)
                args.putString("arg_file", module.readmeFile?.absolutePath)
                GeneralActivity.startWithExtras(
                    asAppCompatActivity(),
                    FragmentRegistry.getTypeLicense(),
                    args
                )
            }

            val switchButton = holder.getView<CompoundButton>(R.id.check_view)
            // Clearing the listener first stops setChecked on a recycled row from firing the
            // previous module's listener and editing the list for the wrong module.
            switchButton.setOnCheckedChangeListener(null)
            switchButton.setChecked(checkedModuleList?.contains(name) ?: false)
            // commitProjectInfo runs even when there is no checked list, which then just rewrites
            // the existing state.
            switchButton.setOnCheckedChangeListener { compoundButton, isChecked ->
                if (checkedModuleList != null) {
                    if (isChecked) {
                        checkedModuleList.add(name)
                    } else {
                        checkedModuleList.remove(name)
                    }
                }
                commitProjectInfo()
            }

            module.moduleConfig?.let {
                val nameView: TextView = holder.getView(R.id.name)
                val sb = SpannableStringBuilder(it.displayName)
                // The accent span covers only the display name. For "Foo" it spans 0..3, and the "
                // v" + version text appended next stays in the default colour because the span is
                // exclusive at both ends.
                sb.setSpan(
                    ForegroundColorSpan(asAppCompatActivity().getAccentColor()),
                    0, it.displayName.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                nameView.setText(sb)
                nameView.append(" v" + it.version)
                holder.setText(R.id.description, it.description)
                holder.setText(R.id.author, it.author)
            }
            // The tag is shown only when the module has an autoload file.
            holder.setGone(R.id.tag, !module.hasAutoloadFile())
        }
    }

    /**
     * Accepts directories only, so loose files in the module directory are ignored.
     */
    private object ModuleDirFilter : FileFilter {
        override fun accept(pathname: File): Boolean = pathname.isDirectory
    }

    /**
     * Accepts directories only when scanning the projects directory for app.json files.
     */
    private object ProjectDirFilter : FileFilter {
        override fun accept(pathname: File): Boolean = pathname.isDirectory
    }

    companion object {
        /**
         * Stores the path under "project_dir", the key that onCreate and restoreProjectDir read
         * back.
         */
        fun newInstance(projectDir: String): ModuleFragment {
            val fragment = ModuleFragment()
            val args = Bundle()
            args.putString("project_dir", projectDir)
            fragment.arguments = args
            return fragment
        }
    }
}
