/*
 * Hosts the editor for one project page. onCreate loads the page's view config JSON into a
 * fragment-scoped PageConfigViewModel and fetches the activity-scoped EditorViewModel.
 * onViewCreated then builds a ViewPager of five edit tabs. The options menu runs the project, or
 * opens dialogs to switch, create or remove pages, and each dialog path ends in openPage, which
 * hands a fresh ProjectPageInfo to EditorActivity. Pages are the entries of the project's pages
 * directory, listed by name. Key events go to the fragment of the visible tab.
 */
package net.elrenix.editor.ui.fragment.page;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.androlua.LuaUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.elrenix.R;
import net.elrenix.core.config.ViewConfig;
import net.elrenix.core.util.FileUtil;
import net.elrenix.editor.ui.activity.EditorActivity;
import net.elrenix.editor.ui.fragment.EditorFragment;
import net.elrenix.editor.ui.fragment.NewPageDialogFragment;
import net.elrenix.editor.ui.fragment.viewedit.webco.WebControlFragment;
import net.elrenix.util.ToastUtil;
import net.elrenix.project.ProjectInfo;
import net.elrenix.project.ProjectPageInfo;
import net.elrenix.project.ProjectRunner;
import net.elrenix.ui.adapter.MainPagerAdapter;
import net.elrenix.ui.dialog.ListDialog;
import net.elrenix.viewmodel.EditorViewModel;
import net.elrenix.viewmodel.PageConfigViewModel;

public class PageManagerFragment extends EditorFragment {

    /**
     * Set by the page constructor or rebuilt from arguments in onCreate; while null, onCreate and
     * onViewCreated return without loading anything.
     */
    private ProjectPageInfo pageInfo;
    /**
     * Stays null when onCreate returns early, and getProject dereferences it without a check.
     */
    private EditorViewModel projectViewModel;

    private ViewPager viewPager;

    private PageConfigViewModel viewConfigModel;
    /**
     * Filled by setupViewPager; handleKeyEvent returns false while it is still null.
     */
    private List<Fragment> fragments;
    private MainPagerAdapter pagerAdapter;

    /**
     * Used by the system to recreate the fragment; onCreate then takes the page from the arguments
     * that the other constructor set.
     */
    public PageManagerFragment() {

    }

    /**
     * Goes through the constructor that also stores the page in the arguments, so the fragment can
     * be recreated.
     */
    public static PageManagerFragment newInstance(ProjectPageInfo pageInfo) {
        return new PageManagerFragment(pageInfo);
    }

    /**
     * Each path is the pages directory plus the separator plus the name, so a checked "about"
     * removes pagesDir/about; names with no directory are skipped silently.
     */
    private void removePageDirs(List<String> pages) {
        for (int i = 0; i < pages.size(); i++) {
            String page = pages.get(i);
            File f = new File(getProject().getPagesDir().getAbsolutePath() + File.separatorChar + page);
            if (f.exists()) {
                LuaUtil.rmDir(f);
            }
        }
    }

    /**
     * Rereads the directory, so after a removal the dialog shows only the pages that remain.
     */
    private void fillPageRemoveList(ListDialog dlg) {
        List<String> pages = listPageNames();
        // The start page is never offered for removal
        pages.remove("main");
        dlg.setItems(pages);
    }

    private void showNewPageDialog() {
        NewPageDialogFragment fragment = new NewPageDialogFragment();
        // The callback captures the dialog fragment so the page name is read only once the dialog
        // reports back.
        fragment.setCallback(() -> onNewPageCreated(fragment));
        fragment.show(requireActivity().getSupportFragmentManager(), "newpagedialog");
    }

