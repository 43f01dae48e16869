// Stand-in for the ADG ad SDK's media view (not served): an empty frame.
package com.socdm.d.adgeneration.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class ADGMediaView extends FrameLayout {

    public ADGMediaView(Context context) {
        super(context);
    }

    public void setAdgNativeAd(ADGNativeAd ad) {
    }

    public void load() {
    }
}
