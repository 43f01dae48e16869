/*
 * Tests that drive the app's group screens through AppDriver steps, as a user would, while a
 * StubServer answers the app's HTTP calls. Before each test a new server starts and Alice signs
 * up. Each test acts through the UI and checks the result in two places: the screen's texts and
 * the server's JSON, read through the http helper. The helpers build on one another: createGroup
 * runs newGroup for the form and then create, which submits it, asserts the chat screen and reads
 * the new uid back from the server. Bob exists only on the server; he signs up and acts there by
 * direct calls.
 */
package com.melvodor.nakamap.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.nakamap.AppDriver;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.invitation.InviteGroupJoinActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group jobs B5 to B8, run from the app's start as a user runs them; Bob acts on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    /**
     * Created anew for each test in setUp and stopped in tearDown; its base URL prefixes every
     * direct call.
     */
    private StubServer mServer;
    /**
     * Started and signed up as Alice before each test, so each test begins from the screen where
     * that sign-up leaves the app.
     */
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        // The server starts before the app so that the app's sign-up has a server to answer it.
        mServer = StubServer.start();
        mApp = new AppDriver().start().signUp("Alice");
    }

    @After
    public void tearDown() {
        // Stopping the server here means the next test's setUp starts a new one.
        mServer.stop();
    }

    /**
     * When a test fails, mApp.show("failure") is called, so the app's state at that point is shown
     * under that label.
     */
    @org.junit.Rule
    public org.junit.rules.TestWatcher mShow = new org.junit.rules.TestWatcher() {
        @Override
        protected void failed(Throwable e, org.junit.runner.Description d) {
            mApp.show("failure");
        }
    };

    /** A call to the stub server as the user of the token; the answer's text. */
    private String http(String method, String path, String params) throws Exception {
        // The params are form text such as "name=Club&token=...", sent to the server's base URL
        // joined with path.
        return AppDriver.http(method, mServer.getBaseUrl() + path, params);
    }

    private String bob() throws Exception {
        // Each call makes a new sign-up with device_uuid bob and returns its token for Bob's own
        // server calls; b5 reads the uid from the same answer instead.
        return new JSONObject(http("POST", "/1/signup", "device_uuid=bob&name=Bob")).getJSONObject("user").getString("token");
    }

    private static String alice() {
        // This is the app's current user, which is Alice after setUp; it is read again on each
        // call rather than kept.
        return AccountDatastore.getCurrentUser().getToken();
    }

    private String members(String groupUid) throws Exception {
        // The answer is raw JSON text, so callers test membership by substring, for example
        // contains("Bob").
        return http("GET", "/1/group/" + groupUid + "/members", "token=" + alice());
    }

    /** Alice makes a private group from HOME and lands in its chat; its uid. */
    private String createGroup(String name, String... more) throws Exception {
        // The extra steps in more run on the open form before it is submitted.
        newGroup(name, more);
        return create();
    }

    /** Alice opens the new-group form from HOME, names the group and takes the further steps. */
    private void newGroup(String name, String... more) throws Exception {
        // The path starts at HOME and ends with the name typed into groupCreateName.
        mApp.steps("tap Home", "tap Create a group", "tap lobi_home_fab_create_group_button", "type groupCreateName " + name);
        // These are extra steps such as switch taps or a typed description, run in order after the
        // name.
        mApp.steps(more);
    }

    /** Alice creates the group of the form and lands in its chat; the uid of her newest private group. */
    private String create() throws Exception {
        // Assumes the form is already filled by newGroup or by a test's own steps.
        mApp.steps("tap create_group");
        inChat();
        // This relies on the first entry of /3/groups holding Alice's private groups in order of
        // creation.
        JSONArray groups = new JSONArray(http("GET", "/3/groups", "token=" + alice())).getJSONObject(0).getJSONArray("group_details");
        // Takes the last uid. For example, with Guild then Clan in group_details the length is 2,
        // so index 1 gives Clan's uid.
        return groups.getJSONObject(groups.length() - 1).getString("uid");
    }

    /** The chat screen is on top. */
    private void inChat() throws Exception {
        // This is an exact class match, so a subclass of ChatActivity on top fails it.
        assertEquals(ChatActivity.class, mApp.top().getClass());
    }

    /** Taps the screen's menu item, in the action bar or its overflow. */
    private void menu(int id) throws Exception {
        // The click goes through Robolectric's activity shadow; settle then lets the screens and
        // server calls the click starts run to an end.
        shadowOf(mApp.top()).clickMenuItem(id);
        mApp.settle();
    }

    /** Picks an item of the list dialog on screen. */
    private void pick(String item) throws Exception {
        // This reads the most recent dialog Robolectric recorded, cast to androidx's AlertDialog,
        // so a platform AlertDialog there would fail the cast.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every item equal to the text is clicked. If none matches, nothing is clicked and no
        // error is raised here.
        for (int i = 0; i < list.getCount(); i++) {
            // Uses the child at index i for position i, which holds only while the list is
            // scrolled to its top.
            if (item.equals(list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
        mApp.settle();
    }

    /** The area's picture menu, the gallery answering with a picture of the device; the crop screen hands it back. */
    private void pickPicture(String area) throws Exception {
        // The file is named after the area, for example "Wallpaper.png", so two pickers in one
        // test do not overwrite each other's file.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), area + ".png");
        // Writes a 40 by 30 RGB PNG, so the picked URI points to a real, decodable image.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        mApp.steps("tap " + area, "tap Choose from the gallery");
        shadowOf(mApp.top()).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        // Settling lets the crop screen run and return the picture to the form.
        mApp.settle();
    }

    @Test
    public void b5_createGroup() throws Exception {
        // Only Bob's uid is needed here, for the follow call and the member picker.
        String bob = new JSONObject(http("POST", "/1/signup", "device_uuid=bob&name=Bob")).getJSONObject("user").getString("uid");
        http("POST", "/1/me/contacts", "users=" + bob + "&token=" + alice()); // the member picker lists whom Alice follows
        newGroup("Guild", "type groupCreateDescription Our guild");
        pickPicture("groupCreateIcon");
        ((ViewGroup) mApp.top().findViewById(R.id.groupCreateMemberList)).getChildAt(0).performClick(); // the add button
        mApp.settle();
        // Back closes the picker with Bob chosen.
        mApp.steps("tap Bob", "back");
        String uid = create();
        assertTrue(mApp.texts(), mApp.texts().contains("Guild"));
        String detail = http("GET", "/1/group/" + uid, "token=" + alice());
        // These are plain substring checks on the JSON text, so they depend on the server writing
        // no spaces around colons.
        assertTrue(detail, detail.contains("\"description\":\"Our guild\"") && detail.contains("\"icon\":\"file:icon\""));
        assertTrue(members(uid).contains("Bob"));
        // Back from the new group's chat should return to the root tabs, where the group is
        // listed.
        mApp.steps("back");
        assertEquals(RootActivity.class, mApp.top().getClass());
        assertTrue(mApp.texts(), mApp.texts().contains("Guild"));

        // The switch makes the group public. The parent area steps then choose the rpg category
        // and a game in it.
        mApp.steps("tap Create a group", "tap lobi_home_fab_create_group_button", "type groupCreateName Club", "tap groupCreatePublicSwitch",
                "tap groupCreateParentArea", "tap rpg", "tap Dragon Quest Walk", "tap create_group");
        inChat();
        // The server lists the chosen game's groups under the id game1; the new public group must
        // be among them.
        assertTrue(http("GET", "/1/game/game1/groups", "token=" + alice()).contains("Club"));
    }

    @Test
    public void b6_joinApplyAndApprove() throws Exception {
        String bob = bob();
        // With approval=1 on Bob's public group, a join needs Bob's consent, so the join button
        // offers an application.
        String club = new JSONObject(http("POST", "/1/public_groups", "name=Club&approval=1&token=" + bob)).getString("uid");
        // Opens the group's chat directly from the current screen, without going through a list.
        ChatActivity.startChatWithLoadFromServer(mApp.top(), club, false);
        mApp.settle();
        inChat();
        mApp.steps("tap lobi_chat_public_join_button", "tap Apply to join");
        String applications = http("GET", "/1/group/" + club + "/join_applications", "token=" + bob);
        // The application is keyed by Alice's uid, and Bob, the owner, reads it.
        assertTrue(applications, applications.contains(AccountDatastore.getCurrentUser().getUid()));
        mApp.steps("tap lobi_chat_public_join_button", "tap Cancel the application");
        // After the cancel, the applications answer no longer contains any "user" text.
        assertFalse(http("GET", "/1/group/" + club + "/join_applications", "token=" + bob).contains("user"));

        mApp.steps("back");
        // The approval switch is on, so Bob's join below becomes an application Alice has to
        // approve.
        String guild = createGroup("Guild", "tap groupCreateApprovalSwitch");
        // Bob applies through the server, not the UI.
        http("POST", "/1/group/" + guild + "/join_apply", "token=" + bob);
        menu(R.id.show_megamenu);
        mApp.steps("tap Group info", "tap lobi_chat_group_info_applicants");
        assertTrue(mApp.texts(), mApp.texts().contains("Bob"));
        // The approval must reach the server, where Bob is then listed as a member.
        mApp.steps("tap approveButton");
        assertTrue(members(guild).contains("Bob"));
    }

    @Test
    public void b7_inviteUrlsAndInviteCode() throws Exception {
        String guild = createGroup("Guild");
        menu(R.id.show_megamenu);
        mApp.steps("tap Invite");
        pick("Manage invite URLs");
        // Creates a URL and backs out to the manage list, which should now show it.
        mApp.steps("tap activity_invitation_manage_create_url_button", "tap Make URL", "back");
        String urls = http("GET", "/1/group/" + guild + "/invitations", "token=" + alice());
        // Reads the first invitation under "leader" as the URL just made.
        String url = new JSONObject(urls).getJSONObject("leader").getJSONArray("invitations").getJSONObject(0).getString("url");
        assertTrue(mApp.texts(), mApp.texts().contains(url));
        // The edit menu item puts the list in the mode that shows the delete button.
        menu(R.id.activity_invitation_manage_edit);
        mApp.steps("tap activity_invitation_manage_delete_button", "tap Delete");
        assertFalse(http("GET", "/1/group/" + guild + "/invitations", "token=" + alice()).contains(url));

        String bob = bob();
        // A private group of Bob's without Alice, so she can join only with his invite code.
        String club = new JSONObject(http("POST", "/1/groups", "name=Club&token=" + bob)).getString("uid");
        String code = new JSONObject(http("POST", "/1/group/" + club + "/invitations", "token=" + bob)).getJSONObject("invitation").getString("code");
        mApp.steps("back", "back"); // HOME again
        assertEquals(RootActivity.class, mApp.top().getClass());
        // Typing the code and confirming opens the join screen, which should show the group's
        // name.
        mApp.steps("tap Create a group", "tap lobi_home_fab_input_invite_code_button",
                "type lobi_input_invite_code_url " + code, "tap lobi_input_invite_code_confirm_group_button");
        assertEquals(InviteGroupJoinActivity.class, mApp.top().getClass());
        assertTrue(mApp.texts(), mApp.texts().contains("Club"));
        mApp.steps("tap Join");
        // Joining both adds Alice on the server and opens the group's chat.
        assertTrue(members(club).contains("Alice"));
        assertEquals(ChatActivity.class, mApp.top().getClass());
    }

    @Test
    public void b8_groupInfoSettingsAndLeave() throws Exception {
        String bob = bob();
        // Bob's private group with Alice already added as a member through users, so she can post,
        // see likes and leave it.
        String club = new JSONObject(http("POST", "/1/groups", "name=Club&token=" + bob + "&users="
                + AccountDatastore.getCurrentUser().getUid())).getString("uid");
        http("POST", "/1/group/" + club + "/tags", "tags=rpg&token=" + bob); // a tag the server offers
        // Guild is Alice's own group; the settings below act on it.
        String guild = createGroup("Guild", "type groupCreateDescription Our guild");
        menu(R.id.show_megamenu);
        mApp.steps("tap Group info");
        assertTrue(mApp.texts(), mApp.texts().contains("Our guild"));
        // This one chain edits the name and memo, flips three switches and adds the rpg tag.
        // Nothing is saved until the check mark is tapped.
        mApp.steps("tap lobi_chat_group_info_settings", "type chat_group_settings_group_name Clan",
                "type chat_group_settings_group_memo Our clan", "tap chat_group_settings_approval_switch",
                "tap chag_group_settings_member_restriction_switch",
                "tap chat_group_settings_enable_voice_chat_switch", "tap Add tags", "tap rpg", "tap Done");
        pickPicture("Group icon");
        pickPicture("Wallpaper");
        // The check mark saves all edits at once, including both pictures.
        menu(R.id.check_mark);
        String detail = http("GET", "/1/group/" + guild, "token=" + alice());
        // The server's detail must show each edit. The icon and wallpaper are matched as any
        // "file:" value, since their names are not fixed.
        assertTrue(detail, detail.contains("\"name\":\"Clan\"") && detail.contains("\"description\":\"Our clan\"")
                && detail.contains("\"approval\":true") && detail.contains("\"tags\":[\"rpg\"]")
                && detail.contains("\"can_update_description\":false") && detail.matches("(?s).*\"icon\":\"file:[^\"]+\".*")
                && detail.matches("(?s).*\"wallpaper\":\"file:[^\"]+\".*"));
        // This reads the voice setting as Bob sees the group.
        assertTrue(http("GET", "/1/group/" + guild, "token=" + bob).contains("\"can_post_chat_voice\":false"));
        mApp.steps("back", "tap lobi_chat_group_info_members");
        assertTrue(mApp.texts(), mApp.texts().contains("Alice"));

        // Alice posts in Bob's group and keeps the chat id so that Bob can like that chat.
        String hi = new JSONObject(http("POST", "/1/group/" + club + "/chats", "message=hello club&token=" + alice())).getString("id");
        http("POST", "/1/group/" + club + "/chats/like", "id=" + hi + "&token=" + bob);
        // Opening the club's chat makes Alice's post the newest chat, which option acts on.
        ChatActivity.startChatWithLoadFromServer(mApp.top(), club, false);
        mApp.settle();
        inChat();
        option(R.id.lobi_chat_options_popup_like_dislike_container); // who liked it: the pokes
        assertTrue(mApp.texts(), mApp.texts().matches("(?s).*Likes and boos.*Bob.*"));
        mApp.steps("back");
        option(R.id.lobi_chat_options_popup_filter_chat); // Alice's remarks in the group
        assertTrue(mApp.texts(), mApp.texts().matches("(?s).*Chats of Alice.*hello club.*"));
        mApp.steps("back");
        menu(R.id.show_megamenu);
        // Leaves Bob's group, after which the server's member list no longer names Alice.
        mApp.steps("tap Group info", "tap lobi_chat_group_info_leave", "tap Leave the group");
        assertFalse(members(club).contains("Alice"));
    }

    /** Taps the item of the newest chat's option menu. */
    private void option(int item) throws Exception {
        // The tap opens the option popup of the newest chat.
        mApp.steps("tap lobi_chat_item_option");
        // The popup is found as the application's latest popup window, and the item is looked up
        // by id inside its content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        mApp.settle();
    }
}
