/*
 * An EditText for Lua source that records every text change as an Edit for undo and redo, and
 * recolours the whole text after each change. The TextWatcher fills undoStack from
 * beforeTextChanged and onTextChanged. undo and redo replay Edits through apply with replaying
 * set, so the replay is not recorded again. format runs the static indent over the whole text as
 * one replace, so it is a single undo step. search and startGotoMode open dialogs that only move
 * the selection. highlight does nothing until setLanguage supplies the keyword and name sets.
 */
package net.elrenix.ui.view.luaeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elrenix.R;
import net.elrenix.ui.view.luaeditor.myopicmobile.textwarrior.common.EditorLanguages;

/**
 * The code editor: a plain-text field with Lua colouring, undo and redo, re-indenting, search and
 * go-to-line.
 */
public class LuaEditor extends AppCompatEditText {

    /**
     * Group 1 is a comment: a --[[ block up to ]] or the end of the text, else a line comment.
     * Group 2 is a quoted string with backslash escapes, or a [[ long string. The closing quote is
     * optional and a quoted string stops at a newline, so a string still being typed is coloured
     * up to the end of its line. Group 3 is an identifier. Comments come first, so "--[[" is never
     * split into "--" and a long string.
     */
    private static final Pattern TOKENS = Pattern.compile(
            "(--\\[\\[[\\s\\S]*?(?:\\]\\]|$)|--[^\\n]*)"
                    + "|(\"(?:\\\\.|[^\"\\\\\\n])*\"?|'(?:\\\\.|[^'\\\\\\n])*'?|\\[\\[[\\s\\S]*?(?:\\]\\]|$))"
                    + "|([A-Za-z_][A-Za-z0-9_]*)");
    private static final int COMMENT = Color.rgb(0x75, 0x75, 0x75);
    private static final int STRING = Color.rgb(0x2E, 0x7D, 0x32);
    private static final int KEYWORD = Color.rgb(0x15, 0x65, 0xC0);
    private static final int NAME = Color.rgb(0xAD, 0x14, 0x57);

    /** One change of the text: at start, before was replaced by after. */
    private static class Edit {
        final int start;
        final String before;
        final String after;

        Edit(int start, String before, String after) {
            this.start = start;
            this.before = before;
            this.after = after;
        }
    }

    /**
     * Most recent change on top: push and poll both work at the head of the deque.
     */
    private ArrayDeque<Edit> undoStack = new ArrayDeque<>();
    private ArrayDeque<Edit> redoStack = new ArrayDeque<>();
    private boolean replaying;
    /**
     * The text that beforeTextChanged saw in the range about to change. The next onTextChanged
     * reads it as the Edit's before.
     */
    private String replaced;
    private EditorLanguages language;
    private View loadingView;

    public LuaEditor(Context context) {
        this(context, null);
    }

