// Stand-in for the ADG ad SDK's native ad (not served). The ADG stand-in never delivers one, so it
// holds nothing; the type is here for the app's code that would draw it.
package com.socdm.d.adgeneration.nativead;

import android.content.Context;
import android.view.View;

public class ADGNativeAd {

    public boolean canLoadMedia() {
        return false;
    }

    public ADGTitle getTitle() {
        return null;
    }

    public ADGImage getMainImage() {
        return null;
    }

    public ADGData getDesc() {
        return null;
    }

    public ADGData getSponsored() {
        return null;
    }

    public ADGData getCtatext() {
        return null;
    }

    public void setClickEvent(Context context, View view, Object listener) {
    }
}
