/*
 * Holds the three LiveData channels shared by RetrievePasswordActivity and
 * VerificationDialogFragment, and runs repository calls off the main thread. verifyCode and
 * resetPassword each start a new Thread that calls the blocking repository method, then post the
 * result through a Handler on the given looper, so setValue runs on that looper's thread. Because
 * the view model outlives activity recreation, a result that arrives after recreation still
 * reaches the new observers.
 */
package net.elrenix.user.forgetpassword;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RetrievePasswordViewModel extends ViewModel {
    /**
     * Written by the dialog when a captcha is answered; the activity clears it after starting the
     * code request.
     */
    private MutableLiveData<VerificationRequest> verificationRequest = new MutableLiveData<>();

    private MutableLiveData<RecoveryResult> codeResult = new MutableLiveData<>();
    private MutableLiveData<RecoveryResult> resetResult = new MutableLiveData<>();

    private RetrievePasswordRepository repository;

    public RetrievePasswordViewModel(RetrievePasswordRepository repository) {
        this.repository = repository;
    }

    public MutableLiveData<VerificationRequest> getVerificationRequest() {
        return verificationRequest;
    }

    public MutableLiveData<RecoveryResult> getCodeResult() {
        return codeResult;
    }

    public MutableLiveData<RecoveryResult> getResetResult() {
        return resetResult;
    }
    /**
     * Request information verifications
     * @param looper looper of current activity
     * @param email email address
     * @param token captcha token
     * @param captcha captcha Text
     */
    public void verifyCode(Looper looper, final String email, final String token, final String captcha) {
        // setHandler returns the thread itself, so the handler field is set before start(), and
        // run() reads it.
        Thread thread = new Thread() {
            Handler handler;

            private void postCodeResult(RecoveryResult codeResult) {
                getCodeResult().setValue(codeResult);
            }

            public Thread setHandler(Handler handler) {
                this.handler = handler;
                return this;
            }

            @Override
            public void run() {
                RecoveryResult codeResult = repository.requestVerificationCode(email, token, captcha);
                // setValue throws when called off the main thread, so the result goes through the
                // handler. With the main looper passed in, the observers see it right away.
                handler.post(() -> postCodeResult(codeResult));
            }
        }.setHandler(HandlerCompat.createAsync(looper));
        thread.start();
    }

    /**
     * Request to reset the password
     * @param looper looper of current activity
     * @param email email address
     * @param newPassword new password
     * @param code email verification code
     */
    public void resetPassword(Looper looper, final String email, final String newPassword, final String code) {
        // Same pattern as verifyCode: a blocking repository call on a new thread, with the result
        // posted back to the looper.
        Thread thread = new Thread() {
            Handler handler;

            private void postResetResult(RecoveryResult result) {
                getResetResult().setValue(result);
            }

            public Thread setHandler(Handler handler) {
                this.handler = handler;
                return this;
            }

            @Override
            public void run() {
                RecoveryResult result = repository.resetPassword(email, newPassword, code);
                handler.post(() -> postResetResult(result));
            }
        }.setHandler(HandlerCompat.createAsync(looper));
        thread.start();
    }


}
