/*
 * Imports a shared archive opened through the intent's data URI. A background thread unzips it
 * into a fresh temp directory, and the UI thread then shows a confirmation dialog describing it as
 * an app project (app.json) or a module (config.json). Pressing Import starts a coroutine that
 * copies the unpacked tree into the projects directory or the IDE module directory, after
 * requireInside confirms that the target lies under that base. Every outcome ends by finishing the
 * activity: success, failure, cancel or dismissal. After a project import, an open MainActivity is
 * told about the new project; otherwise a toast reports success.
 */
package net.elrenix

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.androlua.LuaUtil
import com.androlua.util.ZipUtil
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.elrenix.extensions.fromJson
import net.elrenix.extensions.getStringFromRes
import net.elrenix.extensions.resolveChild
import net.elrenix.extensions.scopeWhileAttached
import net.elrenix.core.config.AppConfig
import net.elrenix.core.config.AppProjectConfig
import net.elrenix.core.util.CacheFileUtil
import net.elrenix.editor.bean.ModuleConfigBean
import net.elrenix.project.ProjectConfig
import net.elrenix.project.ProjectInfo
import net.elrenix.util.ToastUtil

/**
 * Canonical paths resolve ".." and symlinks, so a name taken from the archive's config cannot lead
 * outside base. For example, base /d/p with dest /d/p/../q gives /d/q, which does not start with
 * "/d/p/", so the method throws.
 */
internal fun requireInside(base: File, dest: File) {
    // The trailing separator stops a sibling such as /d/p2 from passing as inside /d/p, and it
    // also rejects dest equal to base itself.
    val basePath = base.canonicalPath + File.separator
    if (!dest.canonicalPath.startsWith(basePath)) {
        throw IOException("Invalid destination: ${dest.name}")
    }
}

class ImportActivity : AppCompatActivity() {
    /**
     * Builds one "label: value" line for the dialog's item list.
     */
    private fun formatHint(resId: Int, title: String) =
        "${getStringFromRes(resId, activity)}: $title"

    private fun showModuleDialog(srcDir: File) {
        // Any failure here, such as a missing or malformed config.json, is logged, and the
        // activity says so and closes without a dialog.
        try {
            val config = fromJson(
                srcDir.resolveChild("config.json").readText(),
                ModuleConfigBean::class.java
            )
            // The dialog is shown before the listeners are set, because getButton returns the
            // button only once the dialog exists.
            val dialog = MaterialAlertDialogBuilder(activity)
                .setTitle(config.displayName)
                .setItems(
                    arrayOf(
                        formatHint(R.string.title_author, config.author),
                        formatHint(R.string.title_version, config.version.toString()),
                        formatHint(R.string.title_description, config.description.toString())
                    ), null
                )
                .setPositiveButton(R.string.label_import, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show()
                .also {
                    it.setOnDismissListener {
                        // The isFinishing check avoids calling finish() a second time when the
                        // dialog goes away because the import already finished the activity.
                        if (!isFinishing) {
                            finish()
                        }
                    }
                    it.setOnCancelListener {
                        if (!isFinishing) {
                            finish()
                        }
                    }
                }

            // Setting the listener on the button itself replaces the dialog's default click
            // handling, so the dialog stays open while the copy runs.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                ImportModuleClickListener(this, srcDir, config)
            )
        } catch (e: Exception) {
            Log.d("fa2", e.toString())
            ToastUtil.show(activity, R.string.prompt_project_bad)
            finish()
        }
    }

