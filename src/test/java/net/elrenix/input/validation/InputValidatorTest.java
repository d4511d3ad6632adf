/*
 * Checks InputValidator: an account with an @ is an email and otherwise a username, verification
 * codes must be four to six letters or digits, and checkEmail returns a string resource for an
 * empty or malformed address.
 */
package net.elrenix.input.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.elrenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {

    @Test
    public void anAccountWithAnAtSignIsAnEmail() {
        assertEquals(InputValidator.AccountType.EMAIL, InputValidator.getAccountType("ann@mail.example"));
        assertEquals(InputValidator.AccountType.USERNAME, InputValidator.getAccountType("ann_01"));
    }

    @Test
    public void captchaAnswersAreFourToSixLettersOrDigits() {
        assertTrue(InputValidator.isVerificationCodeValid("4821"));
        assertTrue(InputValidator.isVerificationCodeValid("ab12CD"));
        assertFalse(InputValidator.isVerificationCodeValid("482"));
        // Three characters is one short of the minimum, and an inner space fails even with four
        // digits.
        assertFalse(InputValidator.isVerificationCodeValid("48 21"));
    }

    @Test
    public void checkEmailTellsAnEmptyFieldFromAWrongAddress() {
        assertEquals(R.string.message_input_is_empty, InputValidator.checkEmail(""));
        assertEquals(R.string.invaild_email, InputValidator.checkEmail("ann@"));
        // 0 means no error message, so a well-formed address passes.
        assertEquals(0, InputValidator.checkEmail("ann@mail.example"));
    }
}
