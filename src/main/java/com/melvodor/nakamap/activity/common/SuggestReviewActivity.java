/*
 * Runs a rating flow. On each resume, if SuggestReviewManager says the conditions hold, the
 * satisfaction dialog shows. The chosen rating picks a review dialog or a contact dialog, and that
 * dialog's answer opens the store page or the contact web page, followed by a thanks dialog. Each
 * step logs an event through the manager, and each final choice, including putting it off, is
 * saved with ReviewPrefManager as the user's review state. Subclasses inherit this flow together
 * with the three dialog listeners it implements.
 */
package com.melvodor.nakamap.activity.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.melvodor.libnakamap.net.LobiUrlFactory;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.review.AskSatisfactionDialogFragment;
import com.melvodor.nakamap.components.review.SuggestReviewDialogFragment;
import com.melvodor.nakamap.components.review.SuggestReviewManager;
import com.melvodor.nakamap.components.review.ThanksReviewDialogFragment;
import com.melvodor.nakamap.pref.ReviewPrefManager;

/**
 * A screen that asks a heavy user, after something went well, how they like the app: a good
 * rating leads to the store's review page, a poor one to the contact page.
 */
public abstract class SuggestReviewActivity extends PathRoutedActivity implements
        AskSatisfactionDialogFragment.AskSatisfactionDialogFragmentListener,
        SuggestReviewDialogFragment.SuggestReviewDialogFragmentListener,
        ThanksReviewDialogFragment.ThanksReviewDialogFragmentListener {

    /**
     * From this rating on, the user is asked for a review; below it, for their comments.
     */
    private static final int GOOD_RATE = 4;
    /**
     * The type goes from the rating handler into the review and thanks dialogs and comes back to
     * the click handlers as their action.
     */
    private static final int TYPE_REVIEW = 1;
    private static final int TYPE_CONTACT = 2;

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, so the dialog can appear each time the screen returns
        // while the conditions hold.
        if (getReviewManager().checkDialogShowCondition()) {
            AskSatisfactionDialogFragment.getInstance()
                    .show(getSupportFragmentManager(), AskSatisfactionDialogFragment.FRAGMENT_TAG);
        }
    }

    @Override
    public void onClickRateButton(int rate) {
        // The rating is logged as a string, so 3 is logged as "3".
        getReviewManager().sendEventLog(SuggestReviewManager.EVENT_KEY_ATTEMPT, String.valueOf(rate));
        // A rating of 4 or more gives TYPE_REVIEW; 3 or less gives TYPE_CONTACT.
        SuggestReviewDialogFragment.getInstance(rate, rate >= GOOD_RATE ? TYPE_REVIEW : TYPE_CONTACT)
                .show(getSupportFragmentManager(), SuggestReviewDialogFragment.FRAGMENT_TAG);
    }

    @Override
    public void onClickRateLaterButton() {
        getReviewManager().sendEventLog(SuggestReviewManager.EVENT_KEY_ATTEMPT, SuggestReviewManager.EVENT_VALUE_REMINDER);
        // Putting off the rating is saved the same way as putting off the review: as
        // REVIEW_ACTION_LATER.
        saveReviewAction(SuggestReviewManager.REVIEW_ACTION_LATER);
    }

    @Override
    public void onClickReviewButton(int action) {
        // Any action other than TYPE_CONTACT is treated as a review.
        if (action == TYPE_CONTACT) {
            getReviewManager().sendEventLog(SuggestReviewManager.EVENT_KEY_CONTACT, SuggestReviewManager.EVENT_VALUE_OK);
            saveReviewAction(SuggestReviewManager.REVIEW_ACTION_CONTACT);
            BaseWebViewActivity.startBaseWebView(LobiUrlFactory.createWebUri("/contact/help"),
                    getString(R.string.lobi_suggest_contact_ok), "Contact", false);
        } else {
            getReviewManager().sendEventLog(SuggestReviewManager.EVENT_KEY_RATE, SuggestReviewManager.EVENT_VALUE_OK);
            saveReviewAction(SuggestReviewManager.REVIEW_ACTION_REVIEW);
            try {
                // Opens the store page for this app's package name; the market scheme needs a
                // store app to answer it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException ignore) {
                // No store app: the thanks dialog still shows.
            }
        }
        // The thanks dialog shows after either answer and receives the same action.
        ThanksReviewDialogFragment.getInstance(action)
                .show(getSupportFragmentManager(), ThanksReviewDialogFragment.FRAGMENT_TAG);
    }

    @Override
    public void onClickReviewLaterButton(int action) {
        // The event key follows the dialog's type, while the value is always the reminder one.
        getReviewManager().sendEventLog(action == TYPE_CONTACT
                ? SuggestReviewManager.EVENT_KEY_CONTACT : SuggestReviewManager.EVENT_KEY_RATE, SuggestReviewManager.EVENT_VALUE_REMINDER);
        saveReviewAction(SuggestReviewManager.REVIEW_ACTION_LATER);
    }

    @Override
    public void onCloseThanksDialog(int action) {
    }

    private void saveReviewAction(@SuggestReviewManager.ReviewState int action) {
        ReviewPrefManager.setUserReviewState(this, new SuggestReviewManager.UserReviewState(action));
    }

    private SuggestReviewManager getReviewManager() {
        // The manager is taken for the application context, not for this activity.
        return SuggestReviewManager.getInstance(getApplicationContext());
    }
}
