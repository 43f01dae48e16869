/*
 * Routes push notifications and notification-action intents to a fixed set of four notification
 * components, each tied to one system notification id and, optionally, a persisted list of
 * entries. Pushes enter through onRequestNotification, which may broadcast a group-list refresh
 * and refresh mention counts before offering the value to every component in turn. Action intents
 * carry a Component and a Command in their extras, and handleIntent picks the component whose type
 * matches and lets it act. Each component call loads its stored list, lets the subclass change it
 * in place, then saves it back, so subclasses work only on the list they are handed.
 */
package com.melvodor.nakamap.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.PushNotificationValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.glide.GlideApp;
import com.melvodor.nakamap.notification.component.BadgeNotificationComponent;
import com.melvodor.nakamap.notification.component.LocalNotificationComponent;
import com.melvodor.nakamap.notification.component.MiscNotificationComponent;
import com.melvodor.nakamap.notification.component.ShoutNotificationComponent;
import com.melvodor.nakamap.utils.LocalNotificationUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

public class StatusBar {

    /**
     * Action string carried by every command intent built here; handleIntent rejects intents with
     * any other action.
     */
    public static final String ACTION = "com.melvodor.nakamap.ACTION_STATUS_BAR";
    public static final String EXTRAS_COMPONENT = "component";
    public static final String EXTRAS_COMMAND = "command";

    /**
     * Values of the EXTRAS_COMPONENT extra, used to pick which registered component handles an
     * intent.
     */
    public enum Component {
        SHOUT,
        MISC,
        LOCAL,
        BADGE
    }

    private final Context mContext;
    private final List<NotificationComponent> mComponents;

    /**
     * Base for one notification kind: it holds the notification id used for notify and cancel, the
     * type it answers to, and an optional TransactionDatastore key under which its entry list
     * persists between calls.
     */
    public abstract static class NotificationComponent {
        /**
         * Carried in the EXTRAS_COMMAND extra alongside the component type; the components decide
         * which commands they act on and return false for the rest.
         */
        public enum Command {
            ADD,
            DISPLAY,
            DELETE,
            IMAGE,
            CLICK,
            READ
        }

        protected final Context mContext;
        protected final StatusBar mStatusBar;
        protected final Serializable mComponentType;

        private final String mDataKey;
        protected final int mNotificationId;

        public NotificationComponent(@NonNull Context context,
                                     @NonNull StatusBar statusBar,
                                     int notificationId,
                                     @NonNull Serializable componentType,
                                     @Nullable String dataKey) {
            mContext = context;
            mStatusBar = statusBar;
            mNotificationId = notificationId;
            mComponentType = componentType;
            mDataKey = dataKey;
        }

        /**
         * Builds an explicit intent to NotificationActionService. A passed options bundle is
         * written into directly, and its command and component keys are overwritten with this
         * component's values.
         */
        protected Intent createCommandIntent(@NonNull Context context, @NonNull Serializable command, @Nullable Bundle options) {
            Intent intent = new Intent(context, NotificationActionService.class);
            intent.setAction(ACTION);
            if (options == null) {
                options = new Bundle();
            }
            options.putSerializable(EXTRAS_COMMAND, command);
            options.putSerializable(EXTRAS_COMPONENT, mComponentType);
            intent.putExtras(options);
            return intent;
        }

