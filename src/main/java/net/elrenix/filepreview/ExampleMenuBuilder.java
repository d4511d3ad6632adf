package net.elrenix.filepreview;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;

import net.elrenix.core.config.AppProjectConfig;
import net.elrenix.editor.bean.ModuleConfigBean;

import org.apache.commons.io.FileUtils;

/**
 * The code examples of the modules a project uses, for the code editor's examples menu.
 */
public class ExampleMenuBuilder {

    /**
     * Display name to examples, in the order of moduleNames, for each installed module that ships
     * examples; a module that is not installed or has no examples is left out.
     */
    public static LinkedHashMap<String, List<ModuleConfigBean.ExampleListBean>> build(Context context, List<String> moduleNames) {
        LinkedHashMap<String, List<ModuleConfigBean.ExampleListBean>> examples = new LinkedHashMap<>();
        if (moduleNames == null) {
            return examples;
        }
        for (String name : moduleNames) {
            File config = new File(AppProjectConfig.getIDEModuleDir(context), name + File.separator + "config.json");
            try {
                ModuleConfigBean module = new Gson().fromJson(FileUtils.readFileToString(config, StandardCharsets.UTF_8), ModuleConfigBean.class);
                if (module.exampleList != null && !module.exampleList.isEmpty()) {
                    examples.put(module.displayName, module.exampleList);
                }
            } catch (Exception e) {
                // not installed or unreadable: no examples
            }
        }
        return examples;
    }
}
