package net.elrenix.user.forgetpassword;

/** The answer to a code request or a reset: success with the server's message, or an error text. */
public class RecoveryResult {
    private final boolean success;
    private final String message;

    public RecoveryResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return message;
    }
}