        /**
         * A null builder means the subclass chose to show nothing. Notifying with the same fixed
         * id replaces the component's previous notification, so each component shows at most one
         * at a time.
         */
        protected void executeNotification(@Nullable NotificationCompat.Builder notificationCompat) {
            if (notificationCompat == null) {
                return;
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
            notificationManager.notify(mNotificationId, notificationCompat.build());
        }

        protected void cancelNotification() {
            NotificationManagerCompat.from(mContext).cancel(mNotificationId);
        }

        /**
         * Drops router paths deeper than the root, then starts RootActivity; NEW_TASK is needed
         * when starting from a non-activity context, and CLEAR_TASK discards the existing task so
         * the root screen starts fresh.
         */
        protected void startRootActivity(Bundle bundle) {
            PathRouter.removePathsGreaterThan("/");
            Intent intent = new Intent(mContext, RootActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        }

        /**
         * Blocks the calling thread until Glide delivers the full-size bitmap, so the large icon
         * is already set when the caller goes on to return the builder. On interruption or load
         * failure it logs and leaves the builder without an icon.
         */
        protected void startLoadingImage(final String url, final NotificationCompat.Builder notificationCompat) {
            Bitmap result = null;
            try {
                result = GlideApp.with(mContext).asBitmap().load(url).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
            } catch (InterruptedException | ExecutionException e) {
                Timber.e(new NakamapException.Error(e));
                return;
            }
            onLoadImage(result, notificationCompat);
        }

        protected void onLoadImage(Bitmap bitmap, NotificationCompat.Builder notificationCompat) {
            if (bitmap == null) {
                return;
            }
            // Scales uniformly so the width matches the system large-icon width. For example, a
            // 256x192 bitmap with a 128 px icon width gives scale 0.5 and a 128x96 icon.
            Matrix matrix = new Matrix();
            float width = mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            float iconScale = width / bitmap.getWidth();
            matrix.postScale(iconScale, iconScale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            notificationCompat.setLargeIcon(bitmap);
        }

        protected abstract void onRequestNotificationImpl(PushNotificationValue value, ArrayList<Serializable> data);

        protected abstract boolean handleIntentActionImpl(Intent intent, ArrayList<Serializable> data);

        /**
         * Does nothing without a data key; a null list is not written, so the stored value stays
         * as it was.
         */
        protected void saveData(ArrayList<Serializable> data) {
            if (mDataKey == null) {
                return;
            }
            if (data != null) {
                TransactionDatastore.setValue(mDataKey, data);
            }
        }

        /**
         * Always returns a non-null list: a fresh empty one when there is no key, when nothing is
         * stored, or when reading or casting fails, in which case the failure is reported to
         * Crashlytics.
         */
        protected ArrayList<Serializable> loadData() {
            if (mDataKey == null) {
                return new ArrayList<>();
            }
            ArrayList<Serializable> data = null;
            try {
                data = (ArrayList<Serializable>) TransactionDatastore.getValue(mDataKey);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            if (data == null) {
                return new ArrayList<>();
            }
            return data;
        }

        /**
         * Load, act, save: the subclass changes the loaded list in place and that same list is
         * saved afterwards, even when the command was not handled.
         */
        public boolean handleIntent(Intent intent) {
            if (intent == null) {
                return false;
            }
            final ArrayList<Serializable> data = loadData();
            final boolean handled = this.handleIntentActionImpl(intent, data);
            saveData(data);
            return handled;
        }

        /**
         * Reads the stored list and writes it back unchanged.
         */
        public void onDestroy() {
            saveData(loadData());
        }

        public void onRequestNotification(PushNotificationValue value) {
            Timber.i("onNotification :DataKey-> " + mDataKey + " :conponent-> " + this.getClass().getName());
            final ArrayList<Serializable> data = loadData();
            onRequestNotificationImpl(value, data);
            saveData(data);
        }

        /**
         * BadgeNotificationComponent and LocalNotificationComponent pass a StatusBar.Component
         * value as their type, so the cast holds for them.
         */
        public Component getComponentType(){
            return (StatusBar.Component) mComponentType;
        }
    }

    /**
     * The order here sets the order in which components receive pushes and are searched in
     * handleIntent.
     */
    public StatusBar(@NonNull Context context) {
        mContext = context;
        mComponents = new ArrayList<>();
        mComponents.add(new ShoutNotificationComponent(this, context));
        mComponents.add(new MiscNotificationComponent(this, context));
        mComponents.add(new LocalNotificationComponent(this, context));
        mComponents.add(new BadgeNotificationComponent(this, context));
    }

    public boolean handleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return false;
        }
        if (!ACTION.equals(intent.getAction())) {
            return false;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }
        // A missing or unknown component equals no registered type, so the loop ends and the error
        // below is logged.
        final Component component = (Component) bundle.getSerializable(EXTRAS_COMPONENT);
        for (NotificationComponent notificationComponent : mComponents) {
            if (!notificationComponent.mComponentType.equals(component)) {
                continue;
            }
            // Locks on this StatusBar so load-modify-save sequences routed through the same
            // instance do not interleave.
            synchronized (this) {
                return notificationComponent.handleIntent(intent);
            }
        }
        Timber.e(new NakamapException.Error("StatusBar#handleIntent No matched Component. component:" + component + " intent:" + intent));
        return false;
    }

    public void onRequestNotification(PushNotificationValue value) {
        Timber.i("onNotification");
        Timber.i("message:" + value.message);
        Timber.i("chatOwner:" + value.chatOwner);
        Timber.i("chatMessage:" + value.chatMessage);
        Timber.i("image:" + value.image);
        Timber.i("badge:" + value.badge);
        // For these two push types the group list is refreshed only when the push's uid is the
        // signed-in user's.
        if("i".equals(value.type) || "j".equals(value.type)) {
            UserValue user = AccountDatastore.getCurrentUser();
            if(user != null && user.getUid().equals(value.uid)) {
            NakamapBroadcastManager.getInstance(mContext.getApplicationContext())
                    .sendBroadcast(new Intent("com.melvodor.nakamap.activity.group.REFRESH_GROUP_LIST"));
            }
        }
        if (ShoutNotificationComponent.isRealShout(value)) {
            NakamapBroadcastManager.getInstance(mContext.getApplicationContext())
                    .sendBroadcast(new Intent("com.melvodor.nakamap.activity.group.REFRESH_GROUP_LIST"));
            updateNumUnreadMentionNotificationFromServer();
        }

        if (MiscNotificationComponent.isMiscNotification(value)) {
            updateNumUnreadMentionNotificationFromServer();
        }

        // Every component sees every push; each implementation decides whether the value concerns
        // it.
        for (NotificationComponent component : mComponents) {
            component.onRequestNotification(value);
        }
    }

    public void onDestroy() {
        for (NotificationComponent component : mComponents) {
            component.onDestroy();
        }
    }

    /**
     * Ignores a null user or a non-positive count, then hands the update to the first BADGE
     * component and stops.
     */
    public void updateBadgeNotification(final String userId, final int badge) {
        if (userId == null) {
            return;
        }
        if (badge <= 0) {
            return;
        }
        for (NotificationComponent component : mComponents) {
            if (!Component.BADGE.equals(component.getComponentType())) {
                continue;
            }
            BadgeNotificationComponent badgeNotificationComponent = (BadgeNotificationComponent) component;
            badgeNotificationComponent.updateBadgeNotification(userId, badge);
            return;
        }
    }

    private void updateNumUnreadMentionNotificationFromServer() {
        // Skips the server refresh when the router has no active paths.
        if (!PathRouter.hasActivePaths()) {
            return;
        }

        final UserValue user = AccountDatastore.getCurrentUser();
        if (user != null) {
            LocalNotificationUtil.updateNumUnreadMentionNotificationFromServer(mContext, user, 0, null);
        }
    }
}
