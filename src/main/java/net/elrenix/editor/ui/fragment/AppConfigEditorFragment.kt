/*
 * Edits an app project's configuration (name, package, version code and name, theme, permissions
 * and icon) and writes it back to configFile as JSON. The AppConfig comes from the project held by
 * the activity-scoped EditorViewModel. Views are bound and filled from it once the layout exists.
 * Text fields reach appConfig only through the Save menu item, while a theme pick and an icon
 * replacement take effect at once. The setters must be called before use: a null configFile makes
 * saving a no-op, and a null projectDir makes the theme dialog throw.
 */
package net.elrenix.editor.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.gson.Gson
import java.io.File
import java.io.FilenameFilter
import net.elrenix.R
import net.elrenix.extensions.toFile
import net.elrenix.core.config.AppConfig
import net.elrenix.core.util.FileUtil
import net.elrenix.data.DataUtil
import net.elrenix.devutil.design.IconDesignerActivity
import net.elrenix.filepreview.EditorConfig
import net.elrenix.viewmodel.EditorViewModel
import net.elrenix.editor.bean.PermissionItem
import net.elrenix.editor.ui.activity.EditorActivity
import net.elrenix.project.ProjectInfo
import net.elrenix.ui.adapter.viewholder.GeneralCheckViewHolder
import net.elrenix.ui.dialog.ListDialog
import net.elrenix.util.ActivityResultUtil
import net.elrenix.utils.ContextUtil
import net.elrenix.util.ToastUtil

class AppConfigEditorFragment : EditorFragment() {

  override fun getViewPager(): ViewPager? = null

  /**
   * The cast throws if the host activity is not an EditorActivity.
   */
  private val editorActivity get() = requireActivity() as EditorActivity

  /**
   * Built once by loadPermissionItems and kept index-aligned with permissions, one item per name
   * in the same order.
   */
  private var permissionItems: ArrayList<PermissionItem>? = null
  /**
   * Names are stored without the "android.permission." prefix, which is added only for the system
   * lookup. Their order sets the dialog order and the indexes into permissionItems.
   */
  private var permissions = arrayListOf("ACCESS_COARSE_LOCATION", "ACCESS_FINE_LOCATION", "ACCESS_NETWORK_STATE", "ACCESS_WIFI_STATE", "ANSWER_PHONE_CALLS", "BLUETOOTH", "BLUETOOTH_ADMIN", "CAMERA", "CHANGE_NETWORK_STATE", "CHANGE_WIFI_STATE", "DOWNLOAD_WITHOUT_NOTIFICATION", "FOREGROUND_SERVICE", "GET_PACKAGE_SIZE", "INTERNET", "KILL_BACKGROUND_PROCESSES", "READ_CALL_LOG", "READ_CONTACTS", "READ_EXTERNAL_STORAGE", "READ_PHONE_STATE", "READ_SMS", "RECORD_AUDIO", "REQUEST_INSTALL_PACKAGES", "SEND_SMS", "SET_WALLPAPER", "SYSTEM_ALERT_WINDOW", "VIBRATE", "WAKE_LOCK", "WRITE_CALL_LOG", "WRITE_CONTACTS", "WRITE_EXTERNAL_STORAGE", "WRITE_SMS")

  private var theme: String? = null
  private var configFile: File? = null
  private var projectInfo: ProjectInfo? = null
  private var projectDir: File? = null
  private var appConfig: AppConfig? = null
  private var nameEdit: EditText? = null
  private var packageEdit: EditText? = null
  private var versionCodeEdit: EditText? = null
  private var versionNameEdit: EditText? = null
  /**
   * Assigned in bindViews. loadIcon and replaceIcon throw if they run before the view is created.
   */
  private lateinit var iconImageView: ImageView
  private var themeView: View? = null
  private var themeTextView: TextView? = null

