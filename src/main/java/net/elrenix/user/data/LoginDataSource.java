/*
 * Performs blocking logins against the backend and turns each answer into a Result. login uses
 * InputValidator.getAccountType to pick the email form ("email") or the username form ("uname").
 * The chosen method posts the form with OkHttp's synchronous execute, and parseLoginResponse reads
 * the JSON: status 0 gives a LoginSuccessResult holding the whole body parsed by Gson into a
 * TokenBean. Any other status, a null body or a failed call gives a Failure around a
 * LoginFailedException, whose type separates transport errors ("Request") from rejected logins
 * ("LoginError"). fetchUser sends a token in the Authorization header and returns the raw body, or
 * null when the call throws. Because every call blocks, callers must run them off Android's main
 * thread, where network calls are refused.
 */
package net.elrenix.user.data;

import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import net.elrenix.core.network.HttpClientProvider;
import net.elrenix.input.validation.InputValidator;
import net.elrenix.user.data.model.TokenBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login requests against the backend. The public entry point login() never throws: every failure
 * comes back as a Result.Failure.
 */
public class LoginDataSource implements Callback {
    /*
     * 登录, 返回 Result
     */
    private Result loginWithEmail(String email, String password) throws JSONException, IOException {
        // Both fields are sent as a form-encoded POST body.
        OkHttpClient client = HttpClientProvider.getClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("email", email);
        builder.add("password", password);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://api.backend.example/api/email_login");
        requestBuilder.post(builder.build());
        Response response;
        try {
            // execute blocks until the reply arrives. Any exception here, for example from no
            // network, becomes a "Request" failure and is not thrown.
            response = client.newCall(requestBuilder.build()).execute();
        } catch (Exception e) {
            return new Result.Failure(new LoginFailedException(LoginFailedException.requestErrorType, e.toString()));
        }

        return parseLoginResponse(response);

    }

    /**
     * Same steps as loginWithEmail, but the name goes in the "uname" field to the uname_login
     * endpoint.
     */
    private Result loginWithUsername(String username, String password) throws JSONException, IOException {
        OkHttpClient client = HttpClientProvider.getClient();
        Request.Builder requestBuilder = new Request.Builder();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uname", username);
        builder.add("password", password);
        requestBuilder.post(builder.build());
        requestBuilder.url("https://api.backend.example/api/uname_login");
        Response response;
        try {
            response = client.newCall(requestBuilder.build()).execute();
        } catch (Exception e) {
            return new Result.Failure(new LoginFailedException(LoginFailedException.requestErrorType, e.toString()));
        }
        return parseLoginResponse(response);
    }
    /*
     * 分析登录结果，若登录失败或请求失败，均返回 Failure
     */

    private Result parseLoginResponse(Response response) throws JSONException, IOException {
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return new Result.Failure(new LoginFailedException(LoginFailedException.requestErrorType, "response body is null"));
        } else {
            // The body is read once as a string because it is used twice: for "status" and "msg"
            // here, and for Gson on success.
            String body = responseBody.string();
            JSONObject object = new JSONObject(body);
            // A missing or non-numeric "status" throws JSONException, which login turns into a
            // Failure.
            int status = object.getInt("status");
            String errorMessage;
            // Without "msg", the whole body becomes the error text; for example {"status":2}
            // reports that JSON string.
            if (object.has("msg")) {
                errorMessage = object.getString("msg");
            } else {
                errorMessage = body;
            }
            responseBody.close();
            if (status == 0) {
                // Gson maps the full top-level JSON onto TokenBean, not a nested field.
                return new Result.LoginSuccessResult<>(new Gson().fromJson(body, TokenBean.class));
            }
            return new Result.Failure(new LoginFailedException(LoginFailedException.loginErrorType, errorMessage));
        }
    }

    /**
     * Returns the response body as text. It returns null when execute throws or when reading the
     * body throws; those errors are printed, not passed on.
     */
    public String fetchUser(String token) {
        String result = null;
        OkHttpClient client = HttpClientProvider.getClient();
        Request.Builder builder = new Request.Builder();
        builder.url("https://api.backend.example/user/get_user");
        builder.addHeader("Authorization", token);
        Request request = builder.build();


        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (response == null) {
            return result;
        }
        ResponseBody body = response.body();
        try {
            result = body.string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        response.close();
        return result;
    }

    /**
     * Exceptions from either path, such as JSONException or an IOException while reading the body,
     * end up as a Failure around IOException("Error logging in", cause).
     */
    public Result login(String username, String password) {

        try {
            // Any account type other than EMAIL is treated as a username.
            if (InputValidator.getAccountType(username) == InputValidator.AccountType.EMAIL){
                return loginWithEmail(username, password);
            } else return loginWithUsername(username, password);
        } catch (Exception e) {
            return new Result.Failure(new IOException("Error logging in", e));
        }
    }

    @Override
    public void onResponse(Call call, Response response) {

    }

    @Override
    public void onFailure(Call call, IOException e) {

    }

    public void cancel() {

    }


    /**
     * type and msg are kept in their own fields and are not passed to Exception's constructor, so
     * getMessage() returns null; toString is what shows them.
     */
    public static class LoginFailedException extends Exception {


        /**
         * The two values stored in type: "Request" for transport or empty-body errors, and
         * "LoginError" for a non-zero status.
         */
        static String requestErrorType = "Request";
        static String loginErrorType = "LoginError";
        String type;
        String msg;

        public LoginFailedException(String type, String message) {
            this.type = type;
            this.msg = message;
        }

        @Override
        public String toString() {
            return "LoginFailedException{" +
                    "Error Type = '" + type + '\'' +
                    ",Message = '" + msg + '\'' +
                    '}';
        }
    }



}
