package net.elrenix.project;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

import net.elrenix.core.config.AppConfig;

/**
 * A project folder: app.json (its AppConfig), pages/&lt;page&gt;/, icon.png and private_app/.
 */
public class ProjectInfo {
    private final File projectDir;
    private AppConfig appConfig;

    public ProjectInfo(File projectDir) {
        this.projectDir = projectDir;
        try (Reader reader = new FileReader(getConfigFile())) {
            appConfig = new Gson().fromJson(reader, AppConfig.class);
        } catch (Exception e) {
            appConfig = null;
        }
    }

    /** True when app.json parses and names the app. */
    public boolean isValid() {
        return appConfig != null && appConfig.getName() != null;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public AppConfig getConfig() {
        return appConfig;
    }

    public File getProjectDir() {
        return projectDir;
    }

    public File getConfigFile() {
        return getFile("app.json");
    }

    public File getPagesDir() {
        return getFile("pages");
    }

    public File getFile(String name) {
        return new File(projectDir, name);
    }

    public File getIconFile() {
        return getFile("icon.png");
    }

    public File getIconFile(String name) {
        return getFile(name);
    }

    /** The picture kept under a key, e.g. drawer_wallpaper, in private_app. */
    public File getImageFile(String key) {
        return getFile("private_app" + File.separator + key + ".png");
    }

    /** The icon as a Glide model. */
    public File getIcon() {
        return getIconFile();
    }
}
