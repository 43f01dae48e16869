/*
 * Shows a confirmation dialog whose title, message, button labels, numeric id and payload bundle
 * all travel in the fragment arguments, and reports button clicks and dismissals back to a
 * listener. A Builder collects the settings, writes them into arguments in makeBundle and can
 * attach a listener object directly to the new fragment in createFragment. onCreateDialog reads
 * the arguments back and wires each button to a listener. That listener is the attached one if
 * present, otherwise the parent fragment or activity when it implements OnClickListener, otherwise
 * a no-op. Dismissals go to the host context's OnDismissListener, and a restore flag lets a
 * recreated instance remove itself as soon as it is created.
 */
package com.melvodor.nakamap.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.fragments.BaseFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Everything needed to rebuild the dialog lives in the arguments, except the attached listener, so
 * the argument keys below are the contract between the builders and onCreateDialog.
 */
public class ConfirmDialogFragment extends BaseDialogFragment {

    /**
     * Argument keys for the button labels, id, link flag and caller payload; the title, message,
     * cancelable and restore keys are written as literals elsewhere and must match those literals
     * exactly.
     */
    private static final String ARG_CONFIRM_POSITIVE_LABEL = "confirm_positive_label";
    private static final String ARG_CONFIRM_NEGATIVE_LABEL = "confirm_negative_label";
    private static final String ARG_CONFIRM_NEUTRAL_LABEL = "confirm_neutral_label";
    private static final String ARG_CONFIRM_ID = "confirm_dialog";
    private static final String ARG_USE_CLICKABLE_SPANNABLE_MESSAGE = "use_clickable_spannable_message";
    private static final String ARG_CONFIRM_BUNDLE = "confirm_bundle";

    private static final String TAG = ConfirmDialogFragment.class.getSimpleName();

    /**
     * No-op fallback returned when no host implements OnClickListener, so the button handlers can
     * call the listener without a null check.
     */
    private static final OnClickListener DEFAULT_LISTENER = new OnClickListener() {
        @Override
        public void onPositiveClick(DialogInterface dialog, @ConfirmDialogFragment.DialogId int id, Bundle bundle) {

        }

        @Override
        public void onNegativeClick(DialogInterface dialog, @ConfirmDialogFragment.DialogId int id, Bundle bundle) {

        }

        @Override
        public void onNeutralClick(DialogInterface dialog, @ConfirmDialogFragment.DialogId int id, Bundle bundle) {

        }
    };

    /**
     * No-op fallback for dismissals, used when the host context does not implement
     * OnDismissListener.
     */
    private static final OnDismissListener DEFAULT_DISMISS_LISTENER = new OnDismissListener() {
        @Override
        public void onDismissConfirmDialog(DialogInterface dialog, @ConfirmDialogFragment.DialogId int id, Bundle bundle) {

        }
    };

    // if use an anonymous inner class, use this attribute.
    private OnClickListener mAnonymousListener;

    /**
     * Passes DEFAULT_RESOURCE_ID as the neutral label, so dialogs opened this way have at most a
     * positive and a negative button.
     */
    @Deprecated
    public static void showConfirmDialog(final Context context,
                                         @DialogId final int confirmId,
                                         final int titleResId,
                                         final String messageText,
                                         final int positiveResId,
                                         final int negativeResId) {
        showDialog(context, confirmId, titleResId, messageText, positiveResId, negativeResId, DEFAULT_RESOURCE_ID);
    }

