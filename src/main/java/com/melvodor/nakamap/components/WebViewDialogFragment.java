/*
 * Builds a dialog with a web view that loads the URL from the fragment arguments. A progress bar
 * is driven by the base web view client, and the close button dismisses the dialog. Subclasses get
 * the same argument setup through withUrl.
 */
package com.melvodor.nakamap.components;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.melvodor.nakamap.R;

/** Shows a web page in a dialog, with a close button. */
public class WebViewDialogFragment extends DialogFragment {

    public static final String TAG = WebViewDialogFragment.class.getSimpleName();
    protected static final String ARG_URL = "ARG_URL";

    public static WebViewDialogFragment getInstance(String url) {
        return withUrl(new WebViewDialogFragment(), url);
    }

    /**
     * Generic, so a subclass factory gets its own type back with the URL stored under ARG_URL.
     */
    protected static <T extends WebViewDialogFragment> T withUrl(T fragment, String url) {
        final Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.lobi_web_view_dialog);
        final SecureWebView webView = dialog.findViewById(R.id.lobi_web_view_dialog_web_view);
        webView.setWebViewClient(new BaseWebViewClient((ProgressBar) dialog.findViewById(R.id.lobi_web_view_dialog_loading)));
        // Arguments must hold ARG_URL, so fragments are made through getInstance or withUrl rather
        // than the bare constructor.
        webView.loadUrl(requireArguments().getString(ARG_URL));
        dialog.findViewById(R.id.lobi_web_view_dialog_close).setOnClickListener(v -> dismiss());

        // Widens the dialog window to the full screen width; the height keeps its default.
        final WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        return dialog;
    }
}
