/*
 * Drives the app end to end on Robolectric through AppDriver as Alice, while the test plays Bob's
 * phone by sending form posts straight to a fresh stub server. setUp gives every test Bob's token
 * and two public groups in the same category, only one of them with a game_uid, so searches and
 * filters have something to find. Small helpers stand in for gestures: menu taps an action bar
 * item, search types and presses the search key, tapRow clicks a list row by its text, and
 * pickCapture answers the image picker. Each test checks both what the screens show and what the
 * server now holds.
 */
package com.melvodor.nakamap.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.nakamap.AppDriver;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.community.SearchGroupActivity;
import com.melvodor.nakamap.activity.game.GameTopActivity;
import com.melvodor.nakamap.activity.game.SearchGameActivity;
import com.melvodor.nakamap.activity.game.profile.GameProfileListActivity;
import com.melvodor.nakamap.activity.profile.ProfileEditActivity;
import com.melvodor.nakamap.activity.profile.ProfileTopActivity;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.gameprofile.GameProfileCapturePreviewActivity;
import com.melvodor.nakamap.filtergroups.FilterGroupsActivity;
import com.melvodor.nakamap.utils.StaffPickUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of finding things, as a user does them from sign-up: the search tab, keyword search,
 * the communities, games and users. Bob, on another phone, makes the groups that Alice finds.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {
    /**
     * Bob's token, sent with every call the test makes as Bob.
     */
    private StubServer mServer;
    private String mBob;
    /**
     * Uid of Bob's group without a game_uid, which c3 joins Alice into.
     */
    private String mTeaRoom;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start();
        JSONObject bob = call("POST", "/1/signup", "type=device&device_uuid=bob&name=Bob").getJSONObject("user");
        mBob = bob.getString("token");
        // Only Dragon fans gets a game_uid, so filtering the search tab by game drops Tea room, as
        // c1 checks.
        call("POST", "/1/public_groups", "token=" + mBob + "&name=Dragon+fans&game_uid=game1&category=26762");
        mTeaRoom = call("POST", "/1/public_groups", "token=" + mBob + "&name=Tea+room&category=26762").getString("uid");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** A call to the stub server as another phone makes it: form params in, the JSON answer out. */
    private JSONObject call(String method, String path, String form) throws Exception {
        // The answer must be a JSON object; the JSONObject constructor throws on an array answer.
        return new JSONObject(AppDriver.http(method, mServer.getBaseUrl() + path, form));
    }

    private static AppDriver alice() throws Exception {
        return new AppDriver().start().signUp("Alice");
    }

    /**
     * String.valueOf turns a null title into the text "null", so a missing title fails the
     * equality checks instead of throwing.
     */
    private static String title(AppDriver app) {
        return String.valueOf(((androidx.appcompat.app.AppCompatActivity) app.top()).getSupportActionBar().getTitle());
    }

    /** The user taps the action bar's menu item of this title. */
    private static void menu(AppDriver app, String title) throws Exception {
        // A fresh RoboMenu is filled by the top activity's own onCreateOptionsMenu. Every item
        // whose title matches is selected, and an unmatched title selects nothing without failing.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(app.top());
        app.top().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) app.top().onOptionsItemSelected(menu.getItem(i));
        }
        app.settle();
    }

    /** The user types the query in the field and presses the keyboard's search key. */
    private static void search(AppDriver app, String field, String query) throws Exception {
        app.steps("type " + field + " " + query);
        // The field is looked up by its resource name at run time, in the top activity's package.
        EditText edit = app.top().findViewById(app.top().getResources().getIdentifier(field, "id", app.top().getPackageName()));
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
    }

    /** The user taps the row of a list that shows this text. */
    private static void tapRow(AppDriver app, String text) throws Exception {
        // Breadth-first walk: children are appended to the list while it is iterated, so the index
        // loop reaches every view under the decor view.
        List<View> views = new ArrayList<>();
        views.add(app.top().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++) views.add(((ViewGroup) v).getChildAt(j));
            if (!(v instanceof TextView) || !v.isShown() || !text.contentEquals(((TextView) v).getText())) continue;
            while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
            // After the climb, v is the row that sits directly in the AdapterView. Its position
            // and item id make the click arrive as a real item tap would.
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
            app.settle();
            return;
        }
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void c1_searchTab() throws Exception {
        // Star Knights gets null and Moon Riders gets game1, the same value as Dragon fans'
        // game_uid.
        mServer.addReservation("Star Knights", null, 3);
        mServer.addReservation("Moon Riders", "game1", 5);
        AppDriver app = alice();
        // The search tab's summary counts and both of Bob's groups are checked before any game
        // filter.
        assertTrue(app.texts(), app.texts().contains("2 people\n2 groups\n"));
        assertTrue(app.texts().contains("Tea room") && app.texts().contains("Dragon fans"));
        app.steps("tap lobi_ad_reservation_button_reserve");
        // Reserving switches the button text, and after going back the row shows Registered.
        assertTrue(app.texts(), app.texts().contains("Reserved!"));
        app.steps("back");
        assertTrue(app.texts(), app.texts().contains("Registered"));
        app.steps("tap Star Knights"); // its pre-order page
        // The pre-order page is whatever URL the web view last loaded. Fetching it from the stub
        // server checks that it is Star Knights' page.
        String page = org.robolectric.Shadows.shadowOf((android.webkit.WebView) app.top().findViewById(R.id.lobi_ad_base_web_view)).getLastLoadedUrl();
        assertTrue(page, AppDriver.http("GET", page, "").contains("<h1>Star Knights</h1>"));
        app.steps("back");

        // Dragon Quest Walk is picked on the edit screen, then tapped again on the search tab
        // after going back. That filters the tab to the game, as the next checks show.
        app.steps("tap Edit my games", "tap Dragon Quest Walk", "back", "tap Dragon Quest Walk");
        String filtered = app.texts();
        assertTrue(filtered, filtered.contains("1 people\n1 groups\n") && filtered.contains("Dragon fans"));
        assertFalse(filtered.contains("Tea room"));
        // Moon Riders, not reserved, now fills the row where Star Knights showed its button
        assertTrue(filtered, filtered.contains("Moon Riders\n") && filtered.contains("Pre-register") && !filtered.contains("Registered"));

        // See more opens the group filter screen, which still shows the game's group.
        app.steps("tap lobi_hot_groups_see_more");
        assertEquals(FilterGroupsActivity.class, app.top().getClass());
        assertTrue(app.texts(), app.texts().contains("Dragon fans"));
    }

    @Test
    public void c2_keywordSearch() throws Exception {
        AppDriver app = alice();
        // Made after Alice signs up, because the join below uses her token from AccountDatastore.
        String chat = call("POST", "/1/public_groups", "token=" + mBob + "&name=Quiet+corner").getString("uid");
        call("POST", "/2/group/" + chat + "/join", "token=" + AccountDatastore.getCurrentUser().getToken());
        call("POST", "/1/group/" + chat + "/chats", "token=" + mBob + "&message=any+dragon+here");

        app.steps("tap lobi_search_box_edit_text");
        search(app, "lobi_keyword_search_text", "bo");
        assertTrue(app.texts(), app.texts().contains("Bob"));
        app.steps("tap Groups");
        search(app, "lobi_keyword_search_text", "dragon");
        assertTrue(app.texts(), app.texts().contains("Dragon fans"));
        // No new query is typed: the Chats tab shows results for the dragon query already in the
        // field.
        app.steps("tap Chats");
        // split with limit -1 keeps trailing empty parts, so the match count is parts minus one
        // even when the text ends with the match. For example, one occurrence gives two parts and
        // a count of 1.
        assertEquals(app.texts(), 1, app.texts().split("any dragon here", -1).length - 1); // once: paging ends with the results
    }

    @Test
    public void c3_communities() throws Exception {
        AppDriver app = alice();
        SearchGroupActivity.startSearchGroup(); // as the app's local notification opens it
        app.settle();
        // Japan is a row of the community list; its page is titled Japan and lists both groups.
        tapRow(app, "Japan");
        assertEquals("Japan", title(app));
        assertTrue(app.texts(), app.texts().contains("Tea room") && app.texts().contains("Dragon fans"));

        call("POST", "/2/group/" + mTeaRoom + "/join", "token=" + AccountDatastore.getCurrentUser().getToken());
        // Called with kind "group" and value "1"; the screen it opens must show the Staff picks
        // header and Tea room.
        StaffPickUtil.handleStaffPick(app.top(), "group", "1");
        app.settle();
        assertTrue(app.texts(), app.texts().contains("Staff picks\n") && app.texts().contains("Tea room"));
    }

    @Test
    public void c4_games() throws Exception {
        AppDriver app = alice();
        app.steps("tap Dragon Quest Walk"); // the game of a group on the search tab
        assertEquals(GameTopActivity.class, app.top().getClass());
        app.steps("tap Dragon fans", "back", "back"); // its join dialog, its chat: the groups load afresh, each shown once
        assertEquals(app.texts(), 1, app.texts().split("Dragon fans", -1).length - 1);
        // A game uid the server does not know, so the game page shows its no-groups view.
        GameTopActivity.startGameTopWithGameUid("nogame", false);
        app.settle();
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.lobi_game_top_groups_not_found_view).getVisibility());

        // The game search opens, a query finds Puzzle Tower, and its row opens the game page
        // titled with its name.
        SearchGameActivity.startSearchGameWithOpenGamePage();
        app.settle();
        search(app, "lobi_search_box_edit_text", "puzzle");
        tapRow(app, "Puzzle Tower");
        assertEquals("Puzzle Tower", title(app));

        // Called with kind "game" and value "1"; the opened list must hold a Space Racers row
        // leading to that game's page.
        StaffPickUtil.handleStaffPick(app.top(), "game", "1");
        app.settle();
        tapRow(app, "Space Racers");
        assertEquals("Space Racers", title(app));
    }

    /** The document picker answers with a picture of the device. */
    private static void pickCapture(AppDriver app) throws Exception {
        // A 40 by 30 RGB PNG written to the app cache serves as the picked picture.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        app.steps("tap Choose from the gallery");
        // Robolectric hands the result to the request whose started intent equals this one, so
        // action, category and type must match what the screen launched.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        shadowOf(app.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        app.settle();
    }

    /** Alice's game profiles, as Bob's phone reads them from the server. */
    private JSONArray profiles(String alice) throws Exception {
        // Read with Bob's token, so this is what another user gets of Alice's game profiles.
        return call("GET", "/1/user/" + alice + "/game_statuses", "token=" + mBob).getJSONArray("game_statuses");
    }

    @Test
    public void c4_gameProfiles() throws Exception {
        AppDriver app = alice();
        String alice = AccountDatastore.getCurrentUser().getUid();
        // Opens the game profile list through the path router instead of by tapping through the
        // app.
        PathRouter.startPath("/game_profile_list");
        app.settle();
        menu(app, "Add");
        app.steps("tap Choose a game");
        search(app, "lobi_search_box_edit_text", "dragon");
        tapRow(app, "Dragon Quest Walk");
        app.steps("type lobi_game_profile_description Healer, rank 30");
        pickCapture(app);
        menu(app, "Save");
        // Save has reached the server: the first profile carries the typed description and one
        // image.
        JSONObject profile = profiles(alice).getJSONObject(0);
        assertEquals("Healer, rank 30", profile.getString("description"));
        assertEquals(1, profile.getJSONArray("images").length());
        AppDriver.http("GET", profile.getJSONArray("images").getJSONObject(0).getString("url"), ""); // the image is served

        assertEquals(GameProfileListActivity.class, app.top().getClass());
        tapRow(app, "Dragon Quest Walk");
        assertTrue(app.texts(), app.texts().contains("Healer, rank 30"));
        app.steps("tap Capture image 1");
        assertEquals(GameProfileCapturePreviewActivity.class, app.top().getClass());

        app.steps("back");
        menu(app, "Edit");
        // In edit mode, removing and adding a picture update the server at once, before Save; only
        // the description waits for Save.
        app.steps("tap Capture image 1", "tap Remove the picture");
        assertEquals(0, profiles(alice).getJSONObject(0).getJSONArray("images").length());
        pickCapture(app);
        assertEquals(1, profiles(alice).getJSONObject(0).getJSONArray("images").length());
        app.steps("type lobi_game_profile_description Healer, rank 31");
        menu(app, "Save");
        assertTrue(app.texts(), app.texts().contains("Healer, rank 31"));
        assertEquals("Healer, rank 31", profiles(alice).getJSONObject(0).getString("description"));

        menu(app, "Edit");
        // Delete returns to the list, which no longer shows the game, and the server has no
        // profiles left.
        menu(app, "Delete");
        assertEquals(GameProfileListActivity.class, app.top().getClass());
        assertFalse(app.texts(), app.texts().contains("Dragon Quest Walk"));
        assertEquals(0, profiles(alice).length());
    }

    @Test
    public void c5_users() throws Exception {
        AppDriver app = alice();
        tapRow(app, "Find users");
        search(app, "lobi_add_friend_search_text", "bo");
        app.steps("tap Bob");
        assertEquals(ProfileTopActivity.class, app.top().getClass());
        // Following Bob puts Alice in his followers list.
        app.steps("tap Follow", "tap lobi_profile_top_followers");
        assertTrue(app.texts(), app.texts().contains("Alice"));

        app.steps("back", "back", "back");
        tapRow(app, "Profile");
        // Alice's own profile counts one followed user, and that list shows Bob.
        app.steps("tap Following 1");
        assertTrue(app.texts(), app.texts().contains("Bob"));
        app.steps("back");
        menu(app, "Edit profile");
        app.steps("type lobi_profile_edit_description Hi all");
        menu(app, "Save");
        // Saving the edit returns to the profile top, which shows the new description.
        assertEquals(ProfileTopActivity.class, app.top().getClass());
        assertTrue(app.texts(), app.texts().contains("Hi all"));
    }
}
