package net.elrenix

import java.io.File
import kotlin.jvm.internal.Ref
import net.elrenix.project.ProjectInfo
import net.elrenix.template.FileBrowserDialog

/**
 * Makes the import browser import a folder that holds a project (app.json) when it is tapped;
 * other folders open as usual. Posted again until the browser's file list exists.
 */
class FileBrowserSetup(val activity: MainActivity, val browser: FileBrowserDialog) : Runnable {
    override fun run() {
        val fragment = browser.fileFragment ?: return run { activity.mFloatingActionButton.post(this) }
        val importer = ProjectItemClickListener(this)
        fragment.setOnDirectoryClickListener { adapter, view, item, position ->
            if (File(item.file, "app.json").exists()) {
                importer.onItemClick(adapter, view, item, position)
            } else {
                fragment.loader.currentDir = item.file
            }
        }
    }
}

/** Loads the project in dir into ref; true when it is a valid project. */
fun loadProjectInfo(dir: File, ref: Ref.ObjectRef<ProjectInfo?>): Boolean {
    ref.element = ProjectInfo(dir)
    return ref.element!!.isValid()
}
