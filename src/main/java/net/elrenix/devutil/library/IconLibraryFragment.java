/*
 * Shows the downloaded icon set in a three-column staggered grid, narrowed by a category dialog
 * and a name search in the action bar. onViewCreated compares the version saved in LuaApplication
 * shared data and the number of entries in the icon directory against the store; if either falls
 * short, it runs IconDownloadTask, and otherwise it lists all icons. Choosing a category and
 * typing a search both rebuild the list from getCategoryFiles(selectedCategory), so a search
 * always applies within the current category. A successful download saves the store version so the
 * next visit skips the download, and a failure shows an error card with a retry action.
 */
package net.elrenix.devutil.library;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.androlua.LuaApplication;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrenix.R;
import net.elrenix.task.IconDownloadTask;
import net.elrenix.ui.view.AlertMessageView;

public class IconLibraryFragment extends Fragment {
    private MaterialIconsStore store;
    private IconListAdapter adapter;
    /**
     * Index into the category dialog: 0 means all icons, and n selects getCategories()[n - 1]. It
     * starts at 0, which matches the all-icons list that showContent loads.
     */
    private int selectedCategory;
    private com.chad.library.adapter.base.listener.OnItemClickListener itemClickListener;
    /**
     * Made visible while a download runs, and hidden again by showContent and showError.
     */
    private Group sectionGroup;
    private RecyclerView recyclerView;
    /**
     * Kept so that the chosen category's label can replace the title of the categories menu item.
     */
    private MenuItem categoriesItem;

