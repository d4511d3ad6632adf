/*
 * Edits a JSON theme file stored in a project folder. The file is read and parsed off the main
 * thread. Its four sections become groups of rows and its two top-level booleans become switch
 * rows. Each tap writes the new value straight into the in-memory JSONObject. Rows map back to
 * JSON by shared indexes: group g reads from itemObjects[g] and sectionKeys[g], and switch p from
 * switchKeys[p]. The JSON is written to disk on pause, on destroy and before switching to or
 * creating another theme, and each theme change clears the state and reloads.
 */
package net.elrenix.editor.ui.fragment.theme;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.androlua.LuaUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.chad.library.adapter.base.listener.OnItemSwipeListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.elrenix.R;
import net.elrenix.editor.adapter.ColorCircleAdapter;
import net.elrenix.editor.adapter.EditorItemAdapter;
import net.elrenix.editor.adapter.OnChildClickListener;
import net.elrenix.editor.adapter.ThemeGroupAdapter;
import net.elrenix.editor.adapter.ThemeItemAdapter;
import net.elrenix.filepreview.EditorConfig;
import net.elrenix.filepreview.FilePreviewHelper;
import net.elrenix.core.util.FileUtil;
import net.elrenix.data.DataUtil;
import net.elrenix.editor.bean.EditorItemBean;
import net.elrenix.editor.bean.SimpleItemBean;
import net.elrenix.editor.ui.activity.EditorActivity;
import net.elrenix.editor.ui.fragment.EditorFragment;
import net.elrenix.helper.ColorUtil;
import net.elrenix.helper.KeyListenerFactory;
import net.elrenix.util.RecyclerUtils;
import net.elrenix.util.ToastUtil;
import net.elrenix.ui.adapter.viewholder.GeneralCheckViewHolder;
import net.elrenix.ui.dialog.CustomDialog;
import net.elrenix.ui.dialog.InputDialog;
import net.elrenix.ui.dialog.ListDialog;
import net.elrenix.ui.dialog.NumberPickDialog;
import net.elrenix.ui.view.colorpicker.builder.ColorPickCallback;
import net.elrenix.ui.view.colorpicker.builder.ColorPickerBuilder;
import net.elrenix.ui.view.colorpicker.style.ColorPickerStyle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题编辑
 */
public class ThemeEditorFragment extends EditorFragment {

    /**
     * Parsed theme kept in memory; every edit mutates it and saveTheme serialises it. It is null
     * between clearState and the end of the next load.
     */
    private JSONObject themeJson;
    /**
     * One list per entry of sectionKeys, in the same order; replaced with an empty list by
     * clearState before each reload.
     */
    private List<List<SimpleItemBean>> colorGroups = new ArrayList<>();
    /**
     * Index p matches switchItems position p, because loadTheme adds the switch rows in this
     * order.
     */
    private String[] switchKeys = new String[]{"nightMode", "statusBarDark"};
    /**
     * loadTheme appends to this list, so it must be replaced with an empty one before each reload
     * or the switch rows would repeat.
     */
    private List<EditorItemBean> switchItems = new ArrayList<>();
    private EditorItemAdapter switchAdapter;
    private RecyclerView recyclerView;
    private RecyclerView baseRecyclerView;
    private ThemeGroupAdapter themeAdapter;
    /**
     * File being edited; it stays null when the argument folder is missing, which disables the
     * editor in onViewCreated.
     */
    private File themeFile;
    private File themeDir;
    /**
     * Launch theme name from the arguments; the remove dialog refuses to delete it and
     * ensureThemeFile falls back to it.
     */
    private String themeFileName;
    /**
     * The order of these keys fixes the group index used by colorGroups and itemObjects. Each key
     * must exist as a JSON object, or parsing fails.
     */
    private String[] sectionKeys = new String[]{"colors", "toolbarStyle", "drawerStyle", "indicatorStyle"};
    /**
     * Section objects by group index, filled during parsing so that edits write back into the
     * right section.
     */
    private JSONObject[] itemObjects;
    private String[] itemNames;
    private OnChildClickListener childClickListener = this::onChildItemClick;
    private OnItemClickListener switchClickListener = this::onSwitchToggled;
    /**
     * Static, so it is built once and shared by every instance of the fragment.
     */
    private static HashMap<String, String> themeKeyNames;
    private List<ThemeConfigItem> configItems;
    /**
     * Range and format for any number key that no entry in configItems lists.
     */
    private ThemeConfigItem defaultConfigItem;

