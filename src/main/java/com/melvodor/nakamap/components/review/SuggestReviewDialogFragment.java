/*
 * Shows the follow-up dialog after a rating, inviting the user either to write a review or, for
 * type 2, to get in contact, with the given rating drawn as lit stars. getInstance stores rate and
 * type in the arguments, and onCreateDialog reads them to pick the texts and stars. onClick passes
 * the same type back through SuggestReviewDialogFragmentListener, so the activity knows which
 * variant was answered. Both buttons dismiss the dialog first, and if the activity does not
 * implement the listener, nothing is reported.
 */
package com.melvodor.nakamap.components.review;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melvodor.nakamap.R;

public class SuggestReviewDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = SuggestReviewDialogFragment.class.getSimpleName();
    private static final String ARG_RATE = "ARG_RATE";
    private static final String ARG_TYPE = "ARG_TYPE";

    /**
     * The arguments are kept in a Bundle so they survive the fragment being recreated.
     */
    public static SuggestReviewDialogFragment getInstance(int rate, int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_RATE, rate);
        args.putInt(ARG_TYPE, type);
        SuggestReviewDialogFragment fragment = new SuggestReviewDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lobi_suggest_review_dialog);
        dialog.findViewById(R.id.okButton).setOnClickListener(this);
        dialog.findViewById(R.id.laterButton).setOnClickListener(this);

        // Ext Action: type 2 shows the contact variant
        int type = this.getArguments().getInt(ARG_TYPE, 1);
        if (type == 2) {
            ((TextView) dialog.findViewById(R.id.titleText)).setText(R.string.lobi_suggest_contact_title);
            ((TextView) dialog.findViewById(R.id.messageText)).setText(R.string.lobi_suggest_contact_message);

            // The contact variant only swaps which label the OK button shows; the button id stays
            // okButton, so a tap still goes to onClickReviewButton, with type 2.
            dialog.findViewById(R.id.reviewButtonText).setVisibility(View.GONE);
            dialog.findViewById(R.id.contactButtonText).setVisibility(View.VISIBLE);
            ((Button) dialog.findViewById(R.id.laterButton)).setText(R.string.lobi_suggest_review_later);
        }

        // A missing rate defaults to 0, which leaves all stars as the layout draws them.
        int rate = this.getArguments().getInt(ARG_RATE, 0);
        int[] rateImageViews = new int[]{R.id.rateOneImage, R.id.rateTweImage, R.id.rateThreeImage, R.id.rateFourImage, R.id.rateFiveImage};
        // Lights the first rate stars in order: rate 3 turns on stars one to three and leaves four
        // and five as in the layout.
        for (int i = 0; i < rate; i++) {
            ((ImageView) dialog.findViewById(rateImageViews[i])).setImageResource(R.drawable.lobi_star_on);
        }

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        this.dismiss();

        SuggestReviewDialogFragmentListener listener = this.getListener();
        if (listener != null) {
            // The type defaults to 1 here as in onCreateDialog, so both read the same value.
            int actionType = getArguments().getInt(ARG_TYPE, 1);
            switch (v.getId()) {
                case R.id.okButton:
                    listener.onClickReviewButton(actionType);
                    break;
                case R.id.laterButton:
                    listener.onClickReviewLaterButton(actionType);
                    break;
            }
        }
    }

    private SuggestReviewDialogFragmentListener getListener() {
        FragmentActivity activity = this.getActivity();
        if (activity instanceof SuggestReviewDialogFragmentListener) {
            return (SuggestReviewDialogFragmentListener) activity;
        }
        return null;
    }

    public interface SuggestReviewDialogFragmentListener {
        void onClickReviewButton(int action);

        void onClickReviewLaterButton(int action);
    }
}
