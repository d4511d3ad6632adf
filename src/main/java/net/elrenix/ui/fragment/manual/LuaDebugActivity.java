/*
 * Edits a Lua script file in an editor fragment and runs it. The play action saves the editor text
 * back to the file and starts FusionActivity on it. The file path arrives in an ACTION_EDIT intent
 * built by createIntent, and the file is deleted when the activity is destroyed for good (not when
 * it is recreated, e.g. on rotation).
 */
package net.elrenix.ui.fragment.manual;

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

import net.elrenix.BaseActivity;
import net.elrenix.R;
import net.elrenix.core.FusionActivity;
import net.elrenix.core.util.FileUtil;
import net.elrenix.editor.ui.fragment.LuaEditorFragmentEditor;
import net.elrenix.util.ToastUtil;

public class LuaDebugActivity extends BaseActivity {

    private File file;

    private LuaEditorFragmentEditor editorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_js_editor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.title_code_debug);
        file = null;

        Intent intent = getIntent();
        // Without an action, no file is read and no editor fragment is created.
        if (intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals(Intent.ACTION_EDIT)) {
            // The extra key must match the one createIntent writes.
            String filePath = intent.getStringExtra("file_path");
            if (filePath != null) {
                file = new File(filePath);
            }
        }

        editorFragment = LuaEditorFragmentEditor.newInstance(file.getAbsolutePath(), true, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_view, editorFragment).commit();

        // Posting defers opening the file to a later pass of the main thread, after the fragment
        // commit scheduled above.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                editorFragment.openFile(file);
            }
        });
    }

    public static Intent createIntent(Context context, File script) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.putExtra("file_path", script.getAbsolutePath());
        intent.setClass(context, LuaDebugActivity.class);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_action_play_24);
        if (icon != null) {
            icon.setTint(ContextCompat.getColor(this, R.color.toolbarIconTint));
        }
        // The item uses R.id.action_done, which onOptionsItemSelected checks;
        // SHOW_AS_ACTION_ALWAYS keeps the tinted play icon on the toolbar.
        menu.add(Menu.NONE, R.id.action_done, Menu.NONE, R.string.complete)
                .setIcon(icon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The script being debugged is a temporary file; a recreated activity opens it again.
        if (!isChangingConfigurations() && file != null && file.exists()) {
            file.delete();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            try {
                // The current editor text overwrites the file first, so FusionActivity runs what
                // is on screen rather than an older saved copy.
                String script = editorFragment.getLuaEditor().getText().toString();
                FileUtil.write(file, script);
                startActivity(FusionActivity.createIntent(this, file));
            } catch (Exception e) {
                ToastUtil.show(this, e.toString());
                e.printStackTrace();
            }
        }

        // This runs even after the done action has been handled.
        return super.onOptionsItemSelected(item);
    }
}
