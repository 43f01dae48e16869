/*
 * Base activity for video pages shown in a SecureWebView. onCreate applies the subclass layout and
 * configures the web view. It then loads the subclass URL with lang, platform and version query
 * parameters added. A nested WebViewClient records the current URL and shows the share menu item
 * only on in-app video detail pages. It also intercepts links containing playlist.m3u8: the video
 * uid is cut from the path, fetched with the GetVideo API, and opened in VideoPlayActivity. The
 * share item takes the uid from the current URL and calls the same API to show a share dialog.
 * Back first walks the web view history and finishes only when there is none.
 */
package com.melvodor.nakamap.activity.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.LobiUrlFactory;
import com.melvodor.libnakamap.value.AssetValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.components.BaseWebViewClient;
import com.melvodor.nakamap.components.SecureWebView;
import com.melvodor.nakamap.contacts.SNSInterface;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.AppUtil;
import com.melvodor.nakamap.utils.ShareUtils;
import com.melvodor.nakamap.utils.WebViewUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import timber.log.Timber;

public abstract class VideoWebViewActivity extends BaseActivity implements SNSInterface.StartActivityForResultInterface {

        protected SecureWebView mVideoContentWebView;
    
        private static final String VIDEO_SCHEME_DETAILS_VIEW = "/inapp/video/";
        private static final String VIDEO_SCHEME_PLAYBACK = "playlist.m3u8";

        /**
         * Notified and then cleared when a result for request code 1258 arrives with RESULT_OK.
         */
        private SNSInterface.Callback<Void> mSNSAuthCallback;
        
        /**
         * Action codes returned by getUserAction and passed to OnGetVideo to choose between
         * opening the player and showing the share dialog.
         */
        protected static final int ACTION_NONE = 0;
        protected static final int ACTION_VIDEO_PLAYBACK = 1;
        protected static final int ACTION_VIDEO_SHARE = 2;

        /**
         * Set on the UI thread when a page starts and finishes, blanked on a load error;
         * showShareDialog takes the video uid from it.
         */
        protected String mCurrentUrl;
        /**
         * Read by onPrepareOptionsMenu to show or hide the share item, and recomputed by
         * updateShareButtonState after each finished page that is not a playback link.
         */
        protected boolean mIsShareItemVisible = false;

        abstract public String getContentTitle();
        /**
         * Called from initContentView during onCreate, so a subclass must have its URL ready
         * before calling super.onCreate.
         */
        abstract public String buildStartupLoadingUrl();
        abstract public int getContentLayoutId();

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // The layout must be set before initContentView, which looks the web view and progress
            // bar up by id.
            setContentView(getContentLayoutId());
            
