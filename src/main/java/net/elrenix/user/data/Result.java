package net.elrenix.user.data;

/** The outcome of a login: the signed-in data, or the failure whose text is shown to the user. */
public abstract class Result {

    private Result() {
    }

    public static final class LoginSuccessResult<T> extends Result {
        private final T userInfo;

        public LoginSuccessResult(T userInfo) {
            this.userInfo = userInfo;
        }

        public T getUserInfo() {
            return userInfo;
        }
    }

    public static final class Failure extends Result {
        private final Exception error;

        public Failure(Exception error) {
            this.error = error;
        }

        @Override
        public String toString() {
            return error.getMessage() != null ? error.getMessage() : error.toString();
        }
    }
}
