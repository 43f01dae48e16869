package com.melvodor.nakamap.components;

import android.widget.AdapterView;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog listing rows; a tapped row goes to the host (the target fragment, else the activity).
 */
public class MultilineDialogFragment extends DialogFragment {

    public interface OnMultilineDialogItemClickListener {
        void onMultilineItemClick(AdapterView<?> parent, int position, String tag);
    }

    /**
     * The target fragment when it listens, else the activity when it does; null otherwise.
     */
    protected <T> T getHost(Class<T> listenerType) {
        if (listenerType.isInstance(getTargetFragment())) {
            return listenerType.cast(getTargetFragment());
        }
        if (listenerType.isInstance(getActivity())) {
            return listenerType.cast(getActivity());
        }
        return null;
    }

    protected void onItemClick(AdapterView<?> parent, int position) {
        final OnMultilineDialogItemClickListener listener = getHost(OnMultilineDialogItemClickListener.class);
        if (listener != null) {
            listener.onMultilineItemClick(parent, position, getTag());
        }
    }
}
