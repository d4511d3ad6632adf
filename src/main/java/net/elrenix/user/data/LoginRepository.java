package net.elrenix.user.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.androlua.LuaApplication;
import com.google.gson.Gson;

import java.io.IOException;

import net.elrenix.common.EventBus;
import net.elrenix.user.data.model.TokenBean;
import net.elrenix.user.data.model.UserInfo;

/**
 * The session: the token and the signed-in user, kept in the app's preferences so that they
 * survive a restart. A new user is posted on the EventBus channel of UserInfo.
 */
public class LoginRepository {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "user";

    private static LoginRepository instance;
    private static UserInfo user;

    private final LoginDataSource dataSource;

    private LoginRepository(LoginDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static synchronized LoginRepository obtainInstance(LoginDataSource dataSource) {
        if (instance == null) {
            instance = new LoginRepository(dataSource);
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return LuaApplication.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /** The signed-in user, or null. */
    public static synchronized UserInfo currentUser() {
        if (user == null) {
            user = new Gson().fromJson(prefs().getString(KEY_USER, null), UserInfo.class);
        }
        return user;
    }

    public static String getToken() {
        return prefs().getString(KEY_TOKEN, null);
    }

    /** Keeps the session and tells the observers. */
    public static void saveUser(String token, UserInfo userInfo) {
        synchronized (LoginRepository.class) {
            user = userInfo;
            prefs().edit().putString(KEY_TOKEN, token).putString(KEY_USER, new Gson().toJson(userInfo)).apply();
        }
        EventBus.getInstance().channel(UserInfo.class).post(userInfo);
    }

    public static synchronized void logout() {
        user = null;
        prefs().edit().clear().apply();
    }

    /** Blocking: run it off the main thread. On success the result holds the UserInfo. */
    public Result login(String username, String password) {
        Result result = dataSource.login(username, password);
        if (!(result instanceof Result.LoginSuccessResult)) {
            return result;
        }
        String token = ((TokenBean) ((Result.LoginSuccessResult<?>) result).getUserInfo()).token;
        String body = dataSource.fetchUser(token);
        if (body == null) {
            return new Result.Failure(new IOException("Could not load the user"));
        }
        UserInfo userInfo = new Gson().fromJson(body, UserInfo.class);
        if (userInfo.status != 0) {
            return new Result.Failure(new IOException(userInfo.msg));
        }
        saveUser(token, userInfo);
        return new Result.LoginSuccessResult<>(userInfo);
    }
}
