/*
 * Lets the user design an app icon as a rounded card holding either an image or a line of text,
 * then exports it. The list rows open the image picker, the text input or the color picker, and
 * two sliders set the corner radius and the content size. The selected image or text, together
 * with selectedColor, is kept in the views and fields, and every export renders iconLayout to a
 * bitmap. The menu's save action writes a base PNG plus one scaled copy per density into a new
 * timestamped folder. When another activity started this one for a result, the floating button
 * instead returns one rendered PNG as a file Uri.
 */
package net.elrenix.devutil.design

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import java.io.File

import net.elrenix.BaseActivity
import net.elrenix.R
import net.elrenix.extensions.dpToPx
import net.elrenix.extensions.ensureDirectory
import net.elrenix.extensions.getAccentColor
import net.elrenix.extensions.getStoragePath
import net.elrenix.extensions.resolveChild
import net.elrenix.extensions.setVisible
import net.elrenix.extensions.toBitmap
import net.elrenix.extensions.toColorStateList
import net.elrenix.extensions.toFile
import net.elrenix.editor.adapter.EditorItemAdapter
import net.elrenix.common.list.helper.EditorItemFactory
import net.elrenix.core.util.AppFile
import net.elrenix.core.util.ThreadSupport
import net.elrenix.editor.bean.EditorItemBean
import net.elrenix.util.FileResultUtils
import net.elrenix.ui.dialog.IconDialog
import net.elrenix.ui.dialog.InputDialog
import net.elrenix.ui.view.SeekBar
import net.elrenix.ui.view.colorpicker.style.ColorPickerStyle
import net.elrenix.ui.view.colorpicker.builder.ColorPickCallback
import net.elrenix.ui.view.colorpicker.builder.ColorPickerBuilder
import net.elrenix.util.BitmapUtils
import net.elrenix.util.ActivityResultUtil

class IconDesignerActivity : BaseActivity(), OnItemClickListener {

