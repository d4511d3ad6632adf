/*
 * Locates the app's external "templates" folder through a singleton created on first use, and
 * builds paths to template folders under it. needsUpdate checks the stored library version and the
 * folder's contents to decide whether the templates must be written again.
 */
package net.elrenix.editor.ui.activity.uiselector;

import com.androlua.LuaApplication;

import java.io.File;

public class TemplateLibrary {

    /**
     * Compared against the stored "template_library_version"; raising this constant makes
     * needsUpdate report true for every install that stored a lower number.
     */
    public static final int TEMPLATE_VERSION = 5;
    private static TemplateLibrary instance;
    private File directory;

    private TemplateLibrary() {
        directory = LuaApplication.getInstance().getExternalFilesDir("templates");
    }

    public static TemplateLibrary getInstance() {
        if (instance == null) instance = new TemplateLibrary();
        return instance;
    }

    /**
     * Falls back to -1 when nothing was ever stored, so a fresh install always counts as older
     * than TEMPLATE_VERSION.
     */
    private int getLibraryVersion() {
        return (int) LuaApplication.getInstance().getSharedData("template_library_version", -1);
    }


    public File getDirectory() {
        return directory;
    }

    public File getTemplateFile(String templateDir) {
        // Appends the name to the directory path, e.g. "basic" becomes <templates>/basic; the file
        // is not checked for existence.
        return new File(getDirectory().getAbsolutePath() + File.separatorChar + templateDir);
    }

    /**
     * True if any of these holds: the folder is missing, the stored version is below 5, the
     * listing is null, or there are fewer than 5 entries. For example, version 5 with 6 entries
     * needs no update, but version 4 or only 3 entries does.
     */
    public boolean needsUpdate() {
        File[] files = directory.listFiles();
        return !directory.exists() || getLibraryVersion() < TEMPLATE_VERSION || files == null || files.length < 5;
    }
}
