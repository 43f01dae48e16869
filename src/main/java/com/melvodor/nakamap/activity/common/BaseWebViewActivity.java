/*
 * Opens a web page in this screen's WebView, with an optional title and an analytics screen name.
 * The starters either route through PathRouter with the path "/base_webview" or start the activity
 * directly with an intent. The premium, terms, privacy, commercial transactions and game news
 * starters build their URI with LobiUrlFactory. onCreate reads the extras and turns on JavaScript,
 * and only when the bridge flag was set does it let WebViewScheme take over the links it can
 * parse. A PathRouterEventReceiver is created in onCreate and told in onDestroy that the screen
 * finishes.
 */
package com.melvodor.nakamap.activity.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvodor.libnakamap.net.LobiUrlFactory;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.PathRouterEventReceiver;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.schemes.webview.WebViewScheme;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one of the app's web pages (path "/base_webview"). A page may end by going to a bridge
 * link (nakamapbridge://...), which the app runs instead of loading: the mail sign-up and
 * sign-in pages finish this way.
 */
public class BaseWebViewActivity extends BaseActivity {
    public static final String PATH_BASE_WEBVIEW = "/base_webview";
    public static final String EXTRAS_URL = "extras_url";
    public static final String EXTRAS_TITLE = "extras_title";
    public static final String EXTRAS_SCREEN_NAME = "extras_screen_name";
    public static final String EXTRAS_HANDLE_BRIDGE = "extras_handle_bridge";

    /**
     * Created in onCreate and ended in onDestroy, so it lives exactly as long as the screen.
     */
    private PathRouterEventReceiver mPathRouterEventReceiver;

    /**
     * handleBridge: the page may run bridge links (the sign-in pages).
     */
    public static void startBaseWebView(String url, String title, String screenName, boolean handleBridge) {
        final Bundle bundle = new Bundle();
        bundle.putString("path", PATH_BASE_WEBVIEW);
        bundle.putString(EXTRAS_URL, url);
        bundle.putString(EXTRAS_TITLE, title);
        bundle.putString(EXTRAS_SCREEN_NAME, screenName);
        bundle.putBoolean(EXTRAS_HANDLE_BRIDGE, handleBridge);
        PathRouter.startPath(bundle);
    }

    /**
     * Skips the router: the intent names this class directly and carries no screen name or bridge
     * flag, so no screen view is sent and bridge links are never handled. From a context that is
     * not an activity it adds FLAG_ACTIVITY_NEW_TASK, which Android requires to start an activity
     * outside a task.
     */
    public static void startBaseWebViewExcludePathRouter(Context context, String url, String title) {
        final Intent intent = new Intent(context, BaseWebViewActivity.class);
        intent.putExtra(EXTRAS_URL, url);
        intent.putExtra(EXTRAS_TITLE, title);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * from tells the page which feature led to it.
     */
    public static void startPremiumWebView(Context context, String from) {
        final Map<String, String> params = new HashMap<>();
        params.put("from", from);
        // The from value goes into the params given to createWebUri with the "/inapp/premium"
        // path; this page and the four below do not handle bridge links.
        startBaseWebView(LobiUrlFactory.createWebUri("/inapp/premium", params),
                context.getString(R.string.lobi_premium), "Premium", false);
    }

    public static void startTermWebView(Context context) {
        startBaseWebView(LobiUrlFactory.createWebUri("/inapp/terms"),
                context.getString(R.string.lobi_terms_of_service), "Terms", false);
    }

    public static void startPrivacyPolicyWebView(Context context) {
        startBaseWebView(LobiUrlFactory.createWebUri("/inapp/privacy"),
                context.getString(R.string.lobi_privacy_policy), "PrivacyPolicy", false);
    }

    public static void startSpecifiedCommercialTransactions(Context context) {
        startBaseWebView(LobiUrlFactory.createWebUri("/inapp/commercial_transactions"),
                context.getString(R.string.lobi_specified_commercial_transactions), "CommercialTransactions", false);
    }

    public static void startGameNewsListWebView(Context context) {
        startBaseWebView(LobiUrlFactory.createWebUri("/inapp/blog/news"),
                context.getString(R.string.lobi_game_news), "GameNews", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_base_webview);
        mPathRouterEventReceiver = new PathRouterEventReceiver(this);
        mPathRouterEventReceiver.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String title = intent.getStringExtra(EXTRAS_TITLE);
        // An empty or missing title leaves the action bar title as it was.
        if (!TextUtils.isEmpty(title)) {
            setActionBarTitle(title);
        }
        final String screenName = intent.getStringExtra(EXTRAS_SCREEN_NAME);
        if (!TextUtils.isEmpty(screenName)) {
            // A screen view is sent only when a screen name was given, so pages opened without the
            // router send none.
            AnalyticsUtil.sendScreen(screenName);
        }
        // A missing flag reads as false, and bridge links then load like any other URL.
        final boolean handleBridge = intent.getBooleanExtra(EXTRAS_HANDLE_BRIDGE, false);

        final WebView webView = findViewById(R.id.lobi_base_webview);
        // JavaScript is on for every page this screen opens.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself.
                if (!handleBridge) {
                    return false;
                }
                final WebViewScheme scheme = WebViewScheme.parseScheme(Uri.parse(url));
                // A URL that WebViewScheme cannot parse, or whose action returns false, loads
                // normally; true means the app handled it and the WebView does not load it.
                return scheme != null && scheme.doAction(BaseWebViewActivity.this, view);
            }
        });
        // Loading starts only after the client is set, so the first page's links already pass
        // through it.
        webView.loadUrl(intent.getStringExtra(EXTRAS_URL));
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        // Runs from BaseActivity.onPostCreate, after onCreate has set the content view.
        getSupportActionBarWithAssertNotNull().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The receiver is told before the activity's own teardown.
        mPathRouterEventReceiver.onFinish();
        super.onDestroy();
    }
}
