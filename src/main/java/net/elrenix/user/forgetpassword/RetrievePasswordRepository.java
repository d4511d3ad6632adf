package net.elrenix.user.forgetpassword;

import org.json.JSONObject;

import net.elrenix.core.network.HttpClientProvider;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The password reset requests. Both calls block (run them off the main thread) and answer
 * {status (0 = ok), msg}.
 */
public class RetrievePasswordRepository {

    /** Checks the captcha and has the server mail a reset code to the address. */
    public RecoveryResult requestVerificationCode(String email, String captchaToken, String captcha) {
        Request request = new Request.Builder()
                .url("https://api.backend.example/api/send_code")
                .addHeader("token", captchaToken)
                .post(new FormBody.Builder().add("email", email).add("yzm", captcha).build())
                .build();
        return send(request);
    }

    public RecoveryResult resetPassword(String email, String newPassword, String code) {
        Request request = new Request.Builder()
                .url("https://api.backend.example/api/reset_password")
                .post(new FormBody.Builder().add("email", email).add("password", newPassword)
                        .add("code", code).build())
                .build();
        return send(request);
    }

    private RecoveryResult send(Request request) {
        try (Response response = HttpClientProvider.getClient().newCall(request).execute()) {
            JSONObject answer = new JSONObject(response.body().string());
            return new RecoveryResult(answer.getInt("status") == 0, answer.optString("msg"));
        } catch (Exception e) {
            return new RecoveryResult(false, e.toString());
        }
    }
}
