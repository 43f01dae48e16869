/*
 * Dialog of checkable rows built from (label, checked) pairs and configured through Builder, which
 * gathers everything into one Bundle that becomes the fragment's arguments. onCreateDialog
 * rebuilds the rows from that Bundle and puts a list, plus an optional positive button, in a
 * vertical layout inside a CustomDialog. The title area shows only if a title was given. A row tap
 * goes to the host through onItemClick and closes the dialog when there is no positive button. The
 * button closes the dialog first, then reports the index of the first checked row.
 */
package com.melvodor.nakamap.components;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.apache.commons.lang3.tuple.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Single choice from a list of checkable rows. Without a positive button a tap on a row goes to
 * the host and closes the dialog; with one, a tap goes to the host (which may move the check) and
 * the button reports the checked row.
 */
public class MultilineSingleSelectDialogFragment extends MultilineDialogFragment {

    private static final String ARG_ITEMS = "ARG_ITEMS";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_POSITIVE = "ARG_POSITIVE";
    private static final String ARG_IS_MULTI_LINES = "ARG_IS_MULTI_LINES";

    public interface OnMultilineDialogButtonClickListener {
        void onMultilineDialogButtonClick(int index, String tag);
    }

    public static class Builder {
        private final FragmentActivity mActivity;
        private final Fragment mFragment;
        private final Bundle mArgs = new Bundle();

        /**
         * With an activity host there is no target fragment, and the activity's support fragment
         * manager shows the dialog.
         */
        public Builder(FragmentActivity activity, List<Pair<String, Boolean>> items) {
            this(activity, null, items);
        }

        public Builder(Fragment fragment, List<Pair<String, Boolean>> items) {
            // With a fragment host, that fragment becomes the target and its parent fragment
            // manager shows the dialog. The fragment must be attached, or requireActivity throws.
            this(fragment.requireActivity(), fragment, items);
        }

        private Builder(FragmentActivity activity, Fragment fragment, List<Pair<String, Boolean>> items) {
            mActivity = activity;
            mFragment = fragment;
            // Copying into an ArrayList makes the list Serializable whatever list type the caller
            // passed, so it can go into the Bundle along with its pairs.
            mArgs.putSerializable(ARG_ITEMS, new ArrayList<>(items));
        }

        public Builder setTitle(String title) {
            mArgs.putString(ARG_TITLE, title);
            return this;
        }

        public Builder setTitle(@StringRes int title) {
            return setTitle(mActivity.getString(title));
        }

        public Builder setPositiveButton(String text) {
            mArgs.putString(ARG_POSITIVE, text);
            return this;
        }

        public Builder setIsMultiLines(boolean isMultiLines) {
            mArgs.putBoolean(ARG_IS_MULTI_LINES, isMultiLines);
            return this;
        }

        private FragmentManager manager() {
            // show and showOnce both use this, so showOnce searches the same manager the dialog
            // would be added to.
            return mFragment != null ? mFragment.getParentFragmentManager() : mActivity.getSupportFragmentManager();
        }

        public MultilineSingleSelectDialogFragment show(String tag) {
            final MultilineSingleSelectDialogFragment fragment = new MultilineSingleSelectDialogFragment();
            fragment.setArguments(mArgs);
            if (mFragment != null) {
                // Request code 0 is passed; the host hears back through the listener interfaces
                // rather than a result code.
                fragment.setTargetFragment(mFragment, 0);
            }
            fragment.show(manager(), tag);
            return fragment;
        }

        /** Shows the dialog unless one with this tag is already there. */
        public void showOnce(String tag) {
            // A null result means no fragment with this tag is currently in that manager.
            if (manager().findFragmentByTag(tag) == null) {
                show(tag);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        // This cast matches the ArrayList of pairs the Builder stored. The button reads the
        // checked flags back through adapter.getItems.
        final List<Pair<String, Boolean>> items = (List<Pair<String, Boolean>>) args.getSerializable(ARG_ITEMS);
        final CustomDialog.MultiLineWithCheckboxAdapter adapter = new CustomDialog.MultiLineWithCheckboxAdapter(requireContext(), items);
        final String positive = args.getString(ARG_POSITIVE);

        final LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        final ListView listView = new ListView(requireContext());
        listView.setAdapter(adapter);
        // Height 0 with weight 1 gives the list only the space left after the button, so a long
        // list cannot push the button out of the dialog.
        content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The host hears the tap first. Without a positive button the tap is the choice, so
            // the dialog closes right after.
            onItemClick(parent, position);
            if (TextUtils.isEmpty(positive)) {
                dismiss();
            }
        });
        if (!TextUtils.isEmpty(positive)) {
            final Button button = new Button(requireContext());
            button.setText(positive);
            button.setOnClickListener(v -> {
                // The dialog is dismissed before the host is called, so it is already closing when
                // the host handles the click.
                dismiss();
                if (getListenerHost() instanceof OnMultilineDialogButtonClickListener) {
                    ((OnMultilineDialogButtonClickListener) getListenerHost()).onMultilineDialogButtonClick(checkedIndex(adapter.getItems()), getTag());
                }
            });
            content.addView(button);
        }

        final CustomDialog dialog = new CustomDialog(requireActivity(), content);
        // Only a null title hides the title area; an empty string still shows it.
        if (args.getString(ARG_TITLE) != null) {
            dialog.setTitle(args.getString(ARG_TITLE));
            dialog.showTitle();
        } else {
            dialog.hideTitle();
        }
        return dialog;
    }

    /**
     * Returns the first row whose flag is TRUE, so [(A,false),(B,true),(C,true)] gives 1. A null
     * flag counts as unchecked, and no checked row gives -1.
     */
    private static int checkedIndex(List<Pair<String, Boolean>> items) {
        for (int i = 0; i < items.size(); i++) {
            if (Boolean.TRUE.equals(items.get(i).getRight())) {
                return i;
            }
        }
        return -1;
    }
}
