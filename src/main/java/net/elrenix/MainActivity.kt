/*
 * Hosts the app's main screen: three pages (project, market, mine) in a ViewPager tied to the
 * bottom navigation, plus a floating button that shows only on the first page and passes clicks to
 * the current page. onCreate must assign the lateinit views before initFloatingButton and
 * initViewPager, because both read them. It then starts a background thread that copies bundled
 * assets and prunes the code cache, checks the agreement and storage permission, and deletes the
 * cache directory on a second thread. The import menu opens a directory browser, and
 * onProjectImported reports the result back to the project page.
 */
package net.elrenix

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Environment
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.androlua.LuaApplication
import com.androlua.LuaUtil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import java.io.File
import java.io.IOException
import net.elrenix.common.AgreementModule
import net.elrenix.core.config.AppFusionConfig
import net.elrenix.core.config.AppProjectConfig
import net.elrenix.core.util.AssetUtils
import net.elrenix.core.util.CacheFileUtil
import net.elrenix.data.ModelStore
import net.elrenix.editor.ui.activity.EditorActivity
import net.elrenix.editor.ui.activity.uiselector.TemplateLibrary
import net.elrenix.extensions.dpToPx
import net.elrenix.extensions.deleteAll
import net.elrenix.extensions.getDefaultPreferences
import net.elrenix.extensions.hasChildren
import net.elrenix.extensions.setPaddingBottom
import net.elrenix.extensions.setPaddingTop
import net.elrenix.extensions.setUndesirableButton
import net.elrenix.extensions.startIntent
import net.elrenix.extensions.toHtmlSpanned
import net.elrenix.extensions.toFile
import net.elrenix.utils.ArchiveExtractor
import net.elrenix.utils.InstallStateChecker
import net.elrenix.utils.NavigationBinder
import net.elrenix.util.ToastUtil
import net.elrenix.utils.AppGlobals
import net.elrenix.ui.adapter.MainPagerAdapter
import net.elrenix.ui.dialog.CustomDialog
import net.elrenix.ui.fragment.BaseFragment
import net.elrenix.ui.fragment.market.MarketFragment
import net.elrenix.ui.mine.MineFragment
import net.elrenix.ui.newproject.ProjectFragment
import net.elrenix.template.FileBrowserDialog

class MainActivity : BaseActivity() {
    
    /**
     * Holds the pages in pager order, so viewPager.currentItem indexes straight into it.
     * createFragments replaces the whole list.
     */
    private var mFragments: ArrayList<BaseFragment> = ArrayList()

    lateinit var bottomNavigationView: BottomNavigationView

