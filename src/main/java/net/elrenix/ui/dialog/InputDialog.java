/*
 * Adds one text field to a CustomDialog and hands its text to an InputCallback when the positive
 * button is pressed. The constructor puts a TextInputLayout holding a TextInputEditText in the
 * content area, sets a default title, and shows the soft keyboard when the dialog appears. Setters
 * for the hint, the initial text and the confirm button return this for chaining.
 */
package net.elrenix.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.elrenix.R;
import net.elrenix.util.DensityUtil;

public class InputDialog extends CustomDialog {

    private TextInputLayout inputLayout;
    private TextInputEditText inputEdit;

    public InputDialog(@NonNull Activity context) {
        super(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputLayout = new TextInputLayout(context);
        inputLayout.setLayoutParams(layoutParams);
        int dialogPaddingOffset = context.getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        // Pads the field by dialog_padding on both sides and small_padding below, with no top
        // padding.
        inputLayout.setPadding(dialogPaddingOffset, 0, dialogPaddingOffset, context.getResources().getDimensionPixelOffset(R.dimen.small_padding));
        setView(inputLayout);
        inputEdit = new TextInputEditText(context);
        // Default InputType is TEXT
        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        inputLayout.addView(inputEdit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The keyboard is requested each time the dialog is shown rather than here in the
        // constructor.
        setOnShowListener((dialog) -> showKeyboard(context, dialog));
        setTitleRes(R.string.title_text_enter);
    }

    private void showKeyboard(Activity activity, DialogInterface dialog) {
        DensityUtil.showSoftInput(activity,inputEdit);
    }

    /**
     * Called from the positive button's listener before CustomDialog dismisses, so the callback
     * sees the current text and the dialog still open.
     */
    private void onConfirm(InputCallback callback, DialogInterface dialogInterface, int which) {
        if(callback != null) {
            callback.onInput(this, getText());
        }
    }

    public TextInputEditText getInputEditText() {
        return inputEdit;
    }

    public String getText() {
        return inputEdit.getText().toString();
    }

    public InputDialog setHintText(String text) {
        inputLayout.setHint(text);
        return this;
    }

    public InputDialog setConfirmCallbackRes(@StringRes int resId, InputCallback callback) {
        setConfirmCallback(activity.getString(resId),callback);
        return this;
    }

    public InputDialog setConfirmCallback(String text, InputCallback callback) {
        // The dialog closes after the callback returns, because the positive handler in
        // CustomDialog dismisses after calling its listener.
        setPositiveButton(text, (dialogInterface, which) -> onConfirm(callback, dialogInterface, which));
        return this;
    }

    public InputDialog setInputText(String text) {
        // Null leaves the current text. Otherwise the cursor moves to the end, so "abc" puts it at
        // index 3.
        if(text == null) {
            return this;
        }
        inputEdit.setText(text);
        inputEdit.setSelection(text.length());
        return this;
    }

    /**
     * Receives the dialog itself and the field's text at the moment of confirmation.
     */
    public interface InputCallback {
        void onInput(Dialog dialog, String text);
    }

    /** An InputCallback under the name some screens use. */
    public interface OnConfirmListener extends InputCallback {
        void onConfirm(Dialog dialog, String text);

        @Override
        default void onInput(Dialog dialog, String text) {
            onConfirm(dialog, text);
        }
    }

    // The names other screens call these members by.

    public InputDialog setConfirmButton(@StringRes int resId, InputCallback callback) {
        return setConfirmCallbackRes(resId, callback);
    }

    public InputDialog setText(String text) {
        return setInputText(text);
    }

    public InputDialog setHint(String text) {
        return setHintText(text);
    }

    public TextInputEditText getEditText() {
        return getInputEditText();
    }

    public String getInputText() {
        return getText();
    }

    public TextInputLayout getInputLayout() {
        return inputLayout;
    }

    public InputDialog setInputTitle(String title) {
        setTitleText(title);
        return this;
    }

    public InputDialog setInputIcon(@DrawableRes int resId) {
        setIconRes(resId);
        return this;
    }
}
