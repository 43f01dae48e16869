/*
 * Drives the app in Robolectric against a local stub server and checks, after each user step,
 * which activity is on top, the URL its WebView last loaded and the action bar title. The helpers
 * find views by walking the window's view tree breadth-first. The tap helpers click the matching
 * tab, row or menu item and then call settle, so the next screen is in place before the asserts
 * run. Each test starts with a fresh server and a newly signed-up user from setUp, and tearDown
 * stops that server.
 */
package com.melvodor.nakamap.jobs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.LobiUrlFactory;
import com.melvodor.nakamap.AppDriver;
import com.melvodor.nakamap.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web views (D8): the in-app browser, the app's web pages, a video's page and its playing, run as a user does. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    /**
     * Started again for every test and stopped in tearDown, so no test sees another's pages,
     * videos or users.
     */
    private StubServer mServer;
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start();
        // The name given here is the text of the tab that d8_baseWebViewPages taps.
        mApp = new AppDriver().start().signUp("Alice");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Posts to the stub server as the given token's user; params are name, value pairs. */
    private JSONObject post(String path, String token, String... params) throws Exception {
        // The form body comes from AppDriver.form, built from the token and the name, value pairs,
        // and the reply is parsed as one JSON object, so a reply that is not JSON throws here.
        return new JSONObject(AppDriver.http("POST", mServer.getBaseUrl() + path, AppDriver.form(token, params)));
    }

    /**
     * Breadth-first collection that appends children while the index loop reads, so no separate
     * queue is needed. For example, a root with children A and B, where A holds C, gives [root, A,
     * B, C].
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

    /** The web page on screen and the URL it loaded. */
    private WebView web() {
        // Takes the first WebView in breadth-first order, and get() throws NoSuchElementException
        // when the top screen has none.
        return (WebView) views(mApp.top().getWindow().getDecorView()).stream().filter(v -> v instanceof WebView).findFirst().get();
    }

    private String loaded() {
        // The Robolectric shadow records the last URL handed to loadUrl, since no page is really
        // fetched.
        return shadowOf(web()).getLastLoadedUrl();
    }

    private String screen() {
        // The simple class name is compared with activity names such as "RootActivity" in the
        // tests.
        return mApp.top().getClass().getSimpleName();
    }

    private String title() {
        // String.valueOf turns the CharSequence title into a String for assertEquals, and a null
        // title becomes "null".
        return String.valueOf(((AppCompatActivity) mApp.top()).getSupportActionBar().getTitle());
    }

    /** Taps the tab of the root screen that shows this text. */
    private void tapTab(String text) throws Exception {
        // Only the view tree under the sliding tabs is searched, so a matching text elsewhere on
        // screen is ignored.
        for (View v : views(mApp.top().findViewById(R.id.lobi_sliding_tabs))) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                while (!v.isClickable()) v = (View) v.getParent();
                v.performClick();
                // Lets the app's pending work finish, so callers assert on the screen the tap
                // leads to.
                mApp.settle();
                return;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    /** Taps the row of the list on screen that shows this text. */
    private void tapRow(String text) throws Exception {
        for (View v : views(mApp.top().getWindow().getDecorView())) {
            // Hidden lists are skipped, so a list that matches but is not visible is never tapped.
            if (!(v instanceof AdapterView) || !v.isShown()) continue;
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                // Each row is built fresh from the adapter instead of read from the list's
                // children, so rows that are not laid out or are scrolled away are still found.
                View row = list.getAdapter().getView(i, null, list);
                for (View r : views(row)) {
                    if (r instanceof TextView && text.contentEquals(((TextView) r).getText())) {
                        // Runs the list's item-click listener with the row's position and id, as a
                        // real tap would.
                        list.performItemClick(row, i, list.getItemIdAtPosition(i));
                        mApp.settle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the action bar's item (home: its up arrow). */
    private void tapMenu(int id) throws Exception {
        // With android.R.id.home this sends the up arrow to the activity's menu handling.
        shadowOf(mApp.top()).clickMenuItem(id);
        mApp.settle();
    }

    @Test
    public void d8_inAppBrowser() throws Exception {
        // Registers the invitation page under the same name the link below ends with.
        mServer.addPageInvitation("summer");
        String link = "https://lobi.co/invite/summer";
        // The link is opened through the http-scheme handler activity, as an outside app would,
        // and the test then expects the in-app browser to load it unchanged.
        mApp.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClassName(mApp.top(), "com.melvodor.nakamap.activity.splash.HttpSchemeHandlerActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        mApp.settle();
        assertEquals("InnerBrowserActivity", screen());
        assertEquals(link, loaded());
        mApp.steps("back");
        assertEquals("RootActivity", screen());
    }

    @Test
    public void d8_baseWebViewPages() throws Exception {
        // Alice's own tab, named after the user signed up in setUp.
        tapTab("Alice");
        tapRow("Game news");
        assertEquals("BaseWebViewActivity", screen());
        assertEquals("Game news", title());
        assertEquals(LobiUrlFactory.createWebUri("/inapp/blog/news"), loaded());
        // Up returns to the list, so the next row can be tapped.
        tapMenu(android.R.id.home);
        tapRow("Premium");
        assertEquals("Premium", title());
        // The premium page carries a "from" parameter with an empty value when opened from this
        // list.
        assertEquals(LobiUrlFactory.createWebUri("/inapp/premium") + "?from=", loaded());
        mApp.steps("back");
        tapRow("Settings");
        mApp.steps("tap Help and feedback");
        assertEquals("Help and feedback", title());
        // The help page's query must hold the current user's uid, found anywhere after the "?".
        assertTrue(loaded(), loaded().startsWith(LobiUrlFactory.createWebUri("/contact/help") + "?")
                && loaded().contains(AccountDatastore.getCurrentUserUid()));
        mApp.steps("back", "tap Licences");
        assertEquals("WebViewSetting", screen());
        // The licences page is a file from the app's assets, shown in a WebViewSetting screen
        // instead of a BaseWebViewActivity.
        assertEquals("file:///android_asset/html/lobi_license.html", loaded());
        mApp.top().getAssets().open("html/lobi_license.html").close(); // the page ships with the app
    }

    @Test
    public void d8_videoDetailAndPlay() throws Exception {
        // The returned id names the video in its server link and in the view count checks.
        String video = mServer.addVideo("Summit", "https://example.invalid/summit/playlist.m3u8");
        // Bob signs up with an empty token and his own device uuid, and his token is read from the
        // reply's user object.
        String bob = post("/1/signup", "", "name", "Bob", "device_uuid", "bob").getJSONObject("user").getString("token");
        // The group includes Alice's uid, so the chat below shows up on Alice's screens.
        String team = post("/1/groups", bob, "name", "Team", "users", AccountDatastore.getCurrentUser().getUid()).getString("uid");
        // The message holds the video's server link, which the chat shows as a video item with a
        // play button and a thumbnail.
        post("/1/group/" + team + "/chats", bob, "message", "watch " + mServer.getBaseUrl() + "/video/" + video);
        // The app is restarted before Home and Team are opened, so those screens are built after
        // Bob's group and message exist on the server.
        mApp.close();
        mApp = new AppDriver().start().steps("tap Home", "tap Team");
        // A dialog may show on entering the group, and it is closed only when it is showing so the
        // later taps reach the chat.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) mApp.steps("tap Close");

        // the chat's video: its play button plays it, counted as a view
        mApp.steps("tap lobi_chat_item_video_play");
        assertEquals("VideoPlayActivity", screen());
        assertEquals("Summit", title());
        assertEquals(1, mServer.getVideoViews(video));
        mApp.steps("back");

        // its picture opens the video's page, which shares it and plays it from its own link
        mApp.steps("tap lobi_chat_item_video_thumbnail");
        assertEquals("VideoDetailWebViewActivity", screen());
        assertEquals("Summit", title());
        // Kept, because the same URL is passed back to the page client below.
        String page = loaded();
        assertTrue(page, page.startsWith(LobiUrlFactory.createWebUri("/inapp/video/" + video) + "?lang="));
        WebView web = web();
        // Robolectric loads no page, so the test reports the finished load itself, and only after
        // that is the share item checked as visible.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        mApp.settle();
        assertTrue(shadowOf(mApp.top()).getOptionsMenu().findItem(R.id.share_video).isVisible());
        shadowOf(mApp.top()).clickMenuItem(R.id.share_video);
        Intent share = null;
        // The share may finish off the main thread, so the test polls up to 250 times at 20 ms
        // each (about 5 s), idling the main looper each round, until an activity start is
        // recorded.
        for (int i = 0; i < 250 && share == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and its text is the title, a
        // space, then the video's server link.
        assertEquals("Summit " + mServer.getBaseUrl() + "/video/" + video,
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // A true return means the app handles the playlist link itself and opens the player
        // instead of loading it in the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, mServer.getBaseUrl() + "/video/" + video + "/playlist.m3u8"));
        mApp.settle();
        assertEquals("VideoPlayActivity", screen());
        assertEquals(1, mServer.getVideoViews(video)); // the page counts its own plays
    }
}
