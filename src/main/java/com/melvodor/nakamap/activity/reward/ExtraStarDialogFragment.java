/*
 * Shows a dialog with the number of extra stars and, when both a stamp and one of its items are
 * given, that item's image. startFragment packs the count and the two optional parcelables into
 * the arguments bundle and shows the fragment. onCreateDialog reads them back under the same keys,
 * so the dialog can be rebuilt from its arguments alone. The image view is made visible only when
 * both values are present; otherwise it keeps the visibility the layout gives it.
 */
package com.melvodor.nakamap.activity.reward;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.melvodor.libnakamap.value.StampValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.ImageLoaderView;

/**
 * Tells the user how many bonus stars a video brought, and shows the stamp item they unlocked when
 * one is given.
 */
public class ExtraStarDialogFragment extends DialogFragment {
    /**
     * Tag the dialog is shown under in the fragment manager.
     */
    private static final String TAG = "ExtraStarDialogFragment";
    private static final String ARGS_NUM_EXTRA_STAR = "ARGS_NUM_EXTRA_STAR";
    private static final String ARGS_STAMP = "ARGS_STAMP";
    private static final String ARGS_STAMP_ITEM = "ARGS_STAMP_ITEM";

    /**
     * stamp and item may be null. The image appears only when both are non-null, so an item passed
     * without its stamp shows the count alone.
     */
    public static void startFragment(FragmentManager fragmentManager, int numExtraStar, @Nullable StampValue stamp, @Nullable StampValue.Item item) {
        Bundle args = new Bundle();
        args.putInt(ARGS_NUM_EXTRA_STAR, numExtraStar);
        args.putParcelable(ARGS_STAMP, stamp);
        args.putParcelable(ARGS_STAMP_ITEM, item);
        ExtraStarDialogFragment fragment = new ExtraStarDialogFragment();
        fragment.setArguments(args);
        fragment.show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireArguments throws if the fragment was created without the bundle that
        // startFragment builds.
        Bundle args = requireArguments();
        // Inflated with a null parent because the AlertDialog hosts the view through setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.stamp_video_reward_extra_star_dialog, null);
        ((TextView) view.findViewById(R.id.extra_star_message)).setText(
                getString(R.string.lobi_stamp_video_reward_extra_star, args.getInt(ARGS_NUM_EXTRA_STAR)));
        StampValue stamp = args.getParcelable(ARGS_STAMP);
        StampValue.Item item = args.getParcelable(ARGS_STAMP_ITEM);
        ImageLoaderView itemImage = view.findViewById(R.id.extra_star_stamp_item);
        if (stamp != null && item != null) {
            itemImage.setVisibility(View.VISIBLE);
            itemImage.loadImage(item.getImage());
        }
        // The OK button has a null listener; AlertDialog closes itself when a button is pressed.
        return new AlertDialog.Builder(requireActivity())
                .setView(view)
                .setPositiveButton(R.string.lobi_ok, null)
                .create();
    }
}