    private void showRemovePageDialog() {
        ListDialog listPageRemoveDlg = new ListDialog(requireActivity());
        listPageRemoveDlg.setDialogTitle(R.string.page_remove);
        listPageRemoveDlg.setChoiceMode(-1);

        fillPageRemoveList(listPageRemoveDlg);

        listPageRemoveDlg.setPositiveButton(R.string.remove, null);
        listPageRemoveDlg.setNegativeButton(R.string.cancel, null);
        listPageRemoveDlg.show();

        // The button is fetched after show() and given its own listener; onRemovePageConfirmed
        // never dismisses the dialog, so several rounds of removal can happen in one dialog.
        Button btn = listPageRemoveDlg.getPositiveButton();
        btn.getBackground().setTint(ContextCompat.getColor(requireActivity(), R.color.lightRed));
        btn.setOnClickListener(v -> onRemovePageConfirmed(listPageRemoveDlg, v));

        // Adds a separate row for the start page with a checked, indeterminate box; it is not part
        // of the adapter's items, so it can never be returned as checked, and tapping it only
        // shows a toast.
        View startPage = LayoutInflater.from(requireActivity()).inflate(R.layout.list_item_text_check, null);
        listPageRemoveDlg.getContentLayout().addView(startPage, 2);
        ((TextView) startPage.findViewById(R.id.name)).setText("main");
        CheckBox checkBox = startPage.findViewById(R.id.check_view);
        checkBox.setButtonDrawable(R.drawable.ic_indeterminate_check_box_24);
        checkBox.setChecked(true);
        checkBox.setVisibility(View.VISIBLE);

        int margin = getResources().getDimensionPixelOffset(R.dimen.item_padding);
        int vPadding = getResources().getDimensionPixelOffset(R.dimen.small_padding);
        startPage.setPadding(startPage.getPaddingStart(), vPadding, startPage.getPaddingStart(), vPadding);
        // The cast relies on the content layout being a LinearLayout, whose addView gave the row
        // LinearLayout params.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) startPage.getLayoutParams();
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        startPage.setOnClickListener(this::onStartPageDeleteClicked);
    }

    private void showSwitchPageDialog() {
        final ListDialog listPageSwitchDlg = new ListDialog(requireActivity());
        listPageSwitchDlg.setDialogTitle(R.string.page_switch);
        final List<String> pageNames = listPageNames();
        // Preselects the open page; if it is not in the listing, indexOf gives -1.
        listPageSwitchDlg.setSingleChoiceItems(pageNames, pageNames.indexOf(currentPageName()));

        listPageSwitchDlg.setOnItemClickListener((adapter, view, position) -> onSwitchPageSelected(pageNames, listPageSwitchDlg, adapter, view, position));
        listPageSwitchDlg.show();
    }

    private EditorActivity requireEditor() {
        return (EditorActivity) requireActivity();
    }

    private void openPage(String name) {
        ProjectPageInfo pageInfo = new ProjectPageInfo(getProject().getProjectDir(), name);
        requireEditor().openPage(pageInfo);
    }

    private void setupViewPager() {
        viewPager = getView().findViewById(R.id.view_pager);
        // Clears any earlier adapter and child views before rebuilding, so a second call does not
        // stack tabs.
        viewPager.setAdapter(null);
        viewPager.removeAllViews();
        final String[] modules = getResources().getStringArray(R.array.project_view_modules);
        // Null when onCreate returned early, for example because the config file is missing; the
        // pager is then left empty.
        if (projectViewModel == null) {
            return;
        }
        projectViewModel.setNames(modules);
        requireEditor().setEditMode(true);

        // The adapter indexes this list by pager position, so list order is tab order. Every
        // entry must implement KeyFragment, for handleKeyEvent.
        fragments = new ArrayList<>();
        fragments.add(ViewPagerFragment.newInstance());
        fragments.add(WebControlFragment.newInstance());
        fragments.add(ToolbarEditFragment.newInstance());
        fragments.add(DrawerFragment.newInstance());
        fragments.add(OtherViewFragment.newInstance());

        pagerAdapter = new MainPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
    }

    private String currentPageName() {
        return pageInfo.getPageName();
    }

    /**
     * Names come in the order listFiles returns, which is not guaranteed to be sorted.
     */
    private List<String> listPageNames() {
        File[] pages = getProject().getPagesDir().listFiles();
        List<String> pageNames = new ArrayList<>();
        for (File f : pages) {
            pageNames.add(f.getName());
        }
        return pageNames;
    }

    private void onNewPageCreated(NewPageDialogFragment fragment) {
        openPage(fragment.getPageName());
    }

    /**
     * The checked items can never include "main", since fillPageRemoveList drops it and its row
     * lies outside the adapter; an empty selection does nothing.
     */
    private void onRemovePageConfirmed(ListDialog dialog, View v) {
        final List<String> pages = dialog.getAdapter().getCheckedItems();
        if (pages.size() == 0) {
            return;
        }
        if (pages.contains(currentPageName())) {
            // Going to delete current page, switch back to main page
            openPage("main");
        }
        // Runs after the switch to "main", so the editor is already on another page when the
        // directories are deleted.
        removePageDirs(pages);
        fillPageRemoveList(dialog);
        ToastUtil.show(requireActivity(), R.string.message_remove_success);
    }

    private void onStartPageDeleteClicked(View v) {
        ToastUtil.show(requireActivity(), R.string.message_start_page_cannot_be_delete);
    }

