/*
 * Maps slash-separated route strings to the Android Activity classes that handle them, through a
 * single shared instance handed out by getConfig. A lookup first passes the path through
 * getIntegratePath, which folds repeats of the last segment at the end of the path into one. The
 * normalised string is then used as an exact key into a fixed table filled in the private
 * constructor. Several routes are aliases for the same screen, so one Activity can be reached
 * under more than one path.
 */
package com.melvodor.nakamap.router;

import android.app.Activity;

import com.melvodor.nakamap.activity.benefit.AdPerkActivity;
import com.melvodor.nakamap.activity.benefit.AdPreOrderActivity;
import com.melvodor.nakamap.activity.benefit.AdPrizeGroupsActivity;
import com.melvodor.nakamap.activity.chat.BookmarkChatListFilterSelectActivity;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.activity.chat.ChatEditActivity;
import com.melvodor.nakamap.activity.chat.ChatGalleryActivity;
import com.melvodor.nakamap.activity.chat.ChatGameOpenEditActivity;
import com.melvodor.nakamap.activity.chat.ChatGroupInfoActivity;
import com.melvodor.nakamap.activity.chat.ChatGroupSettingsActivity;
import com.melvodor.nakamap.activity.chat.ChatMemberActivity;
import com.melvodor.nakamap.activity.chat.ChatMemberRemarkActivity;
import com.melvodor.nakamap.activity.chat.ChatPickPhotoActivity;
import com.melvodor.nakamap.activity.chat.ChatPickPhotoPreviewActivity;
import com.melvodor.nakamap.activity.chat.ChatPokesActivity;
import com.melvodor.nakamap.activity.chat.ChatReplyActivity;
import com.melvodor.nakamap.activity.chat.InnerBrowserActivity;
import com.melvodor.nakamap.activity.common.BaseWebViewActivity;
import com.melvodor.nakamap.activity.community.SearchGroupActivity;
import com.melvodor.nakamap.activity.community.StaffPickGroupListActivity;
import com.melvodor.nakamap.activity.friend.AddFriendActivity;
import com.melvodor.nakamap.activity.gallery.AlbumActivity;
import com.melvodor.nakamap.activity.game.GameTopActivity;
import com.melvodor.nakamap.activity.game.GameTopContentGroupsActivity;
import com.melvodor.nakamap.activity.game.SearchGameActivity;
import com.melvodor.nakamap.activity.game.StaffPickGameListActivity;
import com.melvodor.nakamap.activity.game.profile.GameProfileCreateActivity;
import com.melvodor.nakamap.activity.game.profile.GameProfileDetailActivity;
import com.melvodor.nakamap.activity.game.profile.GameProfileEditActivity;
import com.melvodor.nakamap.activity.game.profile.GameProfileListActivity;
import com.melvodor.nakamap.activity.group.ContactListActivity;
import com.melvodor.nakamap.activity.group.GroupBookmarkChatListActivity;
import com.melvodor.nakamap.activity.group.JoinedGroupListActivity;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.activity.group.UserContactListActivity;
import com.melvodor.nakamap.activity.group.UserFollowerListActivity;
import com.melvodor.nakamap.activity.password.InvalidTokenAlertActivity;
import com.melvodor.nakamap.activity.profile.ProfileEditActivity;
import com.melvodor.nakamap.activity.profile.ProfileTopActivity;
import com.melvodor.nakamap.activity.profile.SignupProfileEditActivity;
import com.melvodor.nakamap.activity.setting.AccountListActivity;
import com.melvodor.nakamap.activity.setting.AccountSettingsActivity;
import com.melvodor.nakamap.activity.setting.GeneralSettingsActivity;
import com.melvodor.nakamap.activity.setting.WebViewSetting;
import com.melvodor.nakamap.activity.share.BindAppFinishDialogActivity;
import com.melvodor.nakamap.activity.splash.FacebookLoginActivity;
import com.melvodor.nakamap.activity.splash.LoginActivity;
import com.melvodor.nakamap.activity.stamp.StampActivity;
import com.melvodor.nakamap.activity.stamp.StampStoreActivity;
import com.melvodor.nakamap.activity.stamp.StampStoreDetailActivity;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.gameprofile.GameProfileCapturePreviewActivity;
import com.melvodor.nakamap.filtergroups.FilterGroupsActivity;
import com.melvodor.nakamap.search.KeyWordSearchActivity;
import com.melvodor.nakamap.search.KeywordChatSearchActivity;
import com.melvodor.nakamap.voice.VoiceChatActivity;
import com.melvodor.nakamap.voice.VoiceChatParticipantListActivity;

