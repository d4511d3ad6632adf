package net.elrenix

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.l0
import kotlinx.coroutines.withContext
import net.elrenix.common.extensions.resolveChild
import net.elrenix.util.ToastUtil
import net.elrenix.project.ProjectConfig
import net.elrenix.project.ProjectInfo
import net.elrenix.template.FileBrowserDialog
import org.apache.commons.io.b

/**
 * 检查选中的项目并开始导入目录
 */
suspend fun importProject(activity: MainActivity, dialog: FileBrowserDialog, tempDir: File) {
    val info = Ref.ObjectRef<ProjectInfo?>()
    info.element = null
    val loaded =
        withContext(l0.b()) {
            loadProjectInfo(activity, info)
        }
    // Import needs three things: the loader returned true, the selection is a directory, and
    // project info was filled. The target directory takes its name from the app config name.
    // Otherwise a toast reports the project as unavailable.
    if (loaded == true && tempDir.isDirectory && info.element != null) {
        val target = ProjectConfig.getProjectDir().resolveChild(info.element?.appConfig!!
            .name)
        b.c(tempDir, target)
        activity.onProjectImported(target)
        dialog.dismiss()
    } else {
        ToastUtil.show(R.string.prompt_the_project_is_not_available, activity.self())
    }
}
