/*
 * Carries one attached medium as six strings: an id, a type, a main URL, a thumbnail URL, and a
 * video URL with its title. The values are parsed from JSON or set through a builder. toBuilder
 * works on a clone, and build returns that clone, so builder calls never reach the original.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An image or video attached to a chat.
 */
public class AssetValue implements Serializable, Cloneable {
    private String uid;
    private String type;
    private String url;
    private String thumbnailImageUrl;
    private String videoUrl;
    private String videoTitle;

    public AssetValue() {}

    /**
     * Every field is read with null as the fallback, so a key left out of the object stays null. A
     * null object leaves all six fields null.
     */
    public AssetValue(JSONObject json) {
        if (json == null) return;
        uid = JSONUtil.getString(json, "uid", null);
        type = JSONUtil.getString(json, "type", null);
        url = JSONUtil.getString(json, "url", null);
        thumbnailImageUrl = JSONUtil.getString(json, "thumbnail_image_url", null);
        videoUrl = JSONUtil.getString(json, "video_url", null);
        videoTitle = JSONUtil.getString(json, "video_title", null);
    }

    public String getUid() {
        return uid;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public static AssetValueBuilder builder() {
        return new AssetValueBuilder(new AssetValue());
    }

    /**
     * All fields are strings, which are immutable, so the field-by-field copy made by clone shares
     * nothing that could change under either object.
     */
    public AssetValueBuilder toBuilder() {
        try {
            return new AssetValueBuilder((AssetValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class AssetValueBuilder {
        private final AssetValue value;

        private AssetValueBuilder(AssetValue value) {
            this.value = value;
        }

        public AssetValueBuilder uid(String uid) {
            value.uid = uid;
            return this;
        }

        public AssetValueBuilder type(String type) {
            value.type = type;
            return this;
        }

        public AssetValueBuilder url(String url) {
            value.url = url;
            return this;
        }

        public AssetValueBuilder thumbnailImageUrl(String thumbnailImageUrl) {
            value.thumbnailImageUrl = thumbnailImageUrl;
            return this;
        }

        public AssetValueBuilder videoUrl(String videoUrl) {
            value.videoUrl = videoUrl;
            return this;
        }

        public AssetValueBuilder videoTitle(String videoTitle) {
            value.videoTitle = videoTitle;
            return this;
        }

        /**
         * Hands out the wrapped instance itself rather than a fresh one, so setter calls made on
         * the builder afterwards still change it.
         */
        public AssetValue build() {
            return value;
        }
    }
}
