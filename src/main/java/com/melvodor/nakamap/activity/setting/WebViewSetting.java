/*
 * Loads the page named by the url extra into a web view with JavaScript on, titled by the optional
 * title extra. The web view gets its own WebViewClient, so links open inside it rather than being
 * handed to another app. Up in the action bar closes the screen, and the path router receiver
 * lives from onCreate to onDestroy.
 */
package com.melvodor.nakamap.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.components.PathRouterEventReceiver;

/**
 * A page of the settings (licences, community pages) in a web view: extras "url" and
 * "actionBarTitle".
 */
public class WebViewSetting extends BaseActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_ACTION_BAR_TITLE = "actionBarTitle";

    private PathRouterEventReceiver mPathRouterEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_base_webview);
        mPathRouterEventReceiver = new PathRouterEventReceiver(this);
        mPathRouterEventReceiver.onCreate(savedInstanceState);

        final String title = getIntent().getStringExtra(EXTRA_ACTION_BAR_TITLE);
        // An empty or missing title leaves the action bar title untouched.
        if (!TextUtils.isEmpty(title)) {
            setActionBarTitle(title);
        }
        final WebView webView = findViewById(R.id.lobi_base_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes followed links load in this view instead of in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBarWithAssertNotNull().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        mPathRouterEventReceiver.onFinish();
        super.onDestroy();
    }
}
