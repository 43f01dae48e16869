package com.melvodor.nakamap.components.gameprofile;

import android.os.Bundle;
import android.widget.ImageView;

import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.components.ImageLoaderView;

/**
 * Full-screen preview of a captured game-profile screenshot (path "/game_profile_capture_preview",
 * the image's URL or file path in the extra {@link #EXTRA_IMAGE_URL}).
 */
public class GameProfileCapturePreviewActivity extends PathRoutedActivity {

    public static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ImageLoaderView image = new ImageLoaderView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(image);
        image.loadImage(getIntent().getStringExtra(EXTRA_IMAGE_URL));
    }
}
