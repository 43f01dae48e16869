package com.melvodor.nakamap.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * The app's navigation stack of URL-style paths. Starting a path pushes it and starts the Activity
 * that the Config maps it to; removing paths finishes the Activities started for them through
 * their PathRouterEventReceiver.
 */
public class PathRouter {

    public interface Config {
        void updateClassForPath();

        Class<? extends Activity> getClassForPath(String path);
    }

    public static final String ACTIVITY_ONCREATE = "com.melvodor.nakamap.components.PathRouter.ACTIVITY_ONCREATE";
    static final String ACTION_REMOVE_PATHS = "com.melvodor.nakamap.components.PathRouter.REMOVE_PATHS";
    static final String EXTRA_ID = "path_router_id";
    static final String EXTRA_REMOVED_IDS = "path_router_removed_ids";
    private static final String STATE_PATHS = "path_router_paths";
    private static final String STATE_IDS = "path_router_ids";

    private static Context sContext;
    private static Config sConfig;
    /**
     * The stack, and beside it the id of the Activity started for each path.
     */
    private static final ArrayList<String> sPaths = new ArrayList<>();
    private static final ArrayList<Long> sIds = new ArrayList<>();
    private static long sNextId = 1;

    public static void init(Context context, Config config) {
        sContext = context.getApplicationContext();
        sConfig = config;
        sConfig.updateClassForPath();
    }

    public static void startPath(String path) {
        startPath(path, 0);
    }

    public static void startPath(String path, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        startPath(bundle, flags);
    }

    public static void startPath(Bundle bundle) {
        startPath(bundle, 0);
    }

    /**
     * The Activity gets the bundle as its extras, plus the id of its place in the stack. With
     * FLAG_ACTIVITY_CLEAR_TOP it is told to drop its saved state ("clear_instance_state").
     */
    public static synchronized void startPath(Bundle bundle, int flags) {
        String path = bundle.getString("path");
        Class<? extends Activity> activityClass = sConfig.getClassForPath(path);
        if (activityClass == null) {
            return;
        }
        final long id = sNextId++;
        sPaths.add(path);
        sIds.add(id);
        Intent intent = new Intent(sContext, activityClass);
        intent.putExtras(bundle);
        intent.putExtra(EXTRA_ID, id);
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            intent.putExtra("clear_instance_state", true);
        }
        intent.addFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
        sContext.startActivity(intent);
    }

    /**
     * Removes every path and finishes the Activities started for them.
     */
    public static synchronized void removeAllThePaths() {
        removeFrom(0);
    }

    public static synchronized void removeAllPathsAndStartRoot(Bundle bundle) {
        removeAllThePaths();
        bundle.putString("path", "/");
        startPath(bundle);
    }

    /**
     * Keeps the last occurrence of the path and removes everything above it.
     */
    public static synchronized void removePathsGreaterThan(String path) {
        int index = sPaths.lastIndexOf(path);
        if (index >= 0) {
            removeFrom(index + 1);
        }
    }

    /**
     * Removes the last occurrence of the path and everything above it.
     */
    public static synchronized void removePathsGreaterThanOrEqualTo(String path) {
        int index = sPaths.lastIndexOf(path);
        if (index >= 0) {
            removeFrom(index);
        }
    }

    /**
     * Forgets the stack without finishing any Activity.
     */
    public static synchronized void clearPath() {
        sPaths.clear();
        sIds.clear();
    }

    public static synchronized boolean hasPath(String path) {
        return sPaths.contains(path);
    }

    public static synchronized boolean hasActivePaths() {
        return !sPaths.isEmpty();
    }

    public static synchronized String getLastPath() {
        return sPaths.isEmpty() ? null : sPaths.get(sPaths.size() - 1);
    }

    public static synchronized void saveInstanceState(Bundle outState) {
        outState.putStringArrayList(STATE_PATHS, new ArrayList<>(sPaths));
        final long[] ids = new long[sIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = sIds.get(i);
        }
        outState.putLongArray(STATE_IDS, ids);
    }

    /**
     * After the process was killed the stack is empty: it comes back from the saved state of the
     * first Activity that is recreated.
     */
    static synchronized void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null || !sPaths.isEmpty()) {
            return;
        }
        final ArrayList<String> paths = savedInstanceState.getStringArrayList(STATE_PATHS);
        final long[] ids = savedInstanceState.getLongArray(STATE_IDS);
        if (paths == null || ids == null) {
            return;
        }
        sPaths.addAll(paths);
        for (long id : ids) {
            sIds.add(id);
            sNextId = Math.max(sNextId, id + 1);
        }
    }

    /**
     * An Activity started for a path finished by itself (back): its path leaves the stack.
     */
    static synchronized void onActivityFinished(long id) {
        final int index = sIds.indexOf(id);
        if (index >= 0) {
            sPaths.remove(index);
            sIds.remove(index);
        }
    }

    private static void removeFrom(int index) {
        if (index >= sPaths.size()) {
            return;
        }
        final long[] removedIds = new long[sIds.size() - index];
        for (int i = 0; i < removedIds.length; i++) {
            removedIds[i] = sIds.get(index + i);
        }
        sPaths.subList(index, sPaths.size()).clear();
        sIds.subList(index, sIds.size()).clear();
        Intent intent = new Intent(ACTION_REMOVE_PATHS);
        intent.putExtra(EXTRA_REMOVED_IDS, removedIds);
        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
    }
}
