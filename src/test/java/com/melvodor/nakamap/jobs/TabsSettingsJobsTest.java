/*
 * Drives the app through its root tabs, the others menu, settings, push messages, outside links
 * and the review prompt, then checks what the screens show and what the stub server stored. Each
 * test starts a fresh stub server and a signed-up user in setUp. Most tests first build a second
 * user's group through direct HTTP calls. The view helpers walk the view tree to find tabs, text
 * and list rows. The notification helpers hand intents straight to the app's services and find new
 * notifications by comparing the notification manager's list before and after.
 */
package com.melvodor.nakamap.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.nakamap.AppDriver;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.components.LobiListView;
import com.melvodor.nakamap.components.RootTabView;
import com.melvodor.nakamap.fcm.FCMMessagingService;
import com.melvodor.nakamap.notification.NotificationActionService;
import com.melvodor.nakamap.service.hello.HelloNotificationJobService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the tabs, settings and notifications (D1-D9), run as a user does. */
@RunWith(RobolectricTestRunner.class)
public class TabsSettingsJobsTest {
    /**
     * Stub backend, started fresh before each test and stopped after it; call() builds every URL
     * from its base URL.
     */
    private StubServer mServer;
    /**
     * Replaced by reopen(), so helpers read this field each time instead of holding an older
     * driver.
     */
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start();
        mApp = new AppDriver().start().signUp("Alice");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Asks the stub server as the given token's user; params are name, value pairs. */
    private JSONObject call(String method, String path, String token, String... params) throws Exception {
        // The token goes into the form with the name, value pairs; the sign-up call passes an
        // empty token because no user exists yet.
        String body = AppDriver.http(method, mServer.getBaseUrl() + path, AppDriver.form(token, params));
        // A JSON array body is wrapped as {"list": [...]} so every caller gets a JSONObject; any
        // other body must parse as an object or JSONException is thrown.
        return body.startsWith("[") ? new JSONObject().put("list", new org.json.JSONArray(body)) : new JSONObject(body);
    }

    /** Bob signs up and starts a group with Alice in it; returns Bob's token and the group uid. */
    private String[] bobsGroup() throws Exception {
        // Keeps only the token from the returned user object; the fixed device uuid is sent with
        // the sign-up.
        String bob = call("POST", "/1/signup", "", "name", "Bob", "device_uuid", "bob").getJSONObject("user").getString("token");
        // The current app user's uid goes in the users field, so the app's user is a member of the
        // new group.
        String group = call("POST", "/1/groups", bob, "name", "Team", "users", AccountDatastore.getCurrentUser().getUid()).getString("uid");
        // Index 0 is the token and index 1 the group uid; the tests index the array in that order.
        return new String[] {bob, group};
    }

    /** Taps the tab of the root screen that shows this text. */
    private void tapTab(String text) throws Exception {
        // find searches the tab strip depth-first for a TextView with exactly this text; if no tab
        // shows it, tab is null and the loop below throws NullPointerException.
        View tab = find(mApp.top().findViewById(R.id.lobi_sliding_tabs), text);
        while (!tab.isClickable()) tab = (View) tab.getParent();
        // The loop above climbs from the label to its nearest clickable ancestor, which is the
        // view that takes the click.
        tab.performClick();
        mApp.settle();
    }

