package net.elrenix.core.loader;

import net.elrenix.R;

/** The built-in icons of a page's fixed toolbar buttons, by their key. */
public class IconLoader {
    private static final IconLoader instance = new IconLoader();

    public static IconLoader getInstance() {
        return instance;
    }

    /** 0 (no image) for a key that has no built-in icon. */
    public int getIconResource(String name) {
        switch (name) {
            case "menu":
                return R.drawable.ic_menu_24dp;
            case "more_vert":
                return R.drawable.ic_more_vert_white_24dp;
            case "search":
                return R.drawable.ic_search_24;
            case "delete":
                return R.drawable.ic_delete_24dp;
            case "arrow_left":
                return R.drawable.ic_toolbar_arrow_back_24;
            default:
                return 0;
        }
    }
}