    @Suppress("UseCheckOrError")
    private fun initViewPager() {
        viewPager = findViewById(R.id.view_pager)
        val adapter = MainPagerAdapter(supportFragmentManager, createFragments())
        viewPager.setAdapter(adapter)
        // A limit of 3 is at least the page count, so all three pages stay alive while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(3)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // This only runs on a page change, so the button's visibility at startup comes from
            // the layout.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    mFloatingActionButton.show()
                } else {
                    mFloatingActionButton.hide()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Only denial is handled here. The dialog's OK button opens the app's permission settings
     * screen with request code 0; cancel leaves the permission missing.
     */
    private fun requestStoragePermission() {
        AndPermission.with(this).runtime()
            .permission(Permission.Group.STORAGE)
            .onDenied { permissions ->
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.tips)
                    .setMessage(R.string.dialog_message_permission_denied_nerver)
                    .setPositiveButton(
                        android.R.string.ok
                    ) { _: DialogInterface?, _: Int ->
                        AndPermission.with(this)
                            .runtime()
                            .setting()
                            .start(0)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }.start()
    }

    @Suppress("UseCheckOrError")
    private fun initFloatingButton() {
        adjustFabMargin()

        mFloatingActionButton.supportImageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, android.R.color.white))
        mFloatingActionButton.setOnClickListener { view ->
            val f = mFragments[viewPager.currentItem]
            if (f.isAdded) mFragments[viewPager.currentItem].onFabClick(view)
        }
    }

    /**
     * The work is posted because the navigation view's height is still 0 before layout. With a
     * 56dp bar at density 3 (168px), the margin becomes 168 + 48 = 216px.
     */
    private fun adjustFabMargin() {
        bottomNavigationView.post {
            val lp = mFloatingActionButton.layoutParams as CoordinatorLayout.LayoutParams
            lp.bottomMargin = bottomNavigationView.height + 16.dpToPx()
            mFloatingActionButton.layoutParams = lp
        }
    }

    private fun cleanCache() {
        // This thread is not stored in updateThread, so onDestroy does not interrupt it.
        object : Thread() {
            override fun run() {
                super.run()
                val cacheDir = CacheFileUtil.getCacheDir(this@MainActivity)
                if (cacheDir.exists()) {
                    LuaUtil.rmDir(cacheDir)
                }
            }
        }.start()
    }

    /**
     * 在软件启动时运行的任务，如检查依赖库和复制项目模板等。
     */
    private fun runStartupTasks() {
        // Stored so onDestroy can interrupt it; the interrupt only affects the sleep near the end.
        updateThread = object : Thread() {
            override fun run() {
                runOnUiThread { this@MainActivity.showProgress() }
                // In each copy block the version is saved only after the copy succeeds. An
                // IOException leaves the old version, so the copy is tried again on the next
                // launch.
                var projectsOutdated: Boolean = AppFusionConfig.needsProjectsUpdate()
                val templatesOutdated =
                    TemplateLibrary.getInstance().needsUpdate()
                // 项目发生更新或重新安装后
                val installChanged: Boolean =
                    installState == InstallStateChecker.InstallState.UPDATED ||
                            installState == InstallStateChecker.InstallState.FIRST_INSTALL
                
                if (projectsOutdated) {
                    try {
                        val dir = AppFusionConfig.getFusionProjectsDir(
                            LuaApplication.getInstance())
                        AssetUtils.copyAssets("fusionproject",
                            dir.absolutePath)
                        LuaApplication.getInstance()
                            .setSharedData("FUSION_PROJECTS_VERSION_KEY",
                                AppFusionConfig.FUSION_PROJECTS_VERSION)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                if (templatesOutdated) {
                    runOnUiThread { this@MainActivity.showProgress() }
                    try {
                        val dir = TemplateLibrary.getInstance()
                            .directory
                        ArchiveExtractor.extractAsset("templates.zip",
                            dir.absolutePath)
                        LuaApplication.getInstance()
                            .setSharedData("template_library_version",
                                TemplateLibrary.TEMPLATE_VERSION)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                // Runs on an update or first install, or whenever the core apk file is missing. An
                // IOException in one step skips the remaining steps of this block.
                if (installChanged || !AppFusionConfig.getCoreApkFile(
                        this@MainActivity).exists()) {
                    try {
                        LuaUtil.assetsToSD(this@MainActivity,
                            "app.apk",
                            AppFusionConfig.getCoreApkFile(this@MainActivity).absolutePath)
                        val application = LuaApplication.getInstance()
                        AssetUtils.copyAssets("lua", application.getMdDir())
                        ArchiveExtractor.extractAsset("modules.zip",
                            AppProjectConfig.getIDEModuleDir(this@MainActivity).absolutePath)
                    } catch (t: IOException) {
                        t.printStackTrace()
                    }
                }
                
                // Pruning only starts when the code cache directory has entries.
                val cacheDir = AppFusionConfig.getCodeCacheDir(this@MainActivity)
                //清理缓存
                if (cacheDir.hasChildren()) {
                    val modelStore = ModelStore()
                    val models = modelStore.listModels()
                    val time = System.currentTimeMillis()
                    var isTimeOut = false

                    val strongCleanup =
                        this@MainActivity.getDefaultPreferences().getBoolean("strong_cleanup", false)
                    val list = ArrayList<File>()
                    for (model in models) {
                        // With strong cleanup on, a model whose source file is gone has its cache
                        // file queued for deletion, and its entries are not examined.
                        if (!model.getFile().toFile().exists() && strongCleanup) {
                            list.add(modelStore.getCacheFile(model.getFile()
                                .toFile()))
                            continue
                        }

                        val iterator = model.getList().iterator()
                        while (iterator.hasNext()) {
                            val item = iterator.next()
                            // Entries without a timestamp are kept.
                            val timestamp = item.getTimestamp() ?: continue
                            // Timestamps are compared with System.currentTimeMillis, so elapsed is
                            // in milliseconds.
                            val elapsed = time - java.lang.Long.parseLong(timestamp)

                            val preferences = try {
                                this@MainActivity.getDefaultPreferences()
                            } catch (ignore: Exception) {
                                continue
                            }
                            try {
                                // When the preference is missing, the default string comes back
                                // and nothing is removed. For example, with keepTime "86400000"
                                // and an entry stamped 90000000 ms ago, 90000000 > 86400000, so
                                // the entry is removed. A keepTime that fails to parse is
                                // swallowed and the entry stays.
                                val keepTime = preferences.getString("code_cache_time", "-114514")
                                if (keepTime != "-114514" && keepTime != null &&
                                    elapsed > java.lang.Long.parseLong(keepTime)) {
                                    iterator.remove()
                                    isTimeOut = true
                                }
                            } catch (ignore: Exception) {
                            }
                        }
                    }

                    // Models are written back only if at least one entry was removed.
                    if (isTimeOut) {
                        modelStore.saveModels(models)
                    }
                    list.deleteAll()
                }

                // The pause happens only after copy work, which keeps the progress bar up for at
                // least 800 ms. An interrupt from onDestroy ends the pause early, and the thread
                // still reaches hideProgress.
                if (projectsOutdated || templatesOutdated || installChanged) {
                    try {
                        sleep(800)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }

                runOnUiThread {
                    this@MainActivity.hideProgress()
                }

                super.run()
            }
        }
        updateThread!!.start()
    }

    private fun createFragments(): List<Fragment> {
        // mProjectFragment is assigned here, and onProjectImported depends on it.
        mFragments = ArrayList()
        // After a recreate the FragmentManager has the pages back: use those, not new copies.
        fun <T : BaseFragment> page(i: Int, create: () -> T): T = (supportFragmentManager
            .findFragmentByTag("android:switcher:${R.id.view_pager}:$i") as T?) ?: create()
        mProjectFragment = page(0) { ProjectFragment() }
        mFragments.add(mProjectFragment)
        mFragments.add(page(1) { MarketFragment() })
        mFragments.add(page(2) { MineFragment() })
        return mFragments
    }

    /**
     * While the snackbar is shown, the button's bottom margin grows by the snackbar's height.
     * addedMargin records that exact amount so dismissal subtracts the same value. It stays 0 if
     * onShown never ran, and then nothing is subtracted.
     */
    fun showSnackbar(message: Int, duration: Int): Snackbar {
        return Snackbar.make(coordinatorLayout, message, duration).apply {
            var addedMargin = 0
            addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    if (addedMargin != 0) {
                        val lp = mFloatingActionButton.layoutParams as CoordinatorLayout.LayoutParams
                        lp.bottomMargin -= addedMargin
                        mFloatingActionButton.layoutParams = lp
                    }
                }

                override fun onShown(transientBottomBar: Snackbar?) {
                    super.onShown(transientBottomBar)
                    val lp = mFloatingActionButton.layoutParams as CoordinatorLayout.LayoutParams
                    // For example, with a margin of 216px and a snackbar 144px tall, the margin
                    // becomes 360px while shown and goes back to 216px on dismissal.
                    lp.bottomMargin += transientBottomBar!!.view.height
                    mFloatingActionButton.layoutParams = lp
                    addedMargin = transientBottomBar.view.height
                }
            })
            animationMode = Snackbar.ANIMATION_MODE_FADE
            // Anchoring to the navigation view puts the snackbar above the bar instead of behind
            // it.
            anchorView = bottomNavigationView
        }
    }

    fun hideProgress() {
        // progressBar is set only in onCreate, so this must not run before setContentView. The
        // startup thread calls it through runOnUiThread.
        progressBar!!.visibility = View.GONE
    }

    /**
     * The project is added to the project page first. The snackbar's action then opens the editor
     * on the imported directory's absolute path.
     */
    fun onProjectImported(dir: File) {
        mProjectFragment.addProject(dir)
        showSnackbar(R.string.prompt_import_success, Snackbar.LENGTH_LONG).setAction(R.string.label_open) {
            val intents = EditorActivity.createIntent(self(), dir.absolutePath)
            intents.startIntent(self())
        }.show()
    }

    fun showProgress() {
        progressBar!!.visibility = View.VISIBLE
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //强制单例
        if (!this.isTaskRoot) {
            val mainIntent = intent
            if (mainIntent != null) {
                val action = mainIntent.action
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    if (Intent.ACTION_MAIN == action) {
                        finish()
                        return
                    }
                }
            }
        }

        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
        Firebase.crashlytics
            .setCrashlyticsCollectionEnabled(true)

        // The startup thread reads installState, so it must be set before runStartupTasks.
        installState = InstallStateChecker.check(this)

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        coordinatorLayout = findViewById(R.id.coordinator)
        mFloatingActionButton = findViewById(R.id.floating_action_button)
        bottomNavigationView = findViewById(R.id.nav_view)
        progressBar = findViewById(R.id.progress_horizontal)

        initFloatingButton()
        initViewPager()

        // The binding needs viewPager, so initViewPager must run first.
        NavigationBinder.bind(viewPager,
            bottomNavigationView,
            R.id.navigation_project,
            R.id.navigation_market,
            R.id.navigation_mine)

        runStartupTasks()

        checkAgreement()

        cleanCache()
    }

    /**
     * 检查是否同意协议并请求权限
     */
    @SuppressLint("WrongConstant")
    fun checkAgreement() {
        // agreementConfirmed is a preference handle: set(true) writes it, and get() reads the
        // current value.
        val agreementConfirmed = AppGlobals.rxPrefs().boolean("agreement_confirm_key", false)
        val hasPermission = AndPermission.hasPermissions(this, Permission.Group.STORAGE)
        // The agreement flow runs only while storage permission is missing. Once permission is
        // granted, it is skipped even if the agreement was never confirmed.
        if (!hasPermission) {

            // Confirming stores the agreement and then requests storage permission.
            val agreementModule = AgreementModule.create(this) {
                    _: DialogInterface?, _: Int ->
                agreementConfirmed.set(true)
                this.requestStoragePermission()
            }
            agreementModule.show()

            // Customising happens after show(), on the dialog that is already visible, and only
            // when the agreement has not been confirmed.
            if (!agreementConfirmed.get()) {
                showAgreementDialog(agreementModule.dialog)
            }
        }
    }

    // 显示用户协议的校验提示弹窗
    private fun showAgreementDialog(dialog: CustomDialog) {

        // The user cannot back out of the dialog, so it can only be left through its buttons.
        dialog.setCancelable(false)

        // The two arguments fill the message's link placeholders. LinkMovementMethod below makes
        // the resulting spans clickable.
        val htmlWeb = String.format(
            getString(R.string.message_agreement_confirm),
            "http://www.app-site.example/docs/terms.html",
            "http://www.app-site.example/docs/privacy.html"
        )

        dialog.setMessage(htmlWeb.toHtmlSpanned())
        dialog.messageView.movementMethod = LinkMovementMethod.getInstance()

        // 拒绝用户协议
        dialog.setUndesirableButton(R.string.label_refuse) {  _: DialogInterface?, _: Int ->
            dialog.hide()
            val refuseDialog = CustomDialog(this)
            refuseDialog.setTitleRes(R.string.title_warm_tips)
            refuseDialog.setCancelable(false)
            refuseDialog.setMessageRes(R.string.message_refuse_user_agreement)
            refuseDialog.setUndesirableButton(R.string.label_exit) {
                 _: DialogInterface?, _: Int ->
                refuseDialog.dismiss()
                dialog.dismiss()
                finish()
            }
            refuseDialog.setPositiveButton(R.string.label_i_see) {
                 _: DialogInterface?, _: Int ->
                refuseDialog.dismiss()
                dialog.show()
            }
            refuseDialog.show()
        }

        dialog.setTitle(R.string.title_warm_tips)
        // The title size is read in pixels and applied with COMPLEX_UNIT_PX, so it is not scaled a
        // second time.
        dialog.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_size_title2).toFloat())

        dialog.recyclerView.setPaddingTop(8.dpToPx())
        dialog.titleTextView.setPaddingTop(14.dpToPx())
        dialog.titleTextView.setPaddingBottom(10.dpToPx())
        dialog.messageView.setPaddingBottom(16.dpToPx())

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The interrupt only cuts short the startup thread's sleep. The copy and cleanup steps
        // still run to completion.
        if (updateThread != null) {
            updateThread!!.interrupt()
        }
        updateThread = null
    }

    @SuppressLint("NonConstantResourceId", "UseCheckOrError")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Import needs storage permission. Without it, only a toast is shown.
        if (id == R.id.action_import) {
            val hasPermission = AndPermission.hasPermissions(this, Permission.Group.STORAGE)
            if (hasPermission) {
                // The browser starts at the external storage root and lists directories only.
                val dialog = FileBrowserDialog.newInstance(Environment.getExternalStorageDirectory().absolutePath,
                    Environment.getExternalStorageDirectory().absolutePath)
                dialog.show(supportFragmentManager, "import")
                dialog.setFileFilter { it.isDirectory }
                // The setup is posted to the button's message queue, so it runs after this handler
                // returns and after show() has been called.
                mFloatingActionButton.post(FileBrowserSetup(this, dialog))
            } else {
                ToastUtil.show(R.string.message_not_storage_permission, this)
            }
        }
        // The super result is returned even when the import item was handled here.
        return super.onOptionsItemSelected(item)
    }

    lateinit var viewPager: ViewPager
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var mProjectFragment: ProjectFragment
    lateinit var mFloatingActionButton: FloatingActionButton
    /**
     * Null until onCreate runs InstallStateChecker.check.
     */
    private var installState: InstallStateChecker.InstallState? = null
    private var progressBar: ProgressBar? = null
    /**
     * Cleared in onDestroy after the interrupt.
     */
    private var updateThread: Thread? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics
}
