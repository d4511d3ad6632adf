package net.elrenix.user.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.elrenix.common.EventBus;
import net.elrenix.common.event.EventObserver;
import net.elrenix.user.data.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** A login keeps the session and tells the observers; a failed one keeps nothing. */
@RunWith(RobolectricTestRunner.class)
public class LoginRepositoryTest {
    private final LoginRepository repository = LoginRepository.obtainInstance(new LoginDataSource());

    @Before
    public void signedOut() throws IOException {
        StandInServer.ensureStarted().addAccount("keeper", "keeper@mail.example", "secret1");
        LoginRepository.logout();
    }

    @Test
    public void aLoginGivesTheUserKeepsTheSessionAndPostsIt() {
        List<UserInfo> posted = new ArrayList<>();
        EventBus.getInstance().channel(UserInfo.class).observe(new EventObserver<UserInfo>() {
            @Override
            public void onChanged(UserInfo value) {
                posted.add(value);
            }
        });

        Result result = repository.login("keeper@mail.example", "secret1");

        UserInfo user = (UserInfo) ((Result.LoginSuccessResult<?>) result).getUserInfo();
        assertEquals("keeper", user.account.uname);
        assertEquals("keeper", LoginRepository.currentUser().account.uname);
        assertTrue(LoginRepository.getToken() != null);
        assertEquals(user, posted.get(0));
    }

    @Test
    public void aRejectedLoginKeepsNoSession() {
        Result result = repository.login("keeper", "nope123");

        assertTrue(result instanceof Result.Failure);
        assertNull(LoginRepository.currentUser());
        assertNull(LoginRepository.getToken());
    }
}
