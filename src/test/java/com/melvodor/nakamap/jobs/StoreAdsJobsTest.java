package com.melvodor.nakamap.jobs;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.value.activity.ActivityValue;
import com.melvodor.libnakamap.value.activity.ChatActivityUnitValue;
import com.melvodor.nakamap.AppDriver;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.ReactActivity;
import com.melvodor.nakamap.activity.benefit.AdPrizeGroupsActivity;
import com.melvodor.nakamap.activity.chat.ChatListAdapter;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.activity.reward.StampVideoRewardCampaignActivity;
import com.melvodor.nakamap.activity.reward.StampVideoRewardCampaignResultActivity;
import com.melvodor.nakamap.activity.stamp.MyStampActivity;
import com.melvodor.nakamap.activity.subscription.SubscriptionStoreActivity;
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationAdType;
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationContainer;
import com.melvodor.nakamap.components.LobiListView;
import com.socdm.d.adgeneration.ADG;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs E1-E6: the stamp store, the subscription store, the video reward campaign, ads, benefit pages, React Native. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class StoreAdsJobsTest {
    private StubServer mServer;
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

    /** The OTHERS tab, the last of the root tabs (its label, the user's name, also heads its page). */
    private void othersTab() throws Exception {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mApp.top().findViewById(R.id.lobi_sliding_tabs)).getChildAt(0);
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        mApp.settle();
    }

    /** What the server answers Alice on this path. */
    private JSONObject server(String path) throws Exception {
        URL url = new URL(mServer.getBaseUrl() + path + "?token=" + AccountDatastore.getCurrentUser().getToken());
        return new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** What the server answers the token's user on a POST of these name, value pairs. */
    private JSONObject post(String path, String token, String... params) throws Exception {
        return new JSONObject(AppDriver.http("POST", mServer.getBaseUrl() + path, AppDriver.form(token, params)));
    }

    private ListView list(int id) {
        return ((LobiListView) mApp.top().findViewById(id)).getListView();
    }

    private int shown(int id) {
        return mApp.top().findViewById(id).getVisibility();
    }

    private String pagePath() {
        return Uri.parse(shadowOf((WebView) mApp.top().findViewById(R.id.lobi_ad_base_web_view)).getLastLoadedUrl()).getPath();
    }

    /** The page the benefit screen on top loaded, as the server answers it. */
    private String page() throws Exception {
        URL url = new URL(shadowOf((WebView) mApp.top().findViewById(R.id.lobi_ad_base_web_view)).getLastLoadedUrl());
        return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void e1_stampStore() throws Exception {
        othersTab();
        mApp.steps("tap Stamp store", "tap Ranking");
        assertEquals(View.GONE, shown(R.id.lobi_stamp_store_header_ad));
        mApp.steps("tap Party animals", "tap Buy");
        // the store answered unpaid: the stamp is still for sale and the server unlocked nothing
        assertTrue(mApp.texts().contains("¥120"));
        assertEquals(0, server("/1/stamps").getJSONArray("items").length());

        mApp.steps("back", "tap Greetings", "tap Download", "back", "back", "tap My stamps", "back"); // the sort tip
        assertTrue(mApp.top() instanceof MyStampActivity);
        assertTrue(mApp.texts().contains("Greetings"));
        assertFalse(mApp.texts().contains("Party animals"));

        // restoring: the store holds no purchase, so nothing is sent or unlocked
        mApp.steps("back", "tap Settings", "tap Restore stamps", "tap Restore");
        assertEquals(1, server("/1/stamps").getJSONArray("items").length());
    }

    @Test
    public void e2_subscriptionStore() throws Exception {
        SubscriptionStoreActivity.startSubscriptionActivity(mApp.top());
        mApp.settle();
        mApp.close();
        mApp.start();
        othersTab();
        mApp.steps("tap Settings", "tap Restore premium", "tap Restore"); // the store holds no purchase
        assertEquals(0, AccountDatastore.getCurrentUser().getPremiumRank());
        assertEquals(0, server("/2/me/users").getJSONArray("users").getJSONObject(0).optInt("premium_rank"));
    }

    @Test
    public void e3_videoReward() throws Exception {
        ShadowChoreographer.setPaused(true); // frames come only as the clock runs: the play buttons' pop loops forever
        othersTab();
        mApp.steps("tap Free stamps by video", "tap stamp_video_reward_campaign_play_button_left_area");
        // every network answered no fill: the wait ends, no view is counted
        assertTrue(mApp.top() instanceof StampVideoRewardCampaignActivity);
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, server("/1/campaign/video_reward/status").getJSONObject("campaign").getInt("total_views"));

        StampVideoRewardCampaignResultActivity.startActivityGetStar(mApp.top(), 1);
        mApp.settle();
        assertEquals(View.VISIBLE, shown(R.id.stamp_video_reward_campaign_result_left_star_on));
    }

    @Test
    public void e4_ads() throws Exception {
        // no fill: the search header and the others footer hide
        assertEquals(View.GONE, shown(R.id.lobi_search_top_header_ad_generation_view));
        assertEquals(View.GONE, shown(R.id.lobi_other_settings_footer_ad));
        // the house banner on HOME opens its pre-order link
        mApp.steps("tap Home", "tap imageView");
        assertEquals("/inapp/ad/reservation/201", pagePath());
        assertTrue(page().contains("Reserve and get a perk"));
    }

    @Test
    public void e4_timelineChatStampAds() throws Exception {
        // Bob posts 30 chats in Alice's public group; Alice has the free stamps
        String alice = AccountDatastore.getCurrentUser().getToken();
        String bob = post("/1/signup", "", "name", "Bob", "device_uuid", "bob").getJSONObject("user").getString("token");
        String guild = post("/1/public_groups", alice, "name", "Guild").getString("uid");
        post("/2/group/" + guild + "/join", bob);
        for (int i = 1; i <= 30; i++) post("/1/group/" + guild + "/chats", bob, "message", "news " + i);
        post("/1/store/stamp/unlock", alice, "stamp_uid", "101");
        mApp.close();
        mApp.start();

        // the timeline: the activity ad heads the rows and hides on no fill, the activities follow it
        mApp.steps("tap Activity");
        ListView timeline = list(R.id.lobi_timeline_list);
        AdGenerationContainer ad = (AdGenerationContainer) timeline.getAdapter().getView(0, null, timeline);
        assertEquals(AdGenerationAdType.ACTIVITY, ad.getAdType());
        assertEquals(View.GONE, ad.getVisibility());
        // a reload after no fill leaves no failed ad view behind it
        ad.reload();
        mApp.settle();
        for (int i = 0; i < ad.getChildCount(); i++) assertFalse(ad.getChildAt(i) instanceof ADG);
        assertEquals("news 30", ((ChatActivityUnitValue) ((ActivityValue) timeline.getItemAtPosition(1)).getUnit()).getMessage());
        // the group chat: the server's inline ads take rows 2, 6 and 11 and show the ad's name, all 30 chats stay
        mApp.steps("tap Home", "tap Guild");
        ListView chatList = list(R.id.lobi_chat_list);
        ChatListAdapter chats = (ChatListAdapter) ((HeaderViewListAdapter) chatList.getAdapter()).getWrappedAdapter();
        assertEquals(30, chats.getData().stream().filter(row -> row.getType().equals("TYPE_CHAT")).count());
        for (int row : new int[] {2, 6, 11}) {
            assertEquals("TYPE_AD", chats.getItem(row).getType());
            View inline = chats.getView(row, null, chatList);
            assertEquals(View.VISIBLE, inline.getVisibility());
            assertEquals("Pre-order", ((TextView) inline.findViewById(R.id.lobi_chat_item_ad_title)).getText().toString());
        }
        // a tap opens the reservation's pre-order page and reports the click
        mApp.steps("tap Pre-order");
        assertEquals("/inapp/ad/reservation/201", pagePath());
        assertEquals(1, mServer.getAdCount("click:201"));
        mApp.steps("back");
        // the stamp screens: no fill hides their header ads
        mApp.steps("tap lobi_chat_edit_start_stamp");
        assertEquals(View.GONE, shown(R.id.lobi_stamp_header_ad));
        mApp.steps("back", "back");
        othersTab();
        mApp.steps("tap My stamps");
        assertEquals(View.GONE, shown(R.id.lobi_my_stamp_header_ad));
    }

    @Test
    public void e5_benefits() throws Exception {
        othersTab();
        mApp.steps("tap Perks");
        assertEquals("/inapp/ad/perks", pagePath());
        assertTrue(page().contains("href=\"/inapp/ad/perk/201\""));
        mApp.steps("back", "tap Pre-orders");
        assertEquals("/inapp/ad/reservations", pagePath());
        AdPrizeGroupsActivity.startAdPrizeGroups();
        mApp.settle();
        assertEquals("/inapp/ad/communities", pagePath());
        assertTrue(page().contains("href=\"/inapp/ad/community/201\""));
    }

    @Test
    public void e6_reactNative() throws Exception {
        ReactActivity.startReactActivity(mApp.top(), "/img/tag.png", null);
        mApp.settle();
        assertTrue(((ViewGroup) mApp.top().findViewById(android.R.id.content)).getChildAt(0) instanceof ReactRootView);
        mApp.steps("back");
        assertTrue(mApp.top() instanceof RootActivity);
    }
}
