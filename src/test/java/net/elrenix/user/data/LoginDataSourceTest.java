/*
 * Checks LoginDataSource results and the static session that LoginRepository keeps, against a
 * StandInServer holding the account "mapper". Logins by name and by email must both give a token.
 * A wrong password must give a Failure with the server's text and no session. An address with
 * nothing listening must give a request failure. Each test first logs out, and afterwards the
 * server address property is restored, since one test repoints it.
 */
package net.elrenix.user.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import net.elrenix.user.data.model.TokenBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** The login result mapping, and the session a login keeps, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginDataSourceTest {
    /**
     * JUnit builds a new test object for each test, so each test gets its own LoginDataSource.
     */
    private final LoginDataSource dataSource = new LoginDataSource();
    private StandInServer server;

    @Before
    public void startServer() throws IOException {
        server = StandInServer.ensureStarted();
        server.addAccount("mapper", "mapper@mail.example", "secret1");
        // Clears the static session so that currentUser and getToken start null in every test.
        LoginRepository.logout();
    }

    @After
    public void pointBackAtServer() {
        // Undoes the closed-port address set by the unreachable-server test, so later tests reach
        // the server again.
        System.setProperty(StandInServer.PROPERTY, server.address());
    }

    @Test
    public void userNameAndEmailBothSignInAndGiveAToken() {
        Result byName = dataSource.login("mapper", "secret1");
        Result byEmail = LoginRepository.obtainInstance(dataSource).login("mapper@mail.example", "secret1");

        TokenBean token = (TokenBean) ((Result.LoginSuccessResult<?>) byName).getUserInfo();
        assertNotNull(token.token);
        assertTrue(byEmail instanceof Result.LoginSuccessResult);
        // After the login by email, the session holds the account's user name, not the email.
        assertEquals("mapper", LoginRepository.currentUser().account.uname);
        assertNotNull(LoginRepository.getToken());
    }

    @Test
    public void aRejectedLoginCarriesTheServersMessage() {
        Result result = LoginRepository.obtainInstance(dataSource).login("mapper", "wrong-password");

        assertTrue(result instanceof Result.Failure);
        assertNull(LoginRepository.currentUser());
        assertNull(LoginRepository.getToken());
        assertTrue(result.toString(), result.toString().contains("Wrong account or password"));
    }

    @Test
    public void anUnreachableServerIsARequestFailure() throws IOException {
        // Port 0 gets a free port, and the socket closes when the block ends, so nothing listens
        // there when login runs.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(StandInServer.PROPERTY, "http://localhost:" + closed.getLocalPort());
        }
        Result result = dataSource.login("mapper", "secret1");

        assertTrue(result.toString(), result.toString().contains("Error Type = 'Request'"));
    }
}
