package net.elrenix.core.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The theme's primary and accent colours, and how a highlighted row is drawn with them.
 */
public class ViewShader {
    private final int colorPrimary;
    private final int colorAccent;

    public ViewShader(int colorPrimary, int colorAccent) {
        this.colorPrimary = colorPrimary;
        this.colorAccent = colorAccent;
    }

    public int getColorPrimary() {
        return colorPrimary;
    }

    /** Accent-coloured icon and text on a faint accent background. */
    public void highlight(View row, ImageView icon, TextView text) {
        row.setBackgroundColor(Color.argb(0x26, Color.red(colorAccent), Color.green(colorAccent), Color.blue(colorAccent)));
        icon.setImageTintList(ColorStateList.valueOf(colorAccent));
        text.setTextColor(colorAccent);
    }
}