    public File getThemeFile() {
        return themeFile;
    }

    /**
     * Turns each named section into a list of rows, one per key, in the order the JSONObject
     * iterates its keys.
     */
    public static class ThemeJsonParser {
        List<List<SimpleItemBean>> parsedGroups = new ArrayList<>();
        JSONObject root;
        String[] sectionKeys;

        public ThemeJsonParser(JSONObject root, String[] sectionKeys) {
            this.root = root;
            this.sectionKeys = sectionKeys;
        }

        /**
         * A missing section makes getJSONObject throw JSONException, which stops the whole parse.
         */
        public List<List<SimpleItemBean>> parseAll() throws JSONException {
            for (String s : sectionKeys) {
                List<SimpleItemBean> target = parseSection(root.getJSONObject(s));
                parsedGroups.add(target);
            }
            return parsedGroups;
        }

        public List<SimpleItemBean> parseSection(JSONObject object) throws JSONException {
            Iterator<String> keys = object.keys();
            List<SimpleItemBean> items = new ArrayList<>();
            while (keys.hasNext()) {
                String key = keys.next();
                Object val = object.get(key);
                items.add(createItem(key, val));
            }
            return items;
        }

        /**
         * Stores the value as text whatever its JSON type, so a color-list array is kept as its
         * JSON text, for example ["#FFFFFF","#000000"].
         */
        public SimpleItemBean createItem(String title, Object value) {
            String strVal = String.valueOf(value);
            int type = valueType(value);
            SimpleItemBean bean = new SimpleItemBean(type);
            bean.setLabel(title);
            bean.setValue(strVal);
            return bean;
        }

        // 1: switch, 2: number, 3: color, 4: color list
        public int valueType(Object value) {
            // Any value that is not a Boolean, Integer or JSONArray counts as a color. For
            // example, "#3F51B5" gives 3, true gives 1, 24 gives 2, and a Double such as 1.5 also
            // falls through to 3.
            int type = 3;

            if (value instanceof Boolean) {
                type = 1;
            } else if (value instanceof Integer) {
                type = 2;
            } else if (value instanceof JSONArray) {
                type = 4;
            }

            return type;
        }

    }

    /**
     * Runs on the background thread started by loadThemeAsync and only fills fields; building
     * adapters is left to setupThemeList on the main thread.
     */
    private void loadTheme() throws JSONException {
        String data = FileUtil.read(themeFile);
        themeJson = new JSONObject(data);

        // The anonymous parser records each section object before parsing it. parsedGroups.size()
        // still equals the index of the section being parsed, so for drawerStyle, the third key,
        // the size is 2 and itemObjects[2] gets that object.
        colorGroups = new ThemeJsonParser(themeJson, sectionKeys) {
            @Override
            public List<SimpleItemBean> parseSection(JSONObject object) throws JSONException {
                itemObjects[parsedGroups.size()] = object;
                return super.parseSection(object);
            }
        }.parseAll();

        EditorItemBean darkTheme = new EditorItemBean(7);
        darkTheme.setTextResId(R.string.dark_theme);
        darkTheme.setDescription(requireActivity().getString(R.string.description_theme_dark_theme));
        darkTheme.setIcon(R.drawable.ic_nights_stay_24);
        // getBoolean throws JSONException if the key is missing or not a boolean, and
        // loadThemeAsync reports that as a toast.
        darkTheme.setChecked(themeJson.getBoolean(switchKeys[0]));
        switchItems.add(darkTheme);

        EditorItemBean darkStatusBar = new EditorItemBean(5);
        darkStatusBar.setTextResId(R.string.item_dark_night_statusbar);
        darkStatusBar.setIcon(R.drawable.ic_short_text_24);
        darkStatusBar.setChecked(themeJson.getBoolean(switchKeys[1]));
        switchItems.add(darkStatusBar);
    }

