/*
 * Drives each validator that TextInputValidators attaches to a TextInputLayout by setting text and
 * firing the edit text's focus-change listener by hand, then reads back the layout's error text.
 * The tests fix the timing: an error first appears only on blur, the email test checks that later
 * typing keeps the error already shown, and valid text clears it. Each test builds its own layout,
 * so no error state carries over between tests.
 */
package net.elrenix.input.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ContextThemeWrapper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.elrenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextInputValidatorsTest {

    /**
     * Material text fields check their theme when they are constructed, so the application is
     * wrapped in the app theme first. The edit text is added as a child so that getEditText
     * returns it and the validator has a field to listen on.
     */
    private TextInputLayout newLayout() {
        ContextThemeWrapper context =
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        TextInputLayout layout = new TextInputLayout(context);
        layout.addView(new TextInputEditText(context));
        return layout;
    }

    private static void type(TextInputLayout layout, String text) {
        layout.getEditText().setText(text);
    }

    /**
     * Calls the validator's own listener with hasFocus false instead of moving focus. It throws a
     * NullPointerException if no validator has set a focus listener.
     */
    private static void blur(TextInputLayout layout) {
        layout.getEditText().getOnFocusChangeListener().onFocusChange(layout.getEditText(), false);
    }

    /**
     * Returns null when there is no error, so assertNull can tell "no error" apart from any
     * message.
     */
    private static String error(TextInputLayout layout) {
        return layout.getError() == null ? null : layout.getError().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void emailFieldShowsItsErrorOnBlurAndClearsItWhenTheTextTurnsValid() {
        TextInputLayout layout = newLayout();
        TextInputValidators.attachEmailValidator(layout);

        type(layout, "not-an-email");
        assertNull("no error while typing", error(layout));
        blur(layout);
        assertEquals(string(R.string.invaild_email), error(layout));

        type(layout, "still@wrong");
        assertEquals("typing never adds or changes an error", string(R.string.invaild_email), error(layout));
        type(layout, "dev@example.com");
        assertNull(error(layout));
    }

    @Test
    public void passwordFieldAcceptsSixToSixteenCharacters() {
        TextInputLayout layout = newLayout();
        TextInputValidators.attachPasswordValidator(layout);

        // Five characters is one below the lower bound, so the error shows on blur. Seventeen is
        // one above the upper bound and keeps the error without another blur. Six and sixteen, the
        // two ends of the range, clear it.
        type(layout, "12345");
        blur(layout);
        assertEquals(string(R.string.invalid_password), error(layout));
        type(layout, "12345678901234567");
        assertEquals(string(R.string.invalid_password), error(layout));
        type(layout, "123456");
        assertNull(error(layout));
        type(layout, "1234567890123456");
        blur(layout);
        assertNull(error(layout));
    }

    @Test
    public void userNameFieldRejectsOtherCharactersAndLeavesAnEmptyFieldAlone() {
        TextInputLayout layout = newLayout();
        TextInputValidators.attachUsernameValidator(layout);

        type(layout, "bad name!");
        blur(layout);
        assertEquals(string(R.string.invalid_username), error(layout));

        // Blurring an empty field leaves the earlier error in place rather than clearing it or
        // replacing it.
        type(layout, "");
        blur(layout);
        assertEquals("an empty field keeps the error it had", string(R.string.invalid_username), error(layout));

        type(layout, "good_name");
        assertNull(error(layout));
    }
}