    /**
     * The listener reaches the adapter only when onViewCreated builds it, so it must be set before
     * the view is created; a later call does not update an existing adapter.
     */
    public void setOnItemClickListener(com.chad.library.adapter.base.listener.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public static IconLibraryFragment newInstance() {
        return new IconLibraryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        store = MaterialIconsStore.getInstance();

        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.title_icon_library);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first means only this fragment's items show, and they are not added twice when
        // the menu is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.icons_library_menu, menu);
        categoriesItem = menu.findItem(R.id.action_categories);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        TextView textView = searchView.findViewById(R.id.search_src_text);
        // Limits typing in the search field to ASCII letters and digits. getInputType returns
        // plain text so that the keyboard is not the numeric one a DigitsKeyListener would
        // otherwise ask for.
        textView.setKeyListener(new DigitsKeyListener() {

            @Override
            protected char[] getAcceptedChars() {
                return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only closes the search view, because onQueryTextChange has already
                // filtered the list.
                searchItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change filters the full file list of the current category, not the previous
                // result, so removing characters widens the result again.
                adapter.setList(filterByName(getCategoryFiles(selectedCategory), newText));
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_icons_library, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the categories item is handled here; every item is still passed on to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_categories:
                showCategoryDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sectionGroup = getView().findViewById(R.id.group);

        adapter = new IconListAdapter(requireActivity(), new ArrayList<>());
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView = getView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, RecyclerView.VERTICAL));
        recyclerView.setAdapter(adapter);

        // If version number doesn't match or there are fewer folders than expected
        // We will redownload the icons
        int version = store.getVersion();
        // -1 is the default when nothing has been saved, and it is below any version. Example:
        // store version 1 with nothing saved gives -1 < 1, so the icons download. After success 1
        // is saved, and the grid loads directly as long as the icon folder has at least the 16
        // entries that getCategories lists.
        int storedVersion = (Integer) LuaApplication.getInstance()
                .getSharedData(versionKey(store), -1);

        if (storedVersion >= version && store.getIconDir().listFiles().length >= store.getCategories().length)
            showContent();
        else
            downloadIcons();
    }

    private void showCategoryDialog() {
        String[] categories = store.getCategoryNames();

        // Slot 0 holds the "all" entry, so the store's labels move up by one; onCategorySelected
        // and getCategoryFiles undo that shift.
        final String[] items = new String[categories.length + 1];
        //get the value from the resources
        items[0] = requireContext().getResources().getString(R.string.all);
        System.arraycopy(categories, 0, items, 1, categories.length);

        // The current selection is shown pre-checked, and picking an entry closes the dialog in
        // onCategorySelected.
        new MaterialAlertDialogBuilder(requireActivity())
                .setSingleChoiceItems(items, selectedCategory,
                        (dialog, which) -> onCategorySelected(categories, dialog, which))
                .show();
    }

    private void onCategorySelected(String[] categories, DialogInterface dialog, int which) {
        dialog.dismiss();
        selectedCategory = which;
        // Loads the whole category without reapplying any text that may still be in the search
        // view.
        adapter.setList(getCategoryFiles(which));
        if (which == 0) {
            categoriesItem.setTitle(R.string.all);
        } else {
            // The title comes from the display names, while the files come from getCategories at
            // the same index, so the two arrays must list categories in the same order. Example:
            // which 3 picks categories[2].
            categoriesItem.setTitle(categories[which - 1]);
        }
    }

    private List<File> filterByName(List<File> files, String query) {
        List<File> toDisplay = new ArrayList<>();
        for (File file : files) {
            // Case-sensitive substring match on the whole file name, extension included.
            if (file.getName().contains(query)) {
                toDisplay.add(file);
            }
        }
        return toDisplay;
    }

    private List<File> getCategoryFiles(int which) {
        if (which == 0) {
            return store.listAllIcons();
        } else {
            String[] categories = store.getCategories();
            // Arrays.asList returns a fixed-size list backed by the array that listFiles returned.
            return Arrays.asList(store.listCategoryFiles(categories[which - 1]));
        }
    }

    private void showContent() {
        sectionGroup.setVisibility(View.GONE);
        // Always resets to the all-icons view, also after a retry has succeeded.
        adapter.setList(getCategoryFiles(0));
        selectedCategory = 0;
    }

    private void showError(String message) {
        sectionGroup.setVisibility(View.GONE);

        AlertMessageView messageView = new AlertMessageView(getActivity());
        messageView.getMessageView().setText(message);
        messageView.setMessageType(2);
        messageView.setAction(R.string.retry);
        messageView.setActionClick(this::onRetryClick);

        // Constraining all four sides to the parent centres the card in the fragment's root
        // layout, with equal start and end margins.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topToTop = ConstraintSet.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintSet.PARENT_ID;
        layoutParams.leftToLeft = ConstraintSet.PARENT_ID;
        layoutParams.rightToRight = ConstraintSet.PARENT_ID;

        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.view_general_spacing);
        layoutParams.setMarginStart(horizontalMargin);
        layoutParams.setMarginEnd(horizontalMargin);

        ((ConstraintLayout) getView()).addView(messageView, layoutParams);
    }

    private void onRetryClick(View view) {
        downloadIcons();
    }


    private String versionKey(IconSource source) {
        // Example: for MaterialIconsStore this gives material-icons_VERSION, so each icon source
        // keeps its own saved version.
        return source.getDirName() + "_VERSION";
    }

    private void downloadIcons() {
        sectionGroup.setVisibility(View.VISIBLE);

        String zipName = store.getZipName();
        String parentPath = store.getIconDir().getAbsolutePath();

        IconDownloadTask task = new IconDownloadTask();
        task.setCallback(new IconDownloadTask.DownloadCallback() {

            @Override
            public void onError(IOException e) {
                // The screen may have been left while the download ran; then nothing is shown.
                if (getView() != null) showError(e.toString());
            }

            @Override
            public void onSuccess(File file) {
                showContent();
                // The version is saved only on success, so a download that fails is attempted
                // again on the next visit.
                LuaApplication.getInstance().setSharedData(versionKey(store), store.getVersion());
            }
        });
        // Arguments are the zip name and the absolute path of the store's icon directory.
        task.execute(zipName, parentPath);
    }
}
