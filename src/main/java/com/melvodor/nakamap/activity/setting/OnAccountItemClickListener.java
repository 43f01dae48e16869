package com.melvodor.nakamap.activity.setting;

import com.melvodor.libnakamap.value.UserValue;

/**
 * The choices of the account sheet, handed to its target fragment.
 */
public interface OnAccountItemClickListener {
    void onLoggedInAccountClick(UserValue account, UserValue current);

    void onLoginOtherAccountClick();
}
