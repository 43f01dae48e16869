/*
 * Maps a chat to the kind of its first asset by matching that asset's type string against the
 * constants' values.
 */
package com.melvodor.libnakamap.type;

import com.melvodor.libnakamap.value.AssetValue;
import com.melvodor.libnakamap.value.ChatValue;

import java.util.List;

/**
 * What a chat carries, read from its first asset.
 */
public enum AssetType {
    IMAGE("image"),
    WEBSITE("website"),
    NONE("");

    public final String value;

    AssetType(String value) {
        this.value = value;
    }

    public static AssetType find(ChatValue chat) {
        // Only the first asset counts: assets typed "website" then "image" give WEBSITE. A null
        // chat, a null or empty asset list, or an unknown type gives NONE.
        final List<AssetValue> assets = chat == null ? null : chat.getAssets();
        if (assets == null || assets.isEmpty()) {
            return NONE;
        }
        for (AssetType type : values()) {
            if (type != NONE && type.value.equals(assets.get(0).getType())) {
                return type;
            }
        }
        return NONE;
    }
}
