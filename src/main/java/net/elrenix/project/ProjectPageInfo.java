package net.elrenix.project;

import java.io.File;

/**
 * One page of a project: pages/&lt;name&gt;/ with view.json, control.json and main.lua.
 */
public class ProjectPageInfo {
    private final File projectDir;
    private final String pageName;

    public ProjectPageInfo(File projectDir, String pageName) {
        this.projectDir = projectDir;
        this.pageName = pageName;
    }

    public String getPageName() {
        return pageName;
    }

    /** The project folder the page belongs to. */
    public File getRootDir() {
        return projectDir;
    }

    public File getDir() {
        return new File(projectDir, "pages" + File.separator + pageName);
    }

    public File getViewConfigJsonFile() {
        return new File(getDir(), "view.json");
    }

    /** The page's script. */
    public File getLuaFile() {
        return new File(getDir(), "main.lua");
    }
}
