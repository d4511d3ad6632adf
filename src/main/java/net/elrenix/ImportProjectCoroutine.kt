package net.elrenix

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.elrenix.extensions.resolveChild
import net.elrenix.util.ToastUtil
import net.elrenix.project.ProjectConfig
import net.elrenix.project.ProjectInfo
import net.elrenix.template.FileBrowserDialog
import org.apache.commons.io.FileUtils

/**
 * 检查选中的项目并开始导入目录
 */
suspend fun importProject(activity: MainActivity, dialog: FileBrowserDialog, projectDir: File) {
    val info = Ref.ObjectRef<ProjectInfo?>()
    info.element = null
    val loaded =
        withContext(Dispatchers.IO) {
            loadProjectInfo(projectDir, info)
        }
    // Import needs three things: the loader returned true, the selection is a directory, and
    // project info was filled. The target directory takes its name from the app config name.
    // Otherwise, or when that name leads outside the project directory, a toast reports the
    // project as unavailable.
    if (loaded == true && projectDir.isDirectory && info.element != null) {
        val target = ProjectConfig.getProjectDir().resolveChild(info.element?.appConfig!!
            .name)
        if (runCatching { requireInside(ProjectConfig.getProjectDir(), target) }.isFailure) {
            ToastUtil.show(R.string.prompt_the_project_is_not_available, activity.self())
            return
        }
        withContext(Dispatchers.IO) { FileUtils.copyDirectory(projectDir, target) }
        activity.onProjectImported(target)
        dialog.dismiss()
    } else {
        ToastUtil.show(R.string.prompt_the_project_is_not_available, activity.self())
    }
}