  /**
   * Returning false leaves every key event unconsumed by this fragment.
   */
  override fun handleKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
    return false
  }

  /**
   * A null argument is ignored, so an earlier directory is kept.
   */
  fun setProjectDir(file: File?) {
    if (file != null) {
      projectDir = file
    }
  }


  fun setConfigFile(file: File?) {
    if (file != null) {
      configFile = file
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    editor.setRunning(false)
    // Using the activity as the ViewModel owner shares the activity's project. It must already
    // hold a value, or the !! on the next use throws.
    projectInfo = ViewModelProvider(requireActivity()).get(EditorViewModel::class.java).project.value
    setHasOptionsMenu(true)
    appConfig = projectInfo!!.appConfig
    // Throws if the activity has no support action bar.
    editorActivity.supportActionBar!!.setSubtitle(R.string.manifest)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    bindViews()
  }

  /**
   * Order matters here: fillFields dereferences the edit fields with !!, so they are found first,
   * and loadIcon needs iconImageView assigned.
   */
  private fun bindViews() {
    val view = requireView()
    nameEdit = view.findViewById(R.id.app_name)
    packageEdit = view.findViewById(R.id.app_package_name)
    versionCodeEdit = view.findViewById(R.id.app_version_code)
    versionNameEdit = view.findViewById(R.id.app_version_name)
    themeView = view.findViewById(R.id.theme_select)
    themeTextView = view.findViewById(R.id.theme_tvw)

    themeView?.setOnClickListener { showThemeDialog(it) }

    fillFields()

    // Any exception while building or showing the permission dialog is shown as a toast instead of
    // crashing.
    view.findViewById<View>(R.id.permission).setOnClickListener {
      try {
        showPermissionDialog()
      } catch (e: Exception) {
        ToastUtil.show(requireContext(), e.toString())
      }
    }

    iconImageView = view.findViewById<ImageView>(R.id.icon)
    view.findViewById<View>(R.id.icon_parent).setOnClickListener {
      val dialog = ListDialog(requireActivity())
      dialog.setDialogTitle(R.string.title_from_where)
      dialog.setItems(arrayListOf(getString(R.string.title_icon_designer), getString(R.string.gallery)))
      dialog.setOnItemClickListener(object : OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, itemView: View, position: Int) {
          dialog.dismiss()
          // The second entry (gallery) has position 1, and every other position opens the icon
          // designer. Request code 3 is matched in onActivityResult.
          if (position == 1) {
            ActivityResultUtil.pickImages(this@AppConfigEditorFragment, 2, 1)
          } else {
            val intent = Intent()
            intent.setClass(requireContext(), IconDesignerActivity::class.java)
            startActivityForResult(intent, 3)
          }
        }
      })
      dialog.show()
    }
    loadIcon()
  }

  /**
   * Caches are skipped so that a new image copied over the same path is shown, not a stale one.
   * The icon-changed notice is sent only when a project icon file exists. Otherwise the bundled
   * default drawable is shown.
   */
  private fun loadIcon() {
    val iconFile = projectInfo?.iconFile
    if (iconFile != null && iconFile.exists()) {
      Glide.with(requireActivity()).load(iconFile).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(iconImageView)
      ContextUtil.notifyIconChanged(requireContext())
    } else {
      iconImageView.setImageResource(R.drawable.icon)
    }
  }

  /**
   * Returns false and leaves appConfig untouched when the version code cannot be parsed. For
   * example, "12a" and "2147483648" both fail, while "12" sets all four fields.
   */
  private fun saveFieldsToConfig(): Boolean {
    // Empty or non-numeric text, or a value outside Int range, sets no field at all.
    val versionCode = versionCodeEdit!!.text.toString().toIntOrNull() ?: return false
    appConfig!!.name = nameEdit!!.text.toString()
    appConfig!!.packageName = packageEdit!!.text.toString()
    appConfig!!.versionName = versionNameEdit!!.text.toString()
    appConfig!!.versionCode = versionCode
    return true
  }

  /**
   * Does nothing until setConfigFile has supplied a file. The whole appConfig is serialised by
   * Gson, so the theme and other fields are written as well.
   */
  private fun saveConfigFile() {
    if (configFile != null) {
      val json = Gson().toJson(appConfig)
      if (json != null) {
        FileUtil.write(configFile, json)
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_app_config_editor, container, false)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Only appConfig is written (Save writes it too). Text fields reach it only through the Save
    // menu item, while a theme choice is stored in appConfig as soon as it is picked.
    saveConfigFile()
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    inflater.inflate(R.menu.editor_manifest_menu, menu)
  }

  /**
   * Only the save item is handled here; the result still comes from the superclass.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.save) {
      if (saveFieldsToConfig()) {
        saveConfigFile()
        ToastUtil.show(requireActivity(), R.string.save_success)
      } else {
        ToastUtil.show(requireActivity(), R.string.message_not_a_number)
      }
    }
    return super.onOptionsItemSelected(item)
  }

  /**
   * The version code is an Int, so it is converted to text for the field. A null theme leaves the
   * theme label empty. replace strips every occurrence of THEME_EXTENSION, not just a trailing
   * one.
   */
  private fun fillFields() {
    nameEdit!!.setText(appConfig!!.name)
    packageEdit!!.setText(appConfig!!.packageName)
    versionNameEdit!!.setText(appConfig!!.versionName)
    versionCodeEdit!!.setText(appConfig!!.versionCode.toString())

    theme = appConfig!!.theme
    themeTextView!!.text = theme?.replace(EditorConfig.THEME_EXTENSION, "")
  }

  /**
   * The list is built once per fragment. If a label lookup fails, a toast is shown and the item is
   * still added without a label, so the list always matches permissions in size and order.
   */
  private fun loadPermissionItems(): ArrayList<PermissionItem>? {
    if (permissionItems == null) {
      val context = requireActivity()
      val packageManager = context.packageManager
      permissionItems = ArrayList()
      for (name in permissions) {
        val item = PermissionItem()
        item.name = name
        try {
          val permissionInfo = packageManager.getPermissionInfo("android.permission.$name", 0)
          if (permissionInfo != null) {
            item.label = permissionInfo.loadLabel(packageManager).toString()
          }
        } catch (e: Exception) {
          ToastUtil.show(requireContext(), e.toString())
        }
        permissionItems?.add(item)
      }
    }
    return permissionItems
  }

  private fun showPermissionDialog() {
    val items = loadPermissionItems()
    val dialog = object : ListDialog(requireActivity()) {
      override fun convert(holder: GeneralCheckViewHolder?, item: String?) {
        super.convert(holder, item)
        if (items != null) {
          // The item string is the raw permission name, so its position in permissions locates the
          // matching PermissionItem.
          val permissionItem = items[permissions.indexOf(item)]
          if (holder != null) {
            try {
              // A permission without a label, or one whose label fails to show, shows its raw name.
              holder.setText(R.id.name, permissionItem.label ?: permissionItem.name)
            } catch (e: Exception) {
              if (holder != null) {
                holder.setText(R.id.name, permissionItem.name)
              }
            }
          }
        }
      }
    }
    dialog.setDialogTitle(R.string.permission_settings)
    dialog.setMaxSelection(-1)
    dialog.setCheckedItems(permissions, appConfig?.userPermission)
    dialog.show()
  }

  /**
   * Lists the files in projectDir that pass ThemeFileFilter. list returns null when projectDir is
   * not a readable directory, and the !! then throws. selectIndex is -1 when the current theme is
   * not among the files. A click stores the full file name in appConfig at once, and it reaches
   * disk on Save or when the fragment is destroyed.
   */
  fun showThemeDialog(view: View) {
    val themes = projectDir!!.list(ThemeFileFilter)
    val select = appConfig!!.theme
    val selectIndex = themes!!.indexOf(select)

    val dialog = object : ListDialog(requireActivity()) {
      override fun convert(holder: GeneralCheckViewHolder, name: String) {
        super.convert(holder, name.replace(EditorConfig.THEME_EXTENSION, ""))
      }
    }
    dialog.setDialogTitle(R.string.select_theme)
    dialog.setSingleChoice(DataUtil.toItems(themes), selectIndex)
    dialog.setOnItemClickListener(object : OnItemClickListener {
      override fun onItemClick(adapter: BaseQuickAdapter<*, *>, itemView: View, position: Int) {
        val theme = themes[position]
        appConfig!!.theme = theme
        themeTextView!!.text = theme.replace(EditorConfig.THEME_EXTENSION, "")
        dialog.dismiss()
      }
    })
    dialog.show()
  }

  /**
   * Accepts names ending in THEME_EXTENSION, except app.json.
   */
  private object ThemeFileFilter : FilenameFilter {
    override fun accept(dir: File?, name: String): Boolean {
      return name.endsWith(EditorConfig.THEME_EXTENSION) && name != "app.json"
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Cancelled results, and results without data, are ignored.
    if (resultCode == Activity.RESULT_OK && data != null) {
      // 3: result of the icon designer, 2: image picked from the gallery
      if (requestCode == 3) {
        val uri = IconDesignerActivity.getResultPath(data)
        if (uri != null) {
          val file = toFile(uri)
          replaceIcon(file)
        }
      } else if (requestCode == 2) {
        val pickedPaths = ActivityResultUtil.getPickedPaths(data)
        // Only the first picked path is used.
        val file = toFile(pickedPaths[0])
        replaceIcon(file)
      }
    }
  }

  /**
   * A missing or null source is ignored. Otherwise the source is copied over the project's icon
   * file, replacing it, and the image view is reloaded.
   */
  private fun replaceIcon(iconFile: File?) {
    if (iconFile != null && iconFile.exists()) {
      org.apache.commons.io.FileUtils.copyFile(iconFile, projectInfo?.iconFile)
      loadIcon()
    }
  }

  companion object {
    /**
     * Returns a bare instance. The project directory and config file are supplied afterwards
     * through setProjectDir and setConfigFile.
     */
    fun create(): AppConfigEditorFragment {
      return AppConfigEditorFragment()
    }
  }
}
