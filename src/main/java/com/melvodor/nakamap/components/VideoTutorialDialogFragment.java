/*
 * Shows a paged tutorial dialog whose pages are held as four parallel lists in the fragment
 * arguments; index i of each list forms page i. The Builder collects the pages and shows the
 * fragment. onCreateDialog restores the page number, wires the button and draws the page.
 * onSaveInstanceState stores the page, so a recreated dialog resumes where it was.
 */
package com.melvodor.nakamap.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melvodor.nakamap.R;

import java.util.ArrayList;

/**
 * Tutorial in pages, each a looping video with a title, a message and a button; the button of the
 * last page closes it. The host activity hears the close as a {@link DialogInterface.OnDismissListener}.
 */
public class VideoTutorialDialogFragment extends DialogFragment {

    private static final String ARG_MOVIES = "ARG_MOVIES";
    private static final String ARG_TITLES = "ARG_TITLES";
    private static final String ARG_MESSAGES = "ARG_MESSAGES";
    private static final String ARG_BUTTONS = "ARG_BUTTONS";
    private static final String STATE_PAGE = "STATE_PAGE";

    /**
     * Index of the page shown, 0 for the first; it stays below the number of pages added.
     */
    private int mPage;

    public static class Builder {
        private final FragmentActivity mActivity;
        private final ArrayList<Integer> mMovies = new ArrayList<>();
        private final ArrayList<String> mTitles = new ArrayList<>();
        private final ArrayList<String> mMessages = new ArrayList<>();
        private final ArrayList<String> mButtons = new ArrayList<>();

        public Builder(FragmentActivity activity) {
            mActivity = activity;
        }

        /**
         * Adds one page by appending to all four lists at once, which keeps them the same length
         * so one index reads every part of a page.
         */
        public Builder addTutorial(@RawRes int movie, String title, String message, String button) {
            mMovies.add(movie);
            mTitles.add(title);
            mMessages.add(message);
            mButtons.add(button);
            return this;
        }

        /**
         * The lists go into the arguments, so they survive fragment recreation along with the
         * saved page number.
         */
        public VideoTutorialDialogFragment show(String tag) {
            final Bundle args = new Bundle();
            args.putIntegerArrayList(ARG_MOVIES, mMovies);
            args.putStringArrayList(ARG_TITLES, mTitles);
            args.putStringArrayList(ARG_MESSAGES, mMessages);
            args.putStringArrayList(ARG_BUTTONS, mButtons);
            final VideoTutorialDialogFragment fragment = new VideoTutorialDialogFragment();
            fragment.setArguments(args);
            fragment.show(mActivity.getSupportFragmentManager(), tag);
            return fragment;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh dialog starts at page 0; a recreated one returns to the saved page.
        mPage = savedInstanceState != null ? savedInstanceState.getInt(STATE_PAGE) : 0;
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lobi_video_tutorial_dialog);
        dialog.findViewById(R.id.lobi_video_tutorial_button).setOnClickListener(v -> {
            // With three pages, taps on pages 0 and 1 advance, and the tap on page 2 closes the
            // dialog.
            if (mPage + 1 < requireArguments().getIntegerArrayList(ARG_MOVIES).size()) {
                mPage++;
                showPage(dialog);
            } else {
                dismiss();
            }
        });
        showPage(dialog);
        return dialog;
    }

    /**
     * Reads the entry at mPage from every list; at least one page must have been added, or the
     * first call fails on an empty list.
     */
    private void showPage(Dialog dialog) {
        final Bundle args = requireArguments();
        ((TextView) dialog.findViewById(R.id.lobi_video_tutorial_title)).setText(args.getStringArrayList(ARG_TITLES).get(mPage));
        ((TextView) dialog.findViewById(R.id.lobi_video_tutorial_message)).setText(args.getStringArrayList(ARG_MESSAGES).get(mPage));
        ((Button) dialog.findViewById(R.id.lobi_video_tutorial_button)).setText(args.getStringArrayList(ARG_BUTTONS).get(mPage));
        final VideoView video = dialog.findViewById(R.id.lobi_video_tutorial_video);
        // Set before the URI so the video loops instead of stopping at its end.
        video.setOnPreparedListener(player -> player.setLooping(true));
        // Builds an android.resource URI from the package name and the raw resource id, the form
        // VideoView uses to load app resources.
        video.setVideoURI(Uri.parse("android.resource://" + requireContext().getPackageName() + "/" + args.getIntegerArrayList(ARG_MOVIES).get(mPage)));
        video.start();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, mPage);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The activity receives the same dialog that was dismissed.
        if (getActivity() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
        }
    }
}
