/*
 * The Builder collects resource ids and two optional listeners. build() calls the constructor,
 * which creates the Dialog and fills its image, text and both buttons at once. Each button
 * dismisses the dialog before it runs its listener, so a listener never has to close the popup.
 * Nothing is shown until show() is called.
 */
package com.melvodor.nakamap.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.melvodor.nakamap.R;

/** One-time tutorial popup: an image, a text and two buttons; either button closes it. */
public class FirstNoticePopup {

    private final Dialog mDialog;

    private FirstNoticePopup(Builder builder) {
        mDialog = new Dialog(builder.mContext);
        // The window title is turned off before setContentView, as the platform requires.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.lobi_first_notice_popup);
        ((ImageView) mDialog.findViewById(R.id.lobi_first_notice_popup_thumbnail)).setImageResource(builder.mThumbnail);
        ((TextView) mDialog.findViewById(R.id.lobi_first_notice_popup_description)).setText(builder.mDescription);
        // Both buttons go through setButton, so they close and call back the same way.
        setButton(R.id.lobi_first_notice_popup_left_button, builder.mLeftText, builder.mLeftListener);
        setButton(R.id.lobi_first_notice_popup_right_button, builder.mRightText, builder.mRightListener);
    }

    private void setButton(int id, @StringRes int text, @Nullable final View.OnClickListener listener) {
        final Button button = mDialog.findViewById(id);
        button.setText(text);
        button.setOnClickListener(v -> {
            // Dismissed first, so the listener runs with the dialog already closing.
            mDialog.dismiss();
            // With a null listener, the button only closes the popup.
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }

    public void show() {
        mDialog.show();
    }

    public static class Builder {
        private final Context mContext;
        /**
         * Resource ids, each left at Java's default 0 until its setter is called.
         */
        private int mThumbnail;
        private int mDescription;
        private int mLeftText;
        private int mRightText;
        private View.OnClickListener mLeftListener;
        private View.OnClickListener mRightListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setThumbnail(@DrawableRes int thumbnail) {
            mThumbnail = thumbnail;
            return this;
        }

        public Builder setDescription(@StringRes int description) {
            mDescription = description;
            return this;
        }

        /**
         * Calling this again replaces both the text and the listener of that side.
         */
        public Builder setLeftButton(@StringRes int text, @Nullable View.OnClickListener listener) {
            mLeftText = text;
            mLeftListener = listener;
            return this;
        }

        public Builder setRightButton(@StringRes int text, @Nullable View.OnClickListener listener) {
            mRightText = text;
            mRightListener = listener;
            return this;
        }

        /**
         * Every call makes a new popup with its own Dialog from the builder's current values.
         */
        public FirstNoticePopup build() {
            return new FirstNoticePopup(this);
        }
    }
}
