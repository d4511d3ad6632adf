/*
 * Tests LuaEditor: the static indent on a Lua sample and, on an editor built with the app theme,
 * how undo and redo walk back and forth through edits.
 */
package net.elrenix.ui.view.luaeditor;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.elrenix.R;

@RunWith(RobolectricTestRunner.class)
public class LuaEditorTest {

    @Test
    public void formatIndentsByLuaBlocks() {
        // Expected: two spaces per level, braces open a level, and elseif, else, until and end
        // step back one; "end" in a comment and "do" in a string change nothing.
        String code = "function f(x)\nif x then\nreturn {\n1,\n}\nelseif y then\nrepeat\nx = x - 1 -- end\nuntil x == 0\nelse\nprint(\"do\")\nend\nend";
        assertEquals("function f(x)\n  if x then\n    return {\n      1,\n    }\n  elseif y then\n    repeat\n"
                + "      x = x - 1 -- end\n    until x == 0\n  else\n    print(\"do\")\n  end\nend", LuaEditor.indent(code));
    }

    @Test
    public void undoAndRedoStepThroughEdits() {
        LuaEditor editor = new LuaEditor(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        editor.setText("a = 1");
        editor.setSelection(5);
        editor.paste("\nb = 2");
        // Three edits follow setText: paste and insert; the first undo drops the insert only.
        editor.insert(0, "-- x\n");
        editor.undo();
        assertEquals("a = 1\nb = 2", editor.getText().toString());
        editor.undo();
        // The third undo must not go behind the text from setText, so "a = 1" stays; redo then
        // brings back the paste.
        editor.undo();
        assertEquals("a = 1", editor.getText().toString());
        editor.redo();
        assertEquals("a = 1\nb = 2", editor.getText().toString());
    }
}
