/*
 * Collects a module's metadata in a form and builds a module package from the Lua file whose path
 * arrives in the fragment arguments. The create button validates the fields and stages a temporary
 * directory holding config.json, a copy of the Lua file and, optionally, _autoload.lua. It then
 * starts an activity for a result. When that activity returns a document uri, onActivityResult
 * zips the staged directory on the IO dispatcher and copies the archive into the document. The
 * outputDir field carries the staging directory from the click to the result, so the click must
 * come first.
 */
package net.elrenix.editor.ui.fragment.module

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton

import com.androlua.LuaUtil
import com.google.android.material.textfield.TextInputEditText

import java.io.File
import java.io.IOException
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.elrenix.R
import net.elrenix.extensions.asAppCompatActivity
import net.elrenix.extensions.getStringFromRes
import net.elrenix.extensions.inputLayout
import net.elrenix.extensions.resolveChild
import net.elrenix.extensions.scopeWhileAttached
import net.elrenix.extensions.toFile
import net.elrenix.extensions.toPrettyJson
import net.elrenix.core.util.CacheFileUtil
import net.elrenix.core.util.IntentUtil
import net.elrenix.editor.bean.ModuleConfigBean
import net.elrenix.project.ProjectConfig
import net.elrenix.ui.ToolbarFragment
import net.elrenix.util.ToastUtil

import org.apache.commons.io.FileUtils

/**
 * 封装创建模块的fragment.
 */
class ModuleCreateFragment : ToolbarFragment() {

    /**
     * Set in onViewCreated only when the arguments hold "module_lua_file_key"; while it stays
     * null, a valid form creates nothing and shows no message.
     */
    private var luaFilePath: String? = null

    /**
     * Holds only the most recent click's staging directory; if it is null when the result arrives,
     * the returned document is deleted and nothing is exported.
     */
    private var outputDir: File? = null

    /**
     * Matched in onActivityResult so that results for other requests are ignored.
     */
    private val exportRequestCode = 5

    /**
     * 校验输入是否合法.
     * @param textInputEditTexts 输入框列表
     * @return true表示输入合法，false表示输入不合法
     */
    private fun validateFields(vararg textInputEditTexts: TextInputEditText): Boolean {
        // The loop checks every field instead of stopping at the first blank one, so all empty
        // fields show errors at once; for example, a blank name and a blank author give two errors
        // and false.
        var valid = true
        for (textInputEditText in textInputEditTexts) {
            if (textInputEditText.text.isNullOrBlank()) {
                showFieldError(textInputEditText, R.string.content_is_empty)
                valid = false
            }
        }
        return valid
    }

