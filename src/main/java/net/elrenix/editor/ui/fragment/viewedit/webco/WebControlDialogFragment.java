/*
 * Shows a dialog that creates or edits one web control rule, made of a host, a removes text and a
 * script. The script is edited in TextEditorActivity through one cache file shared by every
 * instance. With no rule given, saving builds a new bean, appends it to the list passed to
 * setControls, then calls onSave and onRefresh; with a rule given, the new values go to onEdit.
 * When the editor returns RESULT_OK, the script is read back into pendingScript or straight into
 * the rule. Views are wired in the show listener, because the positive button and the layout views
 * are only available once the dialog is shown.
 */
package net.elrenix.editor.ui.fragment.viewedit.webco;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.List;
import java.util.Objects;

import net.elrenix.R;
import net.elrenix.core.config.WebControlBean;
import net.elrenix.core.util.FileUtil;
import net.elrenix.util.ToastUtil;

public class WebControlDialogFragment extends AppCompatDialogFragment {

    /**
     * Null means the dialog creates a new rule rather than editing one.
     */
    WebControlBean control;

    /**
     * The caller's own list; it must be set through setControls before a new rule is saved, since
     * the new bean is appended to it directly.
     */
    List<WebControlBean> controls;

    WebControlCallback callback;

    public WebControlDialogFragment(WebControlBean control, WebControlCallback callback) {
        this.control = control;
        this.callback = callback;
    }

    /**
     * Used by the system to recreate a dialog that was showing. The rule, its list and the
     * callback are not kept, so that dialog closes in onCreate.
     */
    public WebControlDialogFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null callback means the no-argument constructor was used, so there is nothing to save
        // to.
        if (callback == null) dismiss();
    }

    /**
     * Holds the script of a new rule from the editor's return until save; it stays null if the
     * editor never returns RESULT_OK.
     */
    String pendingScript;

    /**
     * Called from the show listener; getButton and findViewById on the AlertDialog need the dialog
     * content to exist.
     */
    private void setupDialogViews(AlertDialog dialog) {
        EditText cssElementsEdt = dialog.findViewById(R.id.elements_edttxt);
        EditText domainNameEdt = dialog.findViewById(R.id.domain_name_edttxt);
        if (control != null) {
            domainNameEdt.setText(control.getHost());
            cssElementsEdt.setText(control.getRemoves());
        }
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // 切断系统的自动关闭
        positiveButton.setOnClickListener(v -> onSaveClicked(cssElementsEdt,
                domainNameEdt, dialog, v));

        // 主机为空时禁用确定按钮
        domainNameEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    positiveButton.setEnabled(false);
                    positiveButton.setAlpha(0.5f);
                } else {
                    positiveButton.setEnabled(true);
                    positiveButton.setAlpha(1f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The watcher only reacts to later edits, so the initial state is set here; a new rule
        // opens with an empty host and its button stays disabled until something is typed.
        if (domainNameEdt.getText().length() == 0) {
            positiveButton.setEnabled(false);
            positiveButton.setAlpha(0.5f);
        }

        // 注入JS
        dialog.findViewById(R.id.js_inject)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current script is written to the cache file first, so the editor
                        // opens showing it; request code 5 is matched in onActivityResult.
                        File cache = getCacheFile();
                        FileUtil.write(cache, control == null ? pendingScript : control.getScript());
                        startActivityForResult(TextEditorActivity.newIntent(requireActivity(),
                                getCacheFile()), 5);
                    }
                });
    }

    /**
     * For a new rule, the host is read from hostEdit a second time, which gives the same text as
     * host.
     */
    private void onSaveClicked(EditText removesEdit, EditText hostEdit, AlertDialog dialog, View v) {
        String removes = removesEdit.getText().toString();
        String host = hostEdit.getText().toString();
        if (control==null) {
            WebControlBean bean = new WebControlBean();
            bean.setScript(pendingScript);
            bean.setRemoves(removes);
            bean.setHost(hostEdit.getText().toString());
            getControls().add(bean);
            callback.onSave();
            callback.onRefresh();
            getDialog().dismiss();
            ToastUtil.show(requireActivity(), R.string.save_success);
        } else {
            // The script passed is the rule's current one, which onActivityResult has already
            // updated if the editor returned RESULT_OK.
            callback.onEdit(control, host, removes, control.getScript());
            ToastUtil.show(requireActivity(), R.string.save_success);
        }
        dialog.dismiss();
    }

    private void onDialogShow(AlertDialog dialog, DialogInterface d) {
        setupDialogViews(dialog);
    }

    public List<WebControlBean> getControls() {
        return controls;
    }

    /**
     * Static, so every dialog instance in the process shares the same "temp_js" file in the
     * external cache directory; the path is resolved once.
     */
    private static File cacheFile;

    public File getCacheFile() {
        if (cacheFile==null) {
            File cacheDir = requireActivity().getExternalCacheDir();
            // Throws if the external cache directory is unavailable, before any file is written or
            // read.
            Objects.requireNonNull(cacheDir);
            String path = cacheDir.getAbsolutePath() + File.separatorChar + "temp_js";
            cacheFile = new File(path);
        }
        return cacheFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TextEditorActivity sets RESULT_OK only on its done action, so leaving the editor any
        // other way keeps the previous script.
        if (requestCode==5&&resultCode== Activity.RESULT_OK) {
            String result = FileUtil.read(getCacheFile());
            if (control==null) {
                pendingScript = result;
            } else {
                control.setScript(result);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireActivity())
                .setView(R.layout.dialog_web_control)
                .setTitle(R.string.web_control)
                .setPositiveButton(getString(R.string.complete), null)
                .create();
        dialog.setOnShowListener(d -> onDialogShow(dialog, d));
        return dialog;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public WebControlDialogFragment setControls(List<WebControlBean> controls) {
        this.controls = controls;
        return this;
    }

}
