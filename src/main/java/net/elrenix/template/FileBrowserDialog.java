/*
 * Shows a bottom-sheet file browser that embeds a FileListFragment as a child and drives its
 * FileLoader from the root and start directories passed to newInstance. The header menu refreshes
 * the list, creates a file or folder in the current directory, or leaves selection mode. Clicking
 * an entry opens a popup to delete or rename it, except for three fixed names. Deleting project
 * folders, .lua or .aly files first requires answering a random sum, then runs through
 * FileOperationTask with the progress bar shown. Creations, renames and deletions are reported to
 * an optional FileOperationListener, and the back key walks up directories until the root.
 */
package net.elrenix.template;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import hange.litefileloader.FileListItem;
import hange.litefileloader.FileLoader;
import hange.litefileloader.LoadListener;
import hange.litefileloader.ui.FileIconRegistry;
import hange.litefileloader.ui.FileListFragment;
import hange.litefileloader.ui.adapter.FileListAdapter;

import net.elrenix.R;
import net.elrenix.core.util.CacheFileUtil;
import net.elrenix.data.DataUtil;
import net.elrenix.util.DensityUtil;
import net.elrenix.util.ToastUtil;
import net.elrenix.ui.dialog.FileInfoDialog;
import net.elrenix.ui.dialog.InputDialog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RandomUtils;

/**
 * 管理项目文件的弹窗控件
 */
public class FileBrowserDialog extends BottomSheetDialogFragment {

	/**
	 * Created in onViewCreated; getLoader, getAdapter and initLoader all go through it, so they
	 * work only after that point.
	 */
	private FileListFragment fileFragment;
	/**
	 * Optional filter set before showing; when null, initLoader falls back to acceptAllFilter.
	 */
	private FileFilter fileFilter;
	/**
	 * Read from the arguments in onCreate; the back key stops at rootDir, and targetDir is the
	 * directory listed first.
	 */
	private File rootDir;
	private File targetDir;

	private FileOperationListener listener;
	private ProgressBar progressBar;
	/**
	 * Supplies starting contents for new files whose extension it recognises.
	 */
	private TemplateProvider templateProvider = new TemplateProvider();
	private TextView titleView;

	/**
	 * Installed on the dialog in onViewCreated so that back steps up a directory instead of
	 * closing.
	 */
	DialogInterface.OnKeyListener keyListener = this::onBackKey;

