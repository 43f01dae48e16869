/*
 * Asks the user to rate the app with a star bar in a non-cancelable, full-width dialog without a
 * title, and reports the choice to the hosting activity. A rating change made by the user, or a
 * tap on the later button, first dismisses the dialog and then calls the matching
 * AskSatisfactionDialogFragmentListener method. This happens only when the activity implements
 * that interface; otherwise the choice is dropped without notice.
 */
package com.melvodor.nakamap.components.review;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RatingBar;

import androidx.fragment.app.FragmentActivity;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.BaseDialogFragment;

public class AskSatisfactionDialogFragment extends BaseDialogFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    public static final String FRAGMENT_TAG = AskSatisfactionDialogFragment.class.getSimpleName();

    public static AskSatisfactionDialogFragment getInstance() {
        AskSatisfactionDialogFragment fragment = new AskSatisfactionDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Because the dialog is not cancelable, back press and outside touches cannot close it, so
        // the only exits are a rating or the later button.
        setCancelable(false);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lobi_ask_satisfaction_dialog);
        dialog.findViewById(R.id.laterButton).setOnClickListener(this);
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setOnRatingBarChangeListener(this);

        // Widening the window attributes after setContentView makes the dialog span the screen
        // width instead of wrapping its content.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        return dialog;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
        // b is true only for changes made by the user, so rating changes made from code are
        // ignored.
        if (b) {
            this.dismiss();

            AskSatisfactionDialogFragmentListener listener = this.getListener();
            if (listener != null) {
                // Rounds to the nearest star and lifts zero to one: 3.4 reports 3, while 0.4
                // rounds to 0 and then reports 1.
                int rate = Math.round(v);
                listener.onClickRateButton(rate != 0 ? rate : 1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        this.dismiss();

        AskSatisfactionDialogFragmentListener listener = this.getListener();
        if (listener != null) {
            switch (v.getId()) {
                case R.id.laterButton:
                    listener.onClickRateLaterButton();
                    break;
            }
        }
    }

    /**
     * Returns null when the hosting activity does not implement the listener, which is why every
     * caller checks before calling.
     */
    private AskSatisfactionDialogFragmentListener getListener() {
        FragmentActivity activity = this.getActivity();
        if (activity instanceof AskSatisfactionDialogFragmentListener) {
            return (AskSatisfactionDialogFragmentListener) activity;
        }
        return null;
    }

    public interface AskSatisfactionDialogFragmentListener {
        void onClickRateButton(int rate);
        void onClickRateLaterButton();
    }
}