    @Deprecated
    private static void showDialog(final Context context,
                                   @DialogId final int confirmId,
                                   final int titleResId,
                                   final String messageText,
                                   final int positiveResId,
                                   final int negativeResId,
                                   final int neutralResId) {

        // Only a FragmentActivity has the support fragment manager needed below; any other context
        // is rejected before anything is built.
        if (!(context instanceof FragmentActivity)) {
            throw new IllegalArgumentException("Is not supported this context.");
        }

        final ConfirmDialogFragment frag = new ConfirmDialogFragment();

        final Bundle arg = new Bundle();
        arg.putInt(ARG_CONFIRM_ID, confirmId);
        // A resource id of 0 leaves the key absent, so onCreateDialog reads null and skips the
        // title; the same rule applies to each label below.
        if (titleResId != DEFAULT_RESOURCE_ID) {
            arg.putString("ARG_TITLE", context.getString(titleResId));
        }
        // The message is stored even when null or empty; onCreateDialog filters it with
        // TextUtils.isEmpty. No payload bundle is stored on this path, so listeners receive a null
        // bundle.
        arg.putCharSequence("ARG_MESSAGE", messageText);
        if (positiveResId != DEFAULT_RESOURCE_ID) {
            arg.putString(ARG_CONFIRM_POSITIVE_LABEL, context.getString(positiveResId));
        }
        if (negativeResId != DEFAULT_RESOURCE_ID) {
            arg.putString(ARG_CONFIRM_NEGATIVE_LABEL, context.getString(negativeResId));
        }
        if (neutralResId != DEFAULT_RESOURCE_ID) {
            arg.putString(ARG_CONFIRM_NEUTRAL_LABEL, context.getString(neutralResId));
        }
        // Arguments must be set before show, because onCreateDialog reads them when the fragment
        // manager creates the dialog.
        frag.setArguments(arg);
        frag.show(((FragmentActivity) context).getSupportFragmentManager(), TAG);
    }

    /**
     * Each overload picks the matching Builder constructor, so the builder keeps whichever host, a
     * plain context, an activity or a BaseFragment, was given.
     */
    public static Builder build(final Context context) {
        return new Builder(context);
    }

    public static Builder build(final FragmentActivity activity) {
        return new Builder(activity);
    }

    public static Builder build(final BaseFragment fragment) {
        return new Builder(fragment);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // RESTOREが無効な場合は、復元されたら即座に取り除く
        final Bundle args = getArguments();
        // Assumes arguments are always present, which holds for both the deprecated path and the
        // Builder path. In this class the flag is set only by onCreateDialog of an earlier
        // instance, so a first-time instance never removes itself.
        if (args.getBoolean("ARG_DISABLED_RESTORE")) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }

    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        final FragmentActivity activity = getActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Missing keys fall back to defaults: the id to DIALOG_ID_DEFAULT (-1), the strings and
        // payload bundle to null, and cancelable to true.
        final int  dialogId      = arguments.getInt(ARG_CONFIRM_ID, DIALOG_ID_DEFAULT);
        final String  title         = arguments.getString("ARG_TITLE");
        final CharSequence message       = arguments.getCharSequence("ARG_MESSAGE");
        final String  positive      = arguments.getString(ARG_CONFIRM_POSITIVE_LABEL);
        final String  negative      = arguments.getString(ARG_CONFIRM_NEGATIVE_LABEL);
        final String  neutral       = arguments.getString(ARG_CONFIRM_NEUTRAL_LABEL);
        final Bundle  bundle        = arguments.getBundle(ARG_CONFIRM_BUNDLE);
        final boolean isCancelable = arguments.getBoolean("ARG_IS_CANCELABLE", true);

