package com.melvodor.libnakamap.type;

import com.melvodor.libnakamap.value.UserValue;

/** A user's premium level, as the server's premium_rank gives it (0: none). */
public enum PremiumRank {
    NONE(0),
    GOLD(1);

    public final int value;

    PremiumRank(int value) {
        this.value = value;
    }

    public static boolean isPremium(UserValue user) {
        return user != null && user.getPremiumRank() > NONE.value;
    }
}
