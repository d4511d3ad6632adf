/*
 * Builds a ModuleInfo for a module directory by resolving config.json, _autoload.lua and README.md
 * inside it and parsing config.json into a ModuleConfigBean. The module is marked valid and named
 * only when the config parses and has a name. Any exception while reading or parsing is swallowed
 * and leaves the module invalid with an empty name.
 */
package net.elrenix.editor.ui.fragment.module

import java.io.File
import net.elrenix.editor.bean.ModuleConfigBean
import net.elrenix.extensions.fromJson
import net.elrenix.extensions.resolveChild

class ModuleInfo {
   companion object Factory {

        fun fromDirectory(directory: File): ModuleInfo {
            return ModuleInfo().apply {
                configFile = directory.resolveChild("config.json")
                setDirectory(directory)
                autoloadFile = directory.resolveChild("_autoload.lua")
                readmeFile = directory.resolveChild("README.md")
                readmeExists = readmeFile?.exists() ?: false
                // If no config file was resolved, the config, valid and name fields keep their
                // defaults.
                if (configFile == null) {
                    return@apply
                }
                // Both reading and parsing failures are caught below.
                try {
                    moduleConfig = configFile?.readText()?.run {
                        fromJson(this, ModuleConfigBean::class.java)
                    }
                    if (moduleConfig?.name != null) {
                        valid = true
                        name = moduleConfig?.name ?: ""
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }
        }
    }

    /**
     * Stays empty unless the parsed config has a name.
     */
    var name: String = ""

    fun setDirectory(file: File) {

    }

    //以下字段为空时不继续以下逻辑
    var moduleConfig: ModuleConfigBean? = null

    var configFile: File? = null

    //config文件存在时才可能有效
    var valid: Boolean = false

    var autoloadFile: File? = null

    var readmeFile: File? = null

    var readmeExists: Boolean = false

    fun hasAutoloadFile(): Boolean {
        // True only when the autoload path was resolved and names an existing regular file.
        return autoloadFile != null && autoloadFile?.isFile == true && autoloadFile?.exists() == true
    }
}
