package com.melvodor.nakamap.components;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.melvodor.nakamap.fragments.BaseFragment;

/**
 * Base of the app's dialogs. Its builder packs title, message and cancelable flag into the
 * arguments and shows the dialog in the activity's fragment manager, or in the child fragment
 * manager of a fragment so that the fragment gets the callbacks.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * 0 is never a resource id, so it stands for "no text".
     */
    public static final int DEFAULT_RESOURCE_ID = 0;

    public abstract static class BaseBuilder<T> {
        protected T mMe;
        protected final Context mAppContext;
        private final FragmentManager mFragmentManager;
        private String mTitle;
        private CharSequence mMessage;
        private boolean mCancelable = true;
        private boolean mDisabledRestore;

        public BaseBuilder(final FragmentActivity activity) {
            mAppContext = activity.getApplicationContext();
            mFragmentManager = activity.getSupportFragmentManager();
        }

        public BaseBuilder(final BaseFragment fragment) {
            mAppContext = fragment.requireContext().getApplicationContext();
            mFragmentManager = fragment.getChildFragmentManager();
        }

        /**
         * Only a FragmentActivity can show the dialog.
         */
        public BaseBuilder(final Context context) {
            this((FragmentActivity) context);
        }

        public T setTitle(@StringRes final int titleId) {
            return setTitle(mAppContext.getString(titleId));
        }

        public T setTitle(final String title) {
            mTitle = title;
            return mMe;
        }

        public T setMessage(@StringRes final int messageId) {
            return setMessage(mAppContext.getString(messageId));
        }

        public T setMessage(final String message) {
            return setMessage((CharSequence) message);
        }

        public T setMessage(final CharSequence message) {
            mMessage = message;
            return mMe;
        }

        public T setCancelable(final boolean cancelable) {
            mCancelable = cancelable;
            return mMe;
        }

        protected Bundle makeBundle() {
            final Bundle args = new Bundle();
            args.putString("ARG_TITLE", mTitle);
            args.putCharSequence("ARG_MESSAGE", mMessage);
            args.putBoolean("ARG_IS_CANCELABLE", mCancelable);
            args.putBoolean("ARG_DISABLED_RESTORE_SETTING", mDisabledRestore);
            return args;
        }

        protected abstract BaseDialogFragment createFragment();

        public BaseDialogFragment show(final String tag) {
            final BaseDialogFragment fragment = createFragment();
            fragment.setArguments(makeBundle());
            fragment.show(mFragmentManager, tag);
            return fragment;
        }

        /**
         * Shows nothing while a dialog with the tag is there. A dialog shown this way may hold
         * listeners that can't be restored, so it is dropped instead of restored after
         * recreation.
         */
        public void showOnce(final String tag) {
            if (mFragmentManager.findFragmentByTag(tag) != null) {
                return;
            }
            mDisabledRestore = true;
            show(tag);
        }
    }
}
