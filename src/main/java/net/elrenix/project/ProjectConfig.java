package net.elrenix.project;

import com.androlua.LuaApplication;

import java.io.File;

import net.elrenix.core.util.CacheFileUtil;

public class ProjectConfig {
    /** The root that holds every project, one folder each named after the app. */
    public static File getProjectDir() {
        return CacheFileUtil.getDir(LuaApplication.getInstance(), "project");
    }

    public static File getProjectDir(String name) {
        return new File(getProjectDir(), name);
    }
}
