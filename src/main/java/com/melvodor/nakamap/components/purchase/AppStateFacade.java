package com.melvodor.nakamap.components.purchase;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.type.PremiumRank;

/**
 * Features that depend on the current user's premium state: premium users see no ads and may
 * search private groups and filter other members' chats; the others are led to premium.
 */
public final class AppStateFacade {

    private AppStateFacade() {
    }

    private static boolean isPremium() {
        return PremiumRank.isPremium(AccountDatastore.getCurrentUser());
    }

    public static boolean isAllowAd() {
        return !isPremium();
    }

    /** The search box shows for everyone; a search it does not allow leads to premium. */
    public static boolean isShowSearchBox() {
        return true;
    }

    public static boolean isAllowPrivateSearch() {
        return isPremium();
    }

    public static boolean isAllowFilterOthersChat() {
        return isPremium();
    }

    /** Whether the "go premium" lead shows at a place (0: under a chat list). */
    public static boolean isShowLeadPremium(int place) {
        return !isPremium();
    }
}