    public LuaEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.MONOSPACE);
        setGravity(Gravity.TOP | Gravity.START);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setHorizontallyScrolling(true);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                replaced = s.subSequence(start, start + count).toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!replaying) {
                    // For example, typing "x" at offset 5 records Edit(5, "", "x"). Any new change
                    // clears redoStack, so redo only replays changes made after the last undo.
                    undoStack.push(new Edit(start, replaced, s.subSequence(start, start + count).toString()));
                    redoStack.clear();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                highlight();
            }
        });
    }

    /** New text (another file) starts a new undo history. */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // The TextView constructor can call setText before this class's field initialisers run,
        // and the stacks are still null then. Clearing after super.setText also drops the Edit the
        // watcher has just pushed for the new text.
        if (undoStack != null) {
            undoStack.clear();
            redoStack.clear();
        }
    }

    /** The caret is kept inside the text. */
    @Override
    public void setSelection(int index) {
        // For example, after format shortens the text to 100 characters, caret 120 becomes 100. A
        // negative index becomes 0.
        super.setSelection(Math.max(0, Math.min(index, length())));
    }

    public void setLanguage(EditorLanguages language) {
        this.language = language;
        highlight();
    }

    /** The view shown while the editor re-indents the text. */
    public void bindLoadingView(View view) {
        loadingView = view;
    }

    /** Replaces the selection with text. */
    public void paste(String text) {
        // Min and max order the ends of a selection made backwards. Math.max(…, 0) covers the -1
        // the selection has when there is none.
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        getText().replace(Math.max(start, 0), Math.max(end, 0), text);
    }

    /** Inserts text at index, or at the caret when index is negative. */
    public void insert(int index, String text) {
        getText().insert(index < 0 ? Math.max(getSelectionStart(), 0) : index, text);
    }

    public void undo() {
        Edit edit = undoStack.poll();
        if (edit != null) {
            // Swaps after back to before. For Edit(5, "", "x"), this replaces [5, 6) with "" and
            // the caret lands at 5.
            apply(edit.start, edit.after, edit.before);
            redoStack.push(edit);
        }
    }

    public void redo() {
        Edit edit = redoStack.poll();
        if (edit != null) {
            apply(edit.start, edit.before, edit.after);
            undoStack.push(edit);
        }
    }

    private void apply(int start, String from, String to) {
        // Keeps the watcher from recording this replay, and from clearing redoStack during undo.
        // The caret moves only after the flag is reset.
        replaying = true;
        getText().replace(start, start + from.length(), to);
        replaying = false;
        setSelection(start + to.length());
    }

    /** Re-indents every line by the Lua blocks it opens and closes; one undo step. */
    public void format() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        int caret = getSelectionStart();
        // One replace of the whole text, so the watcher records a single Edit holding the old and
        // the new text.
        getText().replace(0, length(), indent(getText().toString()));
        // The caret keeps its character index, not its place in the code. It is clamped when the
        // text gets shorter.
        setSelection(caret);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /** Asks for a text and selects its next occurrence, wrapping at the end. */
    public void search() {
        final EditText query = new EditText(getContext());
        query.setSingleLine();
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.edit_search)
                .setView(query)
                .setPositiveButton(R.string.action_find_next, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // The button's listener is replaced after show(), so a click searches without closing the
        // dialog and the user can press it again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = getText().toString();
            String q = query.getText().toString();
            // The search starts at the end of the selection, so the next press skips the match
            // just selected. For example, in "a b a" with the selection ending at 1, the first
            // press finds 4. With the selection ending at 5, the next press finds nothing and
            // wraps to 0.
            int at = text.indexOf(q, getSelectionEnd());
            if (at < 0) {
                at = text.indexOf(q);
            }
            // An empty query is rejected here because indexOf("") matches at the start position.
            if (q.isEmpty() || at < 0) {
                Toast.makeText(getContext(), R.string.message_not_found, Toast.LENGTH_SHORT).show();
            } else {
                setSelection(at, at + q.length());
            }
        });
    }

    /** Asks for a line number and puts the caret at the start of that line. */
    public void startGotoMode() {
        final EditText number = new EditText(getContext());
        number.setInputType(InputType.TYPE_CLASS_NUMBER);
        number.setHint(R.string.hint_line_number);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.edit_jump)
                .setView(number)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String text = getText().toString();
                    int line = number.length() == 0 ? 1 : Integer.parseInt(number.getText().toString());
                    int offset = 0;
                    for (int i = 1; i < line && text.indexOf('\n', offset) >= 0; i++) {
                        offset = text.indexOf('\n', offset) + 1;
                    }
                    setSelection(offset);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void highlight() {
        Editable text = getText();
        if (language == null || text == null) {
            return;
        }
        // Old colours are cleared first, otherwise text that stopped being a keyword or string
        // would keep its colour.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            text.removeSpan(span);
        }
        Matcher m = TOKENS.matcher(text);
        while (m.find()) {
            // 0 means no colour. An identifier that is neither a keyword nor a listed name gets no
            // span.
            int color = m.group(1) != null ? COMMENT : m.group(2) != null ? STRING
                    : language.isKeyword(m.group(3)) ? KEYWORD : language.isName(m.group(3)) ? NAME : 0;
            if (color != 0) {
                text.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Indents each line two spaces per open block (function, do, then, repeat, brackets); lines
     * that start by closing one (end, until, else, elseif, brackets) go one step back. Lines inside
     * a long string or comment are kept as they are.
     */
    static String indent(String source) {
        StringBuilder out = new StringBuilder();
        // The limit −1 keeps empty trailing lines, so trailing newlines survive. A newline is
        // appended only between lines.
        String[] lines = source.split("\n", -1);
        int level = 0;
        boolean inLong = false;
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            if (inLong) {
                // Copies a line inside a long string or comment unchanged. The line holding "]]"
                // is also copied unchanged, and indenting resumes on the next line.
                inLong = !line.contains("]]");
                out.append(line);
            } else {
                String s = line.trim();
                // leading counts closers met before any other token, such as "end" or "}". The
                // line itself is printed that many steps back, while delta changes the level of
                // the following lines.
                int leading = 0;
                int delta = 0;
                boolean atStart = true;
                int i = 0;
                while (i < s.length()) {
                    char c = s.charAt(i);
                    // Only a line comment ends the scan. "--[[" falls through to the long-bracket
                    // case, which may reopen the scan after its "]]".
                    if (s.startsWith("--", i) && !s.startsWith("--[[", i)) {
                        break;
                    } else if (s.startsWith("[[", i) || s.startsWith("--[[", i)) {
                        int close = s.indexOf("]]", i + 2);
                        if (close < 0) {
                            // The opener's line is still indented and its delta counted up to
                            // here. The lines after it are copied until "]]".
                            inLong = true;
                            break;
                        }
                        i = close + 2;
                        atStart = false;
                    } else if (c == '"' || c == '\'') {
                        int j = i + 1;
                        while (j < s.length() && s.charAt(j) != c) {
                            // A backslash skips the escaped character, so \" does not end the
                            // string. An unclosed string runs to the end of the line.
                            j += s.charAt(j) == '\\' ? 2 : 1;
                        }
                        i = j + 1;
                        atStart = false;
                    } else if (Character.isLetter(c) || c == '_') {
                        int j = i;
                        while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
                            j++;
                        }
                        String word = s.substring(i, j);
                        i = j;
                        if (word.equals("function") || word.equals("do") || word.equals("then") || word.equals("repeat")) {
                            delta++;
                            atStart = false;
                        } else if (word.equals("end") || word.equals("until") || word.equals("elseif") || word.equals("else")) {
                            // else does not change the level but is printed one step back, as are
                            // elseif and end. For example, "elseif a then" gives delta −1 + 1 = 0
                            // with leading 1. "end)" gets leading 2, because "end" leaves atStart
                            // set.
                            delta -= word.equals("else") ? 0 : 1;
                            leading += atStart ? 1 : 0;
                        } else {
                            atStart = false;
                        }
                    } else {
                        if (c == '{' || c == '(') {
                            delta++;
                            atStart = false;
                        } else if (c == '}' || c == ')') {
                            delta--;
                            leading += atStart ? 1 : 0;
                        } else if (!Character.isWhitespace(c)) {
                            atStart = false;
                        }
                        i++;
                    }
                }
                if (!s.isEmpty()) {
                    // Blank lines get no indent. For example, with level 1, "end" is printed at
                    // level 0.
                    for (int k = Math.max(0, level - leading); k > 0; k--) {
                        out.append("  ");
                    }
                    out.append(s);
                }
                // Clamped at 0, so surplus closers do not push later lines below the left margin.
                level = Math.max(0, level + delta);
            }
            if (n < lines.length - 1) {
                out.append('\n');
            }
        }
        return out.toString();
    }
}
