/*
 * Builds an intent carrying title, url and a script switch. onCreate reads the extras back,
 * enables JavaScript only when asked, keeps link navigation inside the WebView, and loads the
 * trimmed, rewritten URL. Back walks the WebView's history before leaving, and onDestroy destroys
 * the WebView before the activity.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.HttpUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;

import roboguice.inject.InjectView;

/**
 * Shows a web page in the app: the disclaimer, the daily recommendation, advert links and the
 * campaign pages. Links followed on the page stay in this screen, and Back goes back through them.
 */
public class WebViewActivity extends SupperActivity {

    @InjectView(R.id.act_web_view_wv)
    WebView webView;

    /**
     * @param enableJs true for campaign pages ("赢取大礼包"), which run scripts; false for plain pages
     */
    public static Intent createIntent(Context context, String title, String url, boolean enableJs) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // The keys "title", "url" and "enableJs" are the ones onActionBarCreate and onCreate read
        // back.
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("enableJs", enableJs);
        return intent;
    }

    /**
     * For an advert link split at ':' into its scheme ("http://") and the rest ("//host/path"):
     * the slashes the rest starts with are dropped before the two are joined.
     */
    public static Intent createIntentWithScheme(Context context, String title, String path, boolean enableJs, String scheme) {
        String url = path == null ? "" : path.trim().replaceFirst("^/+", "");
        return createIntent(context, title, scheme + url, enableJs);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_web_view;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        String title = getIntent().getStringExtra("title");
        return new ActionBarMenu(title == null ? "" : title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means false, so scripts run only when the intent asks for them.
        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra("enableJs", false));
        // Without a WebViewClient, a followed link would leave the WebView for another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // A missing or blank url leaves the page empty instead of loading it.
        if (url != null && url.trim().length() > 0) {
            webView.loadUrl(HttpUtil.rewriteUrl(url.trim()));
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, so it is torn down while the activity
        // is still being destroyed.
        webView.destroy();
        super.onDestroy();
    }
}