	/**
	 * Paths are stored under the same keys that onCreate reads back.
	 */
	public static FileBrowserDialog newInstance(String rootDir, String targetDir) {
		FileBrowserDialog fragment = new FileBrowserDialog();
		Bundle args = new Bundle();
		args.putString("root_dir", rootDir);
		args.putString("target_dir", targetDir);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shows the progress bar before the task starts, so the callback must call hideProgress on
	 * both success and failure.
	 */
	private void startTask(List<File> paths, FileOperationTask.ResultCallback callback) {
		showProgress();
		FileOperationTask task = new FileOperationTask(requireActivity());
		task.setResultCallback(callback);
		task.execute(paths);
	}

	/**
	 * Both buttons get null handlers at build time and their real listeners after show(), because
	 * the buttons exist only then; a failed validation therefore leaves the dialog open. Positive
	 * creates a file, negative a folder.
	 */
	private void showCreateDialog() {
		InputDialog dialog = new InputDialog(requireActivity());
		dialog.setTitle(R.string.title_create_new);
		dialog.setPositiveButton(R.string.action_file, null);
		dialog.setNegativeButton(R.string.action_folder, null);
		dialog.show();
		dialog.getPositiveButton().setOnClickListener(v -> createFile(dialog, v));
		dialog.getNegativeButton().setOnClickListener(v -> createFolder(dialog, v));
	}

	@SuppressLint("RestrictedApi")
	private void showMainMenu(View anchor) {
		final MenuBuilder popupMenu = new MenuBuilder(requireActivity());
		final String[] items = requireActivity().getResources().getStringArray(R.array.file_browser_menu);
		for (String title : items) {
			popupMenu.add(title);
		}
		popupMenu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem item) {
				String title = item.getTitle().toString();
				// Entries are matched by title text against the same string array, so its order
				// fixes the action: 0 refreshes, 1 opens the create dialog, 2 leaves selection
				// mode if active.
				if (title.equals(items[0])) {
					getFileFragment().getLoader().refresh();
				} else if (title.equals(items[1])) {
					showCreateDialog();
				} else if (title.equals(items[2])) {
					if (getAdapter().isSelectionMode()) {
						getAdapter().exitSelectionMode();
					}
				}
				return false;
			}

			@Override public void onMenuModeChange(@NonNull MenuBuilder menu) {}
		});
		Context context = requireActivity();
		MenuPopupHelper popup = new MenuPopupHelper(context, popupMenu, anchor);
		popup.show();
	}

	/**
	 * Returns a string resource id for the first problem found, or -1 when the name is usable.
	 * Checks run in order: empty, contains the separator, already exists in the loader's current
	 * directory; "a/b" is rejected before any disk lookup.
	 */
	private int validateName(String name) {
		if (name.length() == 0) {
			return R.string.message_input_is_empty;
		}
		if (name.contains(String.valueOf(File.separatorChar))) {
			return R.string.message_contains_unsupported_symbols;
		}
		File file = new File(getLoader().getCurrentDir().getAbsolutePath() + File.separatorChar + name);
		if (file.exists()) {
			return R.string.error_file_already_exists;
		}
		return -1;
	}

	private void createFolder(InputDialog dialog, View view) {
		String name = dialog.getInputText();
		int error = validateName(name);
		if (error != -1) {
			TextInputLayout inputLayout = dialog.getInputLayout();
			inputLayout.setError(requireActivity().getString(error));
			return;
		}
		File file = new File(getLoader().getCurrentDir().getAbsolutePath() + File.separatorChar + name);
		// mkdir makes one level only and returns false if the directory could not be created.
		if (file.mkdir()) {
			ToastUtil.show(requireActivity(), R.string.message_create_success);
			dialog.dismiss();
			getLoader().refresh();
		} else {
			ToastUtil.show(requireActivity(), R.string.message_create_failed);
		}
	}

	private void createFile(InputDialog dialog, View view) {
		String name = dialog.getInputText();
		int error = validateName(name);
		if (error != -1) {
			TextInputLayout inputLayout = dialog.getInputLayout();
			inputLayout.setError(requireActivity().getString(error));
			return;
		}

		try {
			// The extension is the text after the last dot, so "main.lua" gives "lua" and a name
			// without a dot gives an empty string; only extensions known to templateProvider get
			// prefilled contents.
			String extension = FilenameUtils.getExtension(name);
			String contents;
			if (templateProvider.hasTemplate(extension)) {
				contents = templateProvider.getTemplate(name, extension);
			} else {
				contents = "";
			}
			File file = new File(getLoader().getCurrentDir().getAbsolutePath() + File.separatorChar + name);
			// Uses the platform default charset; validateName has already refused an existing
			// name.
			FileUtils.writeStringToFile(file, contents);
			// Only file creation is reported to the listener; createFolder does not notify it.
			if (listener != null) {
				listener.onCreated(file);
			}
			ToastUtil.show(requireActivity(), R.string.message_create_success);
			dialog.dismiss();
			getLoader().refresh();
		} catch (IOException e) {
			// On a write failure the input dialog stays open and the exception text is shown.
			ToastUtil.showError(requireActivity(), e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Called through view.post from onViewCreated, so it runs after the child fragment transaction
	 * queued there.
	 */
	private void initLoader() {
		FileLoader loader = fileFragment.getLoader();
		FileFilter fileFilter = this.fileFilter;
		if (fileFilter == null) {
			fileFilter = acceptAllFilter;
		}
		loader.setFileFilter(fileFilter);
		fileFragment.getLoader().setRootDir(rootDir);
		fileFragment.getLoader().setCurrentDir(targetDir);
		fileFragment.setLoadListener(new LoadListener() {

			// Taken once when the listener is built. With basePath /storage/emulated/0, the path
			// /storage/emulated/0/Projects is titled /Projects, and basePath itself gets the
			// external-storage label.
			String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();

			@Override
			public void onDirectoryChanged(File path, List<FileListItem> pathChain) {
				String title = path.getAbsolutePath();
				if (title.contains(basePath)) {
					title = title.replace(basePath, "");
					if (title.isEmpty()) {
						title = requireActivity().getString(R.string.external_storage);
					}
				}
				titleView.setText(title);
			}

			@Override
			public void onLoadFailed(File file) {

			}

			@Override
			public void onLoadStarted() {

			}
		});

		fileFragment.setOnItemClickListener(this::onItemClick);
	}

	/**
	 * Entries named main.lua, control.json or view.json get no file menu, so they cannot be
	 * deleted or renamed here; the click is still reported as handled.
	 */
	private boolean onItemClick(RecyclerView.Adapter adapter, View itemView, FileListItem fileItem, int position) {
		View anchor = itemView.findViewById(R.id.name);
		String name = fileItem.getFile().getName();
		if (!(name.equals("main.lua") || name.equals("control.json") || name.equals("view.json"))) {
			showFileMenu(anchor, fileItem);
		}
		return true;
	}

	/**
	 * Acts only on key release, so one press steps up one directory. At the root, returning false
	 * lets the dialog handle back normally and close; below it, goBack steps up and the event is
	 * consumed.
	 */
	private boolean onBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			File currentPath = fileFragment.getLoader().getCurrentDir();
			File rootPath = fileFragment.getLoader().getRootDir();
			if (currentPath.getAbsolutePath().equals(rootPath.getAbsolutePath())) {
				return false;
			}
			fileFragment.getLoader().goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without arguments both directories stay null.
			rootDir = new File(getArguments().getString("root_dir"));
			targetDir = new File(getArguments().getString("target_dir"));
		}
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_file_list_dialog, container, false);
	}

	private void onCloseClicked(View view) {
		dismiss();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// A fresh child fragment each time the view is built; replace swaps out any earlier one in
		// the container.
		fileFragment = FileListFragment.newInstance();
		getChildFragmentManager().beginTransaction()
				.replace(R.id.fragment_container_view, fileFragment)
				.commit();
		// Maps the aly and fap extensions to the app's own icons in the shared registry.
		FileIconRegistry.getInstance().registerIcon(R.drawable.ic_view_compact_32, new String[]{"aly"});
		FileIconRegistry.getInstance().registerIcon(R.drawable.ic_package, new String[]{"fap"});
		titleView = view.findViewById(R.id.title);
		view.findViewById(R.id.dialog_close).setOnClickListener(this::onCloseClicked);
		view.findViewById(R.id.dialog_menu).setOnClickListener(this::showMainMenu);
		// Deferred to a later main-thread message so the queued transaction above is processed
		// before the loader is configured.
		view.post(this::initLoader);
		progressBar = view.findViewById(R.id.progress_horizontal);
		// Fails fast if the fragment is not shown as a dialog.
		Objects.requireNonNull(getDialog()).setOnKeyListener(keyListener);
	}

	public void setListener(FileOperationListener listener) {
		this.listener = listener;
	}

	public void setFileFilter(FileFilter filter) {
		this.fileFilter = filter;
	}

	@SuppressLint("RestrictedApi")
	public void showFileMenu(View anchor, FileListItem item) {
		final MenuBuilder popupMenu = new MenuBuilder(requireActivity());
		final String[] items = requireActivity().getResources().getStringArray(R.array.file_browser_file_menu);
		for (String title : items) {
			popupMenu.add(title);
		}
		popupMenu.setCallback(new MenuBuilder.Callback() {
			// Set only when the delete dialog asks for a sum; verifyAnswer treats a null editText
			// as no check.
			EditText editText = null;
			TextInputLayout inputLayout;

			private void applySoftInput(AlertDialog dialog, DialogInterface inDialog) {
				DensityUtil.showSoftInput(requireContext(), dialog.getWindow(), editText);
			}

			// Compares the typed text with the sum as a string: for 23 + 45 only "68" passes,
			// while "068" or " 68" set the error and keep the dialog open. On a pass the file goes
			// to FileOperationTask; success removes the entry at the captured position and
			// notifies the listener, failure lists the paths in a FileInfoDialog.
			private void verifyAnswer(boolean consciousnessVerification, int sum, AlertDialog dialog, File file, int position, View view) {
				boolean pass;
				if (consciousnessVerification && editText != null) {
					String answer = editText.getText().toString();
					String expected = String.valueOf(sum);
					if (pass = (answer.equals(expected))) {

					} else {
						inputLayout.setError(requireActivity().getString(R.string.prompt_error_result));
					}
				} else {
					pass = true;
				}
				if (pass) {
					dialog.dismiss();
					startTask(DataUtil.toList(file), new FileOperationTask.ResultCallback() {
						@Override
						public void onFailure(List<File> paths) {
							hideProgress();
							FileInfoDialog.show(requireActivity(), null, DataUtil.joinPaths(paths));
						}

						@Override
						public void onSuccess() {
							hideProgress();
							getAdapter().getItems().remove(position);
							getAdapter().notifyItemRemoved(position);
							ToastUtil.show(requireActivity(), R.string.message_remove_success);
							if (listener != null) {
								listener.onDeleted(DataUtil.toList(file));
							}
						}
					});
				}

			}

			// An empty name resolves to the parent directory itself, which exists, so it is
			// rejected as taken. The dialog closes before renameTo runs, so a failed rename only
			// shows a toast; on success the same item is repointed to the new file and redrawn in
			// place.
			private void renameFile(File file, InputDialog dialog, FileListItem item, int position, Dialog inDialog, String text) {
				File newFile = new File(file.getParent() + File.separatorChar + text);
				if (text.contains(String.valueOf(File.separatorChar))) {
					dialog.getInputLayout().setError(requireActivity().getString(R.string.message_contains_unsupported_symbols));
				} else if (newFile.exists()) {
					dialog.getInputLayout().setError(requireActivity().getString(R.string.error_file_already_exists));
				} else {
					dialog.dismiss();
					if (file.renameTo(newFile)) {
						ToastUtil.show(requireActivity(), R.string.message_rename_success);
						item.setFile(newFile);
						getAdapter().notifyItemRangeChanged(position, 1);
						if (listener != null) {
							listener.onRenamed(file, newFile);
						}
					} else {
						ToastUtil.show(requireActivity(), R.string.message_exec_failed);
					}
				}
			}

			@Override
			public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem clickItem) {
				String title = clickItem.getTitle().toString();
				File file = item.getFile();
				int position = getAdapter().getItems().indexOf(item);
				if (title.equals(items[0])) {
					// The sum is asked only inside the project cache directory, and there only for
					// folders and for files ending in .lua or .aly; the prefix test matches
					// anything below that directory.
					boolean consciousnessVerification = file.getAbsolutePath().startsWith(CacheFileUtil.getDir(requireActivity(), "project").getAbsolutePath()) && (file.isDirectory() || file.getAbsolutePath().endsWith(".lua") || file.getAbsolutePath().endsWith(".aly"));
					// nextInt excludes its upper bound, so each operand is 10 to 99 and the sum 20
					// to 198.
					int num1 = RandomUtils.nextInt(10, 100);
					int num2 = RandomUtils.nextInt(10, 100);
					int sum = num1 + num2;

					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
					builder.setTitle(R.string.title_confirm_delete);
					if (!consciousnessVerification) {
						builder.setMessage(file.getAbsolutePath());
					} else {
						View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_consciousness_verification, null, false);
						builder.setView(view);
						inputLayout = view.findViewById(R.id.text_input_layout);
						inputLayout.setPrefixText(num1 + " + " + num2 + " =  ");
						editText = view.findViewById(R.id.edit_text);
					}
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setNegativeButton(android.R.string.cancel, null);
					final AlertDialog dialog = builder.create();
					if (consciousnessVerification) {
						// Opens the keyboard for the answer field once the dialog window is shown.
						dialog.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface inDialog) {
								applySoftInput(dialog, inDialog);
							}
						});
					}
					dialog.show();
					// Set after show(), so a wrong answer leaves the dialog open.
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> verifyAnswer(consciousnessVerification, sum, dialog, file, position, v));
				} else if (title.equals(items[1])) {
					InputDialog dialog = new InputDialog(requireActivity());
					dialog.setTitle(title);
					dialog.setInputText(file.getName());
					dialog.setConfirmCallbackRes(R.string.complete, (inDialog, text) -> renameFile(file, dialog, item, position, inDialog, text));
					dialog.show();
					// Replaced after show(), as in showCreateDialog, so that a taken name keeps the dialog open with its error.
					dialog.getPositiveButton().setOnClickListener(v -> renameFile(file, dialog, item, position, dialog, dialog.getText()));
				}
				return false;
			}

			@Override public void onMenuModeChange(@NonNull MenuBuilder menu) {}
		});
		Context context = requireActivity();
		MenuPopupHelper popup = new MenuPopupHelper(context, popupMenu, anchor);
		popup.show();
	}

	/**
	 * Needs onViewCreated to have run, since progressBar is assigned there.
	 */
	public void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public FileLoader getLoader() {
		return fileFragment.getLoader();
	}

	public FileListAdapter getAdapter() {
		return getFileFragment().getAdapter();
	}

	public FileListFragment getFileFragment() {
		return fileFragment;
	}

	public void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Receives the changes made through this dialog; a deletion is reported only after the task
	 * succeeds.
	 */
	public interface FileOperationListener {
		void onRenamed(File old, File newName);
		void onDeleted(List<File> target);
		void onCreated(File file);
	}

	/**
	 * Default used by initLoader that accepts every entry; as an instance field it is initialised
	 * at construction even though it is declared last.
	 */
	private final FileFilter acceptAllFilter = pathname -> true;
}
