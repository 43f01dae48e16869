/*
 * Inflates the account header layout into itself and fills the icon and name from a user value.
 * The caller handles the switch button's clicks through setOnSwitchAccountClickListener.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;

/** Header of the Others tab: the current account's icon and name, and a switch-account button. */
public class UserAccountView extends LinearLayout {

    public UserAccountView(Context context) {
        super(context);
        inflate(context, R.layout.lobi_user_account_view, this);
    }

    public void setOnSwitchAccountClickListener(View.OnClickListener listener) {
        findViewById(R.id.lobi_user_account_view_switch).setOnClickListener(listener);
    }

    public void updateAccount(UserValue user) {
        // A null user leaves the icon and name as they were.
        if (user == null) {
            return;
        }
        ((ImageLoaderView) findViewById(R.id.lobi_user_account_view_icon)).loadImage(user.getIcon());
        ((TextView) findViewById(R.id.lobi_user_account_view_name)).setText(user.getName());
    }
}
