/*
 * Builds one CustomDialog with the agreement title, message and an agree button, then keeps it so
 * callers can show it or reach it for more setup.
 */
package net.elrenix.common;

import android.app.Activity;
import android.content.DialogInterface;

import net.elrenix.R;
import net.elrenix.ui.dialog.CustomDialog;

/**
 * The user-agreement sheet, whose "agree" button hands on to the caller.
 */
public class AgreementModule {
    private final CustomDialog dialog;

    private AgreementModule(CustomDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * The only way to build one; onAccept becomes the positive button's listener, so agreeing runs
     * the caller's code and nothing else here.
     */
    public static AgreementModule create(Activity activity, DialogInterface.OnClickListener onAccept) {
        CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitleRes(R.string.title_user_agreement);
        dialog.setMessageRes(R.string.message_agreement);
        dialog.setPositiveButtonRes(R.string.label_agree, onAccept);
        return new AgreementModule(dialog);
    }

    public CustomDialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }
}
