/*
 * Asks the user to solve an image captcha before the email code is requested. onCreate takes the
 * activity-scoped view model and sets up a CaptchaDataSource. Each time the dialog is shown,
 * onShow finds the views, hooks up the buttons and calls requestToken, which goes on to load the
 * image. Tapping the image loads a new one. Confirming with a well-formed answer publishes the
 * token and the answer as a VerificationRequest on the view model, where the activity picks them
 * up, and then closes the dialog.
 */
package net.elrenix.user.forgetpassword;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import net.elrenix.R;
import net.elrenix.input.validation.InputValidator;
import net.elrenix.user.data.CaptchaDataSource;
import net.elrenix.util.BitmapUtils;
import net.elrenix.util.DensityUtil;
import net.elrenix.util.ToastUtil;

public class VerificationDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {


    private CaptchaDataSource captchaSource;
    private RetrievePasswordViewModel viewModel;
    /**
     * Token of the image last delivered; it stays null until the first image arrives, and a
     * request published before then carries null.
     */
    private String captchaToken;
    private AlertDialog dialog;
    private ImageView captchaImage;
    private void publishVerification(String verification) {
        VerificationRequest request;
        request = new VerificationRequest();
        request.setToken(captchaToken);
        request.setCaptcha(verification);

        // Runs on the main thread from the button click, so the activity's observer receives the
        // request before the dialog is dismissed.
        viewModel.getVerificationRequest().setValue(request);


    }

    private void setupCaptcha() {
        captchaSource = CaptchaDataSource.create(requireContext());
        // Both callbacks arrive on the main thread through CaptchaDataSource's handler.
        captchaSource.setCallback(new CaptchaDataSource.CaptchaCallback() {
            private void showCaptchaOnUi(Bitmap bitmap) {
                showCaptcha(bitmap);
            }

            @Override
            public void onError(String message) {
                // A dialog cancelled before the answer came is detached: nothing is shown then.
                if (isAdded())
                    ToastUtil.showError(requireActivity(), message);
            }
            @Override
            public void onCaptchaLoaded(String token, Bitmap captcha) {
                if (!isAdded())
                    return;
                captchaToken = token;
                // getActivity is non-null here because isAdded passed. Since this already runs on
                // the UI thread, runOnUiThread runs the update at once.
                VerificationDialogFragment.this.getActivity().runOnUiThread(()->showCaptchaOnUi(captcha));
            }
        });
    }

    private void onConfirm(EditText verificationInput, TextInputLayout inputLayout, View view) {

        String verification = verificationInput.getText().toString();

        if (InputValidator.isVerificationCodeValid(verification)) {
            publishVerification(verification);
            // Only a valid answer closes the dialog; otherwise it stays open with the format error
            // on the input.
            dismiss();
        }
        else {
            inputLayout.setError(requireActivity().getString(R.string.error_verification_code_format));
        }

    }

    private void onRefreshCaptcha(View view){

        // A refresh reuses the stored token; only requestToken, or a refresh before any token came,
        // fetches a new one.
        captchaSource.requestImage();
    }

    /**
     * The image view is passed to BitmapUtils.recycleBitmap before the new bitmap is set.
     */
    private void showCaptcha(Bitmap captcha) {
        BitmapUtils.recycleBitmap(captchaImage);
        captchaImage.setImageBitmap(captcha);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(RetrievePasswordViewModel.class);
        setupCaptcha();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The positive button gets no listener here because a builder listener would close the
        // dialog on every click; onShow sets its own.
        dialog = new MaterialAlertDialogBuilder(requireActivity())
                .setView(R.layout.dialog_verification)
                .setTitle(R.string.title_confirm_robot)
                .setPositiveButton(R.string.complete, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last captcha bitmap is handed to BitmapUtils.recycleBitmap once the fragment is
        // destroyed.
        BitmapUtils.recycleBitmap(captchaImage);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The dialog's views and buttons can only be found once it is shown, which is why they are
        // looked up here and not in onCreateDialog.
        EditText verificationInput = requireDialog().findViewById(R.id.verification);
        TextInputLayout inputLayout = requireDialog().findViewById(R.id.input_layout);
        captchaImage = requireDialog().findViewById(R.id.verification_image);
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> onConfirm(verificationInput, inputLayout,view));
        captchaImage.setOnClickListener(this::onRefreshCaptcha);

        // Every show fetches a fresh token and its image.
        captchaSource.requestToken();
        DensityUtil.showSoftInput(requireActivity(), verificationInput);



    }



}
