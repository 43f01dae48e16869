/*
 * Concrete video detail screen: it gives the web view base class its layout, a title and a start
 * URL read from the launching intent. A static helper turns a video uid into that URL and starts
 * the screen.
 */
package com.melvodor.nakamap.activity.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvodor.libnakamap.net.LobiUrlFactory;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.utils.AnalyticsUtil;

/**
 * EXTRAS_URLというURLで渡されるwebViewのactivity.動画再生はVideoPlayActivity
 */
public class VideoDetailWebViewActivity extends VideoWebViewActivity {

    public static final String PATH_INAPP_VIDEO_DETAIL = "/inapp/video/%s";
    public static final String EXTRAS_URL = "extras_url";
    public static final String EXTRAS_TITLE = "title";
    
    private String mUrl;

    /**
     * An empty uid starts nothing. For example, uid "abc" becomes the path "/inapp/video/abc",
     * which createWebUri turns into the full URL stored under EXTRAS_URL.
     */
    public static void startVideoDetailByUid(Context context, String videoUid, String videoTitle){
        if(TextUtils.isEmpty(videoUid)){
            return;
        }
        String url = LobiUrlFactory.createWebUri(String.format(PATH_INAPP_VIDEO_DETAIL, videoUid));
        Intent intent = new Intent(context, VideoDetailWebViewActivity.class);
        intent.putExtra(EXTRAS_URL, url);
        if(TextUtils.isEmpty(videoTitle) == false) {
            intent.putExtra(EXTRAS_TITLE, videoTitle);
        }
        context.startActivity(intent);
    }
    
    @Override
    public int getContentLayoutId() {
        return R.layout.lobi_video_detail_webview_activity;
    }

    @Override
    public String getContentTitle() {
        // A missing or empty title extra falls back to the generic video detail string.
        String title = getIntent().getStringExtra(EXTRAS_TITLE);

        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.lobi_video_detail);
        }
        return title;
    }

    @Override
    public String buildStartupLoadingUrl() {
        return mUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mUrl must be set before super.onCreate, because the base onCreate calls initContentView,
        // which reads buildStartupLoadingUrl straight away.
        mUrl = getIntent().getStringExtra(EXTRAS_URL);
        if(TextUtils.isEmpty(mUrl))
            finish();

        super.onCreate(savedInstanceState);

        AnalyticsUtil.sendScreen("VideoDetail");
        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.CONSUME, AnalyticsUtil.GALabel.VIDEO);
    }
}
