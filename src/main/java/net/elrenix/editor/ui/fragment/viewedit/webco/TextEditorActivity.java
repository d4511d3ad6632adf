/*
 * Opens a file in an embedded Lua editor fragment. When the activity was started for a result, it
 * also offers a done action that writes the editor text back to the same file and returns
 * RESULT_OK. The file path and an editable flag travel as extras in the launching intent, and
 * onCreate reads them only when the intent action is ACTION_EDIT. The flag only decides which
 * toolbar title is shown.
 */
package net.elrenix.editor.ui.fragment.viewedit.webco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;

import net.elrenix.R;
import net.elrenix.BaseActivity;
import net.elrenix.core.util.FileUtil;
import net.elrenix.editor.ui.fragment.LuaEditorFragmentEditor;
import net.elrenix.util.ToastUtil;

public class TextEditorActivity extends BaseActivity {

    /**
     * Set from the "file_path" extra in onCreate; the done action overwrites this same file.
     */
    private File file;
    private LuaEditorFragmentEditor editorFragment;
    /**
     * Defaults to true when the intent carries no "editable_key" extra; updateTitle reads it to
     * pick between the edit and read titles.
     */
    boolean editable = true;

    public static Intent newIntent(Context context, File file) {
        return newEditableIntent(context, file, true);
    }

    /**
     * The action must be ACTION_EDIT, because onCreate ignores both extras for any other action;
     * the extra keys must match the ones read there.
     */
    public static Intent newEditableIntent(Context context, File file, boolean editable) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.putExtra("file_path", file.getAbsolutePath());
        intent.putExtra("editable_key", editable);
        intent.setClass(context, TextEditorActivity.class);
        return intent;
    }

    private void updateTitle(Toolbar toolbar) {
        toolbar.setTitle(editable ? R.string.title_text_edit : R.string.title_code_read);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_js_editor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        file = null;
        Intent intent = getIntent();
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_EDIT)) {
            String path = intent.getStringExtra("file_path");
            if (path != null) {
                file = new File(path);
            }

            // the intent may not provide a value for the editable state
            editable = intent.getBooleanExtra("editable_key", true);
        }

        // The fragment is given the file's absolute path; replace keeps a single editor in the
        // container even when onCreate runs again.
        editorFragment = LuaEditorFragmentEditor.newInstance(file.getAbsolutePath(), false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_view, editorFragment)
                .commit();

        // Posted so that it runs after onCreate and the action bar setup have returned, and so the
        // chosen title replaces any title set during that setup.
        toolbar.post(() -> updateTitle(toolbar));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // getCallingActivity is non-null only when the activity was started with
        // startActivityForResult, so the done item appears only for callers that wait for the
        // result.
        if (getCallingActivity() != null) {
            Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_done_white_24);
            if (icon != null)
                icon.setTint(ContextCompat.getColor(this,R.color.toolbarIconTint));

            menu.add(0, R.id.action_done, 0, R.string.complete)
                    .setIcon(icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            try {
                String code = editorFragment.getLuaEditor().getText()
                        .toString();

                // Writes the whole editor text over the file; if this or reading the text throws,
                // no result is set and the activity stays open with the error shown in a toast.
                FileUtil.write(file, code);
                setResult(Activity.RESULT_OK);
                finish();
            } catch (Exception e) {
                ToastUtil.show(this, e.toString());
                e.printStackTrace();
            }
        }
        // The selected item is still passed to the superclass after done is handled.
        return super.onOptionsItemSelected(item);
    }

}
