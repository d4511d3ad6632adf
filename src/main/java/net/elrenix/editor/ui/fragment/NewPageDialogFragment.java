/*
 * Dialog that creates a new page in the open project. onCreate reads the project from the
 * activity-scoped EditorViewModel, and onCreateDialog builds the dialog. The dialog has a name
 * field, a template label that starts at the first template, a button that opens the template
 * selector, and a Create button. When the page folder already exists, Create shows an error on the
 * name field and keeps the dialog open. Otherwise it asks ProjectCreator to build the page from
 * the selected template, runs the optional callback and dismisses.
 */
package net.elrenix.editor.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;

import net.elrenix.R;
import net.elrenix.viewmodel.EditorViewModel;
import net.elrenix.project.ProjectCreator;
import net.elrenix.project.ProjectInfo;
import net.elrenix.ui.dialog.CustomDialog;

public class NewPageDialogFragment extends TemplateSelectFragment {
    private TextView templateView;
    private Runnable onCreatedCallback;
    private ProjectInfo project;
    private EditText nameInput;

    private void createPage(View v) {
        String name = getPageName();
        File projectDir = project.getProjectDir();
        // Example: project /p and name "home" give /p/pages/home. An empty name resolves to
        // /p/pages itself, which already exists once the project has pages, so the error is shown.
        File newPageDir = new File(projectDir.getAbsolutePath() + File.separatorChar + "pages" + File.separatorChar + name);
        if (newPageDir.exists()) {
            nameInput.setError(requireActivity().getString(R.string.error_page_exists));
            return;
        }
        ProjectCreator creator = new ProjectCreator(projectDir);
        creator.createPage(name, getTemplateFile());
        // The callback is optional and must be set through setCallback before the user taps
        // Create.
        if (onCreatedCallback != null) onCreatedCallback.run();
        dismiss();
    }

    private void openTemplateSelector(View v) {
        launchSelector();
    }

    @Override
    public void onTemplateSelected(String name) {
        templateView.setText(name);
    }

    /**
     * Returns the raw text without trimming, so leading or trailing spaces become part of the
     * folder name.
     */
    public String getPageName() {
        return nameInput.getText().toString();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        EditorViewModel viewModel = provider.get(EditorViewModel.class);
        // Captured once; the activity must have set the project in the view model first, because
        // getValue is null until then and createPage dereferences it.
        project = viewModel.getProject().getValue();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CustomDialog dialog = new CustomDialog(requireActivity());
        dialog.setTitleRes(R.string.page_new);
        dialog.setContentLayout(R.layout.dialog_new_page);
        dialog.setIconRes(R.drawable.ic_baseline_view_compact_24);
        dialog.setPositiveButton(R.string.create, null);
        templateView = dialog.findViewById(R.id.template);
        // The first name matches the parent's default selectedIndex of 0, so the label agrees with
        // getTemplateFile before any selection.
        templateView.setText(getTemplateNames()[0]);
        dialog.findViewById(R.id.ui_template_select).setOnClickListener(v -> openTemplateSelector(v));
        dialog.getPositiveButton().setOnClickListener(v -> createPage(v));
        nameInput = dialog.findViewById(R.id.edit_text);
        dialog.create();
        return dialog;
    }

    public void setCallback(Runnable onCreated) {
        this.onCreatedCallback = onCreated;
    }
}
