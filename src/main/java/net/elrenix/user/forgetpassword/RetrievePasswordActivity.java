/*
 * Drives the password reset screen in two steps: getting an email code behind a captcha, then
 * submitting a new password with that code. The code button checks the email and opens
 * VerificationDialogFragment. The dialog publishes its captcha answer on the shared view model's
 * verificationRequest, and the observer here uses that answer to call verifyCode. codeResult and
 * resetResult come back as LiveData and are shown with a snackbar or toast. Every observer clears
 * the value it handled, and every result clears the progress bar. A successful reset hands the
 * submitted email and password to LoginActivity, either as the result for the caller or by
 * starting it.
 */
package net.elrenix.user.forgetpassword;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import net.elrenix.BaseActivity;
import net.elrenix.R;
import net.elrenix.input.validation.InputValidator;
import net.elrenix.input.validation.TextInputValidators;
import net.elrenix.user.login.LoginActivity;
import net.elrenix.util.ToastUtil;

public class RetrievePasswordActivity extends BaseActivity {


    private EditText emailInput;
    private EditText passwordInput;
    private EditText verificationInput;
    private ProgressBar progressBar;
    private RetrievePasswordViewModel viewModel;
    private CoordinatorLayout coordinator;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    /**
     * Captured in onSubmitClick, so a successful reset passes on the values that were submitted,
     * not whatever the fields hold by then.
     */
    private String email;
    private String password;

    /**
     * The progress bar is hidden on every call, including the null this observer receives after
     * clearing.
     */
    private void showCodeResult(@Nullable RecoveryResult result) {
        hideProgress();
        if (result == null) {
            return;
        }
        // Setting null sends null back through this observer, which stops at the check above.
        // Later observers then get null instead of this result.
        viewModel.getCodeResult().setValue(null);

        if (result.isSuccess()) {
            // success
            Snackbar.make(coordinator, result.getMessage(), Snackbar.LENGTH_LONG)
                    .setAction(this.getText(android.R.string.ok), v -> { })
                    .show();
        } else {
            // failure
            onRequestFailed();
            ToastUtil.showError(this, result.getErrorMessage());
        }

    }

    private void showResetResult(@Nullable RecoveryResult result) {
        hideProgress();
        if (result == null) {
            return;
        }
        viewModel.getResetResult().setValue(null);
        if (result.isSuccess()) {
            // success
            ToastUtil.show(this, result.getMessage());
            // Non-null only when this activity was started for a result; then the caller receives
            // the intent, otherwise LoginActivity is started with it.
            ComponentName callingActivity = this.getCallingActivity();
            // pass result to calling activity or start login activity
            Intent intent = LoginActivity.newIntent(email, password);
            if (callingActivity != null) {
                this.setResult(RESULT_OK, intent);
            } else {
                // Without a caller, the intent is given LoginActivity as its explicit target here
                // before it is started; the screen finishes in both cases.
                intent.setClass(this, LoginActivity.class);
                this.startActivity(intent);
            }
            finish();

        } else {
            // failure
            onRequestFailed();
            ToastUtil.showError(this, result.getErrorMessage());
        }
    }

    /**
     * The email is checked again because it may have changed while the dialog was open. A failure
     * hides the progress that onVerificationReady showed.
     */
    private void requestVerifyCode(VerificationRequest request) {

        if (!validateEmail()) {
            hideProgress();
            return;
        }
        String email = getEmailText();
        // The main looper is passed so the view model can post the result back onto the main
        // thread.
        viewModel.verifyCode(getMainLooper(), email, request.getToken(), request.getCaptcha());
    }

    /** A failed request leaves the form ready for another try: the code is entered again. */
    private void onRequestFailed() {
        verificationInput.setText("");
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * checkEmail returns 0 for a valid address, otherwise a string resource id that is shown as
     * the field error.
     */
    private boolean validateEmail() {
        int error = InputValidator.checkEmail(getEmailText());
        if (error != 0) {
            emailLayout.setError(getString(error));
            return false;
        }
        return true;
    }

    private boolean validatePassword() {
        if (!InputValidator.isPasswordValid(getPasswordText())) {
            passwordLayout.setError(getString(R.string.invalid_password));
            return false;
        }
        return true;
    }

    private String getEmailText() {
        return emailInput.getText().toString();
    }

    private String getPasswordText() {
        return passwordInput.getText().toString();
    }

    private String getVerificationText() {
        return verificationInput.getText().toString();
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Must run after setContentView, since findViewById searches the inflated layout; the attached
     * validators check the fields as the user types.
     */
    private void bindViews() {
        emailInput = findViewById(R.id.user_email);
        passwordInput = findViewById(R.id.user_password);
        verificationInput = findViewById(R.id.verification);
        progressBar = findViewById(R.id.progress_horizontal);
        coordinator = findViewById(R.id.coordinator);
        emailLayout = findViewById(R.id.email_input_layout);

        passwordLayout = findViewById(R.id.password_input_layout);
        TextInputValidators.attachEmailValidator(emailLayout);
        TextInputValidators.attachPasswordValidator(passwordLayout);

    }

    /**
     * Called once the verification dialog has published a captcha answer
     */
    private void onVerificationReady(VerificationRequest request) {
        if (request == null) {
            return;
        }
        // Clearing before the request means a recreated activity does not send the same captcha
        // answer again.
        viewModel.getVerificationRequest().setValue(null);
        showProgress();
        requestVerifyCode(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        bindViews();

        // The factory supplies the repository. The view model outlives recreation and is shared
        // with VerificationDialogFragment. LiveData hands its latest value to a new observer, so
        // each handler clears the request or result it handled; after recreation none is
        // delivered again.
        viewModel = new ViewModelProvider(this, new RetrievePasswordViewModelFactory()).get(RetrievePasswordViewModel.class);

        // request the email code once the captcha dialog has published its answer
        viewModel.getVerificationRequest()
                .observe(this, request -> onVerificationReady(request));

        viewModel.getCodeResult()
                .observe(this, result -> showCodeResult(result));

        viewModel.getResetResult()
                .observe(this, result -> showResetResult(result));


    }

    /**
     * Only opens the captcha dialog; the email code itself is requested once the dialog publishes
     * its answer.
     */
    public void onRequestCodeClick(View view) {

        if (!validateEmail()) {
            return;
        }
        DialogFragment fragment = new VerificationDialogFragment();

        fragment.show(this.getSupportFragmentManager(), VerificationDialogFragment.class.getSimpleName());

    }

    public void onSubmitClick(View view) {
        // Password is checked first, and the short-circuit skips the email check: with both fields
        // invalid, only the password field shows an error.
        if (!validatePassword() || !validateEmail())
            return;
        showProgress();
        email = getEmailText();
        password = getPasswordText();
        // The verification code is sent as typed; it is not checked here.
        viewModel.resetPassword(getMainLooper(), email, password, getVerificationText());

    }
}