    /**
     * Always copies the bundled project/Default_Light.json asset, whatever name is given; a null
     * name writes to Default_Light.json in the theme folder.
     */
    private void createTheme(String name) {
        try {
            // The target file is set first so that the copy, the reload and the toolbar subtitle
            // all use the new file.
            setThemeFile(new File(themeDir.getAbsolutePath() + File.separatorChar + (name == null ? "Default_Light.json" : name)));
            String defaultTheme = "project" + File.separatorChar + "Default_Light.json";
            LuaUtil.assetsToSD(requireActivity(), defaultTheme, themeFile.toString());
            // The reload clears the previous theme's state before parsing the copied file.
            reloadTheme();
            ToastUtil.show(requireActivity(), R.string.message_create_success);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.show(requireActivity(), R.string.message_create_failed);
        }
    }

    /**
     * Must run on the main thread after loadTheme, since it wires the freshly filled lists into
     * the two RecyclerViews.
     */
    private void setupThemeList() {
        setupSwitchAdapter();
        themeAdapter = new ThemeGroupAdapter(colorGroups) {
            @Override
            public HashMap<String, String> getThemeMap() {
                return themeKeyNames;
            }

            @Override
            public ThemeConfigItem findFormat(String name) {
                return findConfigItem(name);
            }
        };
        themeAdapter.setHeaderTitles(itemNames);
        recyclerView.setAdapter(themeAdapter);
        themeAdapter.setClickListener(childClickListener);
    }

    /**
     * Called after deletions. If the open theme file is gone, it switches to the launch theme file
     * when that exists and otherwise creates a fresh default.
     */
    private void ensureThemeFile() {
        if (!themeFile.exists()) {
            File defaultFile = new File(themeDir.getAbsolutePath() + File.separatorChar + themeFileName);
            if (defaultFile.exists()) {
                switchToTheme(defaultFile);
            } else {
                createTheme(null);
            }
        }
    }

    /**
     * Replaces the key's array with a new JSONArray built in list order and passes the same array
     * to the row's color circles.
     */
    private void saveColorList(List<SimpleItemBean> list, JSONObject item, String key, ColorCircleAdapter adapter, DialogInterface dialog, int which) {
        JSONArray array = new JSONArray();
        for (SimpleItemBean simpleItemBean : list) {
            array.put(simpleItemBean.getValue());
        }
        try {
            item.put(key, array);
            adapter.setColors(array);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.show(requireActivity(), String.valueOf(e));
        }
    }

    /**
     * Flips the stored boolean rather than reading the row, so the JSON and the row stay in step;
     * only the tapped row is redrawn.
     */
    private void onSwitchToggled(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int position) {
        String key = switchKeys[position];
        EditorItemBean item = switchItems.get(position);
        try {
            boolean current = themeJson.getBoolean(key);
            themeJson.put(key, !current);
            item.setChecked(!current);
            switchAdapter.notifyItemRangeChanged(position, 1);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.show(requireActivity(), e.toString());
        }
    }

