/*
 * Runs the group and chat screens through AppDriver as Alice, while the test sends Bob's actions
 * straight to a fresh stub server with call. Most tests first set up groups and chats on the
 * server, then close the app and start a new AppDriver so the screens load that state afresh. row
 * finds a view inside the list row showing a given text, and option opens a chat's popup menu.
 * After each gesture the test settles the app and checks the screen, the server's answers or the
 * stub's own records.
 */
package com.melvodor.nakamap.jobs;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.nakamap.AppDriver;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.accusations.AccusationActivity;
import com.melvodor.nakamap.components.LobiListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group and chat jobs B1, B2, B4, run as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // lists lay out their rows as on a device
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // b2 first opens a group stream in this JVM
public class GroupChatJobsTest {
    private StubServer mServer;
    /**
     * Replaced when a test restarts the app; tearDown closes whichever driver is current.
     */
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start();
        mApp = new AppDriver().start().signUp("Alice");
    }

    @After
    public void tearDown() {
        mApp.close(); // the chat screen closes its group stream, which the next test's same group uid would share
        mServer.stop();
    }

    /** Asks the stub server as the given token's user; params are name, value pairs. */
    private JSONObject call(String method, String path, String token, String... params) throws Exception {
        // AppDriver.form puts the token and the name, value pairs into the form body. A JSON array
        // answer is wrapped as {"list": [...]}, so callers read arrays with getJSONArray("list").
        String body = AppDriver.http(method, mServer.getBaseUrl() + path, AppDriver.form(token, params));
        return body.startsWith("[") ? new JSONObject().put("list", new org.json.JSONArray(body)) : new JSONObject(body);
    }

    private String alice() {
        // Read each time from AccountDatastore, so this is the token of whoever is signed in now.
        return AccountDatastore.getCurrentUser().getToken();
    }

    /** The view of this id in the list row showing this title on the screen on top. */
    private View row(String title, int id) {
        // Breadth-first over the view tree of the top screen, appending children while iterating.
        List<View> views = new ArrayList<>(Collections.singletonList(mApp.top().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) views.add(((ViewGroup) v).getChildAt(j));
            if (v.isShown() && v instanceof TextView && title.contentEquals(((TextView) v).getText())) {
                while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
                // The climb stops at the row directly in the AdapterView, or at the root when
                // there is none. If that view lacks the id, the walk goes on to later matches, so
                // a title shown in several places still finds the row that holds the id.
                if (v.findViewById(id) != null) return v.findViewById(id);
            }
        }
        throw new AssertionError("no row shows " + title);
    }

    @Test
    public void b1_home() throws Exception {
        // Bob signs up with an empty token, and his own token is kept for his later calls.
        String bob = call("POST", "/1/signup", "", "name", "Bob", "device_uuid", "bob").getJSONObject("user").getString("token");
        String aliceUid = AccountDatastore.getCurrentUser().getUid();
        // Team is created by Bob with Alice as a member, so Bob's chat there is unread for her
        // before she bookmarks it.
        String team = call("POST", "/1/groups", bob, "name", "Team", "users", aliceUid).getString("uid");
        String chat = call("POST", "/1/group/" + team + "/chats", bob, "message", "hello team").getString("id");
        call("POST", "/1/me/bookmarks", alice(), "chat_id", chat);
        call("POST", "/1/public_groups", alice(), "name", "Guild");
        // Secret starts without Alice; adding her as a member afterwards gives the invitation she
        // later refuses.
        String secret = call("POST", "/1/groups", bob, "name", "Secret").getString("uid");
        call("POST", "/1/group/" + secret + "/members", bob, "users", aliceUid);
        // Set before the app is closed and a new AppDriver starts.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("Android_group_pin_ab", true));
        mApp.close();
        mApp = new AppDriver().start().steps("tap Home"); // Alice comes back: her groups, Team unread, Bob's invitation

        // Team's row shows its unread marker.
        assertEquals(View.VISIBLE, row("Team", R.id.lobi_group_alert).getVisibility());
        // Tapping the group icon pins Team, and tapping it again unpins it. The pin icon then
        // becomes INVISIBLE rather than GONE.
        row("Team", R.id.lobi_group_list_icon).performClick();
        mApp.settle();
        assertEquals(View.VISIBLE, row("Team", R.id.pinIcon).getVisibility());
        row("Team", R.id.lobi_group_list_icon).performClick();
        mApp.settle();
        assertEquals(View.INVISIBLE, row("Team", R.id.pinIcon).getVisibility());

        mApp.steps("tap Secret", "tap Refuse");
        // After the refusal, the first entry of the invited list has no items left.
        assertEquals(0, call("GET", "/1/groups/invited", alice()).getJSONArray("list").getJSONObject(0).getJSONArray("items").length());
        mApp.steps("tap Public groups");
        // row throws when no row shows Guild, so this line is the check that the public groups tab
        // lists it.
        row("Guild", R.id.lobi_group_list_icon);
        mApp.steps("tap Bookmarks", "tap All groups", "tap Team");
        // From the bookmarks, the All groups tab opens Team's chat, which shows Bob's message.
        assertTrue(mApp.texts().contains("hello team"));
    }

    @Test
    public void b2_groupChat() throws Exception {
        String bob = call("POST", "/1/signup", "", "name", "Bob", "device_uuid", "bob").getJSONObject("user").getString("token");
        String team = call("POST", "/1/groups", bob, "name", "Team", "users", AccountDatastore.getCurrentUser().getUid()).getString("uid");
        // Twenty-five chats by Bob and one by Alice, all posted before the app restarts.
        for (int i = 1; i <= 25; i++) call("POST", "/1/group/" + team + "/chats", bob, "message", "chat " + i);
        call("POST", "/1/group/" + team + "/chats", alice(), "message", "mine");
        mApp.close();
        mApp = new AppDriver().start().steps("tap Home", "tap Team");
        // Posted while Team's chat screen is open, and expected on screen after the app settles.
        call("POST", "/1/group/" + team + "/chats", bob, "message", "fresh");
        mApp.settle();
        // (?s) lets the dots cross the line breaks between rows.
        assertTrue(mApp.texts(), mApp.texts().matches("(?s).*fresh.*mine.*chat 25.*")); // newest first, the new one on top
        row("chat 25", R.id.lobi_bookmark_chat_list_item_like_button).performClick();
        row("fresh", R.id.lobi_bookmark_chat_list_item_dislike_button).performClick();
        row("fresh", R.id.lobi_bookmark_chat_list_item_bookmark_button).performClick();
        mApp.settle();
        // The server lists newest first too: index 0 is fresh, index 2 is chat 25, and mine sits
        // between them.
        org.json.JSONArray chats = call("GET", "/2/group/" + team + "/chats", alice()).getJSONArray("list");
        assertTrue(chats.getJSONObject(0).getBoolean("booed") && chats.getJSONObject(0).getBoolean("me_bookmarked"));
        assertTrue(chats.getJSONObject(2).getBoolean("liked"));

        mApp.steps("tap Close");
        ListView list = ((LobiListView) mApp.top().findViewById(R.id.lobi_chat_list)).getListView();
        list.setSelection(list.getCount() - 1); // away from the top, new chats wait there; a system chat refetches the group
        mApp.settle();
        call("POST", "/1/group/" + team + "/chats", bob, "message", "late news");
        call("POST", "/1/group/" + team + "/chats", bob, "message", "new icon", "type", "system.icon_update");
        mApp.settle();
        for (int i = 0; i < 2; i++) { // back at the top the held chats come in, then show
            list.setSelection(0);
            mApp.settle();
        }
        assertTrue(mApp.texts(), mApp.texts().contains("late news"));
    }

    /** Opens the option menu of the chat row showing this text and taps the menu item. */
    private void option(String chat, int item) {
        // The option button opens a popup window, and the item is clicked in the latest popup the
        // app has shown.
        row(chat, R.id.lobi_chat_item_option).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    @Test
    public void b2_pagingAndChatOptions() throws Exception {
        JSONObject bob = call("POST", "/1/signup", "", "name", "Bob", "device_uuid", "bob").getJSONObject("user");
        String team = call("POST", "/1/groups", bob.getString("token"), "name", "Team", "users", AccountDatastore.getCurrentUser().getUid()).getString("uid");
        String last = null;
        // last ends as the id of chat 30, the newest of Bob's chats, which the share text must end
        // with.
        for (int i = 1; i <= 30; i++) last = call("POST", "/1/group/" + team + "/chats", bob.getString("token"), "message", "chat " + i).getString("id");
        call("POST", "/1/group/" + team + "/chats", alice(), "message", "mine");
        mApp.close();
        mApp = new AppDriver().start().steps("tap Home", "tap Team");
        ListView list = ((LobiListView) mApp.top().findViewById(R.id.lobi_chat_list)).getListView();
        // The trailing newline keeps chat 10 to chat 19 from matching; chat 1 is not yet loaded on
        // opening.
        assertFalse(mApp.texts().contains("chat 1\n"));
        for (int i = 0; i < 2; i++) { // the user scrolls to the end, where the next older page comes, and on to its end
            list.setSelection(list.getCount() - 1);
            mApp.settle();
        }
        assertTrue(mApp.texts(), mApp.texts().contains("chat 1\n"));
        list.setSelection(0);
        mApp.settle();

        option("chat 30", R.id.lobi_chat_options_popup_share_container);
        // The started intent carries the share intent in EXTRA_INTENT, and its text ends with the
        // group uid and chat id.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith(team + "/chat/" + last));
        option("chat 30", R.id.lobi_chat_options_popup_report_container);
        mApp.settle();
        assertTrue(mApp.top() instanceof AccusationActivity);
        mApp.steps("back");
        // Delete asks for confirmation. Afterwards the row is gone and the server's newest chat is
        // chat 30 again.
        option("mine", R.id.lobi_chat_options_popup_delete_container);
        mApp.settle();
        mApp.steps("tap Delete");
        assertFalse(mApp.texts().contains("mine"));
        assertEquals("chat 30", call("GET", "/2/group/" + team + "/chats", alice()).getJSONArray("list").getJSONObject(0).getString("message"));
        option("chat 30", R.id.lobi_chat_options_popup_user_block);
        mApp.settle();
        mApp.steps("tap OK");
        // The stub records the block as Alice's blocked set holding only Bob's uid, and his rows
        // then show as a blocked user's chat.
        assertEquals(Collections.singleton(bob.getString("uid")), mServer.getBlockedUsers(AccountDatastore.getCurrentUser().getUid()));
        assertTrue(mApp.texts().contains("A chat of Bob (blocked)"));
    }

    @Test
    public void b4_replyThread() throws Exception {
        String bob = call("POST", "/1/signup", "", "name", "Bob", "device_uuid", "bob").getJSONObject("user").getString("token");
        String team = call("POST", "/1/groups", bob, "name", "Team", "users", AccountDatastore.getCurrentUser().getUid()).getString("uid");
        String question = call("POST", "/1/group/" + team + "/chats", bob, "message", "who plays tonight?").getString("id");
        call("POST", "/1/group/" + team + "/chats", bob, "message", "me!", "reply_to", question);
        mApp.close();
        mApp = new AppDriver().start().steps("tap Home", "tap Team");
        // The reply button on the question opens its thread, which already holds Bob's answer.
        row("who plays tonight?", R.id.lobi_bookmark_chat_list_item_replay_button).performClick();
        mApp.settle();
        assertTrue(mApp.texts().contains("me!"));
        mApp.steps("type lobi_chat_reply_edit_text me too", "tap lobi_chat_reply_send");
        // The thread shows the newest reply first and the question last.
        assertTrue(mApp.texts().matches("(?s).*me too.*me!.*who plays tonight\\?.*"));
        // The server's reply list for the question has Alice's reply as its second entry.
        assertEquals("me too", call("GET", "/1/group/" + team + "/chats/replies", alice(), "to", question)
                .getJSONArray("chats").getJSONObject(1).getString("message"));
    }
}
