package com.melvodor.nakamap.components;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Listens to PathRouter's broadcasts for one Activity: it finishes the Activity when the path it
 * was started for is removed, and (for the actions a subclass adds) when another Activity is
 * created at its depth of the stack.
 */
public class PathRouterEventReceiver {

    private final Activity mActivity;
    private final int mDepth;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mDepth < 0) {
                return;
            }
            if (PathRouter.ACTION_REMOVE_PATHS.equals(intent.getAction())) {
                if (mDepth >= intent.getIntExtra(PathRouter.EXTRA_FROM_DEPTH, Integer.MAX_VALUE)) {
                    mActivity.finish();
                }
            } else if (PathRouter.ACTIVITY_ONCREATE.equals(intent.getAction())) {
                if (mDepth == intent.getIntExtra(PathRouter.EXTRA_DEPTH, -1)
                        && System.identityHashCode(mActivity) != intent.getIntExtra("activity", 0)) {
                    mActivity.finish();
                }
            }
        }
    };

    public PathRouterEventReceiver(Activity activity) {
        mActivity = activity;
        mDepth = activity.getIntent().getIntExtra(PathRouter.EXTRA_DEPTH, -1);
    }

    public void onCreate(Bundle savedInstanceState) {
        PathRouter.restoreInstanceState(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        addActions(filter);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mActivity);
        manager.registerReceiver(mReceiver, filter);

        Intent created = new Intent(PathRouter.ACTIVITY_ONCREATE);
        created.putExtra(PathRouter.EXTRA_DEPTH, mDepth);
        created.putExtra("activity", System.identityHashCode(mActivity));
        manager.sendBroadcast(created);
    }

    public void onFinish() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
    }

    protected void addActions(IntentFilter intentfilter) {
        intentfilter.addAction(PathRouter.ACTION_REMOVE_PATHS);
    }
}