            initContentView();
        }

        @Override
        protected void initActionBar() {
            super.initActionBar();
            final ActionBar actionBar = getSupportActionBar();
            // Assumes the base activity has set up a support action bar; the title comes from the
            // subclass.
            actionBar.setTitle(getContentTitle());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        @Override
        public void onBackPressed()
        {
            goBackAction();
        }        
        
        @Override
        public void onDestroy() {
            // Both clients are detached and loading stopped, so no page callbacks reach this
            // activity after it is destroyed.
            if (mVideoContentWebView != null) {
                mVideoContentWebView.stopLoading();
                mVideoContentWebView.removeAllViews();
                mVideoContentWebView.setWebViewClient(null);
                mVideoContentWebView.setWebChromeClient(null);
            }
            super.onDestroy();
        }
        
        protected void initContentView()
        {
            mVideoContentWebView = (SecureWebView) findViewById(R.id.lobi_video_webview_content_view);
            WebViewUtil.setDefaultWebSettings(getApplicationContext(), mVideoContentWebView.getSettings());
            // Passing true also drops disk cached files, so each screen starts from fresh content.
            mVideoContentWebView.clearCache(true);
            mVideoContentWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mVideoContentWebView.setScrollbarFadingEnabled(false);
            
            // The chrome client only forwards progress to super; page loading progress is shown
            // through the ProgressBar given to VideoWebViewClient.
            mVideoContentWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }
            });
            ProgressBar loadingView = (ProgressBar) findViewById(R.id.lobi_video_webview_loading_view);
            mVideoContentWebView.setWebViewClient(new VideoWebViewClient(loadingView));

            // Missing common parameters are added before the first load; the raw and final URLs
            // are logged for debugging.
            final String url = addCommonParameter(this, buildStartupLoadingUrl());
            Timber.d("buildURL =>" + buildStartupLoadingUrl());
            Timber.d("loadURL =>" + url);
            mVideoContentWebView.loadUrl(url);
        }

        /**
         * WebViewClient用、URL Schemeのフック
         * @param view
         * @param url
         * @return
         */
        protected boolean shouldOverrideUrlLoadingWebView(WebView view, String url)
        {
            // Only playback links are taken over here; returning false lets the web view load
            // every other URL itself.
            final int actionType = getUserAction(url);
            if(actionType == ACTION_VIDEO_PLAYBACK){
                videoPlaybackAction(view.getContext(), url);
                return true;
            }
            return false;
        }

        /**
         * Returns the path segment fromLastDiv places from the end, or "" if there are not enough
         * segments. For example, ".../inapp/video/abc/playlist.m3u8" with 2 gives "abc".
         * String.split drops trailing empty strings, so ".../video/abc/" with 1 also gives "abc".
         */
        protected String parseVideoUidFromUrl(String url, int fromLastDiv)
        {
            if(TextUtils.isEmpty(url) || url.contains("/") == false) return "";

            String[] splitUrl = url.split(Pattern.quote("/"));
            if(splitUrl == null || splitUrl.length < fromLastDiv) return "";
            return splitUrl[splitUrl.length - fromLastDiv];
        }

        protected void goBackAction()
        {
            if (mVideoContentWebView.canGoBack()) {
                mVideoContentWebView.goBack();
            } else {
                finish();
            }
        }

        protected void updateShareButtonState(String url) {
            if (TextUtils.isEmpty(url)) return;
            // Visible only when the URL contains the play endpoint URI built for "/inapp/video/".
            // refreshOptionsMenu then causes onPrepareOptionsMenu to apply the new flag.
            mIsShareItemVisible = url.contains(LobiUrlFactory.createPlayUri(API.getEndpoint(), VIDEO_SCHEME_DETAILS_VIEW).toString());
            refreshOptionsMenu();
        }
        
        public static String addCommonParameter(Context context, String url) {
            try {
                Uri uri = Uri.parse(url);
                Uri.Builder b = uri.buildUpon();
                if (TextUtils.isEmpty(uri.getQueryParameter("lang"))) {
                    b.appendQueryParameter("lang", Locale.getDefault().getLanguage());
                }
                if (TextUtils.isEmpty(uri.getQueryParameter("platform"))) {
                    b.appendQueryParameter("platform", "android");
                }
                if (TextUtils.isEmpty(uri.getQueryParameter("version"))) {
                    b.appendQueryParameter("version", AppUtil.getAppVersionName());
                }
                return b.build().toString();
            } catch (Exception e) {
                return url;
            }

        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu)
        {
            // The item is looked up defensively in case the video_webview_list menu has not been
            // inflated into this menu.
            MenuItem item = menu.findItem(R.id.share_video);
            if (item != null) {
                item.setVisible(mIsShareItemVisible);
            }
            return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.video_webview_list, menu);
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle item selection
            switch (item.getItemId()) {
                case android.R.id.home:
                    // The action bar up arrow behaves like the back key, so it also steps back
                    // through the web view history first.
                    goBackAction();
                    break;
                case R.id.share_video:
                    showShareDialog();
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
            return true;
        }

        private class VideoWebViewClient extends BaseWebViewClient {

            public VideoWebViewClient(ProgressBar loadingView) {
                super(loadingView);
            }

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // runOnUiThread runs at once when already on the UI thread and posts otherwise, so
                // the field is always written on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentUrl = url;
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentUrl = url;
                        // Playback links leave the share state alone, so the flag keeps the value
                        // set by the page that was shown before.
                        if (getUserAction(url) != ACTION_VIDEO_PLAYBACK) {
                            updateShareButtonState(url);
                        }
                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A blank URL makes a later share tap show the error toast instead of
                        // using the failed page's URL.
                        mCurrentUrl = "";
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // The base client gets the first chance at each URL; playback detection runs only
                // if it declined.
                if (super.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
                return shouldOverrideUrlLoadingWebView(view, url);
            }
        }

        private int getUserAction(String url)
        {
            if(TextUtils.isEmpty(url)) return ACTION_NONE;
            // A plain substring test, so a URL matches wherever "playlist.m3u8" appears, in the
            // query string as well.
            if(url.contains(VIDEO_SCHEME_PLAYBACK)){
                return ACTION_VIDEO_PLAYBACK;
            }
            return ACTION_NONE;
        }
        
        private class OnGetVideo extends API.DefaultAPICallback<APIRes.GetVideo> {

            private int mActionType = 0;
            
            public OnGetVideo(Context context, int actionType) {
                super(context);
                mActionType = actionType;
            }

            @Override
            public void onResponse(final APIRes.GetVideo response) {
                super.onResponse(response);

                postToHandler(new Runnable() {
                    @Override
                    public void run() {

                        final AssetValue asset = response.asset;
                        // With no asset there is neither a video to play nor a title and URL to
                        // share, so only an error toast is shown.
                        if(asset == null) {
                            Toast.makeText(getContext(), R.string.lobi_something_wrong, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.COMMUNICATION, AnalyticsUtil.GALabel.SHARE);
                        switch (mActionType) {
                            case ACTION_VIDEO_PLAYBACK:
                                Bundle args = new Bundle();
                                // The player receives the whole asset as a Serializable extra,
                                // together with a flag set to false.
                                args.putSerializable("EXTRAS_WEBSITE_ASSET", asset);
                                args.putBoolean("EXTRAS_VIDEO_PLAYBACK_VIEW_UPDATE", false);
                                Intent intent = new Intent(getContext(), VideoPlayActivity.class);
                                intent.putExtras(args);
                                getContext().startActivity(intent);
                                break;
                            case ACTION_VIDEO_SHARE:
                                ShareUtils.showShareSelectDialog(VideoWebViewActivity.this, asset.getVideoTitle(), asset.getUrl());
                            default:
                                break;    
                        }
                        
                    }
                });
            }
        }

        private void callGetVideoAPI(String video_id, int actionType)
        {
            // A non-cancelable progress dialog is shown while the request runs and is handed to
            // the callback through setProgress.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(this.getString(R.string.lobi_loading_loading));
            progress.setCancelable(false);
            progress.show();
            OnGetVideo onGetVideo = new OnGetVideo(this, actionType);
            onGetVideo.setProgress(progress);
            HashMap<String, String> params = new HashMap<String, String>();
            APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());
            params.put("video_uid", video_id);
            API.getVideo(params, onGetVideo);
        }

        private void showShareDialog()
        {
            // The uid is read from the path before the query string, so a URL without "?" is
            // rejected. For example, ".../inapp/video/abc?lang=en" becomes ".../inapp/video/abc",
            // whose last segment is "abc".
            if(TextUtils.isEmpty(mCurrentUrl) || mCurrentUrl.contains("?") == false)
            {
                Toast.makeText(VideoWebViewActivity.this, R.string.lobi_something_wrong, Toast.LENGTH_SHORT).show();
                return;    
            }
            
            String[] splitUrl = mCurrentUrl.split(Pattern.quote("?"));
            // split drops trailing empty strings, so a URL of just "?" gives an empty array and
            // reaches the else branch.
            if(splitUrl != null && splitUrl.length > 0){
                String videoUid = parseVideoUidFromUrl(splitUrl[0],1);
                if(TextUtils.isEmpty(videoUid)){
                    Toast.makeText(VideoWebViewActivity.this, R.string.lobi_something_wrong, Toast.LENGTH_SHORT).show();
                    return;
                }
                callGetVideoAPI(videoUid, ACTION_VIDEO_SHARE);
            }
            else{
                Toast.makeText(VideoWebViewActivity.this, R.string.lobi_something_wrong, Toast.LENGTH_SHORT).show();
            }
            
        }
        
        private void videoPlaybackAction(final Context context, final String videoUrl){
            // The work is moved to the UI thread because callGetVideoAPI creates and shows a
            // ProgressDialog.
            VideoWebViewActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // In a playback link the uid is the segment just before playlist.m3u8, hence 2
                    // rather than 1.
                    String videoUid = parseVideoUidFromUrl(videoUrl, 2);
                    if(TextUtils.isEmpty(videoUid)){
                        Toast.makeText(context, getString(R.string.lobi_something_wrong), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    callGetVideoAPI(videoUid, ACTION_VIDEO_PLAYBACK);
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                // SNS認証からの戻り
                case 1258:
                    if (Activity.RESULT_OK == resultCode) {
                        if (data.getBooleanExtra("success", false)) {
                            if (mSNSAuthCallback != null) {
                                mSNSAuthCallback.onSuccess(null);
                            }
                        } else {
                            if (mSNSAuthCallback != null) {
                                mSNSAuthCallback.onError(0, "login failed");
                            }
                        }
                        mSNSAuthCallback = null;
                    }
                    break;
            }
        }
}
