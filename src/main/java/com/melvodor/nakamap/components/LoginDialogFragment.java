/*
 * Dialog for picking a sign-in or sign-up method, created through Builder. Builder stores the
 * dialog type in the arguments and, optionally, a target fragment. onCreateDialog reads the type
 * back to pick the title and each button's type. A tap goes to the target fragment, or else the
 * activity: if that host implements OnClickListener it gets the dialog, the fragment tag and the
 * button type; otherwise the dialog closes. After a handled tap the dialog stays open, so the
 * listener decides when to dismiss it.
 */
package com.melvodor.nakamap.components;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melvodor.nakamap.R;

/**
 * Lets the user pick how to sign in or sign up (Twitter, Facebook, mail). The choice goes to the
 * target fragment, or else the activity, as an {@link OnClickListener}; the listener closes the
 * dialog.
 */
public class LoginDialogFragment extends DialogFragment {

    /**
     * Builder.show uses this as the fragment tag, so it is also the tag handed to the listener.
     */
    public static final String TAG = LoginDialogFragment.class.getSimpleName();
    private static final String ARG_TYPE = "ARG_TYPE";

    public enum DialogType {
        DIALOG_TYPE_SIGN_IN,
        DIALOG_TYPE_SIGN_UP
    }

    public enum ButtonType {
        BUTTON_TYPE_SIGN_UP_TWITTER,
        BUTTON_TYPE_SIGN_UP_FACEBOOK,
        BUTTON_TYPE_SIGN_UP_MAIL,
        BUTTON_TYPE_SIGN_IN_TWITTER,
        BUTTON_TYPE_SIGN_IN_FACEBOOK,
        BUTTON_TYPE_SIGN_IN_MAIL
    }

    public interface OnClickListener {
        void onClick(Dialog dialog, String tag, ButtonType buttonType);
    }

    public static class Builder {
        /**
         * The dialog is for sign-in unless setType says otherwise.
         */
        private DialogType mType = DialogType.DIALOG_TYPE_SIGN_IN;
        private Fragment mTargetFragment;
        private int mRequestCode;

        public Builder setType(DialogType type) {
            mType = type;
            return this;
        }

        public Builder setTargetFragment(Fragment fragment, int requestCode) {
            mTargetFragment = fragment;
            mRequestCode = requestCode;
            return this;
        }

        public LoginDialogFragment show(FragmentManager manager) {
            final LoginDialogFragment fragment = new LoginDialogFragment();
            final Bundle args = new Bundle();
            // Keeping the type in the arguments rather than a field lets it survive when the
            // system recreates the fragment.
            args.putSerializable(ARG_TYPE, mType);
            fragment.setArguments(args);
            if (mTargetFragment != null) {
                // Without a target fragment, the activity becomes the listener host.
                fragment.setTargetFragment(mTargetFragment, mRequestCode);
            }
            fragment.show(manager, TAG);
            return fragment;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Enum constants keep their identity through serialization, so == works on the restored
        // value; a missing value gives the sign-in dialog.
        final boolean signUp = requireArguments().getSerializable(ARG_TYPE) == DialogType.DIALOG_TYPE_SIGN_UP;
        final Dialog dialog = new Dialog(requireActivity());
        // Window features must be requested before content is added, so this precedes
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lobi_login_dialog);
        ((TextView) dialog.findViewById(R.id.lobi_login_dialog_title)).setText(signUp ? R.string.lobi_login_dialog_sign_up : R.string.lobi_login_dialog_sign_in);
        setButton(dialog, R.id.lobi_login_dialog_twitter, signUp ? ButtonType.BUTTON_TYPE_SIGN_UP_TWITTER : ButtonType.BUTTON_TYPE_SIGN_IN_TWITTER);
        setButton(dialog, R.id.lobi_login_dialog_facebook, signUp ? ButtonType.BUTTON_TYPE_SIGN_UP_FACEBOOK : ButtonType.BUTTON_TYPE_SIGN_IN_FACEBOOK);
        setButton(dialog, R.id.lobi_login_dialog_mail, signUp ? ButtonType.BUTTON_TYPE_SIGN_UP_MAIL : ButtonType.BUTTON_TYPE_SIGN_IN_MAIL);
        return dialog;
    }

    private void setButton(final Dialog dialog, int id, final ButtonType type) {
        dialog.findViewById(id).setOnClickListener((View v) -> {
            // The host is looked up at tap time, so it is the current target fragment or activity,
            // not whichever one existed when the dialog was built.
            final Object target = getTargetFragment() != null ? getTargetFragment() : getActivity();
            if (target instanceof OnClickListener) {
                ((OnClickListener) target).onClick(dialog, getTag(), type);
            } else {
                // When no host listens, a tap just closes the dialog.
                dismiss();
            }
        });
    }
}
