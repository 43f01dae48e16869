/*
 * A chat-reply ad slot that inflates its own layout and hands all ad work to a WifiAdPresenter
 * built on the inflated container. Callers set the enabled and disabled ad names, choose public or
 * private ad types with setIsPublic, then call loadAd to ask the presenter for the next ad.
 */
package com.melvodor.nakamap.components.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.adgeneration.AdGenerationAdType;
import com.melvodor.nakamap.adx.AdxAdType;

public class ChatReplyAdView extends FrameLayout {

    private final WifiAdPresenter mWifiAdPresenter;

    public ChatReplyAdView(Context context) {
        this(context, null);
    }

    public ChatReplyAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatReplyAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.chat_reply_ad_view, this);
        // Inflation has to come first because findViewById searches this view's children. The
        // container in chat_reply_ad_view must be a WifiAdView, or the cast throws
        // ClassCastException.
        mWifiAdPresenter = new WifiAdPresenter((WifiAdView) findViewById(R.id.chat_reply_ad_container));
    }

    public void setShowingEnableAdName(String name) {
        mWifiAdPresenter.setShowingEnabledAdName(name);
    }

    public void setShowingDisableAdName(String name) {
        mWifiAdPresenter.setShowingDisabledAdName(name);
    }

    public void setIsPublic(boolean isPublic) {
        // Each call pairs a Wi-Fi type with its plain counterpart, chosen by isPublic, first for
        // AdGeneration types and then for AdX types. For example, true gives
        // PUBLIC_GROUP_REPLY_WIFI and PUBLIC_GROUP_REPLY.
        mWifiAdPresenter.setAdTypes(
                isPublic ? AdGenerationAdType.PUBLIC_GROUP_REPLY_WIFI : AdGenerationAdType.PRIVATE_GROUP_REPLY_WIFI,
                isPublic ? AdGenerationAdType.PUBLIC_GROUP_REPLY : AdGenerationAdType.PRIVATE_GROUP_REPLY);

        mWifiAdPresenter.setAdTypes(
                isPublic ? AdxAdType.PUBLIC_GROUP_REPLY_WIFI : AdxAdType.PRIVATE_GROUP_REPLY_WIFI,
                isPublic ? AdxAdType.PUBLIC_GROUP_REPLY : AdxAdType.PRIVATE_GROUP_REPLY);
    }

    public void loadAd() {
        mWifiAdPresenter.loadNextAd();
    }
}
