/*
 * Attaches live validation to TextInputLayouts for emails, passwords and usernames. Each method
 * sets two hooks on the layout's EditText. When the field loses focus, non-empty text is checked,
 * and the error is either set or cleared. On each text change, an error is only ever cleared, once
 * the text becomes valid. An error therefore first appears on blur, and typing can remove it but
 * not add one.
 */
package net.elrenix.input.validation;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

import net.elrenix.R;

public class TextInputValidators {

    public static void attachEmailValidator(TextInputLayout layout) {
        // setOnFocusChangeListener replaces any earlier focus listener, while text watchers add
        // up; attaching two validators to one field keeps only the later blur check but both
        // watchers.
        layout.getEditText().setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String text = layout.getEditText().getText().toString();
                // Blurring an empty field leaves the error state unchanged, so a stale error stays
                // until the text becomes valid.
                if (text.isEmpty()) {
                    return;
                }
                int error = InputValidator.checkEmail(text);
                if (error != 0) {
                    layout.setError(layout.getContext().getString(error));
                } else {
                    layout.setError(null);
                }
            }
        });
        layout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setError with a message turns error display on, so validation while typing is
                // skipped until an error has been shown once.
                if (layout.isErrorEnabled()) {
                    String text = String.valueOf(s);
                    // Invalid text keeps the message that is already shown, and a new message is
                    // only chosen on the next blur.
                    if (InputValidator.checkEmail(text) == 0) {
                        layout.setError(null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public static void attachPasswordValidator(TextInputLayout layout) {
        layout.getEditText().setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String text = layout.getEditText().getText().toString();
                // As with emails, blurring an empty field leaves the error state unchanged.
                if (text.isEmpty()) {
                    return;
                }
                // Passwords use a yes-or-no check with one fixed message, unlike the resource id
                // returned for emails and usernames.
                if (!InputValidator.isPasswordValid(text)) {
                    layout.setError(layout.getContext().getString(R.string.invalid_password));
                } else {
                    layout.setError(null);
                }
            }
        });
        layout.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (layout.isErrorEnabled()) {
                    String text = String.valueOf(s);
                    if (InputValidator.isPasswordValid(text)) {
                        layout.setError(null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public static void attachUsernameValidator(TextInputLayout layout) {
        layout.getEditText().setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String text = layout.getEditText().getText().toString();
                if (text.isEmpty()) {
                    return;
                }
                // Same rule as emails: 0 is valid, otherwise a string resource id.
                int error = InputValidator.checkUsername(text);
                if (error != 0) {
                    layout.setError(layout.getContext().getString(error));
                } else {
                    layout.setError(null);
                }
            }
        });
        layout.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // As with the other fields, a change can only clear the error, and only after one
                // has been shown.
                if (layout.isErrorEnabled()) {
                    String text = String.valueOf(s);
                    if (InputValidator.checkUsername(text) == 0) {
                        layout.setError(null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
