/*
 * Builds a long-press context menu for a WebView. The caller attaches getTouchListener and
 * getLongClickListener to the WebView. The touch listener records the ACTION_DOWN point. The
 * long-click listener hit-tests the page, picks the link or image item array, stores the hit URL
 * in currentUrl, and shows a PopupWindow at the recorded point that lists the items in a
 * RecyclerView. A tapped item is dispatched by comparing its text with the labels loaded at
 * construction. The optional Interface can rewrite the list and intercept clicks. Saving an image
 * goes through the ResultForwardFragment, so the picker's result returns to a callback.
 */
package net.elrenix.core.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.elrenix.core.R;
import net.elrenix.core.ui.imageinfo.ImageActionDialog;
import net.elrenix.core.util.AppUtil;
import net.elrenix.core.util.BitmapSaver;
import net.elrenix.core.util.CacheFileUtil;
import net.elrenix.core.util.IntentUtil;
import net.elrenix.core.util.ThreadSupport;
import net.elrenix.core.util.UiUtil;

/**
 * 提供是上下文菜单功能
 */
public class WebViewMenuSupport {

    private WebView webView;
    private LayoutInflater inflater;
    private Resources resources;
    private PopupWindow popupWindow;
    private AppCompatActivity activity;

    private ResultForwardFragment fragment;

    /**
     * These are in the WebView's own coordinates and are updated only on ACTION_DOWN. They serve
     * as the popup position, and a negative value makes onLongClick decline.
     */
    private float touchX = 0;
    private float touchY = 0;

    /**
     * 长按命中的链接或图片URL
     */
    private String currentUrl;

    /**
     * Optional. While it is null, the default items are shown and no click is intercepted.
     */
    private Interface listener;

    private String lookInfoLabel;
    /**
     * 复制链接标签
     */
    private String copyLinkLabel;
    /**
     * 打开链接标签
     */
    private String openLinkLabel;
    /**
     * 分享链接标签
     */
    private String shareLinkLabel;
    /**
     * 查看大图标签
     */
    private String lookImageLabel;
    /**
     * 分享图片标签
     */
    private String shareImageLabel;
    /**
     * 保存图片标签
     */
    private String saveImageLabel;

    /**
     * requireActivity throws if the fragment is not attached, and the cast needs an
     * AppCompatActivity host, so construct this only after attachment.
     */
    public WebViewMenuSupport(ResultForwardFragment fragment, WebView webView) {
        this.webView = webView;
        this.inflater = fragment.requireActivity().getLayoutInflater();
        this.resources = fragment.requireActivity().getResources();
        this.activity = (AppCompatActivity) fragment.requireActivity();
        this.fragment = fragment;
        // Clicks are matched against these labels by string equality. An entry in the menu arrays
        // that equals none of them does nothing when tapped.
        loadLabels();
    }


    /**
     * 显示当前页面信息
     */
    private void showPageInfo() {
        String url = webView.getUrl();
        String title = webView.getTitle();

        // The format receives the long-pressed URL first, then the page title, then the page URL.
        String msg = resources.getString(R.string.look_info_format, currentUrl, title, url);

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.web_page_info)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();

