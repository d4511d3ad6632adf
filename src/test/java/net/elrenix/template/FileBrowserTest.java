/*
 * Opens FileBrowserDialog on a real folder inside a plain AppCompatActivity and drives it only
 * through its views. Rows are found by their name text, the menu button opens a chooser that
 * StartRunner.choose answers, and input and confirm dialogs are fetched as the latest dialog. Each
 * action is followed by StartRunner.settle so the list can reload before the assertions read it.
 * The activity is registered with StartRunner.track, and the @After hook calls StartRunner.close
 * to tear it down between tests.
 */
package net.elrenix.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;

import net.elrenix.R;
import net.elrenix.StartRunner;
import net.elrenix.project.ProjectConfig;
import net.elrenix.ui.dialog.InputDialog;
import net.elrenix.project.ProjectCreatorTest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The file browser (as the code editor opens it on a project): folders, back and close, its menu,
 * and a file's delete and rename.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    /**
     * Set by open for each test; every helper assumes open has already run.
     */
    private AppCompatActivity activity;
    private FileBrowserDialog browser;
    private RecyclerView list;

    @After
    public void close() {
        StartRunner.close();
    }

    /**
     * The root and the starting path are the same folder, so pressing back at the start closes the
     * dialog instead of going up. The RecyclerView is looked up only after settling, because
     * requireView needs the fragment's view to have been created.
     */
    private void open(File root) throws Exception {
        activity = StartRunner.track(Robolectric.buildActivity(AppCompatActivity.class)).setup().get();
        browser = FileBrowserDialog.newInstance(root.getAbsolutePath(), root.getAbsolutePath());
        browser.show(activity.getSupportFragmentManager(), "files");
        StartRunner.settle(200);
        list = StartRunner.find(browser.requireView(), RecyclerView.class);
    }

    /**
     * Searches only the rows currently attached to the RecyclerView, so a row scrolled off screen
     * counts as missing. Returns null when no name matches.
     */
    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.name);
            if (text.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Sends a full down-then-up back-key pair to the dialog. Returns true if the dialog moved up a
     * folder and is still showing, and false if it closed.
     */
    private boolean back() throws Exception {
        browser.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartRunner.settle(0);
        return browser.getDialog() != null && browser.getDialog().isShowing();
    }

    private String title() {
        return ((TextView) browser.requireView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void opensFoldersGoesBackUpAndClosesAtTheRoot() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "Docs/Old").mkdirs();
        open(storage);
        // At the root the title is the storage label, not a path. One folder down it becomes the
        // path relative to the root, such as "/Docs".
        assertEquals(activity.getString(R.string.external_storage), title());

        row("Docs").performClick();
        StartRunner.settle(0);
        assertEquals("/Docs", title());
        assertTrue(row("Old") != null);
        assertTrue(back());
        assertEquals(activity.getString(R.string.external_storage), title());
        // This folder is created after the listing was read, so its row appears only after the
        // menu's Refresh.
        new File(storage, "Later").mkdirs();
        browser.requireView().findViewById(R.id.dialog_menu).performClick();
        StartRunner.choose("Refresh");
        StartRunner.settle(100);
        assertTrue(row("Later") != null);
        // Pressing back at the root closes the dialog, so back returns false.
        assertFalse(back());
    }

    @Test
    public void makesRenamesAndDeletesFiles() throws Exception {
        File project = ProjectCreatorTest.makeProject(ProjectConfig.getProjectDir("Demo"), "Demo");
        open(project);

        browser.requireView().findViewById(R.id.dialog_menu).performClick();
        StartRunner.choose("New");
        // For a .lua name, New writes a file whose header names it and which contains a require
        // "import" line.
        InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
        input.setInputText("util.lua");
        input.getPositiveButton().performClick();
        StartRunner.settle(0);
        String lua = FileUtils.readFileToString(new File(project, "util.lua"), "UTF-8");
        assertTrue(lua.contains("@Name: util.lua") && lua.contains("require \"import\""));

        browser.requireView().findViewById(R.id.dialog_menu).performClick();
        StartRunner.choose("New");
        input = (InputDialog) ShadowDialog.getLatestDialog();
        input.setInputText("util.lua");
        // The negative button makes a folder rather than a file. With a name that is already taken
        // it sets the already-exists error on the input; with a new name it creates the directory.
        input.getNegativeButton().performClick();
        assertEquals(activity.getString(R.string.error_file_already_exists), input.getInputLayout().getError().toString());
        input.setInputText("assets");
        input.getNegativeButton().performClick();
        StartRunner.settle(0);
        assertTrue(new File(project, "assets").isDirectory());

        row("assets").performLongClick();
        StartRunner.choose("Rename");
        input = (InputDialog) ShadowDialog.getLatestDialog();
        // Rename starts with the current name filled in. A taken name shows the error and keeps
        // the dialog open.
        assertEquals("assets", input.getText());
        input.setInputText("util.lua");
        input.getPositiveButton().performClick();
        assertEquals(activity.getString(R.string.error_file_already_exists), input.getInputLayout().getError().toString());
        assertTrue(input.isShowing());
        input.setInputText("images");
        input.getPositiveButton().performClick();
        StartRunner.settle(0);
        assertTrue(new File(project, "images").isDirectory());
        assertTrue(row("images") != null);

        row("util.lua").performLongClick();
        StartRunner.choose("Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputLayout sum = confirm.findViewById(R.id.text_input_layout);
        // The prefix reads like "3 + 4 =". Removing "=", trimming and splitting on " + " yields
        // the two addends, so the expected answer there would be 7.
        String[] parts = sum.getPrefixText().toString().replace("=", "").trim().split(" \\+ ");
        // Typing "1" is meant as a wrong answer, so the test relies on the two numbers never
        // summing to 1.
        sum.getEditText().setText("1");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.prompt_error_result), sum.getError().toString());
        sum.getEditText().setText(String.valueOf(Integer.parseInt(parts[0]) + Integer.parseInt(parts[1])));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.settle(300);
        assertFalse(new File(project, "util.lua").exists());
        assertTrue(row("util.lua") == null);
        assertEquals(activity.getString(R.string.message_remove_success), ShadowToast.getTextOfLatestToast());
    }
}
