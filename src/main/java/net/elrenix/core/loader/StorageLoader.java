package net.elrenix.core.loader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import net.elrenix.core.util.FileUtil;
import net.elrenix.project.ProjectInfo;

/**
 * Reads a page's project files: the pictures it names and the project's theme.
 */
public class StorageLoader {
    /** The theme a project uses until it names one; the app ships it under assets/project/. */
    private static final String DEFAULT_THEME = "Default_Light.json";
    private final Context context;
    private final ProjectInfo project;

    public StorageLoader(Context context, String rootDir, String pageName) {
        this.context = context;
        this.project = new ProjectInfo(new File(rootDir));
    }

    /** A file the page names, e.g. an icon, kept in the project folder; null for no name. */
    public File getFile(String name) {
        return name == null ? null : project.getFile(name);
    }

    /**
     * The theme named by app.json, else the project's default theme file, else the shipped one;
     * "{}" (the default colours) when none can be read. A lone Lua file or a built-in page has no app.json.
     */
    public String getThemeString() {
        String theme = project.getConfig() == null ? null : project.getConfig().getTheme();
        File file = project.getFile(theme == null ? DEFAULT_THEME : theme);
        try {
            if (file.exists()) return FileUtil.read(file);
            try (InputStream in = context.getAssets().open("project/" + DEFAULT_THEME)) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "{}";
        }
    }
}