    private void onChildItemClick(ThemeItemAdapter adapter, View view, int position, int groupPosition) {
        // Rows map to JSON by index: groupPosition picks the section object and position picks the
        // key.
        SimpleItemBean item = colorGroups.get(groupPosition).get(position);
        int type = item.getItemType();
        try {
            JSONObject object = itemObjects[groupPosition];
            String val = item.getValue();
            // The lookup relies on names() listing keys in the same order as the keys() iteration
            // that built this group.
            JSONArray keys = object.names();
            String jsonKeyName = keys.getString(position);
            String key = DataUtil.resolveKey(jsonKeyName, item.getLabel());
            // Types follow valueType: 3 opens the color picker, 4 the color-list editor, 1 toggles
            // in place and 2 opens the number picker.
            if (type == 3) {
                ImageView colorView = view.findViewById(R.id.value);
                showColorPicker(val, (builder, selectedColor, allColors) -> onColorPicked(object, key, item, colorView, builder, selectedColor, allColors));
            } else if (type == 4) {
                RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
                ColorCircleAdapter recyclerViewAdapter = (ColorCircleAdapter) recyclerView.getAdapter();
                showColorListDialog(object, key, recyclerViewAdapter, item);
            } else if (type == 1) {
                CompoundButton button = view.findViewById(R.id.list_switch);
                // A switch is flipped at once and written as a JSON boolean, with no dialog.
                boolean current = Boolean.parseBoolean(val);
                button.setChecked(!current);
                item.setValue(String.valueOf(!current));
                object.put(key, !current);
            } else if (type == 2) {
                TextView valText = view.findViewById(R.id.value);
                showNumberDialog(object, item, key, valText);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.show(requireActivity(), e.toString());
        }
    }

    /**
     * Writes the chosen hex string to the JSON, the row bean and the swatch. A JSONException is
     * only logged, so the bean and the view still change.
     */
    private void onColorPicked(JSONObject object, String key, SimpleItemBean item, ImageView view, ColorPickerBuilder builder, int selectedColor, Integer[] allColors) {
        String color = readColorFromPicker(builder, selectedColor);
        try {
            object.put(key, color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        item.setValue(color);
        view.setImageDrawable(new ColorDrawable(Color.parseColor(color)));
    }

    /**
     * Saves the open theme before createTheme replaces themeFile, so its edits go to the old file.
     */
    private void onNewThemeNamed(Dialog inputDialog, String name) {
        saveTheme();
        createTheme(name + EditorConfig.FILE_SUFFIX);
    }

    /**
     * Saving before switching writes the edits to the current file; position indexes names, the
     * same array the dialog lists.
     */
    private void switchThemeFromList(ListDialog listDialog, String[] names, BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int position) {
        saveTheme();
        listDialog.dismiss();
        switchToThemeName(names[position]);
    }

    /**
     * The file read and parse run on a new thread. The list setup and any error toast are posted
     * to the main looper because they touch views.
     */
    private void loadThemeAsync() {
        Thread thread = new Thread() {
            Handler handler;

            private void showError(Exception e) {
                ToastUtil.show(requireActivity(), e.toString());
            }

            public Thread setHandler(Handler handler) {
                this.handler = handler;
                return this;
            }

            @Override
            public void run() {
                try {
                    loadTheme();
                    handler.post(() -> setupThemeList());
                    super.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(() -> showError(e));
                }
            }
        }.setHandler(HandlerCompat.createAsync(Looper.getMainLooper()));
        thread.start();
    }

    /**
     * The value is upper-cased while the label keeps the input as given. For example, "#ff5722"
     * gives the value "#FF5722" and the label "#ff5722".
     */
    private SimpleItemBean newColorItem(String color) {
        SimpleItemBean newItem = new SimpleItemBean(3);
        newItem.setValue(color.toUpperCase());
        newItem.setLabel(color);
        return newItem;
    }

    /**
     * onCreate reads the arguments back under the same keys.
     */
    public static ThemeEditorFragment newInstance(String themeDirPath, String themeFileName) {
        ThemeEditorFragment fragment = new ThemeEditorFragment();
        Bundle args = new Bundle();
        args.putString("param_dir", themeDirPath);
        args.putString("param_name", themeFileName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // Without arguments, or with a path that is not a directory, themeDir and themeFile stay
        // null and onViewCreated stops with a toast.
        if (getArguments() != null) {
            String themePath = getArguments().getString("param_dir");
            // The default name applies only when the key is absent from the bundle.
            String themeFileName = getArguments().getString("param_name", "Default_Light.json");

            if (themePath != null) {
                File file = new File(themePath);
                if (file.isDirectory()) {
                    this.themeDir = file;
                    this.themeFileName = themeFileName;
                    setThemeFile(new File(themePath + File.separatorChar + themeFileName));
                }
            }
        }
        // The cast requires the host activity to be an EditorActivity.
        EditorActivity activity = (EditorActivity) requireActivity();
        activity.setCodeEditorEnabled(false);

        // Sized to sectionKeys so that each parsed section has a slot.
        itemObjects = new JSONObject[sectionKeys.length];

        configItems = new ArrayList<>();

        // Config items map number keys to a picker range and a display format; for example, width
        // ranges from 25 to 100 and is shown as a percentage.
        configItems.add(newConfigItem("width", R.string.number_of_screen_width, 100, 25, "%d%%"));

        configItems.add(newConfigItem("avatarCornerSize", R.string.number_percentage_of_avatar_size, 50, 0, "%d%%"));

        configItems.add(newConfigItem("avatarSize", R.string.number_text, 80, 48, "%ddp"));

        // One item can cover several keys by replacing the single-key array that newConfigItem
        // builds.
        ThemeConfigItem multiKeysFormatting = newConfigItem(null, R.string.number_text, 16, 8, "%dsp");
        multiKeysFormatting.keys = new String[]{"headerSecondaryTextSize", "toolbarSubtitleSize"};
        configItems.add(multiKeysFormatting);

        defaultConfigItem = newConfigItem(null, R.string.number_text, 25, 10, "%dsp");


        initThemeKeyNames();
    }

    /**
     * The arguments take max before min; formatRes becomes titleRes, the picker's label.
     */
    private ThemeConfigItem newConfigItem(String key, int formatRes, int max, int min, String format) {
        ThemeConfigItem item = new ThemeConfigItem();
        item.titleRes = formatRes;
        item.maxValue = max;
        item.minValue = min;
        item.format = format;
        item.keys = new String[]{key};
        return item;
    }

    @Override
    @SuppressLint("ResourceType")
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.theme_editor_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_theme_editor, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        saveTheme();
    }

    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    private void reloadTheme() {
        // clearState must run first because loadTheme appends to the switch list and refills the
        // fields.
        clearState();
        loadThemeAsync();
    }

    private void saveTheme() {
        // Skipped while themeJson is null, so nothing is written before a theme has been parsed.
        if (themeJson != null) {
            String json = themeJson.toString();
            FileUtil.write(themeFile, json);
        }
    }

    /**
     * Also shows the file name, minus EditorConfig.FILE_SUFFIX, as the toolbar subtitle. It throws
     * NullPointerException when the activity has no action bar.
     */
    private void setThemeFile(File file) {
        themeFile = file;
        EditorActivity activity = (EditorActivity) requireActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setSubtitle(themeFile.getName().replace(EditorConfig.FILE_SUFFIX, ""));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // Every branch falls through to the superclass call, and its return value is used.
        switch (menuItem.getItemId()) {
            case R.id.action_new:
                showNewThemeDialog();
                break;
            case R.id.action_run:
                EditorActivity activity = (EditorActivity) requireActivity();
                activity.runProject();
                break;
            case R.id.action_remove:
                showRemoveThemeDialog();
                break;
            case R.id.action_theme_switch:
                showSwitchThemeDialog();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Saving on pause keeps the file current when the user leaves the editor.
        super.onPause();
        saveTheme();
    }

    /**
     * rawColor must be readable by Color.parseColor, which throws IllegalArgumentException
     * otherwise; the callback runs when OK is pressed.
     */
    private ColorPickerBuilder showColorPicker(String rawColor, ColorPickCallback callback) {
        ColorPickerBuilder builder = ColorPickerBuilder.with(requireActivity());
        builder.setTitle(R.string.choose_color);
        builder.initialColor(Color.parseColor(rawColor));
        builder.wheelType(ColorPickerStyle.FLOWER);
        builder.showColorEdit(true);
        builder.setColorEditTextColor(ContextCompat.getColor(requireActivity(), R.color.textColorSecondary));
        builder.setPositiveButton(android.R.string.ok, callback);
        builder.setNeutralButton(R.string.custom, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertDialog = builder.build();
        // create() builds the button views so that getButton below returns a button rather than
        // null. Setting its click listener directly keeps the dialog open when it is pressed.
        alertDialog.create();
        // the neutral button toggles the hex input field
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener((e) -> {
            EditText editText = builder.getColorEdit();
            editText.setVisibility(editText.isShown() ? View.GONE : View.VISIBLE);
        });
        // The hex field starts with the current color but hidden, so the wheel's color is used
        // unless the user opens the field.
        builder.getColorEdit().setText(rawColor);
        builder.getColorEdit().setVisibility(View.GONE);
        alertDialog.show();
        return builder;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Without the project's folder no list is built, no loading starts and no menu is shown.
        if (themeFile == null) {
            ToastUtil.show(requireActivity(), R.string.not_found_file);
            setHasOptionsMenu(false);
            return;
        }
        initRecyclerView();
        // A project without its theme file yet starts from the shipped default.
        if (!themeFile.exists()) {
            createTheme(themeFileName);
            return;
        }
        loadThemeAsync();
    }

    /**
     * Needs the inflated view, so it runs from onViewCreated; itemNames become the group headers
     * in setupThemeList.
     */
    private void initRecyclerView() {
        itemNames = requireActivity().getResources().getStringArray(R.array.theme_config_item_names);
        recyclerView = requireView().findViewById(R.id.recycler_view);
        baseRecyclerView = requireView().findViewById(R.id.base_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        baseRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
    }

    private void showNewThemeDialog() {
        InputDialog inputDialog = new InputDialog(requireActivity());
        inputDialog.setDialogTitle(R.string.create_new_theme);
        inputDialog.setHint(requireActivity().getString(R.string.hint_input_theme_name));
        inputDialog.setConfirmButton(R.string.create, this::onNewThemeNamed);
        inputDialog.getEditText().setKeyListener(KeyListenerFactory.create());
        inputDialog.show();
    }

    /**
     * The hex field wins only when it is visible and ColorUtil accepts its text; otherwise the
     * wheel's color is converted to hex.
     */
    public String readColorFromPicker(ColorPickerBuilder builder, int selectedColor) {
        String color = ColorUtil.toHexString(selectedColor);
        EditText hexEditText = builder.getColorEdit();
        if (hexEditText.isShown() && ColorUtil.isValidColor(hexEditText.getText().toString())) {
            color = hexEditText.getText().toString();
        }
        return color;
    }

    private void showRemoveThemeDialog() {
        // Names are raw file names, and bindItem strips the suffix only for display. Checked items
        // can therefore be compared with themeFileName and joined to themeDir.
        final String[] names = themeDir.list(FilePreviewHelper.getFileFilter());
        ListDialog listDialog = new ListDialog(requireActivity()) {
            @Override
            public void bindItem(GeneralCheckViewHolder holder, String item) {
                super.bindItem(holder, item.replace(EditorConfig.FILE_SUFFIX, ""));
            }
        };
        listDialog.setDialogTitle(R.string.theme_remove);
        listDialog.setSelectMode(-1);
        listDialog.setItems(DataUtil.toList(names));
        listDialog.setPositiveButton(R.string.remove, null);
        listDialog.show();
        View button = listDialog.getPositiveButton();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> selectedItems = listDialog.getListAdapter().getCheckedItems();
                // The launch theme cannot be deleted. It is unchecked and redrawn, and nothing
                // else is removed in that click.
                if (selectedItems.indexOf(themeFileName) != -1) {
                    listDialog.getListAdapter().getCheckedItems().remove(themeFileName);
                    int themeIndex = listDialog.getListAdapter().getData().indexOf(themeFileName);
                    listDialog.getListAdapter().notifyItemRangeChanged(themeIndex, 1);
                    ToastUtil.show(requireActivity(), R.string.message_warn_launch_theme_delete);
                } else {
                    for (int i = 0; i < selectedItems.size(); i++) {
                        String name = selectedItems.get(i);
                        File file = new File(themeDir.getAbsolutePath() + File.separatorChar + name);
                        file.delete();
                    }
                    ToastUtil.show(requireActivity(), R.string.delete_success);
                    listDialog.dismiss();
                    // Deleting the open theme leaves themeFile missing, which ensureThemeFile
                    // handles.
                    ensureThemeFile();
                }
            }
        });
    }

    private void showSwitchThemeDialog() {
        String[] names = themeDir.list(FilePreviewHelper.getFileFilter());
        ListDialog listDialog = new ListDialog(requireActivity()) {
            @Override
            public void bindItem(GeneralCheckViewHolder holder, String item) {
                super.bindItem(holder, item.replace(EditorConfig.FILE_SUFFIX, ""));
            }
        };
        listDialog.setDialogTitle(R.string.theme_edit_switch);
        listDialog.setSelectMode(1);
        // The current file's name is preselected.
        listDialog.setSingleChoiceItems(DataUtil.toList(names), getThemeFile().getName());
        listDialog.setOnItemClickListener((sl, v, i) -> switchThemeFromList(listDialog, names, sl, v, i));
        listDialog.show();
    }

    /**
     * Only points at the new file and reloads; saving the previous theme is left to callers, as in
     * switchThemeFromList.
     */
    private void switchToTheme(File file) {
        setThemeFile(file);
        reloadTheme();
    }

    private void switchToThemeName(String name) {
        switchToTheme(new File(themeDir.getAbsolutePath() + File.separatorChar + name));
    }


    @Override
    public ViewPager getViewPager() {
        return null;
    }

    /**
     * Edits a working copy of the key's array. The JSON, the row bean and its color circles change
     * only when Complete is pressed; otherwise the JSON stays unchanged.
     */
    private void showColorListDialog(JSONObject item, String key, ColorCircleAdapter adapter, SimpleItemBean bean) throws JSONException {
        List<SimpleItemBean> target = new ArrayList<>();
        JSONArray array = item.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            target.add(newColorItem(array.getString(i)));
        }
        CustomDialog customDialog = new CustomDialog(requireActivity());
        customDialog.setDialogTitle(R.string.title_color_set);
        ThemeItemAdapter themeItemAdapter = new ThemeItemAdapter(target);
        customDialog.setAdapter(themeItemAdapter);
        themeItemAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> b, @NonNull View view, int position) {
                    // Tapping a color reopens the picker on that color and replaces its label and
                    // value in place.
                    String color = target.get(position).getValue();
                    showColorPicker(color, new ColorPickCallback() {
                        @Override
                        public void onColorSelected(ColorPickerBuilder builder, int selectedColor, Integer[] allColors) {
                            String color = readColorFromPicker(builder, selectedColor);
                            target.get(position).setLabel(color);
                            target.get(position).setValue(color);
                            themeItemAdapter.notifyItemChanged(position);
                        }
                    });
            }
        });
        customDialog.setNeutralButton(R.string.add, null);
        customDialog.getNeutralButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add starts the picker on white and appends the chosen color at the end.
                showColorPicker(ColorUtil.toHexString(Color.WHITE), new ColorPickCallback() {
                    @Override
                    public void onColorSelected(ColorPickerBuilder builder, int selectedColor, Integer[] allColors) {
                        String color = readColorFromPicker(builder, selectedColor);
                        SimpleItemBean newItem = newColorItem(color);
                        target.add(newItem);
                        themeItemAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        customDialog.setPositiveButton(R.string.complete, (di, i) -> {
            saveColorList(target, item, key, adapter, di, i);
            // The bean keeps the array's JSON text, matching how createItem stored it.
            bean.setValue(item.optString(key));
        });
        customDialog.show();
        OnItemDragListener dragCallback = new OnItemDragListener() {
            public List<SimpleItemBean> items;

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int i) {
                items = themeItemAdapter.getData();
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder viewHolder, int i, RecyclerView.ViewHolder viewHolder1, int i1) {

            }

            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int i) {

            }

            public OnItemDragListener attach(List<SimpleItemBean> items) {
                this.items = items;
                return this;
            }
        }.attach(target);
        RecyclerView scrollableView = customDialog.getRecyclerView();
        OnItemSwipeListener swipeRemoveCallback = new OnItemSwipeListener() {
            public List<SimpleItemBean> items;

            @Override
            public void clearView(RecyclerView.ViewHolder viewHolder, int pos) {

            }

            @Override
            public void onItemSwipeMoving(Canvas canvas, RecyclerView.ViewHolder viewHolder, float dX, float dY, boolean isCurrentlyActive) {

            }

            @Override
            public void onItemSwipeStart(RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int pos) {
                items = themeItemAdapter.getData();
            }

            public OnItemSwipeListener attach(List<SimpleItemBean> items) {
                this.items = items;
                return this;
            }
        }.attach(target);
        // Enables drag reordering and swiping on the dialog's list, using the two listeners above.
        RecyclerUtils.enableDragAndSwipe(scrollableView, dragCallback, swipeRemoveCallback);
    }

