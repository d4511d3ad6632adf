/*
 * Keeps a history of code snapshots for each source file, stored as JSON in the app's code cache
 * directory under the md5 of the file's absolute path. stageCode loads or creates that file's
 * model and appends a timestamped snapshot unless one with the same md5 is already there. It then
 * holds the model in memory until saveCurrent writes it back. needsCommit, loadModel and
 * listModels read only from disk, so they see staged snapshots only after a save.
 */
package net.elrenix.data

import android.util.Log
import com.androlua.LuaApplication
import com.google.gson.Gson
import net.elrenix.core.config.AppFusionConfig
import net.elrenix.extensions.listFilesRecursive
import net.elrenix.extensions.resolveChild
import net.elrenix.extensions.toFile
import net.elrenix.extensions.toMd5
import java.io.File

class ModelStore() {
    /**
     * Replaced on each stageCode call, and set to null when the cache file fails to parse, in
     * which case saveCurrent writes nothing.
     */
    private var currentModel: Model? = null

    private fun createModel(file: File): Model {
        val model = Model()
        model.file = file.absolutePath
        return model
    }

    private fun createItem(code: String): Model.Item {
        val item = Model.Item()
        item.data = code
        item.timestamp = System.currentTimeMillis().toString()
        item.md5 = code.toMd5()
        return item
    }

    // returns the last item whose md5 contains the key
    private fun findItem(list: List<Model.Item>, key: String): Model.Item? {
        var item: Model.Item? = null
        list.forEach {
            item = if (it.md5.contains(key)) {
                it
            } else {
                item
            }
        }
        return item
    }

    // a commit is needed when there is no item or the latest one is at least 30 minutes old
    private fun isCommitNeeded(fileName: String): Boolean {
        val model = loadModel(fileName)
        Log.d("fa2", "isNeedCommit-size:" + model?.list?.size)
        val needCommit: Boolean = if (model != null) {
            if (model.list.size > 0) {
                // Timestamps are millisecond strings written by createItem and parsed back here,
                // and only the list's last entry is checked.
                val lastTime = model.list[model.list.size-1].timestamp?.toLong()
                // The limit is 1000*60*30 = 1,800,000 ms, so a snapshot taken 1,799,999 ms ago
                // gives false and one taken 1,800,000 ms ago gives true.
                System.currentTimeMillis() - lastTime!! >= (1000*60*30)
            } else {
                true
            }
        } else {
            true
        }
        return needCommit
    }

    fun saveCurrent() {
        currentModel?.let { saveModel(it) }
    }

    fun getCacheFile(file: File): File {
        val cacheDir = AppFusionConfig.getCodeCacheDir(LuaApplication.getInstance())
        // The same path always maps to the same cache file, and needsCommit builds the same md5
        // name for its lookup.
        return cacheDir.resolveChild(file.absolutePath.toMd5())
    }

    fun needsCommit(file: File): Boolean {
        return this.isCommitNeeded(file.absolutePath.toMd5())
    }

    fun stageCode(file: File, code: String) {
        val cacheFile = this.getCacheFile(file)
        val model: Model? = if (cacheFile.exists()) {
            try {
                Gson().fromJson(cacheFile.readText(), Model::class.java)
            } catch (e: Exception) {
                Log.d("fa2", e.toString())
                // A corrupt cache file yields a null model, so nothing is staged for this call.
                null
            }
        } else {
            this.createModel(file)
        }

        if (model != null) {
            // Deduplicates by the code's md5, so staging identical code twice adds only one item.
            if (this.findItem(model.list, code.toMd5()) == null) {
                val item = this.createItem(code)
                model.list.add(item)
            }
        }

        this.currentModel = model
    }

    fun listModels(): List<Model> {
        val models = ArrayList<Model>()
        val cacheDir = AppFusionConfig.getCodeCacheDir(LuaApplication.getInstance())
        cacheDir.listFilesRecursive().forEach{
            // Each file is looked up by name relative to the cache directory, and files that fail
            // to load are skipped.
            val model = this.loadModel(it.name)
            if(model != null) {
                models.add(model)
            }
        }
        return models
    }

    fun loadModel(fileName: String): Model? {
        val cacheDir = AppFusionConfig.getCodeCacheDir(LuaApplication.getInstance())
        val file = cacheDir.resolveChild(fileName)
        var model: Model? = null
        if (file.exists()) {
            try {
                model = Gson().fromJson(file.readText(), Model::class.java)
            } catch (ignored: Exception) {
            }
        }
        return model
    }

    fun saveModel(model: Model) {
        // model.file holds the absolute path set by createModel, so the model is saved back to the
        // cache file it was loaded from.
        val cacheFile = this.getCacheFile(model.file.toFile())
        cacheFile.writeText(Gson().toJson(model))
    }

    fun saveModels(models: List<Model>) {
        models.forEach {
            this.saveModel(it)
        }
    }
}
