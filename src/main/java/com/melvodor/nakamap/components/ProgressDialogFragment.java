/*
 * Shows a progress dialog as a dialog fragment created through the shared BaseBuilder and shown
 * with the class's simple name as its tag. onCreateDialog reads the message and the cancelable
 * flag from the fragment's arguments, so both survive recreation.
 */
package com.melvodor.nakamap.components;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.melvodor.nakamap.R;

/**
 * A loading spinner kept as a fragment, so it survives recreation.
 */
public class ProgressDialogFragment extends BaseDialogFragment {
    private static final String TAG = ProgressDialogFragment.class.getSimpleName();

    public static Builder build(final FragmentActivity activity) {
        return new Builder(activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        // Without a message argument the generic loading text is shown.
        final CharSequence message = args.getCharSequence("ARG_MESSAGE");
        dialog.setMessage(message != null ? message : getString(R.string.lobi_loading_loading));
        // A missing flag counts as true, so the dialog can be cancelled unless told otherwise.
        setCancelable(args.getBoolean("ARG_IS_CANCELABLE", true));
        return dialog;
    }

    public static class Builder extends BaseBuilder<Builder> {
        private Builder(final FragmentActivity activity) {
            super(activity);
            // Hands the generic base builder this concrete instance as mMe.
            mMe = this;
        }

        public ProgressDialogFragment show() {
            // The tag names this fragment in the fragment manager.
            return (ProgressDialogFragment) show(TAG);
        }

        @Override
        protected BaseDialogFragment createFragment() {
            return new ProgressDialogFragment();
        }
    }
}
