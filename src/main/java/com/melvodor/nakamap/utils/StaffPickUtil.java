package com.melvodor.nakamap.utils;

import android.content.Context;
import android.os.Bundle;

import com.melvodor.nakamap.components.PathRouter;

/**
 * Opens a staff pick (link lobi://staffpick?type=&id=): a list of games or of groups.
 */
public class StaffPickUtil {
    public static final String EXTRA_STAFF_PICK_ID = "EXTRA_STAFF_PICK_ID";

    /**
     * type "game" or "group"; another type opens nothing.
     */
    public static void handleStaffPick(Context context, String type, String id) {
        final String path;
        switch (type) {
            case "game":
                path = "/staff_pick_game_list";
                break;
            case "group":
                path = "/staff_pick_group_list";
                break;
            default:
                return;
        }
        final Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString(EXTRA_STAFF_PICK_ID, id);
        PathRouter.startPath(bundle);
    }
}
