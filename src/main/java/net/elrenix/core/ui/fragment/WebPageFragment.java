/*
 * Creates a WebView in onCreateView and configures it from the WebViewBean in FusionActivity's
 * ViewConfig. It points the WebView's client at this fragment's onUrlLoad and onPageFinished,
 * attaches WebViewMenuSupport's long-press and touch listeners, then loads the url from the
 * arguments. The settings are read through requireActivity on every call, so the fragment works
 * only while attached to a FusionActivity, and the cast throws for any other host. After each page
 * finishes, the control.json rules from FusionActivity.getControls that match the page's host
 * remove elements and run scripts.
 */
package net.elrenix.core.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONObject;

import net.elrenix.core.FusionActivity;
import net.elrenix.core.R;
import net.elrenix.core.config.ViewConfig;
import net.elrenix.core.config.WebControlBean;

/**
 * One page of FusionActivity's pager: a WebView on the page's URL, set up as view.json's webView
 * part says, with the long-press menu and the page's control.json rules.
 */
public class WebPageFragment extends ResultForwardFragment implements WebInterface {

    public static WebPageFragment newInstance(String url) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        // The url goes into the arguments bundle rather than a field, so it survives when the
        // fragment manager recreates the fragment.
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    private ViewConfig.WebViewBean settings() {
        return ((FusionActivity) requireActivity()).getViewConfig().getWebView();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView web = new WebView(requireActivity());
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(settings().isJavaScriptEnabled());
        // Wide viewport and overview mode together make the page lay out at desktop width and then
        // zoom out to fit.
        ws.setUseWideViewPort(settings().isPcMode());
        ws.setLoadWithOverviewMode(settings().isPcMode());
        if (!settings().getUserAgent().isEmpty()) ws.setUserAgentString(settings().getUserAgent());
        // setForceDark exists only from API 29, so older devices skip the darkMode setting
        // altogether.
        if (Build.VERSION.SDK_INT >= 29) {
            // web_view_dark_mode: follow the app, always on, always off
            ws.setForceDark(new int[]{WebSettings.FORCE_DARK_AUTO, WebSettings.FORCE_DARK_ON, WebSettings.FORCE_DARK_OFF}[settings().getDarkMode()]);
        }
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WebViewClient's default WebResourceRequest overload calls this String one, so
                // this path runs on every API level; returning true stops the WebView from loading
                // the URL itself.
                return onUrlLoad(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WebPageFragment.this.onPageFinished(view, url);
            }
        });
        // The menu support gets both this fragment and the WebView, and its two listeners are
        // attached to that same view.
        WebViewMenuSupport menu = new WebViewMenuSupport(this, web);
        web.setOnLongClickListener(menu.getLongClickListener());
        web.setOnTouchListener(menu.getTouchListener());
        web.loadUrl(requireArguments().getString("url"));
        return web;
    }

    /** The WebView loads web, file and about pages; other schemes go to other apps as set. */
    @Override
    public boolean onUrlLoad(WebView view, String url) {
        if (URLUtil.isValidUrl(url)) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Way 2, or any value other than 0 and 1, starts nothing, so the link is simply not
        // followed.
        int way = settings().getOpenOtherPageWays(); // web_view_open_other_app: ask, always, never
        if (way == 0) {
            new MaterialAlertDialogBuilder(requireActivity())
                    .setMessage(getString(R.string.open_other_app_ask, url))
                    .setPositiveButton(android.R.string.ok, (d, w) -> startActivity(intent))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (way == 1) {
            startActivity(intent);
        }
        // True in every case, so the WebView never tries to load a URL that failed the check.
        return true;
    }

    /** The WebView's own handling (the load is cancelled). */
    @Override
    public boolean onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        return false;
    }

    /** Applies the rules of the page's host (or a domain above it): removes their elements, runs their script. */
    @Override
    public void onPageFinished(WebView view, String url) {
        // getHost is null for a URL without a host, such as about:blank, and then no rule applies.
        String host = Uri.parse(url).getHost();
        for (WebControlBean rule : ((FusionActivity) requireActivity()).getControls()) {
            if (host == null || !(host.equals(rule.getHost()) || host.endsWith("." + rule.getHost()))) continue;
            String js = "";
            if (rule.getRemoves() != null && !rule.getRemoves().trim().isEmpty()) {
                // one selector a line or comma-separated
                String selectors = TextUtils.join(",", rule.getRemoves().trim().split("\\s*[\\n,]\\s*"));
                // JSONObject.quote wraps the selectors in double quotes and escapes quotes and
                // backslashes, so a selector like a[href="x"] still gives a valid JavaScript
                // string.
                js = "document.querySelectorAll(" + JSONObject.quote(selectors) + ").forEach(function(e){e.remove()});\n";
            }
            // The removals run before the rule's own script, in one evaluateJavascript call per
            // matching rule, and matching rules run in list order.
            if (rule.getScript() != null) js += rule.getScript();
            view.evaluateJavascript(js, null);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
    }
}