    /** Taps the row of the list on screen (or in its dialog) that shows this text, scrolled to as a finger does. */
    private void tapRow(String text) throws Exception {
        // A dialog that is still showing is searched instead of the activity, so rows of a picker
        // dialog can be tapped.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : mApp.top().getWindow().getDecorView();
        for (View v : views(root)) {
            // Only shown adapter views count, so hidden lists with the same text are skipped.
            if (!(v instanceof AdapterView) || !v.isShown()) continue;
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                // Each row is built fresh from the adapter with no recycled view, so rows beyond
                // the visible area are found too.
                View row = list.getAdapter().getView(i, null, list);
                if (find(row, text) == null) continue;
                // performItemClick calls the list's item listener with the position and id, as a
                // tap does; only the first matching row in tree order is clicked.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                mApp.settle();
                return;
            }
        }
        // Reached only when no shown list under the chosen root has a row with this text.
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Collects root and all its descendants breadth-first: the list grows while the index walks
     * it, so children added at one step are visited later. Example: a root with children A and B,
     * where A has a child C, gives root, A, B, C.
     */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) all.get(i)).getChildCount(); j++) all.add(((ViewGroup) all.get(i)).getChildAt(j));
            }
        }
        return all;
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly, TextView
     * subclasses such as buttons included; returns null when none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Joins the text of each visible TextView under root, one per line, in breadth-first order;
     * only the view's own visibility is checked, not its parents'.
     */
    private static String textsIn(View root) {
        StringBuilder out = new StringBuilder();
        for (View v : views(root)) if (v.getVisibility() == View.VISIBLE && v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        return out.toString();
    }

    /** The user leaves and opens the app again later. */
    private void reopen() throws Exception {
        // Closing before starting a new driver makes the app start from scratch, so it loads data
        // posted to the server in the meantime.
        mApp.close();
        mApp = new AppDriver().start();
    }

    /** Closes the campaign notice the chat screen may open with. */
    private void closeNotice() throws Exception {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Taps Close only when the latest dialog is showing and has a Close text, so a chat
        // without the notice is left as it is.
        if (d != null && d.isShowing() && find(d.getWindow().getDecorView(), "Close") != null) mApp.steps("tap Close");
    }

    /** The unread count on the bell tab, "" when none shows. */
    private String bellBadge() {
        // Same label lookup as tapTab, but climbs to the RootTabView that holds the badge instead
        // of to the clickable view.
        View tab = find(mApp.top().findViewById(R.id.lobi_sliding_tabs), "Notifications");
        while (!(tab instanceof RootTabView)) tab = (View) tab.getParent();
        TextView badge = tab.findViewById(R.id.root_tab_view_number_badge);
        // A hidden badge reads as "", so tests compare against "" rather than "0".
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private String title() {
        // String.valueOf turns a null title into "null" instead of throwing; a top activity that
        // is not an AppCompatActivity fails the cast.
        return String.valueOf(((AppCompatActivity) mApp.top()).getSupportActionBar().getTitle());
    }

    /** A push message reaches the app's messaging service as the host hands it over. */
    private Notification push(String... data) throws Exception {
        // Snapshot of the posted notifications, compared afterwards to find the one this push
        // adds.
        List<Notification> before = shadowOf(notifications()).getAllNotifications();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        // data holds key, value pairs: an odd count makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) push.putExtra(data[i], data[i + 1]);
        // The service is created and handed the intent through startCommand, the way the system
        // delivers a message.
        Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1);
        // Waits 300 ms before settling, so work the message starts has time to post its
        // notification.
        Thread.sleep(300);
        mApp.settle();
        return posted(before);
    }

    /** The notification posted or updated since before. */
    private Notification posted(List<Notification> before) {
        // Notification does not override equals, so contains compares identity and a replaced
        // notification object counts as new.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) if (!before.contains(n)) return n;
        throw new AssertionError("no new notification");
    }

    private static String text(Notification n, String extra) {
        // A missing extra reads as "null", so an assertion on it fails with that text instead of
        // throwing.
        return String.valueOf(n.extras.getCharSequence(extra));
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The user taps the notification: its intent goes to the app's notification service. */
    private void tapNotification(Notification n) throws Exception {
        // Reads the intent saved in the content PendingIntent and starts the notification action
        // service with it, without sending the PendingIntent itself.
        Robolectric.buildService(NotificationActionService.class, shadowOf(n.contentIntent).getSavedIntent()).create().startCommand(0, 1);
        mApp.settle();
    }

    /** The host hands the app an intent for one of its screens (a link, a notification). */
    private void open(Intent intent) throws Exception {
        // The current top activity only serves as the context; NEW_TASK is added because the host
        // starts the screen from outside the app's task.
        mApp.top().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        mApp.settle();
    }

    /** The texts of every row of the lists under root, scrolled through as a finger does. */
    private static String rows(View root) {
        StringBuilder out = new StringBuilder();
        for (View v : views(root)) {
            if (!(v instanceof AdapterView) || !v.isShown()) continue;
            AdapterView<?> list = (AdapterView<?>) v;
            // Each row becomes one line of its texts joined by spaces with a trailing space, e.g.
            // "Bob Team news 35 "; matching on that trailing space keeps "news 3 " from matching
            // "news 35".
            for (int i = 0; i < list.getCount(); i++) out.append(textsIn(list.getAdapter().getView(i, null, list)).replace('\n', ' ')).append('\n');
        }
        return out.toString();
    }


    @Test
    public void d1_activityTimeline() throws Exception {
        String[] bg = bobsGroup();
        // 35 chats fill more than one timeline page, so news 1 shows only after the list is
        // scrolled to its end.
        for (int i = 1; i <= 35; i++) call("POST", "/1/group/" + bg[1] + "/chats", bg[0], "message", "news " + i);
        // Reopening makes the app load the timeline with the new chats.
        reopen();
        tapTab("Activity");
        ListView list = ((LobiListView) mApp.top().findViewById(R.id.lobi_timeline_list)).getListView();
        list.setSelection(list.getCount() - 1); // the finger takes the list to its end
        mApp.settle();
        String timeline = rows(mApp.top().findViewById(R.id.lobi_timeline_list));
        // The timeline runs newest first, so the row for news 35 comes before the row for news 34.
        assertTrue(timeline, timeline.indexOf("Bob Team news 35 ") < timeline.indexOf("Bob Team news 34 "));
        assertTrue("the second page comes as the list reaches its end", timeline.contains("Bob Team news 1 "));
    }

    @Test
    public void d2_bell() throws Exception {
        String[] bg = bobsGroup();
        // A chat that mentions the user; the badge below expects 1 with both this mention and the
        // news item in place.
        call("POST", "/1/group/" + bg[1] + "/chats", bg[0], "message", "hi @Alice");
        mServer.addNews("Maintenance tonight", "");
        reopen();
        assertEquals("1", bellBadge());
        tapTab("Notifications");
        View bell = mApp.top().findViewById(R.id.lobi_notification_list_container);
        assertTrue(rows(bell).contains("hi @Alice"));
        assertEquals("the mentions are read once shown", "", bellBadge());
        mApp.steps("tap News");
        assertTrue(rows(bell).contains("Maintenance tonight"));
        // The app leaves the bell before the next mention is posted, so that mention comes after
        // the read mark the visit set.
        tapTab("Activity");
        call("POST", "/1/group/" + bg[1] + "/chats", bg[0], "message", "@Alice again");
        reopen();
        assertEquals("only the mention after the read mark counts", "1", bellBadge());
    }

    @Test
    public void d3_others() throws Exception {
        tapTab("Alice");
        // Pairs of menu row text and the simple class name of the screen it must open; two rows
        // open the same web view screen.
        String[][] menu = {{"Profile", "ProfileTopActivity"}, {"Find users", "AddFriendActivity"}, {"Pre-orders", "AdPreOrderActivity"},
                {"Perks", "AdPerkActivity"}, {"Game news", "BaseWebViewActivity"}, {"Announcements", "AnnouncementActivity"},
                {"Stamp store", "StampStoreActivity"}, {"My stamps", "MyStampActivity"}, {"Premium", "BaseWebViewActivity"},
                {"Settings", "GeneralSettingsActivity"}};
        for (String[] item : menu) {
            tapRow(item[0]);
            assertEquals(item[0], item[1], mApp.top().getClass().getSimpleName());
            while (!(mApp.top() instanceof RootActivity)) mApp.steps("back"); // a first-visit tip closes first
        }
    }

    @Test
    public void d4_pushSettings() throws Exception {
        String[] bg = bobsGroup();
        reopen();
        tapTab("Alice");
        tapRow("Settings");
        // Steps name a view by its text or its id; the Shouts tap, the Team tap and the final
        // switch tap are what the three assertions below read back from the server.
        mApp.steps("tap Push notifications", "tap Notifications per action", "tap Shouts", "back",
                "tap Notifications per group", "tap Team", "back", "tap lobi_list_row_content_switch");
        String me = AccountDatastore.getCurrentUser().getToken();
        String actions = call("GET", "/3/me/settings/notifications", me).toString();
        // JSON key order is not fixed, so both orders of the two keys are accepted.
        assertTrue(actions, actions.contains("{\"push\":0,\"key\":\"all\"}") || actions.contains("{\"key\":\"all\",\"push\":0}"));
        assertTrue(actions, actions.contains("{\"push\":0,\"key\":\"shout\"}") || actions.contains("{\"key\":\"shout\",\"push\":0}"));
        // The group's push flag is read from the group's own record on the server.
        assertFalse(call("GET", "/1/group/" + bg[1], me).getBoolean("push_enabled"));
    }

    @Test
    public void d5_push() throws Exception {
        String[] bg = bobsGroup();
        String me = AccountDatastore.getCurrentUser().getUid();
        // Push data are flat string pairs, as the messaging service receives them; each type value
        // below leads to a different screen on tap.
        Notification shout = push("type", "cs", "uid", me, "group_uid", bg[1], "chat_owner", "Bob", "sound", "default",
                "chat_message", "Raid now!", "group_name", "Team");
        assertEquals("Team", text(shout, Notification.EXTRA_TITLE));
        assertTrue(text(shout, Notification.EXTRA_TEXT).contains("Raid now!"));
        // Closing the app first shows that the tap opens the chat from a cold start.
        mApp.close();
        tapNotification(shout);
        assertEquals("ChatActivity", mApp.top().getClass().getSimpleName());
        assertEquals("Team", title());

        // This type's tap lands on the root screen's Notifications tab instead of a chat.
        Notification misc = push("type", "rr", "uid", me, "group_uid", bg[1], "sound", "default", "chat_owner", "Bob",
                "chat_message", "replied to you");
        tapNotification(misc);
        assertTrue(mApp.top() instanceof RootActivity);
        assertEquals("Notifications", title());

        // With no type and a badge count, the notification sums up unread groups and its title
        // carries the count 3.
        Notification badge = push("uid", me, "group_uid", bg[1], "badge", "3");
        assertEquals("You have unread messages in 3 groups", text(badge, Notification.EXTRA_TITLE));
        mApp.close();
        tapNotification(badge);
        assertTrue(mApp.top() instanceof RootActivity);

        // The live is created and started on the server before its push, since the tap opens the
        // audience screen for that live id.
        String live = call("POST", "/1/group/" + bg[1] + "/lives", bg[0], "message", "Watch me").getString("id");
        call("POST", "/1/group/" + bg[1] + "/live/" + live + "/start", bg[0]);
        Notification onAir = push("type", "live_shout", "uid", me, "group_uid", bg[1], "chat_owner", "Bob", "sound", "default",
                "chat_message", "Watch me", "group_name", "Team", "group_chat_id", live);
        assertTrue(text(onAir, Notification.EXTRA_TEXT).contains("Watch me"));
        tapNotification(onAir);
        assertEquals("LiveThreadAudienceActivity", mApp.top().getClass().getSimpleName());

        Context context = RuntimeEnvironment.getApplication();
        HelloNotificationJobService.scheduleNotificationJob(context); // as a new sign-up does
        mApp.close();
        List<Notification> before = shadowOf(notifications()).getAllNotifications();
        // Runs each pending job once with its own id and extras, as the scheduler does when the
        // job is due.
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            // the day comes: the system runs the job
            Robolectric.buildService(HelloNotificationJobService.class).create().get().onStartJob(new JobParameters(
                    null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        }
        // The snapshot was taken after scheduling, so only the notification the job posts counts.
        Notification hello = posted(before);
        assertEquals("Alice, find friends to play with!", text(hello, Notification.EXTRA_TEXT));
        tapNotification(hello);
        assertEquals("SearchGroupActivity", mApp.top().getClass().getSimpleName());
    }

    @Test
    public void d6_announcementsAndReport() throws Exception {
        String[] bg = bobsGroup();
        // The chat to report; its text is also the timeline row tapped below.
        call("POST", "/1/group/" + bg[1] + "/chats", bg[0], "message", "buy gold cheap");
        mServer.addAnnouncement("Welcome to the app", "");
        reopen();
        tapTab("Alice");
        tapRow("Announcements");
        assertTrue(rows(mApp.top().getWindow().getDecorView()).contains("Welcome to the app"));
        mApp.steps("back");
        tapTab("Activity");
        mApp.steps("tap buy gold cheap");
        closeNotice();
        mApp.steps("tap lobi_chat_item_option");
        // The options open in a popup window, not a dialog, so the report entry is reached through
        // the latest popup instead of tapRow.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lobi_chat_options_popup_report_container).performClick();
        mApp.settle();
        mApp.steps("tap lobi_accusation_category_layout");
        // Spam is picked from the category list, which tapRow searches in the dialog if one is
        // showing.
        tapRow("Spam");
        mApp.steps("type lobi_accusation_edit sells gold", "tap lobi_post");
        // Exactly one report reaches the server, with the typed text as its reason.
        assertEquals(1, mServer.getAccusations().size());
        assertEquals("sells gold", mServer.getAccusations().get(0).getString("reason"));
    }

    @Test
    public void d7_links() throws Exception {
        String[] bg = bobsGroup();
        // Each entry holds an intent action, a URI and the handler activity class; every entry
        // must end on the group's chat.
        String[][] links = {{Intent.ACTION_VIEW, "https://web.lobi.co/group/" + bg[1], "com.melvodor.nakamap.activity.splash.HttpSchemeHandlerActivity"},
                {Intent.ACTION_VIEW, "nakamap://group/" + bg[1], "com.melvodor.nakamap.activity.splash.SchemeHandlerActivity"},
                {"com.facebook.application.0", "https://web.lobi.co/group/" + bg[1], "com.melvodor.nakamap.Nakamap"}};
        for (String[] link : links) {
            // setClassName names the handler explicitly, so no intent filter is used to resolve
            // it.
            open(new Intent(link[0], Uri.parse(link[1])).setClassName(mApp.top(), link[2]));
            assertEquals(link[1], "ChatActivity", mApp.top().getClass().getSimpleName());
            assertEquals("Team", title());
            closeNotice();
            mApp.steps("back");
        }
    }

    @Test
    public void d9_review() throws Exception {
        String[] bg = bobsGroup();
        call("POST", "/1/group/" + bg[1] + "/chats", bg[0], "message", "gl hf");
        for (int i = 0; i < 16; i++) reopen(); // the 16th start today makes a heavy user
        tapTab("Activity");
        mApp.steps("tap gl hf");
        closeNotice();
        // Opening the editor, sending a message and leaving the chat is what brings up the rating
        // dialog here.
        mApp.steps("tap lobi_chat_edit_start_textview", "type lobi_chat_edit gg", "tap Send", "back");
        assertTrue(mApp.texts().contains("How do you like the app?"));
        RatingBar stars = (RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar);
        // The listener is called directly with 5 stars and fromUser true, as a user's tap would
        // report.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 5f, true);
        mApp.settle();
        assertTrue(mApp.texts().contains("Would you write a review in the store?"));
        mApp.steps("tap okButton");
        assertTrue(mApp.texts().contains("Thanks for your review!"));
    }
}
