package net.elrenix.util;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

/** Opens a web address in a Custom Tab (the browser, where no Custom Tab service is installed). */
public class CustomTabLauncher {
    private final Context context;
    private String url;

    public CustomTabLauncher(Context context) {
        this.context = context;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLink(String url) {
        setUrl(url);
    }

    public void launch() {
        new CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url));
    }

    public void open() {
        launch();
    }
}
