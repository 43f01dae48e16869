/*
 * Ties one Activity to its entry in PathRouter's stack. The constructor reads the id and path that
 * the router put in the Activity's intent. onCreate refills the stack from saved state after a
 * process restart, registers for local broadcasts and announces the new Activity. onFinish
 * unregisters and drops the entry only when the Activity is really finishing.
 */
package com.melvodor.nakamap.components;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Listens to PathRouter's broadcasts for one Activity: it finishes the Activity when the path it
 * was started for is removed, and (for the actions a subclass adds) when another Activity is
 * created for the same path. When the Activity finishes by itself, its path leaves the stack.
 */
public class PathRouterEventReceiver {

    private final Activity mActivity;
    private final long mId;
    private final String mPath;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An id of 0 means the intent had no router id, so this Activity matches no entry and
            // ignores every broadcast.
            if (mId == 0) {
                return;
            }
            if (PathRouter.ACTION_REMOVE_PATHS.equals(intent.getAction())) {
                // One removal broadcast carries every id cut from the stack; removing from index 1
                // of ids [1,2,3] sends [2,3] and finishes both Activities.
                for (long id : intent.getLongArrayExtra(PathRouter.EXTRA_REMOVED_IDS)) {
                    if (id == mId) {
                        mActivity.finish();
                    }
                }
            } else if (PathRouter.ACTIVITY_ONCREATE.equals(intent.getAction())) {
                // Another Activity for the same path has a different id, so the older one finishes
                // and the sender keeps running; this only arrives if a subclass adds the action.
                if (TextUtils.equals(mPath, intent.getStringExtra("path"))
                        && mId != intent.getLongExtra(PathRouter.EXTRA_ID, 0)) {
                    mActivity.finish();
                }
            }
        }
    };

    public PathRouterEventReceiver(Activity activity) {
        mActivity = activity;
        mId = activity.getIntent().getLongExtra(PathRouter.EXTRA_ID, 0);
        mPath = activity.getIntent().getStringExtra("path");
    }

    public void onCreate(Bundle savedInstanceState) {
        // Restores only into an empty stack, so only the first Activity recreated after process
        // death refills it.
        PathRouter.restoreInstanceState(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        addActions(filter);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mActivity);
        manager.registerReceiver(mReceiver, filter);

        Intent created = new Intent(PathRouter.ACTIVITY_ONCREATE);
        created.putExtra("path", mPath);
        created.putExtra(PathRouter.EXTRA_ID, mId);
        // Sent after registering, so this Activity also gets its own announcement; the id check in
        // the receiver stops it finishing itself.
        manager.sendBroadcast(created);
    }

    public void onFinish() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
        // A configuration change destroys without finishing, and the entry must stay for the
        // recreated Activity.
        if (mActivity.isFinishing()) {
            PathRouter.onActivityFinished(mId);
        }
    }

    /**
     * Subclasses add ACTIVITY_ONCREATE here and must call super to keep receiving removals.
     */
    protected void addActions(IntentFilter intentfilter) {
        intentfilter.addAction(PathRouter.ACTION_REMOVE_PATHS);
    }
}
