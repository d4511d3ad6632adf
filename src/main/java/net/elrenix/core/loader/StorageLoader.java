package net.elrenix.core.loader;

import android.content.Context;

import java.io.File;

import net.elrenix.core.util.FileUtil;
import net.elrenix.project.ProjectInfo;

/**
 * Reads a project's files for a page as the built app does: the theme that app.json names and
 * the files (icons, pictures) that the page's view.json names by their path in the project.
 */
public class StorageLoader {
    private final File rootDir;

    /** name is the page's; the theme and the files are the project's, so it is not read. */
    public StorageLoader(Context context, String rootDirPath, String name) {
        rootDir = new File(rootDirPath);
    }

    /** The file at a path in the project, or null for no path. */
    public File getFile(String name) {
        return name == null ? null : new File(rootDir, name);
    }

    /** The theme's JSON; "{}" (the default colours) when app.json names none or it cannot be read. */
    public String getThemeString() {
        try {
            return FileUtil.read(getFile(new ProjectInfo(rootDir).getConfig().getTheme()));
        } catch (Exception e) { // no app.json, no theme named, or no such file
            return "{}";
        }
    }
}
