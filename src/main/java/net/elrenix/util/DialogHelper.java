package net.elrenix.util;

import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import net.elrenix.R;
import net.elrenix.ui.dialog.CustomDialog;

public final class DialogHelper {
    private DialogHelper() {
    }

    /** Adds a red "Delete" button to the dialog's button bar and returns it for its click listener. */
    public static View addDeleteButton(Activity activity, CustomDialog dialog) {
        MaterialButton button = new MaterialButton(activity, null, R.attr.borderlessButtonStyle);
        button.setText(R.string.delete);
        button.setTextColor(ContextCompat.getColor(activity, android.R.color.holo_red_dark));
        dialog.addButtonBarView(button);
        return button;
    }
}
