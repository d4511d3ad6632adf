/*
 * Runs the account sign-up screen: it loads a captcha token and image, validates the typed fields
 * into a JSON body, and POSTs it with the token as a header. The progress bar doubles as the busy
 * flag: it is shown before sending, both callback paths hide it, and a tap while it shows is
 * refused. Network callbacks arrive off the UI thread, so signUpCallback moves view work back with
 * runOnUiThread. On success the saved credentials go to LoginActivity; a rejected sign-up requests
 * a fresh captcha.
 */
package net.elrenix.user.signup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import net.elrenix.BaseActivity;
import net.elrenix.R;
import net.elrenix.core.network.HttpClientProvider;
import net.elrenix.data.DataUtil;
import net.elrenix.input.validation.InputValidator;
import net.elrenix.util.BitmapUtils;
import net.elrenix.util.ToastUtil;
import net.elrenix.input.validation.TextInputValidators;
import net.elrenix.user.data.CaptchaDataSource;
import net.elrenix.user.login.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity {

	private TextInputLayout userNameInputLayout, emailInputLayout, passwordInputLayout;

	private EditText userNameEditText, passwordEditText, emailEditText, verificationEditText;
	private ImageView verificationImageView;
	private ProgressBar progressBar;

	/**
	 * Token from the latest captcha load. Sign-up is refused while it is null, and it is sent in
	 * the request's token header.
	 */
	private String token;
	private CaptchaDataSource captchaDataSource;

	/**
	 * Credentials captured when the request is sent, so the success handler can pass them to
	 * LoginActivity.newIntent.
	 */
	private String username, password;

	private Callback signUpCallback = new Callback() {
		@Override
		public void onFailure(Call call, IOException e) {
			self().runOnUiThread(() -> handleFailure(e));
		}

		private void handleFailure(IOException e) {
			ToastUtil.show(self(), e.toString());
			hideProgress();
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			ResponseBody responseBody = response.body();

			// perform UI task
			self().runOnUiThread(() -> handleComplete());

			if (responseBody == null) {
				ToastUtil.show(self(), "responseBody==null");
				return;
			}
			// The body is read here on the callback thread, and only the resulting text is handed
			// to the UI thread.
			String data = responseBody.string();
			self().runOnUiThread(() -> handleBody(data));
		}

		private void handleComplete() {
			hideProgress();
		}

		private void handleBody(String data) {
			try {
				JSONObject dataJson = new JSONObject(data);
				int status = dataJson.getInt("status");
				// msg is read only when the JSON has that key. Otherwise null goes to
				// DataUtil.getMessageOrDefault together with a fallback that quotes the raw body.
				String msg = DataUtil.getMessageOrDefault(
						dataJson.has("msg") ? dataJson.getString("msg") : null,
						String.format("Sorry, sign up error, the server returned data is {\n%s\n}", data)
				);

				// Only status 0 counts as success. Any other value, for example 1, shows the
				// message and reloads the captcha, so the next attempt uses a fresh token and
				// image.
				if (status == 0) {
					// sign up successful
					ToastUtil.show(self(), R.string.toast_signup_success);

					// Create Intent
					Intent intent = LoginActivity.newIntent(username, password);
					// When the screen was started for a result, the intent is returned to the
					// caller; otherwise LoginActivity is opened directly. In both cases this
					// screen then finishes.
					if (self().getCallingActivity() != null) {
						setResult(Activity.RESULT_OK, intent);
					} else {
						// Not started for a result
						intent.setClass(self(), LoginActivity.class);
						startActivity(intent);
					}
					finish();
				} else {
					ToastUtil.show(self(), msg);
					loadVerificationCode();
				}
			} catch (JSONException e) {
				ToastUtil.show(self(), String.format("data error:%s\ndata:{\n%s\n}", e.toString(), data));
				e.printStackTrace();
			}
		}
	};

	private void sendSignUpRequest(RequestBody requestBody) {
		OkHttpClient client = HttpClientProvider.getClient();

		Request.Builder rb = new Request.Builder();
		rb.url("https://api.service.example/register/login");
		rb.addHeader("token", token);
		rb.post(requestBody);
		Request request = rb.build();

		Call call = client.newCall(request);
		call.enqueue(signUpCallback);
	}

	private void loadVerificationCode() {
		// A new data source is created on every load. Its callback stores the token and replaces
		// the shown image, while an error only shows a toast and leaves the previous token in
		// place.
		captchaDataSource = CaptchaDataSource.create(this);
		captchaDataSource.setCallback(new CaptchaDataSource.CaptchaCallback() {
			@Override
			public void onCaptchaLoaded(String token, Bitmap bitmap) {
				SignUpActivity.this.token = token;
				showVerificationImage(bitmap);
			}

			@Override
			public void onError(String error) {
				ToastUtil.show(SignUpActivity.this, error);
			}
		});
		captchaDataSource.requestToken();
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	private void showVerificationImage(Bitmap bitmap) {
		// The old bitmap is passed to BitmapUtils.recycleBitmap before the new one is set.
		clearVerificationImage();
		verificationImageView.setImageBitmap(bitmap);
	}

	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	private void initViews() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		userNameEditText = findViewById(R.id.user_name);
		passwordEditText = findViewById(R.id.user_password);
		emailEditText = findViewById(R.id.user_email);
		verificationImageView = findViewById(R.id.verification_image);
		Button signUpButton = findViewById(R.id.signup);
		verificationEditText = findViewById(R.id.verification);
		progressBar = findViewById(R.id.progress_horizontal);

		passwordInputLayout = findViewById(R.id.password_input_layout);
		emailInputLayout = findViewById(R.id.email_input_layout);
		userNameInputLayout = findViewById(R.id.user_name_input_layout);


	}

	private void setListeners() {
		// Tapping the image asks the current captcha data source for a new image.
		verificationImageView.setOnClickListener(this::onVerificationImageClick);
		/// ATTACHING VALIDATORS ========================================================
		TextInputValidators.attachUsernameValidator(userNameInputLayout);
		TextInputValidators.attachEmailValidator(emailInputLayout);
		TextInputValidators.attachPasswordValidator(passwordInputLayout);
	}

	private boolean isLoading() {
		// isShown is true only while the progress bar and its ancestors are visible; showProgress
		// and hideProgress toggle it around each request.
		return progressBar.isShown();
	}

	private void onVerificationImageClick(View v) {
		captchaDataSource.requestImage();
	}

	private void clearVerificationImage() {
		BitmapUtils.recycleBitmap(verificationImageView);
	}

	/**
	 * Fields are checked in the order password, username, email, captcha. The first failure marks
	 * its field and returns null, so the caller sends nothing.
	 */
	private RequestBody buildSignUpBody() throws JSONException {
		MediaType MEDIA_TYPE = MediaType.get("application/json;charset=utf-8");

		JSONObject jsonObject = new JSONObject();
		// Password Min 6 - Max 16
		String password = passwordEditText.getText().toString();
		// The allowed length is 6 to 16 inclusive: "abcde" (5) is rejected and a 16-character
		// password passes. Unlike the other fields, this error is set on the TextInputLayout.
		if (password.length() < 6 || password.length() > 16) {
			passwordInputLayout.setError(getString(R.string.invalid_password));
			return null;
		}
		jsonObject.put("password", password);

		// User username
		String username = userNameEditText.getText().toString();
		if (!InputValidator.isUsernameValid(username)) {
			userNameEditText.setError(getString(R.string.invalid_username));
			return null;
		}
		jsonObject.put("uname", username);

		// User email
		String email = emailEditText.getText().toString();
		if (!InputValidator.isEmailValid(email)) {
			emailEditText.setError(getString(R.string.invaild_email));
			return null;
		}
		jsonObject.put("email", email);

		// input field verification
		String validationCode = verificationEditText.getText().toString();
		if (validationCode.isEmpty()) {
			verificationEditText.setError(getString(R.string.message_input_is_empty));
			return null;
		}
		// The typed captcha text goes under the "yzm" key and is only checked for being non-empty.
		jsonObject.put("yzm", validationCode);

		return RequestBody.create(MEDIA_TYPE, jsonObject.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		initViews();
		// The captcha load starts before listeners are attached, so captchaDataSource already
		// exists when the image can be tapped.
		loadVerificationCode();
		setListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hands the captcha image view to BitmapUtils.recycleBitmap when the screen is destroyed.
		clearVerificationImage();
	}

	public void onSignUpButtonClick(View v) {
		if (isLoading()) { // we only accept 1 task
			ToastUtil.show(this, R.string.toast_signupping);
			return;
		}
		// Without a token, for example while the first captcha load is still pending or after it
		// failed, no request is built.
		if (token == null) {
			ToastUtil.show(this, "Token NUll");
			return;
		}

		RequestBody requestBody = null;
		try {
			requestBody = buildSignUpBody();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (requestBody != null) {
			showProgress();

			// These are read in the same call that built the body, so they match what the request
			// carries.
			password = passwordEditText.getText().toString();
			username = userNameEditText.getText().toString();
			sendSignUpRequest(requestBody);
		}
	}
}
