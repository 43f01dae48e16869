/*
 * Shows a title-less dialog with a perk image loaded from a URL, a close button and a button that
 * opens the reservation list. The static helper stores the URL in the fragment's arguments, so it
 * is still there when the dialog is rebuilt after recreation, and onCreateDialog reads it back
 * from them.
 */
package com.melvodor.nakamap.components;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.benefit.AdPreOrderActivity;

/** After a reservation: shows the perk the user gets and asks them to look at more reservations. */
public class PromoteReservationDialogFragment extends DialogFragment {

    private static final String TAG = PromoteReservationDialogFragment.class.getSimpleName();
    private static final String ARG_PERK_IMAGE_URL = "ARG_PERK_IMAGE_URL";

    public static void showPromoteReservationDialog(FragmentActivity activity, String perkImageUrl) {
        final Bundle args = new Bundle();
        args.putString(ARG_PERK_IMAGE_URL, perkImageUrl);
        final PromoteReservationDialogFragment fragment = new PromoteReservationDialogFragment();
        fragment.setArguments(args);
        // Shown on the activity's support fragment manager under the class name as tag.
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(requireActivity());
        // The title feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lobi_promote_reservation_dialog);
        ((ImageLoaderView) dialog.findViewById(R.id.lobi_promote_reservation_perk_image))
                .loadImage(requireArguments().getString(ARG_PERK_IMAGE_URL));
        // Closing only dismisses; nothing else is started.
        dialog.findViewById(R.id.lobi_promote_reservation_close).setOnClickListener(v -> dismiss());
        dialog.findViewById(R.id.lobi_promote_reservation_more).setOnClickListener(v -> {
            // Dismissed first so the dialog does not remain over the screen that opens next.
            dismiss();
            // No ad id opens the list of reservations.
            AdPreOrderActivity.startAdPreOrder((Bundle) null, false);
        });
        return dialog;
    }
}