    /**
     * Range and label come from findConfigItem(key). The picked number goes into the JSON as a
     * number and into the bean and text view as text.
     */
    private void showNumberDialog(JSONObject item, SimpleItemBean bean, String key, TextView targetView) {
        NumberPickDialog picker = new NumberPickDialog(requireActivity());
        picker.setConfirmButton(android.R.string.ok, (dialog, num) -> {
            try {
                item.put(key, num);
                bean.setValue(String.valueOf(num));
                targetView.setText(String.valueOf(num));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        ThemeConfigItem config = findConfigItem(key);
        picker.setMinValue(config.minValue);
        picker.setMaxValue(config.maxValue);
        picker.setLabel(config.titleRes);
        // When a theme is loaded, a type-2 bean holds String.valueOf of an Integer, so parseInt
        // reads it back.
        picker.setValue(Integer.parseInt(bean.getValue()));
        picker.show();
    }

    /**
     * Returns the first config item listing the key, else defaultConfigItem. For example,
     * "toolbarSubtitleSize" gives 8 to 16 sp, and an unlisted key gives 10 to 25 sp.
     */
    public ThemeConfigItem findConfigItem(String key) {
        for (ThemeConfigItem configItem : configItems) {
            if (DataUtil.contains(key, configItem.keys)) {
                return configItem;
            }
        }
        return defaultConfigItem;
    }

    /**
     * Drops the adapters, the parsed JSON and the lists so the next load starts empty; saveTheme
     * does nothing until a new theme is parsed.
     */
    private void clearState() {
        if (switchAdapter != null) {
            switchAdapter.getData().clear();
        }
        if (switchAdapter != null) {
            themeAdapter.getData().clear();
        }
        themeAdapter = null;
        switchAdapter = null;
        themeJson = null;
        colorGroups = new ArrayList<>();
        switchItems = new ArrayList<>();
        System.gc();
    }

    /**
     * The key and name resource arrays are paired by index, so names needs at least as many
     * entries as keys.
     */
    private void initThemeKeyNames() {
        if (themeKeyNames == null) {
            themeKeyNames = new HashMap<>();
            String[] keys = requireActivity().getResources().getStringArray(R.array.project_theme_keys);
            String[] names = requireActivity().getResources().getStringArray(R.array.project_theme_names);
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                String val = names[i];
                themeKeyNames.put(key, val);
            }
        }
    }

    /**
     * Switch rows go into baseRecyclerView, and their positions index switchKeys in
     * onSwitchToggled.
     */
    private void setupSwitchAdapter() {
        switchAdapter = new EditorItemAdapter(switchItems);
        baseRecyclerView.setAdapter(switchAdapter);
        switchAdapter.setOnItemClickListener(switchClickListener);
    }
}
