/*
 * Shows a title-less menu dialog whose title, its visible rows and the remove row's label all come
 * from arguments set in newInstance, so they survive recreation. Each row dismisses the dialog and
 * passes its view id and the picture key to the host activity when it implements the listener;
 * otherwise a tap only dismisses. Callers show the returned fragment themselves.
 */
package com.melvodor.nakamap.components;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.melvodor.nakamap.R;

/**
 * Picture menu: take a photo, pick one from the gallery, or (when asked) remove the current one.
 * The choice goes to the host activity, a {@link SelectPictureMenuDialogListener}, with the menu id
 * and the picture key it was opened for.
 */
public class SelectPictureMenuDialog extends DialogFragment {

    private static final String ARG_PICTURE_KEY = "ARG_PICTURE_KEY";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_HIDE_TAKE_PHOTO = "ARG_HIDE_TAKE_PHOTO";
    private static final String ARG_SHOW_DETACH = "ARG_SHOW_DETACH";
    private static final String ARG_DETACH_LABEL = "ARG_DETACH_LABEL";

    public interface SelectPictureMenuDialogListener {
        void onSelectAction(int menuId, String pictureKey);
    }

    /**
     * The title is set without a check, so it must be a real string resource; a detachLabel of 0
     * keeps the layout's own text for the remove row.
     */
    public static SelectPictureMenuDialog newInstance(String pictureKey, @StringRes int title, boolean hideTakePhoto,
                                                      boolean showDetach, @StringRes int detachLabel) {
        final Bundle args = new Bundle();
        args.putString(ARG_PICTURE_KEY, pictureKey);
        args.putInt(ARG_TITLE, title);
        args.putBoolean(ARG_HIDE_TAKE_PHOTO, hideTakePhoto);
        args.putBoolean(ARG_SHOW_DETACH, showDetach);
        args.putInt(ARG_DETACH_LABEL, detachLabel);
        final SelectPictureMenuDialog dialog = new SelectPictureMenuDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * False before the dialog exists and after it is gone.
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lobi_select_picture_menu_dialog);
        ((TextView) dialog.findViewById(R.id.lobi_select_picture_menu_title)).setText(args.getInt(ARG_TITLE));
        setMenu(dialog, R.id.lobi_select_picture_menu_take_photo, !args.getBoolean(ARG_HIDE_TAKE_PHOTO));
        // Picking from the gallery is offered in every case.
        setMenu(dialog, R.id.lobi_select_picture_menu_select_photo, true);
        setMenu(dialog, R.id.lobi_select_picture_menu_detach_photo, args.getBoolean(ARG_SHOW_DETACH));
        // 0 means no custom label was given.
        if (args.getInt(ARG_DETACH_LABEL) != 0) {
            ((TextView) dialog.findViewById(R.id.lobi_select_picture_menu_detach_photo)).setText(args.getInt(ARG_DETACH_LABEL));
        }
        return dialog;
    }

    /**
     * The menuId passed to the listener is this view id, such as
     * lobi_select_picture_menu_take_photo, so the host compares against those ids.
     */
    private void setMenu(Dialog dialog, final int menuId, boolean visible) {
        final View menu = dialog.findViewById(menuId);
        menu.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Hidden rows get a listener too, but a row set to GONE cannot be tapped.
        menu.setOnClickListener(v -> {
            dismiss();
            // The activity is looked up when the row is tapped rather than stored, so an activity
            // recreated after a rotation still gets the result.
            if (getActivity() instanceof SelectPictureMenuDialogListener) {
                ((SelectPictureMenuDialogListener) getActivity()).onSelectAction(menuId, requireArguments().getString(ARG_PICTURE_KEY));
            }
        });
    }
}
