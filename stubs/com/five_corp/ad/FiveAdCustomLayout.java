// Stand-in for the Five ad SDK's custom-layout ad (not served): an empty frame that never has an
// ad. Each load answers NO_AD to its listener on the main thread, so the app passes back.
package com.five_corp.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class FiveAdCustomLayout extends FrameLayout implements FiveAdInterface {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FiveAdListener listener;

    public FiveAdCustomLayout(Context context, String slotId) {
        super(context);
    }

    public void setListener(FiveAdListener listener) {
        this.listener = listener;
    }

    public void loadAdAsync() {
        handler.post(() -> {
            if (listener != null) {
                listener.onFiveAdError(this, FiveAdListener.ErrorCode.NO_AD);
            }
        });
    }
}
