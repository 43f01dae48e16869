// Stand-in for Firebase JobDispatcher's Play services driver (not served; the library is retired):
// hands jobs to Android's own JobScheduler.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
