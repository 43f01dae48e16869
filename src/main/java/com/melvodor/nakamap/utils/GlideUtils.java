/*
 * Both loadImage overloads start a GlideApp request into the given view. Each wraps the caller's
 * two-method listener with toRequestListener, so the caller learns of success or failure while
 * Glide still sets the image itself.
 */
package com.melvodor.nakamap.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.melvodor.nakamap.components.glide.GlideApp;

import java.io.File;

/**
 * Loads an image into a view and says when it is there or failed.
 */
public class GlideUtils {

    public interface RequestGlideListener {
        void onLoadFailed();

        void onResourceReady();
    }

    public static void loadImage(Context context, ImageView view, String url, RequestGlideListener listener) {
        GlideApp.with(context).load(url).listener(toRequestListener(listener)).into(view);
    }

    /**
     * A local file, decoded at most at width x height.
     */
    public static void loadImage(Context context, ImageView view, File file, int width, int height, RequestGlideListener listener) {
        // override caps the decoded size in pixels, so a large file is decoded no bigger than
        // width by height.
        GlideApp.with(context).load(file).override(width, height).listener(toRequestListener(listener)).into(view);
    }

    private static RequestListener<Drawable> toRequestListener(final RequestGlideListener listener) {
        // The wrapped listener is called without a null check, so callers must pass a non-null
        // listener.
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                listener.onLoadFailed();
                // Returning false leaves Glide's own handling in place, so it shows the error
                // drawable here and sets the loaded drawable on success; true would stop Glide
                // updating the view.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                listener.onResourceReady();
                return false;
            }
        };
    }
}
