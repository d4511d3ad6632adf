/*
 * Lazily created single store that describes the material icon set: its folder name, zip name,
 * version and sixteen category folders under the app's external files directory. Folders are
 * listed on every call rather than cached, so results reflect the disk at call time.
 */
package net.elrenix.devutil.library;

import com.androlua.LuaApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.elrenix.R;

public class MaterialIconsStore implements IconSource {
    /**
     * Folder names on disk; IconLibraryFragment pairs them by index with the labels in
     * material_icons_library_dir_names.
     */
    private final String[] categories = new String[]{"action", "alert", "av", "communication",
            "content", "device", "editor", "file", "hardware", "image", "maps", "navigation",
            "notification", "places", "social", "toggle"};

    private static MaterialIconsStore instance;


    private MaterialIconsStore() {
        //no-op
    }

    public static MaterialIconsStore getInstance() {
        if (instance == null)
            instance = new MaterialIconsStore();
        return instance;
    }

    @Override
    public String getDirName() {
        return "material-icons";
    }

    public String getZipName() {
        return "material-icons.zip";
    }

    public int getVersion() {
        return 1;
    }

    /**
     * Concatenates the files of each category folder in the order of the categories array.
     */
    public ArrayList<File> listAllIcons() {
        ArrayList<File> allFiles = new ArrayList<>();
        String[] categories = getCategories();
        for (String category : categories) {
            allFiles.addAll(Arrays.asList(listCategoryFiles(category)));
        }
        return allFiles;
    }

    public String[] getCategoryNames() {
        return LuaApplication.getInstance().getResources().getStringArray(R.array.material_icons_library_dir_names);
    }

    public String[] getCategories() {
        return categories;
    }

    public File[] listCategoryFiles(String category) {
        return new File(getIconDir().getAbsolutePath()
                + File.separatorChar + category).listFiles();
    }

    public File getIconDir() {
        return LuaApplication.getInstance().getExternalFilesDir(getDirName());
    }

}
