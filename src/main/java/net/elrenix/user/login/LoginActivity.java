/*
 * The sign-in screen. Each edit of either field sends both texts to LoginViewModel. The observed
 * LoginFormState enables the button and sets field errors, and the observed LoginResult either
 * closes the screen with RESULT_OK or shows the error. The sign-up and reset screens are started
 * with one request code, and their result data fills the fields. Filling also runs the text
 * watcher, so the form is checked again.
 */
package net.elrenix.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;

import net.elrenix.BaseActivity;
import net.elrenix.R;
import net.elrenix.user.forgetpassword.RetrievePasswordActivity;
import net.elrenix.user.signup.SignUpActivity;
import net.elrenix.util.ToastUtil;

/**
 * Sign-in with a user name or email. Sign-up and password reset hand the new credentials back,
 * and they are filled in here.
 */
public class LoginActivity extends BaseActivity {
    /**
     * The same extras that newIntent writes and fill reads, so one Intent serves as a launch
     * intent or as the result data of sign-up or reset.
     */
    private static final String EXTRA_USERNAME = "username";
    private static final String EXTRA_PASSWORD = "password";
    /**
     * One code for both sign-up and password reset. Both return credentials in the same form.
     */
    private static final int REQUEST_CREDENTIALS = 1;

    private LoginViewModel viewModel;
    private TextInputLayout usernameLayout, passwordLayout;
    private EditText usernameEditText, passwordEditText;
    private Button loginButton;
    private ProgressBar progressBar;

    /** The credentials for the login form; the caller sets the class. */
    public static Intent newIntent(String username, String password) {
        return new Intent().putExtra(EXTRA_USERNAME, username).putExtra(EXTRA_PASSWORD, password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar(findViewById(R.id.toolbar));

        usernameLayout = findViewById(R.id.user_name_input_layout);
        passwordLayout = findViewById(R.id.password_input_layout);
        usernameEditText = findViewById(R.id.user_name);
        passwordEditText = findViewById(R.id.user_password);
        loginButton = findViewById(R.id.login);
        progressBar = findViewById(R.id.progress_horizontal);

        viewModel = new ViewModelProvider(this, new LoginViewModelFactory()).get(LoginViewModel.class);
        viewModel.getLoginFormState().observe(this, this::showFormState);
        viewModel.getLoginResult().observe(this, this::showLoginResult);

        // One watcher serves both fields and always sends both texts, so the form state reflects
        // the whole form whichever field changed.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewModel.loginDataChanged(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        };
        usernameEditText.addTextChangedListener(watcher);
        passwordEditText.addTextChangedListener(watcher);
        // Runs after the watchers are attached, so prefilled credentials are checked at once and
        // the button state matches them.
        fill(getIntent());

        loginButton.setOnClickListener(v -> {
            // Hidden again in showLoginResult, whether the login succeeded or failed.
            progressBar.setVisibility(View.VISIBLE);
            viewModel.login(getMainLooper(), usernameEditText.getText().toString(),
                    passwordEditText.getText().toString());
        });
        findViewById(R.id.sign_up).setOnClickListener(v ->
                startActivityForClass(SignUpActivity.class, REQUEST_CREDENTIALS));
        findViewById(R.id.forget_password).setOnClickListener(v ->
                startActivityForClass(RetrievePasswordActivity.class, REQUEST_CREDENTIALS));
    }

    private void fill(Intent intent) {
        // The password is read only when a user name is present. Without a user name the fields
        // are left as they are.
        if (intent.hasExtra(EXTRA_USERNAME)) {
            usernameEditText.setText(intent.getStringExtra(EXTRA_USERNAME));
            passwordEditText.setText(intent.getStringExtra(EXTRA_PASSWORD));
        }
    }

    private void showFormState(LoginFormState state) {
        loginButton.setEnabled(state.isDataValid());
        // The errors are string resource ids. Null clears the field's error.
        usernameLayout.setError(state.getUsernameError() == null ? null : getString(state.getUsernameError()));
        passwordLayout.setError(state.getPasswordError() == null ? null : getString(state.getPasswordError()));
    }

    private void showLoginResult(LoginResult result) {
        progressBar.setVisibility(View.GONE);
        if (result.getSuccess() != null) {
            ToastUtil.show(this, R.string.toast_login_success);
            // RESULT_OK tells the screen that started this one that a user is now signed in.
            setResult(RESULT_OK);
            finish();
        } else {
            ToastUtil.show(this, result.getError());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sign-up or reset, or one without data, leaves the fields as they are.
        if (requestCode == REQUEST_CREDENTIALS && resultCode == RESULT_OK && data != null) {
            fill(data);
        }
    }
}
