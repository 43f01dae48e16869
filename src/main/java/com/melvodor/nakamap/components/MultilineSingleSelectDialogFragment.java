package com.melvodor.nakamap.components;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.apache.commons.lang3.tuple.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of labels of which one is checked. Without a positive button a tap is the choice and
 * closes the dialog; with one, taps go to the host (which checks the row) and the button hands
 * over the checked row.
 */
public class MultilineSingleSelectDialogFragment extends MultilineDialogFragment {
    private static final String ARG_ITEMS = "items";
    private static final String ARG_TITLE = "title";
    private static final String ARG_POSITIVE = "positive";

    public interface OnMultilineDialogButtonClickListener {
        void onMultilineDialogButtonClick(int index, String tag);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final List<Pair<String, Boolean>> items = new ArrayList<>((ArrayList<Pair<String, Boolean>>) args.getSerializable(ARG_ITEMS));
        final CustomDialog.MultiLineWithCheckboxAdapter adapter = new CustomDialog.MultiLineWithCheckboxAdapter(requireContext(), items);
        final String positive = args.getString(ARG_POSITIVE);

        final ListView listView = new ListView(requireContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            onItemClick(parent, position);
            if (positive == null) {
                dismiss();
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setView(listView);
        if (positive != null) {
            builder.setPositiveButton(positive, (dialog, which) -> {
                final OnMultilineDialogButtonClickListener listener = getHost(OnMultilineDialogButtonClickListener.class);
                if (listener == null) {
                    return;
                }
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getRight()) {
                        listener.onMultilineDialogButtonClick(i, getTag());
                        return;
                    }
                }
            });
        }
        return builder.create();
    }

    public static class Builder {
        private final FragmentActivity mActivity;
        private final Fragment mTargetFragment;
        private final Bundle mArgs = new Bundle();

        public Builder(FragmentActivity activity, List<Pair<String, Boolean>> items) {
            this(activity, null, items);
        }

        public Builder(Fragment fragment, List<Pair<String, Boolean>> items) {
            this(fragment.requireActivity(), fragment, items);
        }

        private Builder(FragmentActivity activity, Fragment targetFragment, List<Pair<String, Boolean>> items) {
            mActivity = activity;
            mTargetFragment = targetFragment;
            mArgs.putSerializable(ARG_ITEMS, new ArrayList<>(items));
        }

        public Builder setTitle(@StringRes int title) {
            return setTitle(mActivity.getString(title));
        }

        public Builder setTitle(String title) {
            mArgs.putString(ARG_TITLE, title);
            return this;
        }

        public Builder setPositiveButton(String label) {
            mArgs.putString(ARG_POSITIVE, label);
            return this;
        }

        /** Rows may wrap over several lines: the rows of this list always do. */
        public Builder setIsMultiLines(boolean isMultiLines) {
            return this;
        }

        public void show(String tag) {
            final MultilineSingleSelectDialogFragment fragment = new MultilineSingleSelectDialogFragment();
            fragment.setArguments(mArgs);
            if (mTargetFragment != null) {
                fragment.setTargetFragment(mTargetFragment, 0);
            }
            fragment.show(getFragmentManager(), tag);
        }

        /** Shows nothing while a dialog with the same tag is up. */
        public void showOnce(String tag) {
            if (getFragmentManager().findFragmentByTag(tag) == null) {
                show(tag);
            }
        }

        private FragmentManager getFragmentManager() {
            return mTargetFragment != null ? mTargetFragment.getParentFragmentManager() : mActivity.getSupportFragmentManager();
        }
    }
}
