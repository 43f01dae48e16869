/*
 * Tests of posting, photos and sharing that drive the app through AppDriver steps against a
 * StubServer, with Alice signed up before each test. Test data such as groups and stamps is made
 * by direct server calls through call, which signs each form with the current user's token. The
 * app is then steered with steps, taps on list items and faked picker results, and the outcome is
 * read back from the screen and from the server's chat list. Teardown closes the app, logs the
 * chat signaling handler out and clears its singleton, and then stops the server.
 */
package com.melvodor.nakamap.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;

import androidx.fragment.app.FragmentActivity;

import com.melvodor.libnakamap.SignalingHandler;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.nakamap.AppDriver;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.activity.profile.ProfileTopActivity;
import com.melvodor.nakamap.activity.share.ShareMessageToJoinedGroupActivity;
import com.melvodor.nakamap.config.AgoraConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B3 post, B9 photos, B10 share: Alice signs up and acts in her own group. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {
    /**
     * A new server per test, started in setUp and stopped last in tearDown.
     */
    private StubServer server;
    /**
     * Started and signed up as Alice before each test.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = new AppDriver().start().signUp("Alice");
    }

    @After
    public void tearDown() throws Exception {
        // The app is closed before the signaling handler is reset and the server is stopped.
        app.close();
        // The app's process ends here: the chat screen's signaling login goes with it.
        SignalingHandler.getInstance(RuntimeEnvironment.getApplication(), AgoraConfig.getAgoraAppId()).logout();
        // The reset goes through the private static field "instance". If that field is renamed,
        // getDeclaredField throws and teardown fails.
        Field instance = SignalingHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the singleton makes the next test's getInstance build a new handler instead of
        // reusing this logged-out one.
        instance.set(null, null);
        server.stop();
    }

    /** Sends a form to the stub server as the signed-in user and reads its JSON answer. */
    private String call(String method, String path, String... fields) throws Exception {
        // The fields are name and value pairs, for example "name", "Tavern", which AppDriver.form
        // joins with the token.
        return AppDriver.http(method, server.getBaseUrl() + path, AppDriver.form(AccountDatastore.getCurrentUser().getToken(), fields));
    }

    /** Alice's new private group, opened as the app opens a group. */
    private String openGroup() throws Exception {
        // The group is made on the server, not through the form, and then opened the way the app
        // opens a group.
        String group = new JSONObject(call("POST", "/1/groups", "name", "Tavern")).getString("uid");
        ChatActivity.startChatWithLoadFromServer(app.top(), group, false);
        app.settle();
        return group;
    }

    /** The picture button, the document picker answering with a picture of the device, a word, and Send. */
    private void postPicture() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        app.steps("tap lobi_chat_edit_picture");
        // The result is matched to the intent the screen started, so the action, the openable
        // category and the type must match it.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        shadowOf(app.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        app.settle();
        // The typed word goes out together with the picture on the same Send.
        app.steps("type lobi_chat_edit look", "tap Send");
    }

    private void tapItem(int listId, int position) throws Exception {
        // Searches the whole window of the top screen for the list.
        tapItem(app.top().getWindow().getDecorView(), listId, position);
    }

    private void tapItem(View root, int listId, int position) throws Exception {
        AbsListView list = root.findViewById(listId);
        // Position is also used as a child index, so this only works while the item is visible
        // with the list at its top.
        list.performItemClick(list.getChildAt(position), position, position);
        app.settle();
    }

    private JSONArray chats(String group) throws Exception {
        // The server answers newest first, so index 0 is the most recent chat.
        return new JSONArray(call("GET", "/2/group/" + group + "/chats"));
    }

    @Test
    public void b3_post() throws Exception {
        String group = openGroup();
        app.steps("tap lobi_chat_edit_start_textview");
        // With no text typed, the post button stays disabled.
        assertFalse("empty text is not sent", app.top().findViewById(R.id.lobi_chat_edit_post).isEnabled());
        // Shout is chosen before sending, so the server stores the chat with type "shout".
        app.steps("type lobi_chat_edit hello", "tap Shout", "tap Send");
        assertTrue(app.texts().contains("hello"));
        assertEquals("shout", chats(group).getJSONObject(0).getString("type"));

        app.steps("tap lobi_chat_item_option"); // the newest chat's menu: edit it
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lobi_chat_options_popup_edit_chat_container).performClick();
        app.settle();
        // Editing starts with the old text, so the save button stays disabled until the text
        // changes.
        assertFalse("an unchanged text is not saved", app.top().findViewById(R.id.lobi_chat_edit_post).isEnabled());
        app.steps("type lobi_chat_edit hello all", "tap Save");
        assertTrue(app.texts().contains("hello all"));

        postPicture();
        JSONArray chats = chats(group);
        // Newest first: the picture chat at 0, and the edited text chat, now older, at 1.
        assertEquals("image", chats.getJSONObject(0).getJSONArray("assets").getJSONObject(0).getString("type"));
        assertEquals("hello all", chats.getJSONObject(1).getString("message"));
    }

    @Test
    public void b3_stampPost() throws Exception {
        // The unlock gives Alice set 101, so the stamp grid has stamps to offer.
        call("POST", "/1/store/stamp/unlock", "stamp_uid", "101"); // Alice has downloaded the free set
        String group = openGroup();
        app.steps("tap lobi_chat_edit_start_stamp");
        // Taps the cell at position 1, and the chat list should then show a picture item.
        tapItem(R.id.lobi_stamp_grid, 1);
        assertTrue(app.top().findViewById(R.id.lobi_chat_item_picture_container).isShown());
        assertEquals("101", chats(group).getJSONObject(0).getString("stamp_uid"));
    }

    @Test
    public void b9_photos() throws Exception {
        openGroup();
        postPicture();
        app.steps("tap No memo yet", "tap Photos");
        tapItem(R.id.lobi_chat_gallery_grid, 0);
        // Robolectric does not move the window focus to the new screen, so the focus change is
        // called by hand.
        app.top().onWindowFocusChanged(true); // the host gives the new screen the window
        assertTrue(app.texts().contains("1 / 1"));
        ByteArrayOutputStream saved = new ByteArrayOutputStream(); // the device's pictures, as MediaStore keeps them
        // Anything the app writes to the first new MediaStore image URI goes into saved, so the
        // test can check that bytes arrived.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerOutputStream(Uri.parse("content://media/external/images/media/1"), saved);
        app.steps("tap lobi_multi_image_preview_activity_download");
        // The download runs in the background, so settle is called up to 10 times until a toast
        // appears. If none appears, the text stays null and the next assertion fails.
        for (int i = 0; i < 10 && ShadowToast.getTextOfLatestToast() == null; i++) app.settle(); // the download
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(saved.size() > 0);
    }

    @Test
    public void b10_share() throws Exception {
        String group = new JSONObject(call("POST", "/1/groups", "name", "Tavern")).getString("uid");
        // A public group as well, so the share list has both kinds and the test must pick from the
        // PRIVATE page.
        call("POST", "/1/public_groups", "name", "Guild");
        ShareMessageToJoinedGroupActivity.startShareGroupListActivity(app.top(), "look at this");
        app.settle();
        // The list sits inside the PRIVATE fragment's view, so the search starts from there.
        // Tavern is its only item, at position 0.
        tapItem(((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("PRIVATE").getView(),
                R.id.lobi_joined_group_listview, 0);
        app.steps("tap Send");
        assertEquals("look at this", chats(group).getJSONObject(0).getString("message"));
        assertTrue(app.top() instanceof ChatActivity);

        // Opens Alice's profile as seen by Alice herself.
        ProfileTopActivity.startProfile(AccountDatastore.getCurrentUser(), AccountDatastore.getCurrentUser());
        app.settle();
        app.steps("tap lobi_profile_top_groups");
        assertTrue(app.texts().contains("Guild"));
        app.steps("tap group_public_list_item_expose_setting_switch");
        String alice = AccountDatastore.getCurrentUser().getUid();
        // After the switch tap, the server lists the group with visibility "0".
        assertEquals("0", new JSONObject(call("GET", "/1/user/" + alice + "/visible_groups"))
                .getJSONArray("groups").getJSONObject(0).getString("visibility"));
    }
}
