/*
 * A FrameLayout that holds a camera icon and a thumbnail from its inflated layout and shows one of
 * the two at a time. setImageUri only loads the picture; a caller makes it visible with
 * showThumbnail.
 */
package com.melvodor.nakamap.activity.chat;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvodor.nakamap.R;

/**
 * The picture button of the post screens: the camera icon, or the picked picture's thumbnail.
 */
public class ChatEditPictureButton extends FrameLayout {

    private final ImageView mButton;
    private final ImageView mThumbnail;

    public ChatEditPictureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaches the layout to this frame, so the lookups below find its children.
        inflate(context, R.layout.lobi_chat_edit_picture_button, this);
        mButton = findViewById(R.id.lobi_chat_edit_picture_button_icon);
        mThumbnail = findViewById(R.id.lobi_chat_edit_picture_button_thumbnail);
    }

    public void setImageUri(Uri uri) {
        mThumbnail.setImageURI(uri);
    }

    public void showThumbnail() {
        mThumbnail.setVisibility(View.VISIBLE);
        mButton.setVisibility(View.GONE);
    }

    public void showButton() {
        // Because the image is dropped, a later showThumbnail without a new setImageUri shows an
        // empty thumbnail.
        mThumbnail.setImageDrawable(null);
        mThumbnail.setVisibility(View.GONE);
        mButton.setVisibility(View.VISIBLE);
    }
}
