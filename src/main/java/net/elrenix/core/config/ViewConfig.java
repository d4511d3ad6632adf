/*
 * Models a page's view.json as five nested beans, each created in its field initializer, so a file
 * that leaves a section out still gives a non-null bean with its defaults. The beans hold data
 * only and have no logic of their own. WebPageFragment reads the webView section through
 * FusionActivity.getViewConfig, and DrawerListAdapter turns the drawer's grouped items into rows.
 * The integer fields are codes or indices whose meaning and range come from the code that reads
 * them, for example WebPageFragment's three-entry dark-mode array.
 */
package net.elrenix.core.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's view.json (Gson model): toolbar, drawer, floating button, view pager and web view.
 * Field names are the JSON keys; the page editor sets some of them by reflection.
 */
public class ViewConfig {
    /**
     * Only toolbar has a setter here, so it is the one section that can be swapped whole; the
     * other sections are changed in place through their getters.
     */
    private ToolbarBean toolbar = new ToolbarBean();
    private DrawerBean drawer = new DrawerBean();
    private FabBean fab = new FabBean();
    private ViewPagerBean viewPager = new ViewPagerBean();
    private WebViewBean webView = new WebViewBean();

    public ToolbarBean getToolbar() {
        return toolbar;
    }

    public void setToolbar(ToolbarBean toolbar) {
        this.toolbar = toolbar;
    }

    public DrawerBean getDrawer() {
        return drawer;
    }

    public FabBean getFab() {
        return fab;
    }

    public ViewPagerBean getViewPager() {
        return viewPager;
    }

    public WebViewBean getWebView() {
        return webView;
    }

    public static class ToolbarBean {
        /**
         * Defaults to true, so a view.json without a toolbar section still shows the toolbar,
         * while the drawer and the floating button default to off.
         */
        private boolean enabled = true;
        private int style;
        private boolean autoHide;
        private boolean homeButtonEnabled;
        private boolean searchEnabled;
        /**
         * Title and subTitle start as empty strings rather than null, so an absent title reads as
         * "".
         */
        private String title = "";
        private String subTitle = "";
        /**
         * Starts empty rather than null, so a page without menus can be iterated directly;
         * setMenus replaces the reference.
         */
        private List<MenusBean> menus = new ArrayList<>();

        public boolean isEnabled() {
            return enabled;
        }

        public int getStyle() {
            return style;
        }

        public void setStyle(int style) {
            this.style = style;
        }

        public boolean isAutoHide() {
            return autoHide;
        }

        public boolean isHomeButtonEnabled() {
            return homeButtonEnabled;
        }

        public boolean isSearchEnabled() {
            return searchEnabled;
        }

        public String getTitle() {
            return title;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public List<MenusBean> getMenus() {
            return menus;
        }

        public void setMenus(List<MenusBean> menus) {
            this.menus = menus;
        }

        /** One toolbar action: type 0 shows the image file named by icon, type 1 the overflow glyph. */
        public static class MenusBean {
            private String title;
            private String icon;
            /**
             * With no type key this reads as 0, the image-file kind named in the class comment.
             */
            private int type;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getIcon() {
                return icon;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }
        }
    }

    public static class DrawerBean {
        /**
         * No initializer, so the drawer stays off unless view.json turns it on.
         */
        private boolean enabled;
        private boolean wallpaperEnabled;
        private boolean avatarEnabled;
        /**
         * The header texts have no default and stay null when absent, unlike the toolbar's title,
         * which starts as "".
         */
        private String headerMainText;
        private String headerSecondaryText;
        /** Groups of items; the drawer draws a divider between groups. */
        private List<List<ListBean>> list = new ArrayList<>();

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isWallpaperEnabled() {
            return wallpaperEnabled;
        }

        public boolean isAvatarEnabled() {
            return avatarEnabled;
        }

        public String getHeaderMainText() {
            return headerMainText;
        }

        public String getHeaderSecondaryText() {
            return headerSecondaryText;
        }

