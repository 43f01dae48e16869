/*
 * Shows a closing thank-you dialog after a review or, for type 2, after a contact, and tells the
 * hosting activity when it closes. Unlike the other review dialogs it can be cancelled. Both the
 * OK button and a cancel end in onCloseDialog, which passes the type from the arguments to
 * ThanksReviewDialogFragmentListener when the activity implements it.
 */
package com.melvodor.nakamap.components.review;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melvodor.nakamap.R;

public class ThanksReviewDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = ThanksReviewDialogFragment.class.getSimpleName();
    private static final String EXT_TYPE = "EXT_TYPE";

    public static ThanksReviewDialogFragment getInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(EXT_TYPE, type);
        ThanksReviewDialogFragment fragment = new ThanksReviewDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Because the dialog is cancelable, a back press or an outside touch also closes it,
        // reaching onCancel through the listener set on the next line.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(this);
        dialog.setContentView(R.layout.lobi_thanks_review_dialog);
        dialog.findViewById(R.id.okButton).setOnClickListener(this);

        // Type 2 shows the contact variant
        int type = getArguments().getInt(EXT_TYPE, 1);
        if (type == 2) {
            ((TextView) dialog.findViewById(R.id.titleText)).setText(R.string.lobi_thanks_contact_title);
            ((TextView) dialog.findViewById(R.id.messageText)).setText(R.string.lobi_thanks_contact_message);
            ((ImageView) dialog.findViewById(R.id.thanksImageView)).setImageResource(R.drawable.lobi_thanks_contacted);
        }

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // OK dismisses the dialog itself and then reports, while a cancel is reported from
        // onCancel, so every close path goes through onCloseDialog.
        this.dismiss();
        onCloseDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onCloseDialog();
    }

    /**
     * The type defaults to 1 when missing, matching the value used to pick the dialog texts.
     */
    private void onCloseDialog() {
        ThanksReviewDialogFragmentListener listener = this.getListener();
        if (listener != null) {
            listener.onCloseThanksDialog(getArguments().getInt(EXT_TYPE, 1));
        }
    }

    private ThanksReviewDialogFragmentListener getListener() {
        FragmentActivity activity = this.getActivity();
        if (activity instanceof ThanksReviewDialogFragmentListener) {
            return (ThanksReviewDialogFragmentListener) activity;
        }
        return null;
    }

    public interface ThanksReviewDialogFragmentListener {
        void onCloseThanksDialog(int action);
    }
}
