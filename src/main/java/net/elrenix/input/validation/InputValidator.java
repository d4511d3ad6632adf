package net.elrenix.input.validation;

import android.util.Patterns;

import androidx.annotation.StringRes;

import net.elrenix.R;

/**
 * The account rules: user names, email addresses, passwords and captcha answers. The methods that
 * return a string resource id return 0 for a valid text.
 */
public class InputValidator {

    public enum AccountType {
        EMAIL, USERNAME
    }

    public static AccountType getAccountType(String account) {
        return account.contains("@") ? AccountType.EMAIL : AccountType.USERNAME;
    }

    /** 3 to 16 letters, digits or underscores. */
    public static boolean isUsernameValid(String username) {
        return username != null && username.matches("\\w{3,16}");
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Password Min 6 - Max 16 */
    public static boolean isPasswordValid(String password) {
        return password != null && password.length() >= 6 && password.length() <= 16;
    }

    /** The captcha answer: 4 to 6 letters or digits. */
    public static boolean isVerificationCodeValid(String code) {
        return code != null && code.matches("[A-Za-z0-9]{4,6}");
    }

    @StringRes
    public static int checkEmail(String email) {
        if (email == null || email.isEmpty()) {
            return R.string.message_input_is_empty;
        }
        return isEmailValid(email) ? 0 : R.string.invaild_email;
    }

    /** Attached to the user name fields. */
    @StringRes
    public static int checkUsername(String text) {
        return isUsernameValid(text) ? 0 : R.string.invalid_username;
    }
}
