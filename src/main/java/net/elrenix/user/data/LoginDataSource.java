package net.elrenix.user.data;

import com.google.gson.Gson;

import i.b0;
import i.d0;
import i.f0;
import i.g0;
import i.g_2;
import i.v;

import java.io.IOException;

import net.elrenix.core.network.HttpClientProvider;
import net.elrenix.input.validation.InputValidator;
import net.elrenix.user.data.model.TokenBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login requests against the backend. The public entry point login() never throws: every failure
 * comes back as a LoginResult.Failure.
 */
public class LoginDataSource implements g_2 {
    /*
     * 登录, 返回 LoginResult
     */
    private LoginResult loginWithEmail(String email, String password) throws JSONException {
        b0 client = HttpClientProvider.getClient();
        v.a builder = new v.a();
        builder.a("email", email);
        builder.a("password", password);
        d0.a requestBuilder = new d0.a();
        requestBuilder.i("https://api.backend.example/api/email_login");
        requestBuilder.g(builder.b());
        f0 execute;
        try {
            execute = client.y(requestBuilder.b()).c();
        } catch (Exception e) {
            // A call that cannot be executed becomes a Failure of requestErrorType. This keeps
            // transport problems apart from a login the server rejected.
            return new LoginResult.Failure(new LoginFailedException(LoginFailedException.requestErrorType, e.toString()));
        }

        return parseLoginResponse(execute);

    }

    /**
     * Same flow as loginWithEmail, but the account is sent as "uname" to uname_login. Both share
     * parseLoginResponse.
     */
    private LoginResult loginWithUsername(String username, String password) throws JSONException {
        b0 client = HttpClientProvider.getClient();
        d0.a requestBuilder = new d0.a();
        v.a builder = new v.a();
        builder.a("uname", username);
        builder.a("password", password);
        requestBuilder.g(builder.b());
        requestBuilder.i("https://api.backend.example/api/uname_login");
        f0 execute;
        try {
            execute = client.y(requestBuilder.b()).c();
        } catch (Exception e) {
            return new LoginResult.Failure(new LoginFailedException(LoginFailedException.requestErrorType, e.toString()));
        }
        return parseLoginResponse(execute);
    }
    /*
     * 分析登录结果，若登录失败或请求失败，均返回 Failure
     */

    private LoginResult parseLoginResponse(f0 response) throws JSONException {
        g0 responseBody = response.c();
        if (responseBody == null) {
            return new LoginResult.Failure(new LoginFailedException(LoginFailedException.requestErrorType, "response body is null"));
        } else {
            String body = responseBody.A();
            JSONObject object = new JSONObject(body);
            // getInt throws JSONException when status is missing or not a number. login() turns
            // that into a Failure wrapping an IOException.
            int status = object.getInt("status");
            String setError;
            // Without a msg field, the whole raw body becomes the error text, so a failure always
            // carries something to show.
            if (object.has("msg")) {
                setError = object.getString("msg");
            } else {
                setError = body;
            }
            // The body was already read into a string, so closing it here does not affect the
            // parsing below.
            responseBody.close();
            // Only status 0 is success. The same body is then mapped onto TokenBean.
            if (status == 0) {
                return new LoginResult.LoginSuccessResult<>(new Gson().fromJson(body, TokenBean.class));
            }
            return new LoginResult.Failure(new LoginFailedException(LoginFailedException.loginErrorType, setError));
        }
    }

    /**
     * Returns the raw get_user body, or null when executing the call throws IOException. The token
     * is sent unchanged as the Authorization header, with no scheme prefix.
     */
    public String fetchUser(String token) {
        String result = null;
        b0 client = HttpClientProvider.getClient();
        d0.a builder = new d0.a();
        builder.i("https://api.backend.example/user/get_user");
        builder.a("Authorization", token);
        d0 request = builder.b();


        f0 response = null;
        try {
            response = client.y(request).c();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (response == null) {
            return result;
        }
        g0 body = response.c();
        try {
            result = body.A();
        } catch (IOException e) {
            e.printStackTrace();
        }
        response.close();
        return result;
    }

    /**
     * Routes on the account type InputValidator reports: EMAIL goes to email_login, anything else
     * to uname_login. Any exception, including JSON errors, is wrapped in an IOException Failure.
     */
    public LoginResult login(String username, String password) {

        try {
            if (InputValidator.getAccountType(username) == InputValidator.AccountType.EMAIL){
                return loginWithEmail(username, password);
            } else return loginWithUsername(username, password);
        } catch (Exception e) {
            return new LoginResult.Failure(new IOException("Error logging in", e));
        }
    }

    @Override
    public void a(i.f_2 call, f0 response) {

    }

    @Override
    public void b(i.f_2 call, IOException e) {

    }

    public void cancel() {

    }


    /**
     * type separates request failures from server rejections. The text is stored in msg rather
     * than passed to Exception, so read it through toString().
     */
    public static class LoginFailedException extends Exception {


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
