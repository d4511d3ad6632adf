/*
 * Holds the keys of a project's app.json in plain fields with getters and setters and no checks.
 * Gson fills the fields by name, so a key missing from the file keeps the field's Java default:
 * null for the strings and 0 for versionCode. The two lists start as empty ArrayLists, so a file
 * without them still gives lists that can be iterated. A setter stores the reference it is given,
 * so it replaces the list rather than copying it.
 */
package net.elrenix.core.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A project's app.json (Gson model).
 */
public class AppConfig {
    private String name;
    private String packageName;
    private String versionName;
    /**
     * A primitive, so an absent key reads as 0 rather than null.
     */
    private int versionCode;
    /** File name of the project's theme, with its extension. */
    private String theme;
    /** Names of the IDE modules the project uses. */
    private List<String> modules = new ArrayList<>();
    /** Permission names without "android.permission.". */
    private List<String> userPermission = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    /**
     * Returns the live list, so adding a module name through it changes this config object itself.
     */
    public List<String> getModules() {
        return modules;
    }

    public void setModules(List<String> modules) {
        this.modules = modules;
    }

    public List<String> getUserPermission() {
        return userPermission;
    }

    public void setUserPermission(List<String> userPermission) {
        this.userPermission = userPermission;
    }
}
