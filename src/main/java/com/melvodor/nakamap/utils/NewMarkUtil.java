package com.melvodor.nakamap.utils;

import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.components.OtherMenuAdapter;

/**
 * The "new" marks of the root tabs and of the stamp store's tabs.
 */
public class NewMarkUtil {
    private static final String KK_CATEGORY = "NEW_MARK";
    private static final String KEY_STAMP_TAB = "STAMP_TAB";

    /**
     * SEARCH is new while the pre-order content is; OTHERS while any of its menu contents is.
     */
    public static boolean isTabNew(RootActivity.RootActivityTab tab) {
        switch (tab) {
            case SEARCH:
                return OtherMenuAdapter.OtherMenuContentType.PRE_ORDER.isContentNew();
            case OTHERS:
                for (OtherMenuAdapter.OtherMenuContentType type : OtherMenuAdapter.OtherMenuContentType.values()) {
                    if (type.isContentNew()) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * New until the user has looked at the store's tab that shows the mark.
     */
    public static boolean isStampTabNew() {
        return TransactionDatastore.getKKValue(KK_CATEGORY, KEY_STAMP_TAB, true);
    }

    public static void setIsStampTabNew(boolean isNew) {
        TransactionDatastore.setKKValue(KK_CATEGORY, KEY_STAMP_TAB, isNew);
    }
}
