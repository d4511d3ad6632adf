/*
 * Runs Lua through a LuaSupport built on a Robolectric activity and checks what comes back to
 * Java. It covers a syntax check written in Lua, errors that end as toasts and null results
 * instead of exceptions, calls on bound Java classes, and values passed into a Lua function and
 * back. Each test uses the LuaSupport that setUp built and then initialized.
 */
package net.elrenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.elrenix.R;

@RunWith(RobolectricTestRunner.class)
public class LuaSupportTest {
    /**
     * The chunk gets the source as its vararg. loadstring returns a function and nil when the
     * source compiles, or nil and the message when it doesn't. The second result is kept, so
     * doString yields null for valid code and the error text otherwise.
     */
    private static final String CHECK = "src=... _,data = loadstring(src.toString()) return data";
    private LuaSupport lua;

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        activity.setTheme(R.style.AppTheme);
        lua = new LuaSupport(activity);
        lua.init();
    }

    @Test
    public void syntaxCheckGivesNullOrTheError() {
        assertNull(lua.doString(CHECK, new SpannableStringBuilder("local a = 1\nprint(a)")));
        Object error = lua.doString(CHECK, new SpannableStringBuilder("if x then"));
        // The message doubles as the assertion text, so a failure shows what the parser reported.
        assertTrue(String.valueOf(error), String.valueOf(error).contains("'end' expected"));
    }

    @Test
    public void luaErrorsAreReportedNotThrown() {
        assertNull(lua.doFile(""));
        // A failing Lua call comes back as null, and its message shows in the latest toast.
        assertNull(lua.runFunction("fiximport", "a.lua"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("fiximport"));
        assertNull(lua.doString("error('boom')"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("boom"));
    }

    @Test
    public void classesAndWhatTheyMakeTakeDotAndColonCalls() {
        lua.doString("I = luajava.bindClass('java.lang.Integer') B = luajava.bindClass('java.lang.StringBuilder')");
        // Dot and colon calls mix on one chain: 'a', then 'b', then 7 gives "ab7".
        assertEquals("ab7", lua.doString("return B.new('a'):append('b').append(7).toString()"));
        // Colon also reaches a bound class's static method: toHexString(255) is "ff", appended
        // after "1".
        assertEquals("1ff", lua.doString("return B:new('1').append(I:toHexString(255)):toString()"));
        assertEquals("fe", lua.doString("return I.toHexString(254)"));
    }

    @Test
    public void valuesCrossBothWays() {
        lua.doString("function f(s, n) return {s:length() + n, s.charAt(0)} end");
        com.luajava.LuaTable result = (com.luajava.LuaTable) lua.runFunction("f", new StringBuilder("abc"), 2);
        // s is the Java StringBuilder, so s:length() is 3 and the first entry is 3 + 2 = 5.
        // s.charAt(0) is the char 'a', read back as its code 97.
        assertEquals(5, result.getTable().get(1).toint());
        assertEquals(97, result.getTable().get(2).toint());
        // select('#', ...) counts its arguments, and a trailing Java null still counts, so 2 comes
        // back as a Java Long.
        assertEquals(2L, lua.runFunction("select", "#", result, null));
    }
}
