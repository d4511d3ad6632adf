/*
 * Holds the result of one check of the login form. The error constructor always yields an invalid
 * form, and the boolean constructor yields no field errors. LoginActivity reads the nullable
 * errors as string resource ids and enables the login button from isDataValid.
 */
package net.elrenix.user.login;

import androidx.annotation.Nullable;

/** The check of the login form: an error per field, or valid. */
class LoginFormState {
    @Nullable
    private final Integer usernameError;
    @Nullable
    private final Integer passwordError;
    private final boolean isDataValid;

    LoginFormState(@Nullable Integer usernameError, @Nullable Integer passwordError) {
        this.usernameError = usernameError;
        this.passwordError = passwordError;
        // A form with any error is never valid, even if both error ids are null.
        this.isDataValid = false;
    }

    LoginFormState(boolean isDataValid) {
        this.usernameError = null;
        this.passwordError = null;
        this.isDataValid = isDataValid;
    }

    @Nullable
    Integer getUsernameError() {
        return usernameError;
    }

    @Nullable
    Integer getPasswordError() {
        return passwordError;
    }

    boolean isDataValid() {
        return isDataValid;
    }
}
