package net.elrenix.core.config;

/**
 * A project theme file (Gson model of its JSON): colours and the drawer's style. Colours are
 * strings that Color.parseColor reads ("#rrggbb" or "#aarrggbb").
 */
public class ThemeConfig {
    private boolean nightMode;
    private boolean statusBarDark;
    private Colors colors = new Colors();
    private DrawerStyle drawerStyle = new DrawerStyle();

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
