package net.elrenix.helper;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;

public final class KeyListenerFactory {
    private static final char[] NAME_CHARS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_".toCharArray();

    private KeyListenerFactory() {
    }

    /** Lets only ASCII letters, digits and '_' be typed (names that become file names), on a text keyboard. */
    public static KeyListener create() {
        return new DigitsKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return NAME_CHARS;
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        };
    }
}
