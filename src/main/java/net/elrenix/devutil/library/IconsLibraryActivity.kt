/*
 * Hosts an icon library fragment and reacts to taps on its items. In choice mode a tap returns the
 * tapped file as the activity result and closes; otherwise a dialog offers saving as PNG, saving
 * as SVG, sharing, or opening in the designer. Save actions store the file in pendingFile and
 * start a document-creation request with code 1 or 2, and onActivityResult resumes the work once a
 * target URI comes back. File work runs on Dispatchers.IO inside the activity's MainScope, which
 * onDestroy cancels.
 */
package net.elrenix.devutil.library

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.elrenix.BaseActivity
import net.elrenix.R
import net.elrenix.extensions.startIntent
import net.elrenix.extensions.toFile
import net.elrenix.core.MyFileProvider
import net.elrenix.core.util.AppFile
import net.elrenix.core.util.IntentUtil
import net.elrenix.util.FileResultUtils
import net.elrenix.devutil.design.IconDesignerActivity
import net.elrenix.util.BitmapUtils
import net.elrenix.utils.SvgUtils
import net.elrenix.util.ToastUtil
import org.apache.commons.io.FileUtils

class IconsLibraryActivity : BaseActivity(), CoroutineScope by MainScope() {
    private val activity get() = this

    companion object intentFactory {
        @JvmStatic
        fun createIntent(context: Context?, choiceMode: Boolean): Intent {
            return Intent().apply {
                putExtra("choice_mode_enabled", choiceMode)
                setClass(context!!, IconsLibraryActivity::class.java)
            }
        }
    }

    /**
     * Set by the two save actions just before the document picker starts, and read when its result
     * arrives; no other code changes it.
     */
    private var pendingFile: File? = null

    /**
     * Renders the SVG at a fixed 256x256 size into a temporary path with ".png" appended. The
     * bitmap is recycled only after it is written, so callers get a finished file.
     */
    private fun renderPng(file: File): File {
        val bitmap = SvgUtils.renderBitmap(file, 256, 256)
        val pngFile = (AppFile.getTimeTemporaryFile(activity).absolutePath + ".png").toFile()
        BitmapUtils.saveBitmap(bitmap, pngFile)
        bitmap.recycle()
        return pngFile
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and results without data are ignored. Code 1 writes pendingFile
        // unchanged, and code 2 renders it to PNG first.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (requestCode == 1) {
                    launch { writeFileToDocument(pendingFile, data.data) }
                } else if (requestCode == 2) {
                    // 返回了一个PNG文件的URL
                    launch { writePngToDocument(data.data) }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The fragment is added in code to the shared general layout's container.
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = IconLibraryFragment.newInstance()
        transaction.add(R.id.fragment_container_view, fragment)
        transaction.show(fragment)
        transaction.commit()
        val choiceMode = intent.getBooleanExtra("choice_mode_enabled", false)
        if (choiceMode)
            toolbar.setSubtitle(R.string.select_icon)
        // The listener is handed to the fragment here rather than inside it, so choice mode
        // decides what a tap does.
        fragment.setOnItemClickListener(ItemClickListener(choiceMode))
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    inner class ItemClickListener(private val choiceMode: Boolean) : OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            val list = adapter.data
            // Assumes every adapter item is a File; any other item type fails this cast.
            val file = list[position] as File

            if (choiceMode) {
                // The result intent is built from the tapped file.
                setResult(Activity.RESULT_OK, FileResultUtils.createResultIntent(file))
                finish()
            } else {
                MaterialAlertDialogBuilder(this@IconsLibraryActivity)
                    .setItems(resources.getStringArray(R.array.icons_library_action_items)) { d: DialogInterface, i: Int ->
                        d.dismiss()
                        // Dialog indexes map to actions: 0 saves as PNG, 1 saves as SVG, 2 shares,
                        // 3 opens the designer.
                        if (i == 2) {
                            launch {
                                shareSvg(file)
                            }
                        } else if (i == 3) {
                            val intent = IntentUtil.createIntent(activity, IconDesignerActivity::class.java)
                            // The designer gets the file as a file URI in the intent data, with
                            // action SEND.
                            intent.action = Intent.ACTION_SEND
                            intent.data = Uri.fromFile(file)
                            intent.startIntent(activity)
                        } else if (i == 1) {
                            pendingFile = file
                            val intent = IntentUtil.createIntent(
                                MimeTypeMap.getSingleton().getMimeTypeFromExtension("svg"),
                                file.name + ".svg"
                            )
                            // Request code 1 routes the picked URI to writeFileToDocument with the
                            // raw SVG.
                            activity.startActivityForResult(intent, 1)
                        } else if (i == 0) {
                            // the SVG is rendered to PNG once the target document has been chosen
                            pendingFile = file
                            val intent = IntentUtil.createIntent(
                                MimeTypeMap.getSingleton().getMimeTypeFromExtension("png"),
                                file.name + ".png"
                            )
                            // Request code 2 routes to writePngToDocument, which renders
                            // pendingFile when the result arrives.
                            activity.startActivityForResult(intent, 2)
                        }
                    }.show()
            }
        }

    }

    /**
     * Reads the whole source file into memory and writes it to the picked document.
     */
    suspend fun writeFileToDocument(file: File?, uri: Uri?) {
        withContext(Dispatchers.IO) {
            try {
                val out = activity.contentResolver.openOutputStream(uri!!)
                // A null stream leaves an empty document behind, so it is deleted after the toast.
                if (out == null) {
                    // 失败
                    ToastUtil.show(activity, "OutputStream is Null")
                    DocumentsContract.deleteDocument(activity.contentResolver, uri)
                    return@withContext
                } else out.use {
                    out.write(FileUtils.readFileToByteArray(file))
                    out.flush()
                    out.close()
                }

                // 保存成功 :)
                ToastUtil.show(activity, activity.getString(R.string.toast_save_success))
            } catch (e: Exception) {
                // 保存失败 :(
                ToastUtil.show(activity, String.format("Save File : %s", e.toString()))
                e.printStackTrace()
                try {
                    // Removes the partly written document after a failure; a FileNotFoundException
                    // from the delete is only logged.
                    if (uri != null) DocumentsContract.deleteDocument(activity.contentResolver, uri)
                } catch (ex: FileNotFoundException) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Shares a PNG rendered from the SVG, not the SVG itself.
     */
    suspend fun shareSvg(svgFile: File) {
        withContext(Dispatchers.IO) {
            // 渲染PNG图标到缓存文件夹中
            val file = renderPng(svgFile)
            // Exposes the cache file through the app's FileProvider authority so the receiving app
            // can read it.
            val uri = FileProvider.getUriForFile(activity, MyFileProvider.getAuthority(activity), file)
            ShareCompat.IntentBuilder.from(activity).setStream(uri).setType("image/png").startChooser()
        }
    }

    suspend fun writePngToDocument(uri: Uri?) {
        withContext(Dispatchers.IO) {
            // Returns without writing if pendingFile is null.
            val file = pendingFile ?: return@withContext
            val pngFile = renderPng(file)

            // Nested withContext stays on the IO dispatcher, and the success or failure toast
            // comes from writeFileToDocument.
            writeFileToDocument(pngFile, uri)
        }
    }
}
