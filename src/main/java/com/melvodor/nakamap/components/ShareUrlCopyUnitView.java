/*
 * Vertical unit inflated from lobi_share_url_copy_unit. Its two buttons hand their taps to the
 * hosting context, and do nothing when that context does not implement CallbackInterface.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melvodor.nakamap.R;

/** Invite unit: share the group's invite URL, or invite from the follow list; the host does both. */
public class ShareUrlCopyUnitView extends LinearLayout {

    public interface CallbackInterface {
        void onClickShareInviteUrl();

        void onClickInviteFromFollowList();
    }

    public ShareUrlCopyUnitView(Context context) {
        this(context, null);
    }

    public ShareUrlCopyUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.lobi_share_url_copy_unit, this);
        findViewById(R.id.lobi_share_url_copy_unit_share).setOnClickListener(v -> {
            // The check runs at tap time on the view's own context; a wrapper context around the
            // activity fails it.
            if (getContext() instanceof CallbackInterface) {
                ((CallbackInterface) getContext()).onClickShareInviteUrl();
            }
        });
        findViewById(R.id.lobi_share_url_copy_unit_follow_list).setOnClickListener(v -> {
            if (getContext() instanceof CallbackInterface) {
                ((CallbackInterface) getContext()).onClickInviteFromFollowList();
            }
        });
    }
}