        // The message view can be found only after show(), so this lookup must follow it. Making
        // the text selectable lets the user copy the URLs.
        TextView tvMsg = dialog.findViewById(android.R.id.message);
        tvMsg.setTextIsSelectable(true);
    }

    /**
     * 显示弹窗
     */
    private void showPopup(List<String> items) {
        List<String> list = items;
        // The listener may return an edited list. A null return becomes an empty list, so the
        // popup still shows, with no rows.
        if (listener != null) {
            list = listener.onMenuItemCreate(items);
            if (list == null) {
                // 回调返回null时显示空菜单
                list = new ArrayList<>();
            }
        }


        popupWindow = new PopupWindow(webView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        @SuppressLint("InflateParams")
        View contentView = inflater.inflate(R.layout.recycler, null, false);
        popupWindow.setContentView(contentView);
        popupWindow.setElevation(10);

        popupWindow.setTouchable(true);
        // Outside-touchable together with a background drawable lets a tap outside the popup
        // dismiss it.
        popupWindow.setOutsideTouchable(true);

        Drawable background = ContextCompat.getDrawable(activity, R.drawable.popup_window_background);
        popupWindow.setBackgroundDrawable(background);

        int x = Math.round(this.touchX);
        int y = Math.round(this.touchY);

        View popRoot = popupWindow.getContentView();
        RecyclerView recycler = popRoot.findViewById(R.id.recycler_view);

        setupRecycler(recycler, list);

        // The cast needs the recycler's parent in R.layout.recycler to be a LinearLayout. Top and
        // bottom margins both get small_padding.
        LinearLayout.LayoutParams recyclerParams = (LinearLayout.LayoutParams) recycler.getLayoutParams();
        int margin = resources.getDimensionPixelSize(R.dimen.small_padding);
        recyclerParams.bottomMargin = margin;
        recyclerParams.topMargin = margin;
        recycler.setLayoutParams(recyclerParams);


        popupWindow.showAtLocation(webView, Gravity.TOP | Gravity.START, x, y);
    }


    private void setupRecycler(RecyclerView recycler, List<String> items) {
        MenuAdapter adapter = new MenuAdapter(items, inflater);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        recycler.setLayoutManager(layoutManager);

        recycler.setAdapter(adapter);

        // Each popup gets a new adapter, but all of them share the one menuItemListener.
        adapter.setOnItemClickListener(menuItemListener);
    }


    MenuAdapter.OnItemClickListener menuItemListener = new MenuAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.Adapter adapter, View itemView, int position) {
            // The popup is dismissed before any action runs, including an intercepted one.
            popupWindow.dismiss();

            MenuAdapter adt = (MenuAdapter) adapter;

            String item = adt.getData().get(position);

            // When the listener returns true, the built-in handling below is skipped entirely.
            if (listener != null && listener.onMenuItemClick(item)) {
                // 如果拦截就不能继续处理了
                return;
            }

            if (item.equals(copyLinkLabel)) {
                // Copies currentUrl, the URL from the last long press, not the page's own URL.
                AppUtil.copyText(activity, currentUrl);
                UiUtil.notify(activity, R.string.copy_success);
            } else if (item.equals(lookInfoLabel)) {
                showPageInfo();
            } else if (item.equals(openLinkLabel)) {
                // The link opens in this same WebView, not in another app.
                webView.loadUrl(currentUrl);
            } else if (item.equals(shareLinkLabel)) {
                ShareCompat.IntentBuilder
                        .from(activity)
                        .setText(currentUrl)
                        .setType("text/plain")
                        .startChooser();
            } else if (item.equals(lookImageLabel)) {
                ImageActionDialog iaDlg = new ImageActionDialog(activity);
                iaDlg.setImageUrl(currentUrl);
                iaDlg.showDialog();
            } else if (item.equals(shareImageLabel)) {
                // Glide first loads currentUrl as a bitmap. The file write is done inside the
                // ThreadSupport runnable started by support.start(), and the follow-up steps go
                // through arg.call.
                loadBitmap(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        ThreadSupport support = new ThreadSupport();
                        support.setRunnable((arg, params) -> {
                            File imageFile = CacheFileUtil.createCacheFile(activity);

                            boolean saved = BitmapSaver.save(bitmap, imageFile);

                            // If the save fails, a load-failed notice is shown and no share intent
                            // is sent.
                            if (!saved) {
                                // 如果保存失败，通知用户
                                arg.call(() -> showLoadFailed());
                                return;
                            }

                            arg.call(() -> openImage(imageFile));
                        });

                        support.start();
                    }

                    private void showLoadFailed() {
                        UiUtil.notify(activity, R.string.toast_load_failed);
                    }


                    private void openImage(File imageFile) {
                        Intent intent = IntentUtil.createShareIntent(activity, imageFile);
                        activity.startActivity(intent);
                    }
                });
            } else if (item.equals(saveImageLabel)) {
                loadBitmap(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        // When the URL gives no name, the fallback is the current time in
                        // milliseconds followed by .jpg.
                        String fileName = URLUtil.guessFileName(currentUrl, null, null);
                        if (fileName == null) {
                            fileName = System.currentTimeMillis() + ".jpg";
                        }

                        Intent docIntent = IntentUtil.createIntent("image/*", fileName);
                        // Request code 4 is the value the callback checks. The lambda captures the
                        // loaded bitmap, so it is still available when the picker returns.
                        fragment.startActivityForResult(docIntent, 4);
                        fragment.setCallback((requestCode, resultCode, data) -> {
                            // Any result other than RESULT_OK, such as the user backing out of the
                            // picker, saves nothing.
                            if (resultCode != Activity.RESULT_OK) {
                                return;
                            }

                            // A null data Intent is skipped, because the target Uri comes from it.
                            if (requestCode == 4 && data != null) {
                                Uri selectedUri = data.getData();
                                ImageActionDialog.saveBitmap(bitmap, selectedUri, activity, null);
                            }
                        });
                    }
                });
            }
        }
    };


    private void loadBitmap(SimpleTarget<Bitmap> simpleTarget) {
        // currentUrl is read when the load starts, so a later long press does not change the image
        // being loaded.
        Glide.with(activity)
                .asBitmap()
                .load(currentUrl)
                .into(simpleTarget);
    }

    public void setInterface(Interface listener) {
        this.listener = listener;
    }

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A negative recorded coordinate, or no WebView, declines the long press and lets
            // default handling run.
            if (webView == null || touchX < 0 || touchY < 0) {
                return false;
            }

            WebView.HitTestResult result = webView.getHitTestResult();
            int resultType = result.getType();
            String extra = result.getExtra();

            // A hit with no URL or source, for example plain text, declines the long press.
            if (extra == null) {
                // 额外信息为空，不可以继续处理
                return false;
            }

            String[] items = new String[0];

            // A link gets the link items, and an image, linked or not, gets the image items. Any
            // other hit type keeps the empty array, yet a popup is still shown, and the listener
            // can fill it.
            if (resultType == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                items = resources.getStringArray(R.array.web_view_link_items);
            } else if (resultType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || resultType == WebView.HitTestResult.IMAGE_TYPE) {
                items = resources.getStringArray(R.array.web_view_images_items);
            }

            // currentUrl is set only after extra is known to be non-null, so a declined press
            // leaves the previous value in place.
            currentUrl = extra;

            List<String> list = new ArrayList<>();
            Collections.addAll(list, items);


            showPopup(list);
            // Returning true consumes the long press, so the WebView's own long-press handling
            // does not run.
            return true;
        }
    };

    /**
     * The touch listener always returns false, so the WebView still receives every touch for
     * scrolling and clicks.
     */
    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener touchListener = (v, event) -> recordTouch(v, event);

    private void loadLabels() {
        lookInfoLabel = resources.getString(R.string.web_menu_look_info);
        copyLinkLabel = resources.getString(R.string.web_menu_copy_link);
        openLinkLabel = resources.getString(R.string.web_menu_open_link);
        shareLinkLabel = resources.getString(R.string.web_menu_share_link);
        lookImageLabel = resources.getString(R.string.web_menu_look_image);
        saveImageLabel = resources.getString(R.string.web_menu_save_image);
        shareImageLabel = resources.getString(R.string.web_menu_share_image);
    }

    private boolean recordTouch(View v, MotionEvent event) {
        // Only the press-down point is kept, so the popup appears where the finger first landed,
        // not where it moved to.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchX = event.getX();
            this.touchY = event.getY();
        }

        return false;
    }

    /**
     * Nothing in this class registers these listeners. The caller must set both on the WebView for
     * the menu to work.
     */
    public View.OnLongClickListener getLongClickListener() {
        return longClickListener;
    }

    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    /**
     * 自定义WebView相关菜单拦截方法，用于自定义菜单功能
     */
    @Keep
    public interface Interface {
        /**
         * 点击了项目，自定义内容<br>
         * 通过返回true拦截菜单消息，后续将不会执行其他响应
         *
         * @param item 点击的条目内容
         * @return true拦截消息，false不拦截
         */
        boolean onMenuItemClick(String item);

        /**
         * 创建菜单，返回的结果可以修改展示内容（增加/删除）
         *
         * @param items 默认的选项列表
         * @return 要展示的项目
         */
        List<String> onMenuItemCreate(List<String> items);
    }
}
