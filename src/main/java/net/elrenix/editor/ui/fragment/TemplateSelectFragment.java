/*
 * Base bottom sheet that keeps the template names, the folder names and the chosen index. It reads
 * the same resource arrays as UISelectorActivity. launchSelector opens that activity with the
 * current index under request code 1. The returned position replaces the index, and
 * onTemplateSelected passes the new name to the subclass. getTemplateFile maps the index to a
 * folder inside TemplateLibrary. The arrays are loaded in onCreate, so the getters return null
 * before that.
 */
package net.elrenix.editor.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;

import net.elrenix.R;
import net.elrenix.editor.ui.activity.uiselector.TemplateLibrary;
import net.elrenix.editor.ui.activity.uiselector.UISelectorActivity;

public abstract class TemplateSelectFragment extends BottomSheetDialogFragment {
    private String[] templateNames;
    private String[] templateDirs;
    /**
     * Starts at 0, the first template, until the selector returns a result.
     */
    private int selectedIndex;

    public File getTemplateFile() {
        // Example: index 2 resolves to the third folder name under the templates directory.
        return TemplateLibrary.getInstance().getTemplateFile(templateDirs[selectedIndex]);
    }

    public String[] getTemplateNames() {
        return templateNames;
    }

    public void launchSelector() {
        startActivityForResult(UISelectorActivity.createIntent(requireActivity(), selectedIndex), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selector or another request code leaves the current selection unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            selectedIndex = data.getIntExtra("t_index", 0);
            onTemplateSelected(templateNames[selectedIndex]);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        templateNames = getResources().getStringArray(R.array.ui_templates);
        templateDirs = getResources().getStringArray(R.array.ui_templates_dir);
    }

    public abstract void onTemplateSelected(String templateName);
}