import java.util.HashMap;
import java.util.Map;

public class PathRouterConfig implements PathRouter.Config {
    /**
     * Created eagerly when the class is initialised, so the table is complete before getConfig can
     * return it; the private constructor means this is the only instance.
     */
    private static final PathRouter.Config sConfig = new PathRouterConfig();

    /**
     * Keys are exact strings with a leading slash; lookups do no prefix or wildcard matching, so
     * "/chat/info" and "/chat" resolve independently. The shown code writes to the map only in the
     * constructor.
     */
    private final Map<String, Class<? extends Activity>> mPaths = new HashMap<String, Class<? extends Activity>>();

    /**
     * Every put uses a distinct key, so no entry overwrites another; adding a key that is already
     * present would silently replace its earlier Activity.
     */
    private PathRouterConfig() {
        mPaths.put("/login", LoginActivity.class);
        mPaths.put("/login/facebook", FacebookLoginActivity.class);
        // The bare root is stored as its own key; getIntegratePath returns "/" unchanged because
        // its split has fewer than three parts.
        mPaths.put("/", RootActivity.class);
        mPaths.put("/joined_group_list", JoinedGroupListActivity.class);
        mPaths.put("/chat", ChatActivity.class);
        mPaths.put("/chat/edit", ChatEditActivity.class);
        // Short forms such as "/edit", "/reply" and "/stamp" are aliases that resolve to the same
        // Activity as their "/chat/..." counterparts.
        mPaths.put("/edit", ChatEditActivity.class);
        mPaths.put("/chat/reply", ChatReplyActivity.class);
        mPaths.put("/reply", ChatReplyActivity.class);
        mPaths.put("/pokes", ChatPokesActivity.class);
        mPaths.put("/gallery", ChatGalleryActivity.class);
        mPaths.put("/chat/info", ChatGroupInfoActivity.class);
        mPaths.put("/chat/settings", ChatGroupSettingsActivity.class);
        mPaths.put("/chat/info/settings", ChatGroupSettingsActivity.class);
        mPaths.put("/chat/info/members", ChatMemberActivity.class);
        mPaths.put("/group_bookmark_chat_list", GroupBookmarkChatListActivity.class);
        mPaths.put("/inner_browser", InnerBrowserActivity.class);
        mPaths.put("/chat_member_remark", ChatMemberRemarkActivity.class);
        mPaths.put("/chat_game_open_edit", ChatGameOpenEditActivity.class);
        mPaths.put("/album", AlbumActivity.class);
        mPaths.put("/album/pickphoto", ChatPickPhotoActivity.class);
        mPaths.put("/album/pickphoto/preview", ChatPickPhotoPreviewActivity.class);
        mPaths.put("/gallery/preview", ChatPickPhotoPreviewActivity.class);
        mPaths.put("/chat/stamp", StampActivity.class);
        mPaths.put("/stamp", StampActivity.class);
        mPaths.put("/chat/edit/stamp", StampActivity.class);
        mPaths.put("/store", StampStoreActivity.class);
        mPaths.put("/store/detail", StampStoreDetailActivity.class);
        mPaths.put("/chat/stamp_store_detail", StampStoreDetailActivity.class);
        mPaths.put("/stamp_store_detail", StampStoreDetailActivity.class);
        mPaths.put("/add_friend", AddFriendActivity.class);
        mPaths.put("/contacts", ContactListActivity.class);
        mPaths.put("/app_settings", GeneralSettingsActivity.class);
        mPaths.put("/account_settings", AccountSettingsActivity.class);
        mPaths.put("/account_list", AccountListActivity.class);
        mPaths.put("/profile", ProfileTopActivity.class);
        mPaths.put("/profile_edit", ProfileEditActivity.class);
        mPaths.put("/user_contacts", UserContactListActivity.class);
        mPaths.put("/user_followers", UserFollowerListActivity.class);
        mPaths.put("/ad_pre_order", AdPreOrderActivity.class);
        mPaths.put("/ad_perk", AdPerkActivity.class);
        mPaths.put("/ad_prize_groups", AdPrizeGroupsActivity.class);
        mPaths.put("/base_webview", BaseWebViewActivity.class);
        mPaths.put("/settings/webview", WebViewSetting.class);
        mPaths.put("/community/webview", WebViewSetting.class);
        mPaths.put("/webview", WebViewSetting.class);
        mPaths.put("/login/invalid_token", InvalidTokenAlertActivity.class);
        mPaths.put("/share_bind_app", BindAppFinishDialogActivity.class);
        mPaths.put("/signup_profile_edit", SignupProfileEditActivity.class);
        mPaths.put("/search_game", SearchGameActivity.class);
        mPaths.put("/search_group", SearchGroupActivity.class);
        mPaths.put("/keyword_search", KeyWordSearchActivity.class);
        mPaths.put("/keyword_group_search", KeywordChatSearchActivity.class);
        mPaths.put("/game_top", GameTopActivity.class);
        mPaths.put("/game_top_content_groups", GameTopContentGroupsActivity.class);
        mPaths.put("/staff_pick_game_list", StaffPickGameListActivity.class);
        mPaths.put("/staff_pick_group_list", StaffPickGroupListActivity.class);
        mPaths.put("/filter_group_list", BookmarkChatListFilterSelectActivity.class);
        mPaths.put("/game_profile_list", GameProfileListActivity.class);
        mPaths.put("/game_profile_detail", GameProfileDetailActivity.class);
        mPaths.put("/game_profile_create", GameProfileCreateActivity.class);
        mPaths.put("/game_profile_edit", GameProfileEditActivity.class);
        mPaths.put("/game_profile_capture_preview", GameProfileCapturePreviewActivity.class);
        mPaths.put("/filter_groups", FilterGroupsActivity.class);
        mPaths.put("/voice_chat_activity", VoiceChatActivity.class);
        mPaths.put("/voice_chat_participant_list_activity", VoiceChatParticipantListActivity.class);
    }

