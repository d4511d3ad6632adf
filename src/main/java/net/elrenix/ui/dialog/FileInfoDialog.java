/*
 * Shows a one-off message dialog with an optional title and an OK button whose click only
 * dismisses it.
 */
package net.elrenix.ui.dialog;

import android.app.Activity;

import net.elrenix.R;

public class FileInfoDialog {
    public static void showMessageDialog(Activity activity, String title, String message) {
        CustomDialog builder = new CustomDialog(activity);
        // A null title leaves the title view with whatever dialog_base gives it.
        if (title != null) {
            builder.setTitleText(title);
        }
        builder.setMessageText(message);
        builder.setPositiveButtonRes(R.string.button_ok, null);
        builder.show();
    }

    public static void show(Activity activity, String title, String message) {
        showMessageDialog(activity, title, message);
    }
}