        /**
         * Each inner list is one group. DrawerListAdapter makes one RecyclerView item per inner
         * list and one row per entry in it, so an empty inner list gives a group with no rows.
         */
        public List<List<ListBean>> getList() {
            return list;
        }

        public void setList(List<List<ListBean>> list) {
            this.list = list;
        }

        /** One drawer item: icon file name in the project, title, and type (0 normal, 1 checkable). */
        public static class ListBean {
            private String icon;
            private String title;
            /**
             * DrawerListAdapter draws type 1 highlighted through ViewShader; any other value,
             * including 0 when the key is absent, takes the theme's drawer colours.
             */
            private int type;

            public String getIcon() {
                return icon;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }
        }
    }

    public static class FabBean {
        /**
         * Off by default; src stays null when absent, and StorageLoader.getFile returns null for a
         * null name.
         */
        private boolean enabled;
        /** Icon file name in the project. */
        private String src;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }
    }

    public static class ViewPagerBean {
        private int indStyle;
        private int indGravity;
        /** Index into the transform names: 0 none, 1.. PageTransformers.create. */
        private int transformer;
        private int offscreenPageLimit;
        /**
         * Defaults to true, unlike the other flags in this class, so a missing key leaves user
         * input on.
         */
        private boolean userInputEnabled = true;
        /**
         * Starts empty rather than null, so a view.json without pages gives an empty list.
         */
        private List<PagesBean> pages = new ArrayList<>();

        public int getIndStyle() {
            return indStyle;
        }

        public int getIndGravity() {
            return indGravity;
        }

        public int getTransformer() {
            return transformer;
        }

        public int getOffscreenPageLimit() {
            return offscreenPageLimit;
        }

        public void setOffscreenPageLimit(int offscreenPageLimit) {
            this.offscreenPageLimit = offscreenPageLimit;
        }

        public boolean isUserInputEnabled() {
            return userInputEnabled;
        }

        public void setUserInputEnabled(boolean userInputEnabled) {
            this.userInputEnabled = userInputEnabled;
        }

        public List<PagesBean> getPages() {
            return pages;
        }

        /** One browser page: its URL and the indicator's title and icon file name. */
        public static class PagesBean {
            private String indTitle;
            private String indIcon;
            private String url;

            public String getIndTitle() {
                return indTitle;
            }

            public void setIndTitle(String indTitle) {
                this.indTitle = indTitle;
            }

            public String getIndIcon() {
                return indIcon;
            }

            public void setIndIcon(String indIcon) {
                this.indIcon = indIcon;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }
        }
    }

    public static class WebViewBean {
        /** Index into web_view_dark_mode. */
        private int darkMode;
        /** Index into web_view_open_other_app. */
        private int openOtherPageWays;
        private boolean colorMode;
        /**
         * WebPageFragment sets both the wide viewport and overview mode from this flag, so the
         * page lays out at its desktop width and is zoomed out to fit the screen.
         */
        private boolean pcMode;
        /**
         * Defaults to true; WebPageFragment passes the value straight to
         * WebSettings.setJavaScriptEnabled.
         */
        private boolean javaScriptEnabled = true;
        /**
         * An empty string means the WebView keeps its own user agent, because WebPageFragment sets
         * only a non-empty one.
         */
        private String userAgent = "";

        /**
         * On API 29 and up, WebPageFragment uses this value to index a three-element array, so it
         * must be 0 (follow the app), 1 (always dark) or 2 (never dark).
         */
        public int getDarkMode() {
            return darkMode;
        }

        public void setDarkMode(int darkMode) {
            this.darkMode = darkMode;
        }

        /**
         * In WebPageFragment.onUrlLoad, 0 asks in a dialog, 1 opens the other app at once, and any
         * other value leaves the link unopened.
         */
        public int getOpenOtherPageWays() {
            return openOtherPageWays;
        }

        public void setOpenOtherPageWays(int openOtherPageWays) {
            this.openOtherPageWays = openOtherPageWays;
        }

        public boolean isColorMode() {
            return colorMode;
        }

        public boolean isPcMode() {
            return pcMode;
        }

        public boolean isJavaScriptEnabled() {
            return javaScriptEnabled;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }
    }
}
