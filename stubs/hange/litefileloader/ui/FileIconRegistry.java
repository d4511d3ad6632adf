/*
 * Stand-in for LiteFileLoader (hange.litefileloader): the row icon for each file extension.
 */
package hange.litefileloader.ui;

import androidx.annotation.DrawableRes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileIconRegistry {
    private static FileIconRegistry instance;
    private final Map<String, Integer> icons = new HashMap<>();

    public static FileIconRegistry getInstance() {
        if (instance == null) instance = new FileIconRegistry();
        return instance;
    }

    public void registerIcon(@DrawableRes int icon, String[] extensions) {
        for (String ext : extensions) icons.put(ext.toLowerCase(), icon);
    }

    /** The folder or file icon of the platform unless an icon is registered for the extension. */
    public int getIcon(File file) {
        if (file.isDirectory()) return android.R.drawable.ic_menu_more;
        Integer icon = icons.get(hange.litefileloader.util.FileNameUtil.getExtension(file.getName()).toLowerCase());
        return icon != null ? icon : android.R.drawable.ic_menu_edit;
    }
}
