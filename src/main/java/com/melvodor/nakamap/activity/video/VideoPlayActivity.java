/*
 * Plays one video asset from the launching intent in a VideoView and closes the screen when
 * playback ends or when the asset cannot be played. When the view-update flag is set, it also
 * posts the asset's uid with the current user's token to the video views endpoint right after
 * playback is started, without waiting for the video to load or finish.
 */
package com.melvodor.nakamap.activity.video;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.AssetValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.model.ApiNoopCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays a video asset (extra "EXTRAS_WEBSITE_ASSET") full screen. With
 * "EXTRAS_VIDEO_PLAYBACK_VIEW_UPDATE" the playback is counted as a view on the server.
 */
public class VideoPlayActivity extends BaseActivity {
    public static final String EXTRAS_WEBSITE_ASSET = "EXTRAS_WEBSITE_ASSET";
    public static final String EXTRAS_VIDEO_PLAYBACK_VIEW_UPDATE = "EXTRAS_VIDEO_PLAYBACK_VIEW_UPDATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_video_play_activity);

        final AssetValue asset = (AssetValue) getIntent().getSerializableExtra(EXTRAS_WEBSITE_ASSET);
        // A missing extra or an asset without a video URL ends the screen at once with an error
        // toast, and the return keeps the rest of onCreate from dereferencing it.
        if (asset == null || asset.getVideoUrl() == null) {
            Toast.makeText(this, R.string.lobi_something_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setActionBarTitle(asset.getVideoTitle());

        final VideoView videoView = findViewById(R.id.lobi_video_play_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(asset.getVideoUrl()));
        // Ending playback closes the activity, so the user goes back to the previous screen.
        videoView.setOnCompletionListener(mp -> finish());
        videoView.start();

        // The flag defaults to false, so a caller must set it for a view to be counted.
        if (getIntent().getBooleanExtra(EXTRAS_VIDEO_PLAYBACK_VIEW_UPDATE, false)) {
            final Map<String, String> params = new HashMap<>();
            APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
            params.put("video_uid", asset.getUid());
            API.postVideoViews(params, new ApiNoopCallback<APIRes.PostVideoViews>());
        }
    }
}