        // when the restore setting is disabled, mark this instance so it is removed on restore.
        if (getArguments().getBoolean("ARG_DISABLED_RESTORE_SETTING")) {
            // Writing into the arguments rather than a field means the flag is saved with the
            // fragment state, so after recreation the new instance sees it in onCreate and removes
            // itself.
            getArguments().putBoolean("ARG_DISABLED_RESTORE", true);
        }
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        // The attached listener exists only in this field, set by Builder.createFragment. A
        // fragment rebuilt from saved state comes from the no-argument constructor, so it falls
        // back to the parent fragment or activity here.
        OnClickListener listener;
        if (getAnonymousListener() != null) {
            listener = getAnonymousListener();
        } else {
            listener = getContextListener();
        }
        // builder.setPositiveButton
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                listener.onPositiveClick(dialog, dialogId, bundle);
                // The callback runs before dismissal, so the listener still gets the live dialog;
                // onDismiss then fires afterward with the same id and bundle.
                dismissDialog();
            }
        });
        // negative
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    listener.onNegativeClick(dialog, dialogId, bundle);
                    dismissDialog();
                }
            });
        }
        // neutral
        if (!TextUtils.isEmpty(neutral)) {
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    listener.onNeutralClick(dialog, dialogId, bundle);
                    dismissDialog();
                }
            });
        }
        // Cancelability is set on the fragment rather than on the builder because the
        // DialogFragment applies its own cancelable setting to the dialog it shows.
        setCancelable(isCancelable);

        final Dialog dialog = builder.create();
        final Window window = dialog.getWindow();

        // Assumes the created dialog has a window, which getWindow returns once create has run.
        window.setWindowAnimations(R.style.lobi_Animation);

        return dialog;
    }

    /**
     * The message view exists only once the dialog is shown, which happens inside super.onStart,
     * so link handling has to be applied after that call.
     */
    @Override
    public void onStart() {
        super.onStart();

        final Bundle arg = getArguments();
        // Links inside a spanned message respond to taps only when the TextView has
        // LinkMovementMethod; this stays off unless the flag is true in the arguments.
        final boolean useLinkMovementMethod = arg.getBoolean(ARG_USE_CLICKABLE_SPANNABLE_MESSAGE, false);
        if (useLinkMovementMethod) {
            final TextView view = getDialog().findViewById(android.R.id.message);
            // Guards against the dialog layout having no message view, in which case nothing is
            // changed.
            if (view != null) {
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Runs on every dismissal the fragment receives, including the one after a button click. The
     * dismiss listener is looked up from getContext(), the host activity, never from a parent
     * fragment, unlike the click listener.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        final Bundle bundle = getArguments();
        getContextDismissListener().onDismissConfirmDialog(dialog,
                bundle.getInt(ARG_CONFIRM_ID, DIALOG_ID_DEFAULT),
                bundle.getBundle(ARG_CONFIRM_BUNDLE));
    }

    /**
     * When the fragment is embedded as an ordinary view rather than shown as a dialog,
     * getShowsDialog is false and dismiss is skipped.
     */
    private void dismissDialog() {
        // showDiaog で表示された場合は dismiss する
        if (getShowsDialog()) {
            this.dismiss();
        }
    }

    /**
     * The instance check doubles as a null check: when detached, getFragmentOrActivityContext
     * returns null, instanceof is false and the no-op listener is used.
     */
    private OnClickListener getContextListener() {
        final Object context = getFragmentOrActivityContext();
        if (context instanceof OnClickListener) {
            return (OnClickListener)context;
        } else {
            // Null 回避
            return DEFAULT_LISTENER;
        }
    }

    private OnDismissListener getContextDismissListener() {
        final Context context = getContext();
        if (context instanceof OnDismissListener) {
            return (OnDismissListener)context;
        } else {
            // Null 回避
            return DEFAULT_DISMISS_LISTENER;
        }
    }

    /**
     * Static variant for callers holding only a Context; it returns the context itself when it
     * implements OnClickListener, otherwise the no-op listener, so the result is never null.
     */
    public static OnClickListener getContextListener(final Context context) {
        if (context instanceof OnClickListener) {
            return (OnClickListener)context;
        } else {
            // Null 回避
            return DEFAULT_LISTENER;
        }
    }

    public static OnDismissListener getContextDismissListener(final Context context) {
        if (context instanceof OnDismissListener) {
            return (OnDismissListener)context;
        } else {
            // Null 回避
            return DEFAULT_DISMISS_LISTENER;
        }
    }

    /**
     * A parent fragment takes priority over the activity, so a dialog opened from a child fragment
     * reports clicks to that fragment even when the activity also implements OnClickListener.
     */
    private Object getFragmentOrActivityContext() {
        if (getParentFragment() != null) {
            // 親Fragmentがあればfragmentにコールバックさせる
            return getParentFragment();
        } else if (getActivity() != null) {
            // 親Fragmentが無ければActivityにコールバックさせる
            return getActivity();
        } else {
            return null;
        }
    }
    private void setAnonymousListener(final OnClickListener listener) {
        mAnonymousListener = listener;
    }

    private OnClickListener getAnonymousListener() {
        return mAnonymousListener;
    }

    /**
     * Builder for this dialog. The base builder handles showing and the shared arguments, and this
     * subclass adds the confirm-specific keys and the optional attached listener.
     */
    public static class Builder extends BaseBuilder<Builder> {

        /**
         * Defaults to 0 when setId is never called; makeBundle writes it unconditionally, so the
         * dialog then reports id 0 instead of DIALOG_ID_DEFAULT.
         */
        private int mDialogId;
        private String mFragmentTag;
        private String mPositiveLabel;
        private String mNegativeLabel;
        private String mNeutralLabel;
        private boolean mUseLinkMovementMethod;
        private OnClickListener mListener;
        private Bundle  mBundle;

        private Builder(final FragmentActivity activity) {
            super(activity);
            this.mMe = this;
        }
        private Builder(final BaseFragment fragment) {
            super(fragment);
            this.mMe = this;
        }

        private Builder(final Context context) {
            super(context);
            this.mMe = this;
        }

        public Builder setId(@DialogId final int dialogId) {
            mDialogId = dialogId;
            return this;
        }

        public Builder setFragmentTag(final String tag) {
            mFragmentTag = tag;
            return this;
        }

        public Builder setPositive(final String label) {
            // label is next of dialog
            mPositiveLabel = label;
            return this;
        }

        /**
         * The resource is resolved to text immediately, so the arguments hold a plain String and
         * onCreateDialog never needs the resource id.
         */
        public Builder setPositive(@StringRes final int string_id) {
            return setPositive(mAppContext.getString(string_id));
        }

        public Builder setNegative(final String label) {
            // label is cancel of dialog
            mNegativeLabel = label;
            return this;
        }

        public Builder setNegative(@StringRes final int string_id) {
            return setNegative(mAppContext.getString(string_id));
        }

        public Builder setNeutral(final String label) {
            mNeutralLabel = label;
            return this;
        }

        public Builder setNeutral(@StringRes final int string_id) {
            return setNeutral(mAppContext.getString(string_id));
        }

        public Builder setBundle(final Bundle bundle) {
            mBundle = bundle;
            return this;
        }


        /**
         * The listener is not stored in the arguments, so it is lost if the fragment is recreated;
         * see show and showOnce.
         */
        public Builder setListener(final OnClickListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * An attached listener does not survive recreation, so plain show flags it through
         * DebugAssert and points callers to showOnce; showing still proceeds after the assertion
         * call.
         */
        public void show() {
            if (mListener != null) {
                DebugAssert.fail("if use an anonymous inner class, must be call to 'showOnce()'.");
            }

            // Without a custom tag the class's simple name is used, so confirm dialogs share one
            // tag unless setFragmentTag is called.
            super.show(mFragmentTag == null ? TAG : mFragmentTag);
        }

        public void showOnce() {
            super.showOnce(mFragmentTag == null ? TAG : mFragmentTag);
        }

        @Override
        protected Bundle makeBundle() {
            // Adds the confirm keys on top of the base arguments. Unset labels are stored as null,
            // so onCreateDialog treats them as absent and omits those buttons (negative and
            // neutral).
            Bundle args = super.makeBundle();
            args.putInt(ARG_CONFIRM_ID  , mDialogId           );
            args.putString(ARG_CONFIRM_POSITIVE_LABEL, mPositiveLabel);
            args.putString(ARG_CONFIRM_NEGATIVE_LABEL, mNegativeLabel);
            args.putString(ARG_CONFIRM_NEUTRAL_LABEL , mNeutralLabel);
            args.putBoolean(ARG_USE_CLICKABLE_SPANNABLE_MESSAGE, mUseLinkMovementMethod);
            // The payload bundle is handed back as-is to every click and dismiss callback, letting
            // one host tell apart several dialogs that share an id.
            args.putBundle(ARG_CONFIRM_BUNDLE, mBundle);
            return args;
        }

        @Override
        protected BaseDialogFragment createFragment() {
            // The listener is attached here, on the new instance before it is shown, so
            // onCreateDialog finds it through getAnonymousListener.
            ConfirmDialogFragment f = new ConfirmDialogFragment();
            f.setAnonymousListener(mListener);
            return f;
        }
    }

    /**
     * Implemented by a parent fragment or activity to receive clicks; id and bundle are the values
     * from the arguments, so one implementation can serve many dialogs by switching on id.
     */
    public interface OnClickListener {
        public void onPositiveClick(DialogInterface dialog, @DialogId int id, Bundle bundle);
        public void onNegativeClick(DialogInterface dialog, @DialogId int id, Bundle bundle);
        public void onNeutralClick(DialogInterface dialog, @DialogId int id, Bundle bundle);
    }

    /**
     * Implemented by the host activity to learn that a confirm dialog closed, receiving the same
     * id and bundle as the click callbacks.
     */
    public interface OnDismissListener {
        public void onDismissConfirmDialog(DialogInterface dialog, @DialogId int id, Bundle bundle);
    }

    /**
     * Lint-only constraint on the id parameters; source retention means nothing is checked at
     * runtime, and any int can still be passed.
     */
    @IntDef({
            DIALOG_ID_DEFAULT,
            DIALOG_ID_PURCHASE_RESTORE_STAMP,
            DIALOG_ID_PURCHASE_RESTORE_SUBSCRIPTION,
            DIALOG_ID_CONFIRM_BLOCK,
            DIALOG_ID_CONFIRM_UNBLOCK,
            DIALOG_ID_CONFIRM_BOO,
            DIALOG_ID_CONFIRM_DELETE_CHAT,
            DIALOG_ID_CONFIRM_DELETE_COMMENT,
            DIALOG_ID_CONFIRM_DELETE_GROUP,
            DIALOG_ID_CONFIRM_BECOME_LEADER,
            DIALOG_ID_CONFIRM_ADD_SUBLEADER,
            DIALOG_ID_CONFIRM_REMOVE_SUBLEADER,
            DIALOG_ID_CONFIRM_TRANSFER_LEADER,
            DIALOG_ID_CONFIRM_REMOVE_MEMBER,
            DIALOG_ID_CONFIRM_LOGOUT,
            DIALOG_ID_CONFIRM_REALLY_DELETE,
            DIALOG_ID_CONFIRM_SEPARATE_ACCOUNT,
            DIALOG_ID_LIMIT_CHAT_IMAGE,
            DIALOG_ID_CONFIRM_GROUP_INVITATION,
            DIALOG_ID_CONFIRM_GROUP_INVITATION_FROM_INVITE_URL,
            DIALOG_ID_CONFIRM_BIND_FINISH,
            DIALOG_ID_CONFIRM_LIMIT_EDIT_CHAT,
            DIALOG_ID_CONFIRM_STARTUP_ERROR,
            DIALOG_ID_HOW_TO_JOIN_CAMPAIGN_TWITTER,
            DIALOG_ID_CONFIRM_RETRY_LOAD_ALBUM,
            DIALOG_ID_CONFIRM_CANCEL_DOWNLOAD,
            DIALOG_ID_CONFIRM_CANCEL_UPLOAD,
            DIALOG_ID_CONFIRM_RETRY_DOWNLOAD,
            DIALOG_ID_CONFIRM_RETRY_UPLOAD,
            DIALOG_ID_CONFIRM_INVITE_USER,
            DIALOG_ID_CONFIRM_PART_GROUP,
            DIALOG_ID_CONFIRM_DOWNLOAD_ADD,
            DIALOG_ID_CONFIRM_DISCARD_STAMP_SETTING,
            DIALOG_ID_CONFIRM_ALL_DELETE_INVITE,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogId {}

    /**
     * -1 is what onCreateDialog and onDismiss report when the arguments carry no id at all.
     */
    public static final int DIALOG_ID_DEFAULT = -1;
    public static final int DIALOG_ID_PURCHASE_RESTORE_STAMP = 3;
    public static final int DIALOG_ID_PURCHASE_RESTORE_SUBSCRIPTION = 4;
    public static final int DIALOG_ID_CONFIRM_BLOCK = 5;
    public static final int DIALOG_ID_CONFIRM_UNBLOCK = 6;
    public static final int DIALOG_ID_CONFIRM_BOO = 7;
    public static final int DIALOG_ID_CONFIRM_DELETE_CHAT = 8;
    public static final int DIALOG_ID_CONFIRM_DELETE_GROUP = 9;
    public static final int DIALOG_ID_CONFIRM_BECOME_LEADER = 10;
    public static final int DIALOG_ID_CONFIRM_ADD_SUBLEADER = 11;
    public static final int DIALOG_ID_CONFIRM_REMOVE_SUBLEADER = 12;
    public static final int DIALOG_ID_CONFIRM_TRANSFER_LEADER = 13;
    public static final int DIALOG_ID_CONFIRM_REMOVE_MEMBER = 14;
    public static final int DIALOG_ID_CONFIRM_LOGOUT = 15;
    public static final int DIALOG_ID_CONFIRM_REALLY_DELETE = 17;
    public static final int DIALOG_ID_CONFIRM_SEPARATE_ACCOUNT = 16;
    public static final int DIALOG_ID_LIMIT_CHAT_IMAGE = 18;
    public static final int DIALOG_ID_CONFIRM_GROUP_INVITATION = 19;
    public static final int DIALOG_ID_CONFIRM_BIND_FINISH = 20;
    public static final int DIALOG_ID_CONFIRM_LIMIT_EDIT_CHAT = 21;
    public static final int DIALOG_ID_CONFIRM_STARTUP_ERROR = 22;
    public static final int DIALOG_ID_HOW_TO_JOIN_CAMPAIGN_TWITTER = 31;
    public static final int DIALOG_ID_CONFIRM_RETRY_LOAD_ALBUM = 29;
    public static final int DIALOG_ID_CONFIRM_GROUP_INVITATION_FROM_INVITE_URL = 41;

    public static final int DIALOG_ID_CONFIRM_DISCARD_STAMP_SETTING = 33;
    public static final int DIALOG_ID_CONFIRM_CANCEL_DOWNLOAD       = 34;
    public static final int DIALOG_ID_CONFIRM_CANCEL_UPLOAD         = 35;
    public static final int DIALOG_ID_CONFIRM_RETRY_DOWNLOAD        = 36;
    public static final int DIALOG_ID_CONFIRM_RETRY_UPLOAD          = 37;
    public static final int DIALOG_ID_CONFIRM_INVITE_USER           = 24;
    public static final int DIALOG_ID_CONFIRM_PART_GROUP           = 26;
    public static final int DIALOG_ID_CONFIRM_DOWNLOAD_ADD         = 25;
    public static final int DIALOG_ID_CONFIRM_ALL_DELETE_INVITE     = 43;
    public static final int DIALOG_ID_CONFIRM_DELETE_COMMENT = 44;

    /**
     * Marks an omitted string resource; 0 is never a valid Android resource id, so it cannot
     * collide with a real one.
     */
    public static final int DEFAULT_RESOURCE_ID = 0;
}