    /**
     * Returns the one shared instance; callers never construct their own.
     */
    public static PathRouter.Config getConfig() {
        return sConfig;
    }

    @Override
    public void updateClassForPath() {

    }

    @Override
    public Class<? extends Activity> getClassForPath(final String path) {
        // Normalising first lets "/chat/stamp/stamp" find the "/chat/stamp" entry.
        String tempPath = getIntegratePath(path);

        // Yields null when the normalised path has no entry, and also when path is null, because
        // getIntegratePath passes null through and the map holds no null key.
        return mPaths.get(tempPath);
    }

    /**
     * Collapses trailing repeats of the last path segment,
     * e.g. /chat/stamp/stamp becomes /chat/stamp.
     */
    public String getIntegratePath(String path) {
        // Null is handed back so getClassForPath can treat it as a miss instead of failing on
        // split.
        if (path == null) {
            return null;
        }

        // For a path with a leading slash, element 0 is the empty string before it; String.split
        // also drops trailing empty strings, so "/chat/stamp/" splits the same as "/chat/stamp".
        final String[] pathSplit = path.split("/");
        // A length of two or less means at most one segment, as in "/chat" (["", "chat"]), so
        // there is nothing to collapse and the input is returned as is.
        if (pathSplit.length > 2) {
            // The last segment becomes the tail of the result and is written exactly once, before
            // the loop rebuilds what precedes it.
            final String divideWord = pathSplit[pathSplit.length - 1];
            StringBuilder tempPath = new StringBuilder();
            tempPath.append("/");
            tempPath.append(divideWord);

            // Stays false while the loop walks back over copies of the final segment; once any
            // other segment is copied, later copies of that word are kept.
            boolean inserted = false;
            // Walks from the last element back to index 1, prepending each kept segment, so
            // segment order is preserved; index 0 is never copied.
            for (int i = pathSplit.length - 1; i > 0; i--) {
                // Only the unbroken run of repeats at the end is skipped. For
                // "/stamp/chat/stamp/stamp" the two trailing "stamp" parts are skipped, "chat" is
                // prepended, then the leading "stamp" is kept, giving "/stamp/chat/stamp".
                if (!inserted && pathSplit[i].equals(divideWord)) {
                    continue;
                }

                // Each kept segment gets its own slash prepended, so an empty middle segment from
                // "//" is rebuilt as a lone "/" and the double slash survives.
                tempPath.insert(0, "/" + pathSplit[i]);
                inserted = true;
            }
            // Paths with no repeat come back unchanged apart from losing a trailing slash:
            // "/chat/stamp" gives "/stamp", then "/chat/stamp" again.
            path = tempPath.toString();
        }

        return path;
    }
}
