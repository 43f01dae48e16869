package com.melvodor.nakamap.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.melvodor.nakamap.components.glide.GlideApp;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Image view that loads the server's images through Glide. The server keeps an image at several
 * sizes, named by a suffix: "abc_100.jpg" is the 100 px copy and "abc_raw.jpg" the original.
 */
public class ImageLoaderView extends AppCompatImageView {

    private static final Pattern SIZE_SUFFIX = Pattern.compile("_(\\d+|raw)(\\.[^./]+)$");

    public interface RequestListenerProcess {
        void onResourceReadyProcess(Drawable resource);

        void onExceptionProcess();
    }

    private Object mCustomTag;

    public ImageLoaderView(Context context) {
        this(context, null);
    }

    public ImageLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The URL of the image at the given size; a URL without a size suffix stays as it is. */
    public static String getImageUrl(String url, int size) {
        return replaceSize(url, String.valueOf(size));
    }

    /** The URL of the original image. */
    public static String getRawUrl(String url) {
        return replaceSize(url, "raw");
    }

    private static String replaceSize(String url, String size) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        final Matcher m = SIZE_SUFFIX.matcher(url);
        return m.find() ? url.substring(0, m.start()) + "_" + size + m.group(2) : url;
    }

    public Object getCustomTag() {
        return mCustomTag;
    }

    public void setCustomTag(Object tag) {
        mCustomTag = tag;
    }

    public void loadImage(String url) {
        into(GlideApp.with(getContext()).load(url));
    }

    public void loadImage(String url, int size) {
        loadImage(getImageUrl(url, size));
    }

    public void loadImage(File file) {
        into(GlideApp.with(getContext()).load(file));
    }

    public void loadImage(@DrawableRes int resId) {
        into(GlideApp.with(getContext()).load(resId));
    }

    public void loadImage(String url, final RequestListenerProcess listener) {
        into(GlideApp.with(getContext()).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                listener.onExceptionProcess();
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                listener.onResourceReadyProcess(resource);
                return false;
            }
        }));
    }

    /** Shows the request in this view; subclasses add their transformation. */
    protected void into(RequestBuilder<Drawable> request) {
        request.into(this);
    }
}
