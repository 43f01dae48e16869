package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.melvodor.libnakamap.value.AssetValue;
import com.melvodor.libnakamap.value.ChatValue;

import java.util.List;

/**
 * Image of a chat: the thumbnail of its first attached image (or its own image); with several
 * images, its footer tells how many.
 */
public class ChatImageView extends ImageLoaderView {

    private ChatValue mChat;

    public ChatImageView(Context context) {
        this(context, null);
    }

    public ChatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImage(ChatValue chat) {
        mChat = chat;
        final List<AssetValue> assets = chat.getAssets();
        loadImage(assets != null && !assets.isEmpty() ? assets.get(0).getThumbnailImageUrl() : chat.getImage());
    }

    /** Shows the picture's container, and its footer with the image count when there are several. */
    public void setLayoutPictureContent(View information, View footer, TextView footerDescription) {
        information.setVisibility(View.VISIBLE);
        final int count = mChat == null || mChat.getAssets() == null ? 0 : mChat.getAssets().size();
        if (footer != null) {
            footer.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        }
        if (footerDescription != null) {
            footerDescription.setText(String.valueOf(count));
        }
    }
}
