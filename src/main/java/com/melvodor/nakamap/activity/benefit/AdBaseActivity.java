package com.melvodor.nakamap.activity.benefit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvodor.libnakamap.net.LobiUrlFactory;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.utils.AdUtil;

import java.util.Map;

/**
 * Shows one benefit web page (perks, reservations, prize communities). Web links load in place;
 * any other link is an in-app action whose host names the method, e.g. install_or_launch with the
 * target in its "url" parameter. Back walks the page history unless mForceBackAction is set.
 */
public abstract class AdBaseActivity extends BaseActivity {

    protected boolean mForceBackAction;

    private WebView mWebView;

    public static void startFromMenu(String path) {
        startFromMenu(path, new Bundle());
    }

    public static void startFromMenu(String path, Bundle extras) {
        Bundle bundle = new Bundle(extras);
        bundle.putString("path", path);
        PathRouter.startPath(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_ad_base_activity);
        mWebView = findViewById(R.id.lobi_ad_base_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    return shouldOverrideUrlLoadingAction(view, url);
                } catch (AdUtil.InvalidUrlException e) {
                    return true;
                }
            }
        });
    }

    protected void init(String title, String path, Map<String, String> params) {
        getSupportActionBarWithAssertNotNull().setTitle(title);
        getSupportActionBarWithAssertNotNull().setDisplayHomeAsUpEnabled(true);
        mWebView.loadUrl(LobiUrlFactory.createWebUri(path, params));
    }

    /**
     * Returns false for a web link, which the WebView then loads. Throws AdUtil.InvalidUrlException
     * when an action's target cannot be opened on this device.
     */
    protected boolean shouldOverrideUrlLoadingAction(WebView view, String url) throws AdUtil.InvalidUrlException {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return false;
        }
        String target = uri.isHierarchical() ? uri.getQueryParameter("url") : null;
        if (TextUtils.isEmpty(target)) {
            target = url;
        }
        if (!AdUtil.canRespondToImplicitIntent(this, target)) {
            throw new AdUtil.InvalidUrlException(uri.getHost(), url);
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!mForceBackAction && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
