package net.elrenix.user.login;

import androidx.annotation.Nullable;

import net.elrenix.user.data.model.UserInfo;

/** What the login screen shows: the signed-in user, or the error text. */
class LoginResult {
    @Nullable
    private UserInfo success;
    @Nullable
    private String error;

    LoginResult(@Nullable String error) {
        this.error = error;
    }

    LoginResult(@Nullable UserInfo success) {
        this.success = success;
    }

    @Nullable
    UserInfo getSuccess() {
        return success;
    }

    @Nullable
    String getError() {
        return error;
    }
}
