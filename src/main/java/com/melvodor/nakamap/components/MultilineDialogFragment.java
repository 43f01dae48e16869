package com.melvodor.nakamap.components;

import android.widget.AdapterView;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the list dialogs: a tap on a row goes to the host (the target fragment, or else the
 * activity) with the dialog's tag.
 */
public abstract class MultilineDialogFragment extends DialogFragment {

    public interface OnMultilineDialogItemClickListener {
        void onMultilineItemClick(AdapterView<?> parent, int position, String tag);
    }

    /** The target fragment, or else the activity. */
    protected Object getListenerHost() {
        return getTargetFragment() != null ? getTargetFragment() : getActivity();
    }

    protected void onItemClick(AdapterView<?> parent, int position) {
        if (getListenerHost() instanceof OnMultilineDialogItemClickListener) {
            ((OnMultilineDialogItemClickListener) getListenerHost()).onMultilineItemClick(parent, position, getTag());
        }
    }
}
