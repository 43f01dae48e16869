/*
 * Reuses the web view dialog for an update notes page. On dismiss it calls back the host activity
 * if that activity implements the listener. getInstance stores the URL through the parent's
 * withUrl.
 */
package com.melvodor.nakamap.components;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

/** "What's new" blog page shown after an update; the host hears when it is closed. */
public class UpdateBlogDialogFragment extends WebViewDialogFragment {

    public static final String FRAGMENT_TAG = UpdateBlogDialogFragment.class.getSimpleName();

    public interface UpdateBlogDialogFragmentListener {
        void onDismissDialog();
    }

    public static UpdateBlogDialogFragment getInstance(String url) {
        return withUrl(new UpdateBlogDialogFragment(), url);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // An activity without the listener is not told.
        if (getActivity() instanceof UpdateBlogDialogFragmentListener) {
            ((UpdateBlogDialogFragmentListener) getActivity()).onDismissDialog();
        }
    }
}