    private fun showProjectDialog(srcDir: File) {
        val appProjectInfo = ProjectInfo(srcDir)

        // If ProjectInfo rejects the unpacked directory, the activity shows the bad-project
        // message and closes without a dialog.
        if (appProjectInfo.isValid()) {
            val appConfig = appProjectInfo.config
            val dialog = MaterialAlertDialogBuilder(activity)
                .setTitle(appConfig.name)
                .setItems(
                    arrayOf(
                        "${getStringFromRes(R.string.hint_app_package, activity)}: ${appConfig.packageName}",
                        "${getString(R.string.hint_ver_name)}: ${appConfig.versionName}",
                        "${getString(R.string.hint_ver_code)}: ${appConfig.versionCode}",
                        "Permissions: ${appConfig.userPermission.size}"
                    ),
                    null
                )
                .setPositiveButton(R.string.label_import, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show()

            dialog.setOnDismissListener {
                if (!isFinishing) {
                    finish()
                }
            }
            dialog.setOnCancelListener {
                if (!isFinishing) {
                    finish()
                }
            }

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                ImportProjectClickListener(this, srcDir, appConfig)
            )
        } else {
            ToastUtil.show(activity, R.string.prompt_project_bad)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a data URI there is nothing to import, so the activity closes at once.
        intent?.data?.let { uri ->
            // Unpack the shared archive off the UI thread, then pick the dialog by its content
            object : Thread() {
                override fun run() {
                    super.run()
                    val inputStream = contentResolver?.openInputStream(uri)
                    // The current time in milliseconds names the temp directory, so each import
                    // unpacks into its own directory.
                    val tempDir = CacheFileUtil.createTempDir(
                        activity,
                        System.currentTimeMillis().toString()
                    )
                    ZipUtil.unzip(inputStream, tempDir.absolutePath)
                    // Dialogs must be built on the UI thread, so the choice of dialog is posted
                    // there after unzipping.
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            // app.json is checked first, so an archive holding both files is
                            // treated as a project. If it holds neither, the activity says so and
                            // closes.
                            if (tempDir.resolveChild("app.json").exists()) {
                                showProjectDialog(tempDir)
                            } else if (tempDir.resolveChild("config.json").exists()) {
                                showModuleDialog(tempDir)
                            } else {
                                ToastUtil.show(activity, R.string.prompt_project_bad)
                                finish()
                            }
                        }
                    })
                }
            }.apply {
                // An unreadable URI or a broken archive closes the activity with the same message
                // as an archive that holds neither file.
                setUncaughtExceptionHandler { _, _ ->
                    runOnUiThread {
                        ToastUtil.show(activity, R.string.prompt_project_bad)
                        finish()
                    }
                }
            }.start()
        } ?: run {
            finish()
        }
    }

    private suspend fun importProject(
        tempDir: File,
        destDir: File
    ) {
        // The UI calls run on the main thread, the copy on an I/O thread.
        withContext(Dispatchers.Main) {
            try {
                Log.d("fa2", "${tempDir.absolutePath}\n$destDir")
                // destDir comes from the project's name in app.json, so it is checked against the
                // projects directory before anything is copied.
                requireInside(ProjectConfig.getProjectDir(), destDir)
                withContext(Dispatchers.IO) { LuaUtil.copyDir(tempDir, destDir) }
                // Returns MainActivity only while it is alive; otherwise the user gets a plain
                // success toast.
                val activity = ActivityStackManager.getInstance().findActivity(MainActivity::class.java)
                if (activity == null) {
                    ToastUtil.show(this@ImportActivity, R.string.prompt_import_success)
                } else {
                    activity.onProjectImported(destDir)
                }
                finish()
            } catch (e: Exception) {
                // On failure, the activity finishes first and then shows the exception text as a
                // toast.
                finish()
                ToastUtil.show(this@ImportActivity, e.toString())
            }
        }
    }

    private suspend fun importModule(
        moduleDir: File,
        destDirName: String
    ) {
        withContext(Dispatchers.Main) {
            try {
                val base = AppProjectConfig.getIDEModuleDir(activity)
                // The module's name from config.json becomes the folder name under the IDE module
                // directory, which requireInside then checks.
                val destDir = base.resolveChild(destDirName)
                requireInside(base, destDir)
                withContext(Dispatchers.IO) { LuaUtil.copyDir(moduleDir, destDir) }
                ToastUtil.show(activity, R.string.prompt_import_success)
                finish()
            } catch (e: Exception) {
                finish()
                ToastUtil.show(activity, e.toString())
            }
        }
    }

    /**
     * Returns this activity as an AppCompatActivity, for use as the Context in dialogs, toasts and
     * directory lookups.
     */
    val activity: AppCompatActivity
        get() = this

    /**
     * Holds the activity, the unpacked directory and the parsed config, so a click on Import can
     * run the module copy.
     */
    private class ImportModuleClickListener(
        private val activity: ImportActivity,
        private val file: File,
        private val config: ModuleConfigBean
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // Each click launches the import in the scope that scopeWhileAttached gives for the
            // clicked button, on the main dispatcher.
            v.scopeWhileAttached(Dispatchers.Main) {
                launch { activity.importModule(file, config.name) }
            }
        }
    }

    private class ImportProjectClickListener(
        private val activity: ImportActivity,
        private val file: File,
        private val config: AppConfig
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            v.scopeWhileAttached(Dispatchers.Main) {
                launch {
                    val baseDir = ProjectConfig.getProjectDir()
                    // The destination is the projects directory joined with the project name from
                    // app.json.
                    val destDir = baseDir.resolveChild(config.name)
                    activity.importProject(file, destDir)
                }
            }
        }
    }
}
