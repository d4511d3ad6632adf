package net.elrenix.ui.mine;

import com.google.gson.Gson;

import net.elrenix.user.data.LoginDataSource;
import net.elrenix.user.data.LoginRepository;
import net.elrenix.user.data.model.UserInfo;

/**
 * Loads the signed-in user again and keeps it (which posts it to the Mine header). A session the
 * server no longer knows is ended; a failed request leaves it as it is.
 */
class UserRefreshTask extends Thread {
    @Override
    public void run() {
        String token = LoginRepository.getToken();
        String body = token == null ? null : new LoginDataSource().fetchUser(token);
        if (body == null) {
            return;
        }
        UserInfo userInfo = new Gson().fromJson(body, UserInfo.class);
        if (userInfo.status == 0) {
            LoginRepository.saveUser(token, userInfo);
        } else {
            LoginRepository.logout();
        }
    }
}
