/*
 * Validates login form input and performs a login, publishing both outcomes through LiveData that
 * a screen observes. loginDataChanged checks the current text and posts a LoginFormState. login
 * runs the repository call on a new background thread and posts the result back through a Handler
 * built on the given Looper, where handleResult sets loginResult. LiveData.setValue must run on
 * the main thread, so callers are expected to pass the main Looper.
 */
package net.elrenix.user.login;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.os.HandlerCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import net.elrenix.R;
import net.elrenix.input.validation.InputValidator;
import net.elrenix.user.data.LoginRepository;
import net.elrenix.user.data.Result;
import net.elrenix.user.data.model.UserInfo;

public class LoginViewModel extends ViewModel {

	private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
	private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
	private LoginRepository loginRepository;

	LoginViewModel(LoginRepository loginRepository) {
		this.loginRepository = loginRepository;
	}

	LiveData<LoginFormState> getLoginFormState() {
		return loginFormState;
	}

	LiveData<LoginResult> getLoginResult() {
		return loginResult;
	}

	public void login(Looper looper, final String username, final String password) {
		Handler handler = HandlerCompat.createAsync(looper);

		class ResultLoadThread extends Thread {

			ResultLoadThread withHandler(Handler handler) {
				return this;
			}

			@Override
			public void run() {
				// Call this method on work thread to get result otherwise block UI thread
				Result result = loginRepository.login(username, password);

				// The Result is handed to the looper's thread because loginResult.setValue may not
				// be called from this background thread.
				handler.post(() -> handleResult(result));
				super.run();
			}

			// Delivers the result on the handler's thread
			private void handleResult(Result result) {
				// A success carrying UserInfo yields a success LoginResult. A success with null
				// UserInfo, or any other Result, becomes an error LoginResult; the other Results
				// use their toString text.
				if (result instanceof Result.LoginSuccessResult) {
					UserInfo userInfo = (UserInfo) ((Result.LoginSuccessResult) result).getUserInfo();
					if (userInfo != null) {
						loginResult.setValue(new LoginResult(userInfo));
					} else {
						loginResult.setValue(new LoginResult("not token."));
					}
				} else {
					loginResult.setValue(new LoginResult(result.toString()));
				}
			}
		}
		new ResultLoadThread().withHandler(handler).start();
	}

	public void loginDataChanged(String username, String password) {
		// Empty fields are not flagged, so a half-filled form shows no error. The username is
		// checked first and only one error is posted at a time, so an invalid username hides an
		// invalid password.
		if (!TextUtils.isEmpty(username) && !isUserNameValid(username)) {
			loginFormState.setValue(new LoginFormState(R.string.invalid_username, null));
		} else if (!TextUtils.isEmpty(password) && !InputValidator.isPasswordValid(password)) {
			loginFormState.setValue(new LoginFormState(null, R.string.invalid_password));
		} else {
			loginFormState.setValue(new LoginFormState(true));
		}
	}

	private boolean isUserNameValid(String username) {
		if (TextUtils.isEmpty(username))
			return false;
		if (username.contains("@")) {
			return InputValidator.isEmailValid(username);
		} else {
			return InputValidator.isUsernameValid(username);
		}
	}
}
