// Stand-in for the ADG ad SDK's ad information icon (not served): an empty frame.
package com.socdm.d.adgeneration.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class ADGInformationIconView extends FrameLayout {

    public ADGInformationIconView(Context context, ADGNativeAd ad) {
        super(context);
    }
}
