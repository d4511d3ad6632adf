package net.elrenix.core.ui.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.annotation.Keep;

@Keep
interface WebInterface {
    /**
     * 当WebView将要加载URL时回调
     *
     * @param view 触发事件的WebView
     * @param url  请求的URL
     */
    boolean onUrlLoad(WebView view, String url);

    /**
     * 当Web加载出现SSL错误时回调
     *
     * @param view    触发事件WebView
     * @param handler SslErrorHandler
     * @param error   Error
     */
    boolean onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

    /**
     * 当Web页面载入完成时回调
     *
     * @param view 触发事件的WebView
     * @param url  请求的URL
     */
    void onPageFinished(WebView view, String url);

    /**
     * 当WebView加载资源时回调
     *
     * @param view 触发事件的WebView
     * @param url  请求的url
     */
    void onLoadResource(WebView view, String url);

    /**
     * 当页面加载开始时回调
     *
     * @param view    触发事件的WebView
     * @param url     开始加载的URL
     * @param favicon 网站图标
     */
    void onPageStarted(WebView view, String url, Bitmap favicon);

    /**
     * Called when the page title is received.
     */
    void onReceivedTitle(WebView view, String title);
}