  private lateinit var iconGroup: CardView
  private lateinit var iconLayout: FrameLayout
  private lateinit var icon: ImageView
  private lateinit var contentText: TextView
  private lateinit var listData: ArrayList<EditorItemBean>
  private lateinit var adapter: EditorItemAdapter
  private lateinit var shadowDirections: List<String>
  /**
   * Starts as the accent color, is replaced when the picker's OK is pressed, and seeds both the
   * picker's initial color and its hex text.
   */
  private var selectedColor = 0
  private lateinit var mCoordinator: CoordinatorLayout
  companion object {
    /**
     * Reads back the file path from the result Intent built by the floating button's handler,
     * whose data is a file Uri of the cached PNG.
     */
    fun getResultPath(intent: Intent): String? {
      val uri = intent.data
      return uri?.path
    }
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_icon_designer)
    val floatingButton = findViewById<FloatingActionButton>(R.id.floating_action_button)
    // The button is only shown when this activity was started for a result, so a plain launch
    // exports through the save menu item alone.
    if (callingActivity != null) {
      floatingButton.setVisible(true)
      floatingButton.setOnClickListener {
        (object : Thread() {
          override fun run() {
            // Renders the current iconLayout into a new cache file, then sets the result and
            // finishes through runOnUiThread.
            val cacheFile = AppFile.getNewFile(this@IconDesignerActivity)
            val iconBitmap = iconLayout.toBitmap()
            BitmapUtils.saveBitmap(iconBitmap, cacheFile)
            runOnUiThread {
              val result = Intent()
              result.data = Uri.fromFile(cacheFile)
              setResult(Activity.RESULT_OK, result)
              finish()
            }
          }
        }).start()
      }
    }
    mCoordinator = findViewById(R.id.coordinator)
    selectedColor = getAccentColor(this)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    contentText = findViewById(R.id.text)
    icon = findViewById(R.id.icon)
    iconLayout = findViewById(R.id.icon_layout)
    setSupportActionBar(toolbar)
    shadowDirections = resources.getStringArray(R.array.shadow_direction).toMutableList()
    val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
    val manager = LinearLayoutManager(this)
    recyclerView.layoutManager = manager
    // Rows are told apart in onItemClick by their text resource, not by position, so reordering
    // this list keeps each click handler tied to its row.
    listData = arrayListOf(
      EditorItemFactory.create(1, R.string.label_set_icon, R.drawable.ic_add_24dp, ""),
      EditorItemFactory.create(1, R.string.label_set_content_text, R.drawable.ic_short_text_24, ""),
      EditorItemFactory.create(1, R.string.label_set_background_color, R.drawable.ic_color_lens_24dp, "")
    )
    adapter = EditorItemAdapter(listData)
    iconGroup = findViewById(R.id.icon_group)
    val contentView = findViewById<View>(R.id.content_view)
    val cornerRadiusSeekbar = findViewById<SeekBar>(R.id.corner_radius)
    cornerRadiusSeekbar.setMaxValue(72)
    // Corner radius ranges up to 72 and starts at 8; each change reads the bar's value and
    // converts it with dpToPx, so a value of 8 gives 8 dp corners.
    cornerRadiusSeekbar.setValue(8)
    cornerRadiusSeekbar
      .setOnSeekBarChangeListener(
        object : android.widget.SeekBar.OnSeekBarChangeListener {
          override fun onProgressChanged(
            seekBar: android.widget.SeekBar?, progress: Int,
            fromUser: Boolean) {
            iconGroup.radius = dpToPx(cornerRadiusSeekbar.value).toFloat()
          }

          override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
          override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
    val contentSizeSeekBar = findViewById<SeekBar>(R.id.content_size)
    contentSizeSeekBar.setMinValue(64)
    contentSizeSeekBar.setMaxValue(128)
    // Content size is limited to 64 to 128 and starts at 96, applied by ContentSizeListener as a
    // square.
    contentSizeSeekBar.setValue(96)
    contentSizeSeekBar
      .setOnSeekBarChangeListener(ContentSizeListener(contentView, contentSizeSeekBar))
    recyclerView.adapter = adapter
    adapter.setOnItemClickListener(this)
    // An Intent data Uri supplied at launch is loaded as the starting image.
    if (intent.data != null) {
      Glide.with(this).load(intent.data).into(icon)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    // The save item uses the id R.id.save, which onOptionsItemSelected checks before calling
    // saveIcon.
    val item = menu?.add(0, R.id.save, 0, R.string.save)
    val drawable = ContextCompat.getDrawable(this, R.drawable.ic_save_white_24)
    drawable?.setTint(getColor(R.color.toolbarTextColor))
    item?.icon = drawable
    item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.save) {
      saveIcon()
    }
    return super.onOptionsItemSelected(item)
  }

  private fun saveIcon() {
    val support = ThreadSupport()
    // generateIcons runs inside the runnable, and the Snackbar naming the output folder's storage
    // path is shown through threadSupport.call after it returns.
    support.setRunnable { threadSupport, _ ->
      val iconFile = generateIcons()
      threadSupport.call {
        Snackbar.make(mCoordinator, getString(R.string.save_success) + " : " + iconFile.getStoragePath(), Snackbar.LENGTH_LONG).show()
      }
    }
    support.start()
  }

  private fun generateIcons(): File {
    val densities = arrayOf(
      "xxxhdpi", "xxhdpi", "xhdpi",
      "hdpi", "mdpi"
    )
    // Icon edge length in pixels for each density above
    val sizes = intArrayOf(192, 144, 96, 72, 48)
    // The unscaled render is saved as icon.png at the folder root before the per-density copies
    // are written.
    val baseBitmap = iconLayout.toBitmap()
    // Each export gets its own folder named by the current time in milliseconds, so earlier
    // exports are not overwritten.
    val iconDir = this.iconDir.resolveChild(System.currentTimeMillis().toString())
    iconDir.mkdir()
    val baseIcon = iconDir.resolveChild("icon.png")
    BitmapUtils.saveBitmap(baseBitmap, baseIcon)
    // densities and sizes are paired by index, so both arrays must keep the same length and order.
    for ((index, density) in densities.withIndex()) {
      // For index 0 this yields a 192 by 192 bitmap written to mipmap-xxxhdpi-v4/icon.png; mdpi
      // ends with 48 by 48.
      val scaledBitmap = BitmapUtils.scaleBitmap(baseBitmap, sizes[index], sizes[index])
      val dir = iconDir
        .resolveChild(String.format("mipmap-%s-v4", density))
      dir.ensureDirectory()
      BitmapUtils.saveBitmap(scaledBitmap, dir.resolveChild("icon.png"))
      // Each scaled copy is recycled right after saving, and the base bitmap only after the loop,
      // because every scale step reads from it.
      scaledBitmap.recycle()
    }
    baseBitmap.recycle()
    return iconDir
  }

  private fun showColorPicker() {
    val builder = ColorPickerBuilder.with(this)
    builder.setTitle(R.string.choose_color)
    builder.initialColor(selectedColor)
    builder.wheelType(ColorPickerStyle.FLOWER)
    builder.showColorEdit(true)
    builder.setColorEditTextColor(
      ContextCompat
        .getColor(this, R.color.textColorSecondary))
    builder.setPositiveButton(
      android.R.string.ok,
      object : ColorPickCallback {
        override fun onColorSelected(
          pickerBuilder: ColorPickerBuilder?, color: Int, colors: Array<Int?>?) {
          this@IconDesignerActivity.selectedColor = color
          iconGroup.setCardBackgroundColor(color)
        }
      })
    builder.setNeutralButton(R.string.custom, null)
    builder.setNegativeButton(android.R.string.cancel, null)
    val dialog = builder.build()
    // create() comes before getButton so that the neutral button exists and can take a listener.
    dialog.create()
    // The neutral button reveals the hex input for a custom color
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
      .setOnClickListener {
        builder.colorEdit.visibility = View.VISIBLE
      }
    builder.colorEdit
      .setText("#" + Integer.toHexString(selectedColor))

    builder.colorEdit
      .visibility = View.GONE
    dialog.show()
  }

  private val iconDir: File
    get() = AppFile.getFileDir(this, "myicon")

  override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
    val bean = listData[position]
    if (bean.textResId == R.string.label_set_background_color) {
      showColorPicker()
    } else if (bean.textResId == R.string.label_set_icon) {
      val dialog = IconDialog(this)
      dialog.setTitleRes(R.string.select_icon)
      dialog.setMode(2)
      // Request code 3 marks the icon library's result, which onActivityResult tints white;
      // gallery picks come back under another code.
      dialog.setIconRequestCode(3)
      dialog.show()
    } else if (bean.textResId == R.string.label_set_content_text) {
      val dialog = InputDialog(this)
      dialog.setInputText(contentText.text.toString())
      dialog.setConfirmCallbackRes(android.R.string.ok,
        object : InputDialog.OnConfirmListener {
          override fun onConfirm(dialog: Dialog?, content: String?) {
            // Text and image are exclusive: confirming text hides the image, and a picked image
            // hides the text in onActivityResult.
            contentText.text = content
            contentText.setVisible(true)
            icon.setVisible(false)
          }
        }
      )
      dialog.show()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Cancelled picks or a missing Intent leave the current content untouched.
    if (resultCode == Activity.RESULT_OK && data != null) {
      val engine = Glide.with(this)
      val source = when (requestCode) {
        3 -> {
          icon.imageTintList = Color.WHITE.toColorStateList()
          FileResultUtils.getResultFile(data)
        }
        else -> {
          // Clearing the tint keeps gallery images in their own colors after a white-tinted
          // library icon was shown.
          icon.imageTintList = null
          // Only the first picked path is used.
          ActivityResultUtil.getPickedPaths(data)[0].toFile()
        }
      }
      engine.load(source).into(icon)
      contentText.setVisible(false)
      icon.setVisible(true)
    }
  }

  /**
   * A nested rather than inner class, so it is given the view and bar it needs instead of reaching
   * into the activity.
   */
  class ContentSizeListener(
    private val contentView: View,
    private val contentSizeSeekBar: SeekBar
  ) : android.widget.SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
      seekBar: android.widget.SeekBar?, progress: Int,
      fromUser: Boolean) {
      val params = contentView.layoutParams
      // Width and height both come from the bar's value, so a value of 96 makes the content view
      // dpToPx(96) pixels square.
      params.width = dpToPx(contentSizeSeekBar.value)
      params.height = dpToPx(contentSizeSeekBar.value)
      contentView.layoutParams = params
    }

    override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
  }
}
