/*
 * Tests login, sign-up, password reset and the Mine header against StandInServer, which setup
 * starts through ensureStarted and on which tests add their own accounts. Setup also logs out
 * through LoginRepository, so every test begins signed out. Replies arrive off the main thread, so
 * tests poll with until before asserting. Screens opened for a result are built with open, given
 * their caller, and their result is handed back with receiveResult. Captcha and mailed codes are
 * read from the server with lastCaptcha and lastMailedCode.
 */
package net.elrenix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import net.elrenix.MainActivity;
import net.elrenix.MainActivityTest;
import net.elrenix.R;
import net.elrenix.StartRunner;
import net.elrenix.ui.FragmentRegistry;
import net.elrenix.ui.GeneralActivity;
import net.elrenix.ui.Key;
import net.elrenix.user.data.LoginDataSource;
import net.elrenix.user.data.LoginRepository;
import net.elrenix.user.data.model.UserInfo;
import net.elrenix.user.forgetpassword.RetrievePasswordActivity;
import net.elrenix.user.login.LoginActivity;
import net.elrenix.user.signup.SignUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The account jobs, from the Mine tab, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private StandInServer server;

    @Before
    public void signedOut() throws IOException {
        server = StandInServer.ensureStarted();
        LoginRepository.logout();
        MainActivityTest.grantStorage();
    }

    @After
    public void close() {
        StartRunner.close();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times with a 50 ms settle each, about five seconds in all; it returns
        // quietly when time runs out, so callers assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) StartRunner.settle(50);
    }

    /**
     * Setting the text fires the field's text listeners as typing would.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the intent targets cls; with a caller, sets the calling activity so the new
     * screen can return a result; the controller is tracked so close releases it.
     */
    private static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> cls, Activity caller) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        if (caller != null) shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        return StartRunner.track(controller).setup();
    }

    /**
     * Launches with a 300 ms settle, then switches to the Mine tab and settles again.
     */
    private static MainActivity mineTab() throws Exception {
        MainActivity main = (MainActivity) StartRunner.launch(300);
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_mine);
        StartRunner.settle(200);
        return main;
    }

    @Test
    public void loggingInFromTheMineHeaderShowsTheUser() throws Exception {
        server.addAccount("ann", "ann@mail.example", "secret1");
        MainActivity main = mineTab();
        main.findViewById(R.id.account_header_cly).performClick();
        LoginActivity login = open(shadowOf(main).getNextStartedActivity(), LoginActivity.class, null).get();

        // "a!" must be refused as a user name, and the login button stays disabled.
        type(login, R.id.user_name, "a!");
        assertEquals(login.getString(R.string.invalid_username),
                ((TextInputLayout) login.findViewById(R.id.user_name_input_layout)).getError().toString());
        assertFalse(login.findViewById(R.id.login).isEnabled());

        type(login, R.id.user_name, "ann@mail.example");
        type(login, R.id.user_password, "wrong1");
        login.findViewById(R.id.login).performClick();
        // A wrong password answers with a toast carrying the server's message.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Wrong account or password"));

        type(login, R.id.user_password, "secret1");
        login.findViewById(R.id.login).performClick();
        // Once login finishes, the header shows the user's name; the avatar turns into a bitmap
        // later, hence the second wait.
        until(login::isFinishing);
        StartRunner.settle(100);
        assertEquals("ann", text(main.getWindow().getDecorView(), R.id.account_name));
        ImageView avatar = main.findViewById(R.id.account_avatar);
        until(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertTrue(avatar.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void signedInTheHeaderOpensSettingsAndReturningRefreshesTheUser() throws Exception {
        server.addAccount("bob", "bob@mail.example", "secret1");
        // Signing in before the activity is built makes the header start signed in.
        LoginRepository.obtainInstance(new LoginDataSource()).login("bob", "secret1");
        ActivityController<MainActivity> controller =
                StartRunner.track(Robolectric.buildActivity(MainActivity.class)).setup();
        MainActivity main = controller.get();
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_mine);
        View page = main.getWindow().getDecorView();

        UserInfo stale = LoginRepository.currentUser();
        // Saving an edited copy under the same token makes the header show the saved name; pausing
        // and resuming then refreshes it from the server back to "bob".
        stale.account.uname = "old name";
        LoginRepository.saveUser(LoginRepository.getToken(), stale);
        StartRunner.settle(100);
        assertEquals("old name", text(page, R.id.account_name));
        controller.pause().resume();
        until(() -> text(page, R.id.account_name).equals("bob"));
        assertEquals("bob", text(page, R.id.account_name));

        main.findViewById(R.id.account_header_cly).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(GeneralActivity.class.getName(), settings.getComponent().getClassName());
        // When signed in, the header opens settings instead of login.
        assertEquals(FragmentRegistry.getTypeSettings(), settings.getIntExtra(Key.general_type, -1));
    }

    @Test
    public void signingUpHandsTheNewCredentialsBackToLogin() throws Exception {
        LoginActivity login = StartRunner.track(Robolectric.buildActivity(LoginActivity.class)).setup().get();
        login.findViewById(R.id.sign_up).performClick();
        // Sign-up is started for a result; opening it with login as caller lets it return one.
        ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
        SignUpActivity signUp = open(forResult.intent, SignUpActivity.class, login).get();
        ImageView captcha = signUp.findViewById(R.id.verification_image);
        until(() -> captcha.getDrawable() != null);
        Object shown = captcha.getDrawable();
        // Clicking the picture asks for a new captcha, so the drawable must be replaced.
        captcha.performClick();
        until(() -> captcha.getDrawable() != shown);
        assertTrue(captcha.getDrawable() != shown);

        type(signUp, R.id.user_email, "carl@");
        // Leaving the field is simulated by calling its focus listener, which checks the address.
        signUp.findViewById(R.id.user_email).getOnFocusChangeListener().onFocusChange(signUp.findViewById(R.id.user_email), false);
        assertEquals(signUp.getString(R.string.invaild_email),
                ((TextInputLayout) signUp.findViewById(R.id.email_input_layout)).getError().toString());

        type(signUp, R.id.user_name, "carl");
        type(signUp, R.id.user_email, "carl@mail.example");
        type(signUp, R.id.user_password, "secret1");
        // A code the server is expected to reject; a rejected sign-up also loads a new picture.
        type(signUp, R.id.verification, "0000");
        Object firstPicture = captcha.getDrawable();
        signUp.findViewById(R.id.signup).performClick();
        until(() -> captcha.getDrawable() != firstPicture);
        assertEquals("Wrong captcha", ShadowToast.getTextOfLatestToast());

        // The server's latest captcha is the one the sign-up must match.
        type(signUp, R.id.verification, server.lastCaptcha());
        signUp.findViewById(R.id.signup).performClick();
        until(signUp::isFinishing);
        assertEquals(login.getString(R.string.toast_signup_success), ShadowToast.getTextOfLatestToast());

        // The returned result fills login's user name and password fields.
        shadowOf(login).receiveResult(forResult.intent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        assertEquals("carl", text(login.getWindow().getDecorView(), R.id.user_name));
        assertEquals("secret1", text(login.getWindow().getDecorView(), R.id.user_password));
    }

    @Test
    public void resettingThePasswordHandsTheNewCredentialsBackToLogin() throws Exception {
        server.addAccount("dora", "dora@mail.example", "oldpass1");
        LoginActivity login = StartRunner.track(Robolectric.buildActivity(LoginActivity.class)).setup().get();
        login.findViewById(R.id.forget_password).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
        ActivityController<RetrievePasswordActivity> screen = open(forResult.intent, RetrievePasswordActivity.class, login);
        RetrievePasswordActivity reset = screen.get();

        type(reset, R.id.user_email, "dora@mail.example");
        reset.findViewById(R.id.get_code).performClick();
        // Idling shows the captcha dialog; settling after the cancel lets any late picture arrive
        // before a fresh dialog is opened.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel(); // before its picture comes
        StartRunner.settle(300);
        reset.findViewById(R.id.get_code).performClick();
        StartRunner.settle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView captcha = dialog.findViewById(R.id.verification_image);
        until(() -> captcha.getDrawable() != null);
        ((EditText) dialog.findViewById(R.id.verification)).setText("12");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(reset.getString(R.string.error_verification_code_format),
                ((TextInputLayout) dialog.findViewById(R.id.input_layout)).getError().toString());
        ((EditText) dialog.findViewById(R.id.verification)).setText(server.lastCaptcha());
        // The server's latest captcha passes, and a snackbar reports where the code was sent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        View root = reset.getWindow().getDecorView();
        until(() -> root.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("A code was sent to dora@mail.example", text(root, com.google.android.material.R.id.snackbar_text));
        screen.recreate(); // turning the phone shows no old answer again
        StartRunner.settle(300);
        reset = screen.get();
        assertNull(reset.findViewById(com.google.android.material.R.id.snackbar_text));
        // The recreated instance has lost its caller, so it is set again.
        shadowOf(reset).setCallingActivity(login.getComponentName()); // as a phone keeps it

        // "123" must be refused as a password.
        type(reset, R.id.user_password, "123");
        reset.findViewById(R.id.submit).performClick();
        assertEquals(reset.getString(R.string.invalid_password),
                ((TextInputLayout) reset.findViewById(R.id.password_input_layout)).getError().toString());
        type(reset, R.id.user_password, "newpass1");
        // The code mailed to the address completes the reset.
        type(reset, R.id.verification, server.lastMailedCode("dora@mail.example"));
        reset.findViewById(R.id.submit).performClick();
        until(reset::isFinishing);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());

        // The result fills login with the e-mail and the new password.
        shadowOf(login).receiveResult(forResult.intent, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        assertEquals("dora@mail.example", text(login.getWindow().getDecorView(), R.id.user_name));
        assertEquals("newpass1", text(login.getWindow().getDecorView(), R.id.user_password));
    }
}