    /**
     * 在输入框上显示错误提示.
     */
    private fun showFieldError(textInputEditText: TextInputEditText, stringResId: Int) {
        // The error goes on the enclosing input layout rather than on the edit text.
        textInputEditText.inputLayout.error = getStringFromRes(stringResId, asAppCompatActivity())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled save picker exports nothing and shows nothing.
        if (requestCode != exportRequestCode || resultCode != Activity.RESULT_OK) return

        // The work runs on the main dispatcher in a scope bound to this fragment's view.
        requireView().scopeWhileAttached(Dispatchers.Main) {
            val uri = data?.data
            if (uri != null) {
                val outputStream = requireActivity().contentResolver.openOutputStream(uri)
                // Any stream that was opened is closed, and the new document is deleted so that no
                // empty output is left behind.
                if (outputStream == null || outputDir == null) {
                    outputStream?.close()
                    DocumentsContract.deleteDocument(requireActivity().contentResolver, uri)
                    return@scopeWhileAttached
                }

                outputDir?.let {
                    // export switches to the IO dispatcher itself, so the toasts below still run
                    // on the main thread.
                    launch {
                        if (export(it, outputStream)) {
                            ToastUtil.show(asAppCompatActivity(), R.string.message_export_success)
                        } else {
                            ToastUtil.showError(R.string.prompt_export_failed, requireActivity())
                        }
                    }
                }
            } else {
                ToastUtil.showError(R.string.prompt_export_failed, asAppCompatActivity())
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_create_module, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /*
         * 获取传递的参数
         */
        val arguments = arguments
        if (arguments != null) {
            if (arguments.containsKey("module_lua_file_key")) {
                luaFilePath = arguments.getString("module_lua_file_key")
                asAppCompatActivity().supportActionBar?.let {
                    // Every occurrence of the project directory's absolute path is removed; for
                    // example, /p/proj/ui/btn.lua with project /p/proj becomes /ui/btn.lua.
                    it.subtitle = luaFilePath?.replace(ProjectConfig.getProjectDir().absolutePath, "")
                }
            }
        }

        /*
         * 设置Toolbar
         */
        asAppCompatActivity().supportActionBar?.let {
            it.setTitle(R.string.title_create_module)
        }

        val moduleNameEditText: TextInputEditText = view.findViewById(R.id.module_name)
        val displayNameEditText: TextInputEditText = view.findViewById(R.id.module_display_name)
        val authorEditText: TextInputEditText = view.findViewById(R.id.author)
        val versionEditText: TextInputEditText = view.findViewById(R.id.version)
        val descriptionEditText: TextInputEditText = view.findViewById(R.id.description)
        val autoloadSwitch: CompoundButton = view.findViewById(R.id.autoload)

        view.findViewById<Button>(R.id.create).setOnClickListener { _ ->
            if (validateFields(
                    moduleNameEditText,
                    displayNameEditText,
                    authorEditText,
                    versionEditText,
                    descriptionEditText
                )
            ) {
                // A path that names no existing file skips the else branch below and shows no
                // message.
                val file = luaFilePath?.toFile()
                // A version the Double cannot hold, such as "1.2.3", is shown as an error.
                val version = versionEditText.text.toString().toDoubleOrNull()
                if (version == null) showFieldError(versionEditText, R.string.message_not_a_number)
                else if (file != null && file.exists()) {
                    val moduleConfigBean = ModuleConfigBean().apply {
                        displayName = displayNameEditText.text.toString()
                        name = moduleNameEditText.text.toString()
                        author = authorEditText.text.toString()
                        description = descriptionEditText.text.toString()
                        this.version = version
                        exampleList = arrayListOf()
                    }
                    // 确定输出目录
                    outputDir = CacheFileUtil.createTempFile(asAppCompatActivity())
                    outputDir?.mkdirs()
                    // 写入config.json
                    outputDir?.resolveChild("config.json")?.writeText(moduleConfigBean.toPrettyJson())
                    // 复制模块文件
                    FileUtils.copyFile(file, outputDir?.resolveChild(file.name))
                    if (autoloadSwitch.isChecked) {
                        // 生成_autoload.lua
                        outputDir?.resolveChild(
                            "_autoload.lua"
                        )?.writeText("import\"${moduleConfigBean.name}." + file.name.replace(".lua", "") + "\"")
                    }

                    // Because version is a Double, an input of "1" is written as 1.0, so display
                    // name "My UI" suggests "My UI_1.0.fam".
                    val exportIntent = IntentUtil.createIntent("*/*", "${moduleConfigBean.displayName}_${moduleConfigBean.version}.fam")
                    startActivityForResult(exportIntent, exportRequestCode)
                }
            }
        }

        luaFilePath?.let {
            // Runs only when a path was given, and pre-fills the name with the file name minus
            // ".lua", for example "button" for button.lua.
            moduleNameEditText.setText(it.toFile().name.replace(".lua", ""))
        }
    }

    /**
     * 创建模块包.
     * @param file 模块包目录
     */
    private suspend fun export(file: File, outputStream: OutputStream): Boolean {
        return withContext(Dispatchers.IO) {
            // LuaUtil.zip is given the temp file's directory and name, and the temp file is then
            // copied into the stream. Only an IOException from that copy turns into false.
            val tempZipFile = CacheFileUtil.createTempFile(requireContext())
            LuaUtil.zip(file.absolutePath, tempZipFile.parent, tempZipFile.name)
            try {
                // use closes the document stream whether the copy succeeds or throws.
                outputStream.use { FileUtils.copyFile(tempZipFile, it) }
                true
            } catch (e: IOException) {
                false
            }
        }
    }

    companion object {
        /**
         * 创建该Fragment的参数
         * @param filepath lua文件的绝对路径
         */
        @JvmStatic
        fun createArguments(filepath: String): Bundle {
            // The key must match the one onViewCreated reads, or the fragment gets no Lua file.
            return Bundle().apply {
                putString("module_lua_file_key", filepath)
            }
        }
    }
}
