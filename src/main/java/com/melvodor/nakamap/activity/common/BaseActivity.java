package com.melvodor.nakamap.activity.common;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melvodor.libnakamap.utils.DebugAssert;

/**
 * Base of the app's screens: sets the action bar up once the screen's own onCreate has run (and
 * has set its content and any toolbar).
 */
public abstract class BaseActivity extends AppCompatActivity {

    private boolean mIsPaused = false;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
    }

    @Override
    protected void onPause() {
        mIsPaused = true;
        super.onPause();
    }

    /**
     * True between onPause and the next onResume.
     */
    public boolean isPaused() {
        return mIsPaused;
    }

    /**
     * Subclasses set up their action bar here (up button, title).
     */
    protected void initActionBar() {
    }

    /**
     * Makes the screen's own toolbar its action bar, with the up button.
     */
    public void initToolBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBarWithAssertNotNull().setDisplayHomeAsUpEnabled(true);
    }

    public void setActionBarTitle(String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setActionBarTitle(@StringRes int titleId) {
        setActionBarTitle(getString(titleId));
    }

    @NonNull
    public ActionBar getSupportActionBarWithAssertNotNull() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            DebugAssert.fail("This activity has no action bar.");
        }
        return actionBar;
    }

    /**
     * The options menu is built again (its items' states follow the screen's).
     */
    public void refreshOptionsMenu() {
        supportInvalidateOptionsMenu();
    }
}
