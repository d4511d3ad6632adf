/*
 * Models a theme JSON file as two flags and four nested groups of colour strings. Every colour
 * field has a default in its initializer, so a theme that omits a key, or the "{}" that
 * StorageLoader returns when no theme can be read, still yields a complete set of colours. Only
 * DrawerStyle has setters, so its two colours are the only ones that can be changed after loading.
 * Callers turn the strings into ints with Color.parseColor, which throws on a string it can't read
 * instead of falling back to the default.
 */
package net.elrenix.core.config;

import java.util.Collections;
import java.util.List;

/**
 * A project theme file (Gson model of its JSON): colours and the drawer's, toolbar's and indicator's styles. Colours are
 * strings that Color.parseColor reads ("#rrggbb" or "#aarrggbb").
 */
public class ThemeConfig {
    /**
     * No initializer, so a theme that omits nightMode or statusBarDark reads them as false.
     */
    private boolean nightMode;
    private boolean statusBarDark;
    private Colors colors = new Colors();
    private DrawerStyle drawerStyle = new DrawerStyle();
    private ToolbarStyle toolbarStyle = new ToolbarStyle();
    private IndicatorStyle indicatorStyle = new IndicatorStyle();

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isStatusBarDark() {
        return statusBarDark;
    }

    public Colors getColors() {
        return colors;
    }

    public DrawerStyle getDrawerStyle() {
        return drawerStyle;
    }

    public ToolbarStyle getToolbarStyle() {
        return toolbarStyle;
    }

    public IndicatorStyle getIndicatorStyle() {
        return indicatorStyle;
    }

    public static class ToolbarStyle {
        private String titleTextColor = "#ffffff";
        /**
         * In the #aarrggbb form, so the subtitle is white with alpha 0xdd, slightly see-through
         * against the toolbar.
         */
        private String subtitleTextColor = "#ddffffff";

        public String getTitleTextColor() {
            return titleTextColor;
        }

        public String getSubtitleTextColor() {
            return subtitleTextColor;
        }
    }

    public static class IndicatorStyle {
        /**
         * Collections.singletonList is immutable, so code that adds to this default list throws; a
         * theme that names indicatorColors replaces the list as a whole.
         */
        private List<String> indicatorColors = Collections.singletonList("#ff4081");
        private String selectedTitleColor = "#ffffff";
        /**
         * White with alpha 0xb3 (about 70%), which dims unselected titles against the fully white
         * selected one.
         */
        private String normalTitleColor = "#b3ffffff";

        public List<String> getIndicatorColors() {
            return indicatorColors;
        }

        public String getSelectedTitleColor() {
            return selectedTitleColor;
        }

        public String getNormalTitleColor() {
            return normalTitleColor;
        }
    }

    public static class Colors {
        private String colorPrimary = "#3f51b5";
        private String colorAccent = "#ff4081";
        private String textColorSecondary = "#757575";

        public String getColorPrimary() {
            return colorPrimary;
        }

        public String getColorAccent() {
            return colorAccent;
        }

        public String getTextColorSecondary() {
            return textColorSecondary;
        }
    }

    public static class DrawerStyle {
        /**
         * DrawerListAdapter applies these two colours to every row whose type isn't 1; type 1 rows
         * take the accent colour from ViewShader instead.
         */
        private String itemTextColor = "#212121";
        private String itemIconTint = "#757575";

        public String getItemTextColor() {
            return itemTextColor;
        }

        public void setItemTextColor(String itemTextColor) {
            this.itemTextColor = itemTextColor;
        }

        public String getItemIconTint() {
            return itemIconTint;
        }

        public void setItemIconTint(String itemIconTint) {
            this.itemIconTint = itemIconTint;
        }
    }
}