    /**
     * The position indexes the same list that was given to the dialog, so it selects the tapped
     * name.
     */
    private void onSwitchPageSelected(List<String> pageNames, ListDialog listPageSwitchDlg, BaseQuickAdapter<?, ?> adapter, View view, int position) {
        openPage(pageNames.get(position));
        listPageSwitchDlg.dismiss();
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        if (pageInfo == null) {
            return;
        }

        setupViewPager();
        // The subtitle shows the page name, and the title is set in onCreate.
        requireEditor().getSupportActionBar().setSubtitle(pageInfo.getPageName());
        // Make sure edit mode is on
        if (!requireEditor().isEditMode()) {
            requireEditor().setEditMode(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_editor, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears everything the menu holds, including items added by the activity, before
        // inflating the editor menu.
        menu.clear();
        inflater.inflate(R.menu.view_editor_menu, menu);
    }

    /**
     * Reads the project the activity-scoped view model currently holds.
     */
    public ProjectInfo getProject() {
        return projectViewModel.getProject().getValue();
    }

    public ProjectPageInfo getPageInfo() {
        return pageInfo;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every branch still returns the superclass result, whether or not the item was handled
        // here.
        int itemId = item.getItemId();
        if (itemId == R.id.action_run) {
            // Runs the project starting at the page being edited, not at the start page.
            ProjectRunner.run(requireActivity(), getProject().getProjectDir().getAbsolutePath(), pageInfo.getPageName());
        } else if (itemId == R.id.action_page_switch) {
            showSwitchPageDialog();
        } else if (itemId == R.id.action_page_new) {
            showNewPageDialog();
        } else if (itemId == R.id.action_page_remove) {
            showRemovePageDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (fragments == null) {
            return false;
        }
        int currItem = viewPager.getCurrentItem();
        // The key goes only to the fragment of the visible tab. After a recreation the pager shows
        // the restored tab fragments, found by the tag FragmentPagerAdapter gives them, not those
        // in the list.
        KeyFragment dispatcher = (KeyFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + currItem);
        return dispatcher.onKeyEvent(keyCode, event);
    }

    /**
     * Empties the adapter's fragment list and detaches it from the pager. Every step is
     * null-guarded, so it is also safe from onCreate before any pager exists.
     */
    public void resetPager() {
        if (pagerAdapter != null && pagerAdapter.getFragments() != null && pagerAdapter.getFragments().size() > 0) {
            pagerAdapter.setFragments(new ArrayList<>());
        }
        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager.removeAllViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetPager();
        // After recreation the no-argument constructor leaves pageInfo null, so the page is
        // rebuilt from the stored directory and name.
        if (pageInfo == null && getArguments() != null) {
            pageInfo = new ProjectPageInfo(new File(getArguments().getString("project_dir")), getArguments().getString("page_name"));
        }

        if (pageInfo == null) {
            return;
        }
        // With no config file, the method stops before either view model is set; onViewCreated
        // then reaches setupViewPager, which returns at its null check.
        File f = pageInfo.getViewConfigJsonFile();
        if (!f.exists()) {
            ToastUtil.show(requireContext(), R.string.prompt_project_is_not_available);
            return;
        }
        String json = FileUtil.read(f);
        Gson gson = new Gson();
        ViewConfig config = gson.fromJson(json, ViewConfig.class);
        // Scoped to this fragment, so each page editor gets its own config model, fed with the
        // file, the parsed config and the page.
        viewConfigModel = new ViewModelProvider(this).get(PageConfigViewModel.class);
        viewConfigModel.setFile(pageInfo.getViewConfigJsonFile());
        viewConfigModel.saveConfig(config);
        viewConfigModel.setPageInfo(pageInfo);
        // Scoped to the activity, so it is the same instance the activity and other fragments see.
        projectViewModel = new ViewModelProvider(requireActivity()).get(EditorViewModel.class);

        // No action bar yet while the activity is recreated; it then sets the same title itself.
        if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(getProject().getConfig().getName());

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        resetPager();
        super.onDestroy();
    }

    /**
     * Besides setting the field, it stores the root directory and page name as arguments, which
     * onCreate reads when the system recreates the fragment through the empty constructor.
     */
    public PageManagerFragment(ProjectPageInfo pageInfo) {
        this.pageInfo = pageInfo;
        Bundle args = new Bundle();
        args.putString("project_dir", pageInfo.getRootDir().getAbsolutePath());
        args.putString("page_name", pageInfo.getPageName());
        setArguments(args);
    }
}
