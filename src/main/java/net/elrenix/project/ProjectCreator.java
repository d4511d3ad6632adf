package net.elrenix.project;

import android.app.Activity;

import com.androlua.LuaUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import net.elrenix.core.config.AppConfig;
import net.elrenix.core.config.ViewConfig;
import net.elrenix.core.util.FileUtil;

/**
 * Makes projects and pages from a template folder, which holds one page (view.json, main.lua ...).
 */
public class ProjectCreator {
    private final File projectDir;

    public ProjectCreator(File projectDir) {
        this.projectDir = projectDir;
    }

    /**
     * Copies the template into pages/&lt;name&gt;; the page icons it ships (named in its view.json)
     * go to the project's folder, where the editor and the runtime look for them.
     */
    public boolean createPage(String name, File templateDir) {
        File pageDir = new File(projectDir, "pages" + File.separator + name);
        if (!LuaUtil.copyDir(templateDir, pageDir)) return false;
        try {
            ViewConfig view = new Gson().fromJson(FileUtil.read(new File(pageDir, "view.json")), ViewConfig.class);
            for (ViewConfig.ViewPagerBean.PagesBean page : view.getViewPager().getPages()) {
                File icon = new File(pageDir, String.valueOf(page.getIndIcon()));
                File target = new File(projectDir, icon.getName());
                if (icon.isFile() && !target.exists()) icon.renameTo(target);
            }
        } catch (RuntimeException e) {
            // no view pager in the template: no page icons
        }
        return true;
    }

    /** A new project: the template as its page "main" and an app.json with the name and package. */
    public boolean create(Activity activity, String name, String packageName, File templateDir) {
        if (!createPage("main", templateDir)) return false;
        AppConfig config = new AppConfig();
        config.setName(name);
        config.setPackageName(packageName);
        config.setVersionName("1.0");
        config.setVersionCode(1);
        try (Writer writer = new FileWriter(new File(projectDir, "app.json"))) {
            new Gson().toJson(config, writer);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
