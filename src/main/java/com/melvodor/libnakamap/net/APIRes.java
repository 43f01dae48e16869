/*
 * Turns each API reply, already parsed as a JSONObject or a JSONArray, into a result object. Each
 * mapper is a stateless singleton whose map() only calls the matching result constructor. The
 * constructors read keys through the shared helpers list, obj, str and invitationInfo, or through
 * org.json's opt and get calls. opt reads fall back to a default (0, false, -1, null or an empty
 * list) when a key is absent, while get reads and required nested objects throw JSONException.
 * Results that read no key accept any reply of the right JSON type.
 */
package com.melvodor.libnakamap.net;

import com.melvodor.libnakamap.value.*;
import com.melvodor.libnakamap.value.activity.ActivityValue;
import com.melvodor.libnakamap.value.groupinvitation.info.GroupInvitationInfoGroupValue;
import com.melvodor.libnakamap.value.groupinvitation.info.GroupInvitationInfoInvitationValue;
import com.melvodor.libnakamap.value.groupinvitation.info.GroupInvitationInfoUserValue;
import com.melvodor.libnakamap.value.groupinvitation.info.GroupInvitationInfoValue;
import com.melvodor.libnakamap.value.groupinvitation.publishinfo.GroupInvitationPublishInfoValue;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of the API calls, one class per reply, each with the mapper that reads it from the
 * reply's JSON. A reply that lacks what its result needs maps to nothing (JSONException), and the
 * call reports an error.
 */
public class APIRes {

    /**
     * Private, so code outside APIRes cannot instantiate it; the class only scopes the result
     * types and the helpers they share.
     */
    private APIRes() {}

    /**
     * Function shape for reading one JSON object, so list and obj can take a value class's
     * constructor reference such as UserValue::new.
     */
    interface Reader<T> {
        T read(JSONObject json) throws JSONException;
    }

    /**
     * Builds a list by reading each element of the array as an object. The list is never null, so
     * callers can iterate it without checks.
     */
    static <T> List<T> list(JSONArray array, Reader<T> reader) throws JSONException {
        List<T> result = new ArrayList<>();
        // The null check sits in the loop condition, so a missing array skips the loop and yields
        // an empty ArrayList.
        for (int i = 0; array != null && i < array.length(); i++) {
            // getJSONObject(i) throws for an element that is not an object, e.g. [{...}, 5] fails
            // at index 1 and no partial list comes back.
            result.add(reader.read(array.getJSONObject(i)));
        }
        return result;
    }

    /**
     * Reads an optional nested object. A missing key, a JSON null or a value that is not an object
     * all give null; an object that is present but that the reader rejects still throws.
     */
    static <T> T obj(JSONObject json, String key, Reader<T> reader) throws JSONException {
        JSONObject value = json.optJSONObject(key);
        return value == null ? null : reader.read(value);
    }

    static String str(JSONObject json, String key) {
        // isNull comes first, so an explicit JSON null gives Java null just as a missing key does;
        // any other value comes back as text, e.g. a number 5 reads as "5".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * Reads a group-invitation block. Null input gives null, but a block that is present must hold
     * invitation, inviter and group objects, or getJSONObject throws; is_joined and is_applied
     * default to false.
     */
    static GroupInvitationInfoValue invitationInfo(JSONObject json) throws JSONException {
        if (json == null) return null;
        return new GroupInvitationInfoValue(
                new GroupInvitationInfoInvitationValue(json.getJSONObject("invitation")),
                json.optBoolean("is_joined", false),
                json.optBoolean("is_applied", false),
                new GroupInvitationInfoUserValue(json.getJSONObject("inviter")),
                new GroupInvitationInfoGroupValue(json.getJSONObject("group")));
    }

    /**
     * Abstract with a protected constructor, so only its two subclasses are built, each through
     * its own mapper.
     */
    public static abstract class GetNotifications {
        public final String lastCursor;
        public final List<NotificationValue> notificationValue;

        protected GetNotifications(JSONObject json) throws JSONException {
            // Null when last_cursor is missing or sent as JSON null, so callers handle only one
            // empty case.
            lastCursor = str(json, "last_cursor");
            // A missing notifications array gives an empty list, so a reply that carries only a
            // cursor still maps.
            notificationValue = list(json.optJSONArray("notifications"), NotificationValue::new);
        }
    }

    /**
     * Abstract base for GetMeProfileVisibleGroups and GetUserVisibleGroups, which add nothing to
     * it and differ only in type.
     */
    public static abstract class VisibleGroups {
        public final String nextCursor;
        /** Each group with its visibility on the profile ("2" public, "0" private). */
        public final List<Pair<GroupDetailValue, String>> groupDetails;

        protected VisibleGroups(JSONObject json) throws JSONException {
            // next_cursor is null when the reply has none.
            nextCursor = str(json, "next_cursor");
            // Each group object is read twice: once whole by GroupDetailValue and once for its
            // visibility key. The visibility is null when absent and text otherwise, so a numeric
            // 2 still arrives as "2".
            groupDetails = list(json.optJSONArray("groups"), group -> Pair.of(new GroupDetailValue(group), str(group, "visibility")));
        }
        /**
         * Size of groupDetails, 0 for a reply without a groups array, since the list itself is
         * never null.
         */
        public int getListSize() {
            return groupDetails.size();
        }
    }

    /**
     * Holds the report categories read from the reply's categories array.
     */
    public static class GetAccusationCategories {
        public final List<AccusationCategoryValue> accusationCategories;

        GetAccusationCategories(JSONObject json) throws JSONException {
            // An absent or non-array categories key gives an empty list; every element must be an
            // object or the whole reply fails.
            accusationCategories = list(json.optJSONArray("categories"), AccusationCategoryValue::new);
        }
    }

    /**
     * Takes the reply as a JSONObject; the mapper has no fields, so the static INSTANCE can serve
     * every call.
     */
    public static class GetAccusationCategoriesMapper implements APIUtil.Mapper<JSONObject, GetAccusationCategories> {
        /**
         * Created eagerly when the class loads, so getInstance never returns null.
         */
        private static final GetAccusationCategoriesMapper INSTANCE = new GetAccusationCategoriesMapper();

        public static GetAccusationCategoriesMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetAccusationCategories map(JSONObject json) throws JSONException {
            return new GetAccusationCategories(json);
        }
    }

    /**
     * One page of activities plus the cursor that comes with it.
     */
    public static class GetActivities {
        public final String lastCursor;
        public final List<ActivityValue> activityValue;

        GetActivities(JSONObject json) throws JSONException {
            // last_cursor is null both when missing and when sent as JSON null.
            lastCursor = str(json, "last_cursor");
            // Each activities element goes, in order, to ActivityValue's JSON constructor.
            activityValue = list(json.optJSONArray("activities"), ActivityValue::new);
        }
    }

    /**
     * map never returns null: the constructor either builds a result or throws JSONException.
     */
    public static class GetActivitiesMapper implements APIUtil.Mapper<JSONObject, GetActivities> {
        private static final GetActivitiesMapper INSTANCE = new GetActivitiesMapper();

        public static GetActivitiesMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetActivities map(JSONObject json) throws JSONException {
            return new GetActivities(json);
        }
    }

    public static class GetAdBannerPickup {
        public final List<AdBannerPickupValue> adBannerPickupValues;

        GetAdBannerPickup(JSONObject json) throws JSONException {
            // Banners keep the reply's order; a missing or non-array banners key yields an empty
            // list rather than null.
            adBannerPickupValues = list(json.optJSONArray("banners"), AdBannerPickupValue::new);
        }
    }

    /**
     * An object reply is required here, even though the banner list inside it may be absent.
     */
    public static class GetAdBannerPickupMapper implements APIUtil.Mapper<JSONObject, GetAdBannerPickup> {
        private static final GetAdBannerPickupMapper INSTANCE = new GetAdBannerPickupMapper();

        public static GetAdBannerPickupMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetAdBannerPickup map(JSONObject json) throws JSONException {
            return new GetAdBannerPickup(json);
        }
    }

    public static class GetAdInline {
        public final RecommendAdValue recommendAdValue;

        GetAdInline(JSONObject json) throws JSONException {
            // The whole reply, not a nested key, goes to RecommendAdValue, so the ad's fields sit
            // at the top level of the reply.
            recommendAdValue = new RecommendAdValue(json);
        }
    }

    /**
     * Each call builds a new GetAdInline; only the mapper itself is shared.
     */
    public static class GetAdInlineMapper implements APIUtil.Mapper<JSONObject, GetAdInline> {
        private static final GetAdInlineMapper INSTANCE = new GetAdInlineMapper();

        public static GetAdInlineMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetAdInline map(JSONObject json) throws JSONException {
            return new GetAdInline(json);
        }
    }

    public static class GetAdInquire {
        public final boolean isShouldDisplayVideoAd;

        GetAdInquire(JSONObject json) throws JSONException {
            // A missing should_display_video_ad reads as false, so an empty object {} means no
            // video ad.
            isShouldDisplayVideoAd = json.optBoolean("should_display_video_ad", false);
        }

        /**
         * Builds the same result from a plain flag, with no JSON involved.
         */
        public GetAdInquire(boolean isShouldDisplayVideoAd) {
            this.isShouldDisplayVideoAd = isShouldDisplayVideoAd;
        }
    }

    public static class GetAdInquireMapper implements APIUtil.Mapper<JSONObject, GetAdInquire> {
        private static final GetAdInquireMapper INSTANCE = new GetAdInquireMapper();

        public static GetAdInquireMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetAdInquire map(JSONObject json) throws JSONException {
            return new GetAdInquire(json);
        }
    }

    public static class GetAdReservations {
        public final List<AdReservationValue> adReservationValueList;

        GetAdReservations(JSONObject json) throws JSONException {
            // Reads reservations in reply order; an absent key gives an empty list, not an error.
            adReservationValueList = list(json.optJSONArray("reservations"), AdReservationValue::new);
        }
    }

    public static class GetAdReservationsMapper implements APIUtil.Mapper<JSONObject, GetAdReservations> {
        private static final GetAdReservationsMapper INSTANCE = new GetAdReservationsMapper();

        public static GetAdReservationsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetAdReservations map(JSONObject json) throws JSONException {
            return new GetAdReservations(json);
        }
    }

    public static class GetAgoraSignalingToken {
        public final String signalingToken;

        GetAgoraSignalingToken(JSONObject json) throws JSONException {
            // signaling_token is required: a reply without it throws JSONException, and no result
            // is built.
            signalingToken = json.getString("signaling_token");
        }
    }

    /**
     * The only key read is required, so this mapper throws for any reply that lacks the token.
     */
    public static class GetAgoraSignalingTokenMapper implements APIUtil.Mapper<JSONObject, GetAgoraSignalingToken> {
        private static final GetAgoraSignalingTokenMapper INSTANCE = new GetAgoraSignalingTokenMapper();

        public static GetAgoraSignalingTokenMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetAgoraSignalingToken map(JSONObject json) throws JSONException {
            return new GetAgoraSignalingToken(json);
        }
    }

    public static class GetAgoraVoiceChannelKey {
        public final String channelKey;
        public final int uid;

        GetAgoraVoiceChannelKey(JSONObject json) throws JSONException {
            // channel_key is required and throws when missing.
            channelKey = json.getString("channel_key");
            // uid is optional and reads as 0 when missing, e.g. a reply holding only channel_key
            // gives uid 0.
            uid = json.optInt("uid", 0);
        }
    }

    public static class GetAgoraVoiceChannelKeyMapper implements APIUtil.Mapper<JSONObject, GetAgoraVoiceChannelKey> {
        private static final GetAgoraVoiceChannelKeyMapper INSTANCE = new GetAgoraVoiceChannelKeyMapper();

        public static GetAgoraVoiceChannelKeyMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetAgoraVoiceChannelKey map(JSONObject json) throws JSONException {
            return new GetAgoraVoiceChannelKey(json);
        }
    }

    /**
     * Same cursor-plus-list shape as GetNotifications, but the list is read from announcements.
     */
    public static class GetAnnouncements {
        public final String lastCursor;
        public final List<NotificationValue> notificationValue;

        GetAnnouncements(JSONObject json) throws JSONException {
            lastCursor = str(json, "last_cursor");
            // Announcements are read by NotificationValue, the same class the notification replies
            // use, so both lists hold the same element type.
            notificationValue = list(json.optJSONArray("announcements"), NotificationValue::new);
        }
    }

    /**
     * Shares the stateless-singleton shape of every mapper here; the result is built fresh on each
     * call.
     */
    public static class GetAnnouncementsMapper implements APIUtil.Mapper<JSONObject, GetAnnouncements> {
        private static final GetAnnouncementsMapper INSTANCE = new GetAnnouncementsMapper();

        public static GetAnnouncementsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetAnnouncements map(JSONObject json) throws JSONException {
            return new GetAnnouncements(json);
        }
    }

    public static class GetApp {
        public final App app;

        GetApp(JSONObject json) throws JSONException {
            // app must be a nested object; its absence throws, but inside it both fields are
            // optional.
            app = new App(json.getJSONObject("app"));
        }
        /**
         * Read-only view of the app block, exposed through getters rather than public fields.
         */
        public static class App {
            private final String clientId;
            private final String playstoreUri;

            /**
             * Declares no JSONException, because str never throws.
             */
            App(JSONObject json) {
                // Null when client_id is missing or JSON null.
                clientId = str(json, "client_id");
                // The store URI is null under the same rules as client_id.
                playstoreUri = str(json, "playstore_uri");
            }

            public String getClientId() {
                return clientId;
            }

            public String getPlaystoreUri() {
                return playstoreUri;
            }
        }
    }

    /**
     * Any JSONException from the required app key passes straight out of map.
     */
    public static class GetAppMapper implements APIUtil.Mapper<JSONObject, GetApp> {
        private static final GetAppMapper INSTANCE = new GetAppMapper();

        public static GetAppMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetApp map(JSONObject json) throws JSONException {
            return new GetApp(json);
        }
    }

    public static class GetFilterHots {
        public final List<FilterGroupValue> groups;
        public final String nextPage;

        GetFilterHots(JSONObject json) throws JSONException {
            // A missing groups array gives an empty list, independently of next_page.
            groups = list(json.optJSONArray("groups"), FilterGroupValue::new);
            // next_page is null when absent, so both fields can be empty at once.
            nextPage = str(json, "next_page");
        }
    }

    public static class GetFilterHotsMapper implements APIUtil.Mapper<JSONObject, GetFilterHots> {
        private static final GetFilterHotsMapper INSTANCE = new GetFilterHotsMapper();

        public static GetFilterHotsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetFilterHots map(JSONObject json) throws JSONException {
            return new GetFilterHots(json);
        }
    }

    public static class GetFilterReservations {
        public final List<ReservationValue> reservations;

        GetFilterReservations(JSONObject json) throws JSONException {
            // A reply without reservations maps to an empty list rather than failing.
            reservations = list(json.optJSONArray("reservations"), ReservationValue::new);
        }
    }

    /**
     * The object reply is required even when it carries no reservations.
     */
    public static class GetFilterReservationsMapper implements APIUtil.Mapper<JSONObject, GetFilterReservations> {
        private static final GetFilterReservationsMapper INSTANCE = new GetFilterReservationsMapper();

        public static GetFilterReservationsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetFilterReservations map(JSONObject json) throws JSONException {
            return new GetFilterReservations(json);
        }
    }

    public static class GetFinderFilter {
        public final int groupsCount;
        public final int totalUsers;
        public final boolean hasGroupKey;
        public final boolean hasUserKey;

        GetFinderFilter(JSONObject json) throws JSONException {
            // Counts default to 0, so the has flags tell a real 0 from a missing key.
            groupsCount = json.optInt("groups_count", 0);
            totalUsers = json.optInt("total_users", 0);
            // has is true whenever the key is present, e.g. {"groups_count":0} gives hasGroupKey
            // true and {} gives false. A key set to JSON null also counts as present, while
            // groupsCount still reads 0.
            hasGroupKey = json.has("groups_count");
            hasUserKey = json.has("total_users");
        }

        public int getGroupsCount() {
            return groupsCount;
        }

        public int getTotalUsers() {
            return totalUsers;
        }
        /**
         * Use this rather than getGroupsCount() != 0 to know whether the reply sent a group count.
         */
        public boolean hasGroupKey() {
            return hasGroupKey;
        }
        /**
         * Same check for total_users, read apart from the group key, so either can be present
         * alone.
         */
        public boolean hasUserKey() {
            return hasUserKey;
        }
    }

    public static class GetFinderFilterMapper implements APIUtil.Mapper<JSONObject, GetFinderFilter> {
        private static final GetFinderFilterMapper INSTANCE = new GetFinderFilterMapper();

        public static GetFinderFilterMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetFinderFilter map(JSONObject json) throws JSONException {
            return new GetFinderFilter(json);
        }
    }

    public static class GetFinderMyGame {
        public final String cursor;
        public final List<FilterValue> filters;

        GetFinderMyGame(JSONObject json) throws JSONException {
            // cursor is null when absent; it is read with the same null rules as every other
            // cursor here.
            cursor = str(json, "cursor");
            // Each filters element is read by FilterValue; an absent key gives an empty list.
            filters = list(json.optJSONArray("filters"), FilterValue::new);
        }

        public String getCursor() {
            return cursor;
        }
    }

    public static class GetFinderMyGameMapper implements APIUtil.Mapper<JSONObject, GetFinderMyGame> {
        private static final GetFinderMyGameMapper INSTANCE = new GetFinderMyGameMapper();

        public static GetFinderMyGameMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetFinderMyGame map(JSONObject json) throws JSONException {
            return new GetFinderMyGame(json);
        }
    }

    public static class GetGame {
        public final GameValue game;
        public final int grantedGift;

        GetGame(JSONObject json) throws JSONException {
            // game is optional here: a missing or non-object game gives null instead of an error,
            // so callers must check it.
            game = obj(json, "game", GameValue::new);
            // granted_gift defaults to 0 when missing or not numeric.
            grantedGift = json.optInt("granted_gift", 0);
        }
    }

    public static class GetGameMapper implements APIUtil.Mapper<JSONObject, GetGame> {
        private static final GetGameMapper INSTANCE = new GetGameMapper();

        public static GetGameMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGame map(JSONObject json) throws JSONException {
            return new GetGame(json);
        }
    }

    public static class GetGameGenres {
        public final List<GameGenresValue> gameGenresValues;

        /**
         * The reply is a top-level JSON array, each element one genre object; a null array would
         * still give an empty list through list().
         */
        GetGameGenres(JSONArray json) throws JSONException {
            gameGenresValues = list(json, GameGenresValue::new);
        }
    }

    /**
     * Declared for JSONArray input, so this reply must parse as an array rather than an object.
     */
    public static class GetGameGenresMapper implements APIUtil.Mapper<JSONArray, GetGameGenres> {
        private static final GetGameGenresMapper INSTANCE = new GetGameGenresMapper();

        public static GetGameGenresMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGameGenres map(JSONArray json) throws JSONException {
            return new GetGameGenres(json);
        }
    }

    public static class GetGameGroups {
        public final List<GroupDetailValue> groups;
        public final String nextPage;

        GetGameGroups(JSONObject json) throws JSONException {
            // Groups in reply order, each read whole by GroupDetailValue; absent groups give an
            // empty list.
            groups = list(json.optJSONArray("groups"), GroupDetailValue::new);
            // next_page is null when missing.
            nextPage = str(json, "next_page");
        }
    }

    public static class GetGameGroupsMapper implements APIUtil.Mapper<JSONObject, GetGameGroups> {
        private static final GetGameGroupsMapper INSTANCE = new GetGameGroupsMapper();

        public static GetGameGroupsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGameGroups map(JSONObject json) throws JSONException {
            return new GetGameGroups(json);
        }
    }

    public static class GetGameStatus {
        public final GameStatusValue status;

        GetGameStatus(JSONObject json) throws JSONException {
            // game_status is required: absent or non-object throws, unlike the list in
            // GetGameStatuses.
            status = new GameStatusValue(json.getJSONObject("game_status"));
        }
    }

    public static class GetGameStatusMapper implements APIUtil.Mapper<JSONObject, GetGameStatus> {
        private static final GetGameStatusMapper INSTANCE = new GetGameStatusMapper();

        public static GetGameStatusMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGameStatus map(JSONObject json) throws JSONException {
            return new GetGameStatus(json);
        }
    }

    public static class GetGameStatuses {
        public final List<GameStatusValue> statuses;

        GetGameStatuses(JSONObject json) throws JSONException {
            // The plural reply reads game_statuses as a list, where absence gives an empty list
            // rather than an error.
            statuses = list(json.optJSONArray("game_statuses"), GameStatusValue::new);
        }
    }

    public static class GetGameStatusesMapper implements APIUtil.Mapper<JSONObject, GetGameStatuses> {
        private static final GetGameStatusesMapper INSTANCE = new GetGameStatusesMapper();

        public static GetGameStatusesMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGameStatuses map(JSONObject json) throws JSONException {
            return new GetGameStatuses(json);
        }
    }

    public static class GetGames {
        public final List<GameValue> gameValues;
        public final String nextPage;

        GetGames(JSONObject json) throws JSONException {
            // A missing games array gives an empty list.
            gameValues = list(json.optJSONArray("games"), GameValue::new);
            // next_page is null when missing.
            nextPage = str(json, "next_page");
        }
    }

    public static class GetGamesMapper implements APIUtil.Mapper<JSONObject, GetGames> {
        private static final GetGamesMapper INSTANCE = new GetGamesMapper();

        public static GetGamesMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGames map(JSONObject json) throws JSONException {
            return new GetGames(json);
        }
    }

    public static class GetGamesSearch {
        public final List<GameValue> gameValues;
        public final String nextPage;
        public final boolean hasNext;

        GetGamesSearch(JSONObject json) throws JSONException {
            // Read like GetGames, with one extra flag.
            gameValues = list(json.optJSONArray("games"), GameValue::new);
            nextPage = str(json, "next_page");
            // has_next is false when missing; it is read apart from next_page, so the two need not
            // agree.
            hasNext = json.optBoolean("has_next", false);
        }
    }

    public static class GetGamesSearchMapper implements APIUtil.Mapper<JSONObject, GetGamesSearch> {
        private static final GetGamesSearchMapper INSTANCE = new GetGamesSearchMapper();

        public static GetGamesSearchMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGamesSearch map(JSONObject json) throws JSONException {
            return new GetGamesSearch(json);
        }
    }

    public static class GetGroup {
        public final GroupValue group;

        GetGroup(JSONObject json) throws JSONException {
            // GroupValue reads the reply object itself, not a nested key.
            group = new GroupValue(json);
        }
    }

    public static class GetGroupMapper implements APIUtil.Mapper<JSONObject, GetGroup> {
        private static final GetGroupMapper INSTANCE = new GetGroupMapper();

        public static GetGroupMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroup map(JSONObject json) throws JSONException {
            return new GetGroup(json);
        }
    }

    public static class GetGroupBookmarks {
        public final List<ChatValue> chats;

        GetGroupBookmarks(JSONObject json) throws JSONException {
            // Bookmarked chats in reply order, each read by ChatValue; an absent key gives an
            // empty list.
            chats = list(json.optJSONArray("chats"), ChatValue::new);
        }
    }

    public static class GetGroupBookmarksMapper implements APIUtil.Mapper<JSONObject, GetGroupBookmarks> {
        private static final GetGroupBookmarksMapper INSTANCE = new GetGroupBookmarksMapper();

        public static GetGroupBookmarksMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroupBookmarks map(JSONObject json) throws JSONException {
            return new GetGroupBookmarks(json);
        }
    }

    public static class GetGroupChatPokes {
        public final List<UserValue> likes;
        public final List<UserValue> boos;

        GetGroupChatPokes(JSONObject json) throws JSONException {
            // Likes and boos come from separate arrays.
            likes = list(json.optJSONArray("likes"), UserValue::new);
            // Either array may be missing on its own and then gives its own empty list.
            boos = list(json.optJSONArray("boos"), UserValue::new);
        }
    }

    public static class GetGroupChatPokesMapper implements APIUtil.Mapper<JSONObject, GetGroupChatPokes> {
        private static final GetGroupChatPokesMapper INSTANCE = new GetGroupChatPokesMapper();

        public static GetGroupChatPokesMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroupChatPokes map(JSONObject json) throws JSONException {
            return new GetGroupChatPokes(json);
        }
    }

    public static class GetGroupChatReplies {
        public final ChatValue to;
        public final List<ChatValue> chats;
        public final String targetChatId;

        GetGroupChatReplies(JSONObject json) throws JSONException {
            // to is optional and null when absent or not an object.
            to = obj(json, "to", ChatValue::new);
            // chats is empty when absent, so a reply with only the target chat still maps.
            chats = list(json.optJSONArray("chats"), ChatValue::new);
            // target_chat_id is null when missing or JSON null.
            targetChatId = str(json, "target_chat_id");
        }
    }

    public static class GetGroupChatRepliesMapper implements APIUtil.Mapper<JSONObject, GetGroupChatReplies> {
        private static final GetGroupChatRepliesMapper INSTANCE = new GetGroupChatRepliesMapper();

        public static GetGroupChatRepliesMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroupChatReplies map(JSONObject json) throws JSONException {
            return new GetGroupChatReplies(json);
        }
    }

    public static class GetGroupChatV2 {
        public final List<ChatValue> chats;

        /**
         * The reply is a top-level array of chat objects.
         */
        GetGroupChatV2(JSONArray json) throws JSONException {
            chats = list(json, ChatValue::new);
        }

        /**
         * Builds the result from a list already in hand; the list is stored as given, so later
         * changes to it show through chats.
         */
        public GetGroupChatV2(List<ChatValue> chats) {
            this.chats = chats;
        }
    }

    /**
     * Array input: a reply that parses as an object cannot reach this mapper.
     */
    public static class GetGroupChatV2Mapper implements APIUtil.Mapper<JSONArray, GetGroupChatV2> {
        private static final GetGroupChatV2Mapper INSTANCE = new GetGroupChatV2Mapper();

        public static GetGroupChatV2Mapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroupChatV2 map(JSONArray json) throws JSONException {
            return new GetGroupChatV2(json);
        }
    }

    public static class GetGroupChatsSearch {
        public final List<ChatValue> chats;

        GetGroupChatsSearch(JSONObject json) throws JSONException {
            // Search hits in reply order; no cursor is read, so this result carries no paging.
            chats = list(json.optJSONArray("chats"), ChatValue::new);
        }
    }

    public static class GetGroupChatsSearchMapper implements APIUtil.Mapper<JSONObject, GetGroupChatsSearch> {
        private static final GetGroupChatsSearchMapper INSTANCE = new GetGroupChatsSearchMapper();

        public static GetGroupChatsSearchMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroupChatsSearch map(JSONObject json) throws JSONException {
            return new GetGroupChatsSearch(json);
        }
    }

    public static class GetGroupInvitation {
        public final InvitationType type;
        public final GroupInvitationInfoValue groupInvitation;

        GetGroupInvitation(JSONObject json) throws JSONException {
            // The type text, or null when missing, is passed to InvitationType.find.
            type = InvitationType.find(str(json, "type"));
            // group_invitation is optional; when present, its invitation, inviter and group must
            // all be objects.
            groupInvitation = invitationInfo(json.optJSONObject("group_invitation"));
        }
    }

    public static class GetGroupInvitationMapper implements APIUtil.Mapper<JSONObject, GetGroupInvitation> {
        private static final GetGroupInvitationMapper INSTANCE = new GetGroupInvitationMapper();

        public static GetGroupInvitationMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroupInvitation map(JSONObject json) throws JSONException {
            return new GetGroupInvitation(json);
        }
    }

    public static class GetGroupInvitations {
        public final GroupInvitationPublishInfoValue leader;
        public final List<GroupInvitationPublishInfoValue> subLeaders;
        public final List<GroupInvitationPublishInfoValue> members;
        public final int nextCursor;

        GetGroupInvitations(JSONObject json) throws JSONException {
            // leader is null when absent or not an object; otherwise it is built by
            // GroupInvitationPublishInfoValue.create.
            leader = json.optJSONObject("leader") == null ? null : GroupInvitationPublishInfoValue.create(json.getJSONObject("leader"));
            // Sub-leaders and members go through the same factory, each list empty when its key is
            // missing.
            subLeaders = list(json.optJSONArray("sub_leaders"), GroupInvitationPublishInfoValue::create);
            members = list(json.optJSONArray("members"), GroupInvitationPublishInfoValue::create);
            // next_cursor is an int here and defaults to -1, not 0, so -1 marks a reply with no
            // cursor.
            nextCursor = json.optInt("next_cursor", -1);
        }
    }

    public static class GetGroupInvitationsMapper implements APIUtil.Mapper<JSONObject, GetGroupInvitations> {
        private static final GetGroupInvitationsMapper INSTANCE = new GetGroupInvitationsMapper();

        public static GetGroupInvitationsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroupInvitations map(JSONObject json) throws JSONException {
            return new GetGroupInvitations(json);
        }
    }

    public static class GetGroupMemberChats {
        public final List<ChatValue> chats;

        GetGroupMemberChats(JSONArray json) throws JSONException {
            // Reads a top-level array of chat objects; any non-object element fails the whole
            // reply.
            chats = list(json, ChatValue::new);
        }
    }

    public static class GetGroupMemberChatsMapper implements APIUtil.Mapper<JSONArray, GetGroupMemberChats> {
        private static final GetGroupMemberChatsMapper INSTANCE = new GetGroupMemberChatsMapper();

        public static GetGroupMemberChatsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroupMemberChats map(JSONArray json) throws JSONException {
            return new GetGroupMemberChats(json);
        }
    }

    public static class GetGroupMembers {
        public final List<UserValue> members;
        public final String nextCursor;

        GetGroupMembers(JSONObject json) throws JSONException {
            // Members are read by UserValue; absent members give an empty list.
            members = list(json.optJSONArray("members"), UserValue::new);
            // next_cursor is a string here, null when missing, unlike the int cursor of
            // GetGroupInvitations.
            nextCursor = str(json, "next_cursor");
        }
    }

    public static class GetGroupMembersMapper implements APIUtil.Mapper<JSONObject, GetGroupMembers> {
        private static final GetGroupMembersMapper INSTANCE = new GetGroupMembersMapper();

        public static GetGroupMembersMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroupMembers map(JSONObject json) throws JSONException {
            return new GetGroupMembers(json);
        }
    }

    public static class GetGroupV2 {
        public final GroupValue group;
        public final int bookmarkCount;
        public final boolean hasGroupBookmark;
        public final int requestCount;

        GetGroupV2(JSONObject json) throws JSONException {
            // The group and the three counters all come from the same top-level object.
            group = new GroupValue(json);
            // bookmark_count and request_count default to 0, and has_group_bookmark to false.
            bookmarkCount = json.optInt("bookmark_count", 0);
            hasGroupBookmark = json.optBoolean("has_group_bookmark", false);
            requestCount = json.optInt("request_count", 0);
        }
    }

    public static class GetGroupV2Mapper implements APIUtil.Mapper<JSONObject, GetGroupV2> {
        private static final GetGroupV2Mapper INSTANCE = new GetGroupV2Mapper();

        public static GetGroupV2Mapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroupV2 map(JSONObject json) throws JSONException {
            return new GetGroupV2(json);
        }
    }

    public static class GetGroups {
        public final List<CategoryValue> categories;

        GetGroups(JSONArray json) throws JSONException {
            // A top-level array of category objects.
            categories = list(json, CategoryValue::new);
        }
    }

    public static class GetGroupsMapper implements APIUtil.Mapper<JSONArray, GetGroups> {
        private static final GetGroupsMapper INSTANCE = new GetGroupsMapper();

        public static GetGroupsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroups map(JSONArray json) throws JSONException {
            return new GetGroups(json);
        }
    }

    /**
     * Reads nothing, so any object reply, even {}, maps to an instance.
     */
    public static class GetGroupsBoundGames {
        GetGroupsBoundGames(JSONObject json) throws JSONException {
        }
    }

    public static class GetGroupsBoundGamesMapper implements APIUtil.Mapper<JSONObject, GetGroupsBoundGames> {
        private static final GetGroupsBoundGamesMapper INSTANCE = new GetGroupsBoundGamesMapper();

        public static GetGroupsBoundGamesMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroupsBoundGames map(JSONObject json) throws JSONException {
            return new GetGroupsBoundGames(json);
        }
    }

    public static class GetGroupsInvited {
        public final List<InvitedGroupsValue> invited;

        GetGroupsInvited(JSONArray json) throws JSONException {
            // A top-level array, each element read by InvitedGroupsValue.
            invited = list(json, InvitedGroupsValue::new);
        }
    }

    public static class GetGroupsInvitedMapper implements APIUtil.Mapper<JSONArray, GetGroupsInvited> {
        private static final GetGroupsInvitedMapper INSTANCE = new GetGroupsInvitedMapper();

        public static GetGroupsInvitedMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetGroupsInvited map(JSONArray json) throws JSONException {
            return new GetGroupsInvited(json);
        }
    }

    /**
     * No key is read, so the constructor cannot throw despite its throws clause; any object maps.
     */
    public static class GetInvitation {
        GetInvitation(JSONObject json) throws JSONException {
        }
    }

    public static class GetInvitationMapper implements APIUtil.Mapper<JSONObject, GetInvitation> {
        private static final GetInvitationMapper INSTANCE = new GetInvitationMapper();

        public static GetInvitationMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetInvitation map(JSONObject json) throws JSONException {
            return new GetInvitation(json);
        }
    }

    public static class GetJoinApplications {
        public final List<GroupApplication> applications;
        public final String nextCursor;

        GetJoinApplications(JSONObject json) throws JSONException {
            // Each applications element is read by GroupApplication; an absent key gives an empty
            // list.
            applications = list(json.optJSONArray("applications"), GroupApplication::new);
            // next_cursor is null when missing.
            nextCursor = str(json, "next_cursor");
        }
    }

    public static class GetJoinApplicationsMapper implements APIUtil.Mapper<JSONObject, GetJoinApplications> {
        private static final GetJoinApplicationsMapper INSTANCE = new GetJoinApplicationsMapper();

        public static GetJoinApplicationsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetJoinApplications map(JSONObject json) throws JSONException {
            return new GetJoinApplications(json);
        }
    }

    public static class GetLiveChannelKey {
        public final String channelKey;
        public final long expireAt;
        public final long uid;

        GetLiveChannelKey(JSONObject json) throws JSONException {
            // channel_key is required.
            channelKey = json.getString("channel_key");
            // expire_at and uid are longs that default to 0 when missing.
            expireAt = json.optLong("expire_at", 0L);
            uid = json.optLong("uid", 0L);
        }
    }

    public static class GetLiveChannelKeyMapper implements APIUtil.Mapper<JSONObject, GetLiveChannelKey> {
        private static final GetLiveChannelKeyMapper INSTANCE = new GetLiveChannelKeyMapper();

        public static GetLiveChannelKeyMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetLiveChannelKey map(JSONObject json) throws JSONException {
            return new GetLiveChannelKey(json);
        }
    }

    public static class GetLiveChat {
        public final LiveValue live;

        GetLiveChat(JSONObject json) throws JSONException {
            // live must be an object, otherwise JSONException is thrown.
            live = new LiveValue(json.getJSONObject("live"));
        }

        /**
         * Returns the same instance as the public live field.
         */
        public LiveValue getLive() {
            return live;
        }
    }

    public static class GetLiveChatMapper implements APIUtil.Mapper<JSONObject, GetLiveChat> {
        private static final GetLiveChatMapper INSTANCE = new GetLiveChatMapper();

        public static GetLiveChatMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetLiveChat map(JSONObject json) throws JSONException {
            return new GetLiveChat(json);
        }
    }

    public static class GetLiveComments {
        public final ChatValue to;
        public final List<ChatValue> comments;
        public final String lastCursor;

        GetLiveComments(JSONObject json) throws JSONException {
            // to is null when absent; comments are empty when absent.
            to = obj(json, "to", ChatValue::new);
            comments = list(json.optJSONArray("comments"), ChatValue::new);
            // last_cursor is null when missing.
            lastCursor = str(json, "last_cursor");
        }

        public ChatValue getTo() {
            return to;
        }

        public List<ChatValue> getComments() {
            return comments;
        }

        public String getLastCursor() {
            return lastCursor;
        }
    }

    public static class GetLiveCommentsMapper implements APIUtil.Mapper<JSONObject, GetLiveComments> {
        private static final GetLiveCommentsMapper INSTANCE = new GetLiveCommentsMapper();

        public static GetLiveCommentsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetLiveComments map(JSONObject json) throws JSONException {
            return new GetLiveComments(json);
        }
    }

    public static class GetLiveConnectionPing {
        public final int lobiPingInterval;

        GetLiveConnectionPing(JSONObject json) throws JSONException {
            // The interval defaults to 0 when the key is missing or not numeric.
            lobiPingInterval = json.optInt("lobi_ping_interval", 0);
        }
    }

    public static class GetLiveConnectionPingMapper implements APIUtil.Mapper<JSONObject, GetLiveConnectionPing> {
        private static final GetLiveConnectionPingMapper INSTANCE = new GetLiveConnectionPingMapper();

        public static GetLiveConnectionPingMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetLiveConnectionPing map(JSONObject json) throws JSONException {
            return new GetLiveConnectionPing(json);
        }
    }

    public static class GetLiveSignalingToken {
        public final String signalingToken;
        public final String uid;

        GetLiveSignalingToken(JSONObject json) throws JSONException {
            // Both keys are required and read with getString.
            signalingToken = json.getString("signaling_token");
            // uid is a string here, unlike the numeric uid of the channel-key replies.
            uid = json.getString("uid");
        }
    }

    public static class GetLiveSignalingTokenMapper implements APIUtil.Mapper<JSONObject, GetLiveSignalingToken> {
        private static final GetLiveSignalingTokenMapper INSTANCE = new GetLiveSignalingTokenMapper();

        public static GetLiveSignalingTokenMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetLiveSignalingToken map(JSONObject json) throws JSONException {
            return new GetLiveSignalingToken(json);
        }
    }

    /**
     * Takes an array reply and reads none of it, so any array maps.
     */
    public static class GetMeAuths {
        GetMeAuths(JSONArray json) throws JSONException {
        }
    }

    public static class GetMeAuthsMapper implements APIUtil.Mapper<JSONArray, GetMeAuths> {
        private static final GetMeAuthsMapper INSTANCE = new GetMeAuthsMapper();

        public static GetMeAuthsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeAuths map(JSONArray json) throws JSONException {
            return new GetMeAuths(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class GetMeBlockingUsers {
        GetMeBlockingUsers(JSONObject json) throws JSONException {
        }
    }

    public static class GetMeBlockingUsersMapper implements APIUtil.Mapper<JSONObject, GetMeBlockingUsers> {
        private static final GetMeBlockingUsersMapper INSTANCE = new GetMeBlockingUsersMapper();

        public static GetMeBlockingUsersMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeBlockingUsers map(JSONObject json) throws JSONException {
            return new GetMeBlockingUsers(json);
        }
    }

    /**
     * Also reads nothing; only the shape of the reply, an object, matters.
     */
    public static class GetMeBlockingUsersWithPaging {
        GetMeBlockingUsersWithPaging(JSONObject json) throws JSONException {
        }
    }

    public static class GetMeBlockingUsersWithPagingMapper implements APIUtil.Mapper<JSONObject, GetMeBlockingUsersWithPaging> {
        private static final GetMeBlockingUsersWithPagingMapper INSTANCE = new GetMeBlockingUsersWithPagingMapper();

        public static GetMeBlockingUsersWithPagingMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeBlockingUsersWithPaging map(JSONObject json) throws JSONException {
            return new GetMeBlockingUsersWithPaging(json);
        }
    }

    public static class GetMeBookmarks {
        public final List<BookmarkChatValue> bookmarkChatValues;
        public final String nextCursor;

        GetMeBookmarks(JSONObject json) throws JSONException {
            // Bookmarks in reply order, each read by BookmarkChatValue.
            bookmarkChatValues = list(json.optJSONArray("bookmarks"), BookmarkChatValue::new);
            // next_cursor is null when missing.
            nextCursor = str(json, "next_cursor");
        }
    }

    public static class GetMeBookmarksMapper implements APIUtil.Mapper<JSONObject, GetMeBookmarks> {
        private static final GetMeBookmarksMapper INSTANCE = new GetMeBookmarksMapper();

        public static GetMeBookmarksMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeBookmarks map(JSONObject json) throws JSONException {
            return new GetMeBookmarks(json);
        }
    }

    public static class GetMeBookmarksGroups {
        public final List<GroupValue> groups;

        GetMeBookmarksGroups(JSONObject json) throws JSONException {
            // Groups are read by GroupValue here, not GroupDetailValue as in the group search
            // replies.
            groups = list(json.optJSONArray("groups"), GroupValue::new);
        }
    }

    public static class GetMeBookmarksGroupsMapper implements APIUtil.Mapper<JSONObject, GetMeBookmarksGroups> {
        private static final GetMeBookmarksGroupsMapper INSTANCE = new GetMeBookmarksGroupsMapper();

        public static GetMeBookmarksGroupsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeBookmarksGroups map(JSONObject json) throws JSONException {
            return new GetMeBookmarksGroups(json);
        }
    }

    public static class GetMeContacts {
        public final List<UserContactValue> contacts;
        public final String nextCursor;

        GetMeContacts(JSONObject json) throws JSONException {
            // Contacts come from the users key, each read by UserContactValue rather than
            // UserValue.
            contacts = list(json.optJSONArray("users"), UserContactValue::new);
            // next_cursor is null when missing.
            nextCursor = str(json, "next_cursor");
        }
    }

    public static class GetMeContactsMapper implements APIUtil.Mapper<JSONObject, GetMeContacts> {
        private static final GetMeContactsMapper INSTANCE = new GetMeContactsMapper();

        public static GetMeContactsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeContacts map(JSONObject json) throws JSONException {
            return new GetMeContacts(json);
        }
    }

    /**
     * Array reply, none of it read.
     */
    public static class GetMeContactsRecommended {
        GetMeContactsRecommended(JSONArray json) throws JSONException {
        }
    }

    public static class GetMeContactsRecommendedMapper implements APIUtil.Mapper<JSONArray, GetMeContactsRecommended> {
        private static final GetMeContactsRecommendedMapper INSTANCE = new GetMeContactsRecommendedMapper();

        public static GetMeContactsRecommendedMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeContactsRecommended map(JSONArray json) throws JSONException {
            return new GetMeContactsRecommended(json);
        }
    }

    public static class GetMeFollowers {
        public final List<UserValue> users;
        public final String nextCursor;

        GetMeFollowers(JSONObject json) throws JSONException {
            // Followers are read by UserValue; absent users give an empty list.
            users = list(json.optJSONArray("users"), UserValue::new);
            nextCursor = str(json, "next_cursor");
        }
    }

    public static class GetMeFollowersMapper implements APIUtil.Mapper<JSONObject, GetMeFollowers> {
        private static final GetMeFollowersMapper INSTANCE = new GetMeFollowersMapper();

        public static GetMeFollowersMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeFollowers map(JSONObject json) throws JSONException {
            return new GetMeFollowers(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class GetMeGameBookmarks {
        GetMeGameBookmarks(JSONObject json) throws JSONException {
        }
    }

    public static class GetMeGameBookmarksMapper implements APIUtil.Mapper<JSONObject, GetMeGameBookmarks> {
        private static final GetMeGameBookmarksMapper INSTANCE = new GetMeGameBookmarksMapper();

        public static GetMeGameBookmarksMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeGameBookmarks map(JSONObject json) throws JSONException {
            return new GetMeGameBookmarks(json);
        }
    }

    /**
     * Adds nothing to VisibleGroups; only the type differs from GetUserVisibleGroups.
     */
    public static class GetMeProfileVisibleGroups extends VisibleGroups {
        GetMeProfileVisibleGroups(JSONObject json) throws JSONException {
            super(json);
        }
    }

    public static class GetMeProfileVisibleGroupsMapper implements APIUtil.Mapper<JSONObject, GetMeProfileVisibleGroups> {
        private static final GetMeProfileVisibleGroupsMapper INSTANCE = new GetMeProfileVisibleGroupsMapper();

        public static GetMeProfileVisibleGroupsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeProfileVisibleGroups map(JSONObject json) throws JSONException {
            return new GetMeProfileVisibleGroups(json);
        }
    }

    public static class GetMeSettingsNotifications {
        public final List<NotificationSettingsValue> settings;

        GetMeSettingsNotifications(JSONArray json) throws JSONException {
            // A top-level array of settings objects, each read by NotificationSettingsValue.
            settings = list(json, NotificationSettingsValue::new);
        }
    }

    public static class GetMeSettingsNotificationsMapper implements APIUtil.Mapper<JSONArray, GetMeSettingsNotifications> {
        private static final GetMeSettingsNotificationsMapper INSTANCE = new GetMeSettingsNotificationsMapper();

        public static GetMeSettingsNotificationsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeSettingsNotifications map(JSONArray json) throws JSONException {
            return new GetMeSettingsNotifications(json);
        }
    }

    public static class GetMeSettingsV2 {
        public final boolean bindGroupGame;
        public final Push push;

        GetMeSettingsV2(JSONObject json) throws JSONException {
            // bind_group_game defaults to false when missing.
            bindGroupGame = json.optBoolean("bind_group_game", false);
            // push is never null: a missing push block still builds a Push with defaults.
            push = new Push(json.optJSONObject("push"));
        }
        public static class Push {
            public final String sound;
            public final int enabledType;
            public final String enabledFrom;
            public final String enabledTil;

            Push(JSONObject json) {
                // A missing block becomes an empty object, so every field takes its default:
                // sound, enabledFrom and enabledTil are null and enabledType is 0.
                if (json == null) json = new JSONObject();
                sound = str(json, "sound");
                enabledType = json.optInt("enabled_type", 0);
                enabledFrom = str(json, "enabled_from");
                enabledTil = str(json, "enabled_til");
            }
        }
    }

    public static class GetMeSettingsV2Mapper implements APIUtil.Mapper<JSONObject, GetMeSettingsV2> {
        private static final GetMeSettingsV2Mapper INSTANCE = new GetMeSettingsV2Mapper();

        public static GetMeSettingsV2Mapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeSettingsV2 map(JSONObject json) throws JSONException {
            return new GetMeSettingsV2(json);
        }
    }

    public static class GetMeUsers {
        public final List<UserValue> users;

        GetMeUsers(JSONObject json) throws JSONException {
            // Uses getJSONArray, so unlike the other lists a reply without a users array throws
            // instead of giving an empty list.
            users = list(json.getJSONArray("users"), UserValue::new);
        }
    }

    public static class GetMeUsersMapper implements APIUtil.Mapper<JSONObject, GetMeUsers> {
        private static final GetMeUsersMapper INSTANCE = new GetMeUsersMapper();

        public static GetMeUsersMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMeUsers map(JSONObject json) throws JSONException {
            return new GetMeUsers(json);
        }
    }

    public static class GetMyGameFilters {
        public final List<FilterSettingValue> filters;
        public final String cursor;

        GetMyGameFilters(JSONObject json) throws JSONException {
            // Filters come from game_filters, each read by FilterSettingValue.
            filters = list(json.optJSONArray("game_filters"), FilterSettingValue::new);
            // cursor is null when missing.
            cursor = str(json, "cursor");
        }
    }

    public static class GetMyGameFiltersMapper implements APIUtil.Mapper<JSONObject, GetMyGameFilters> {
        private static final GetMyGameFiltersMapper INSTANCE = new GetMyGameFiltersMapper();

        public static GetMyGameFiltersMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMyGameFilters map(JSONObject json) throws JSONException {
            return new GetMyGameFilters(json);
        }
    }

    public static class GetMyGroupsChatsSearch {
        public final List<ChatValue> chats;

        GetMyGroupsChatsSearch(JSONObject json) throws JSONException {
            // Chats in reply order; no cursor is read.
            chats = list(json.optJSONArray("chats"), ChatValue::new);
        }
    }

    public static class GetMyGroupsChatsSearchMapper implements APIUtil.Mapper<JSONObject, GetMyGroupsChatsSearch> {
        private static final GetMyGroupsChatsSearchMapper INSTANCE = new GetMyGroupsChatsSearchMapper();

        public static GetMyGroupsChatsSearchMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetMyGroupsChatsSearch map(JSONObject json) throws JSONException {
            return new GetMyGroupsChatsSearch(json);
        }
    }

    /**
     * Reads exactly what GetNotifications reads; only the type differs from GetNotificationsV3.
     */
    public static class GetNotificationsNews extends GetNotifications {
        GetNotificationsNews(JSONObject json) throws JSONException {
            super(json);
        }
    }

    public static class GetNotificationsNewsMapper implements APIUtil.Mapper<JSONObject, GetNotificationsNews> {
        private static final GetNotificationsNewsMapper INSTANCE = new GetNotificationsNewsMapper();

        public static GetNotificationsNewsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetNotificationsNews map(JSONObject json) throws JSONException {
            return new GetNotificationsNews(json);
        }
    }

    /**
     * Same fields and rules as GetNotificationsNews.
     */
    public static class GetNotificationsV3 extends GetNotifications {
        GetNotificationsV3(JSONObject json) throws JSONException {
            super(json);
        }
    }

    public static class GetNotificationsV3Mapper implements APIUtil.Mapper<JSONObject, GetNotificationsV3> {
        private static final GetNotificationsV3Mapper INSTANCE = new GetNotificationsV3Mapper();

        public static GetNotificationsV3Mapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetNotificationsV3 map(JSONObject json) throws JSONException {
            return new GetNotificationsV3(json);
        }
    }

    public static class GetPublicCategories {
        public final PublicCategoryValue publicCategory;

        GetPublicCategories(JSONObject json) throws JSONException {
            // public_category is required; absent or non-object throws.
            publicCategory = new PublicCategoryValue(json.getJSONObject("public_category"));
        }
    }

    public static class GetPublicCategoriesMapper implements APIUtil.Mapper<JSONObject, GetPublicCategories> {
        private static final GetPublicCategoriesMapper INSTANCE = new GetPublicCategoriesMapper();

        public static GetPublicCategoriesMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetPublicCategories map(JSONObject json) throws JSONException {
            return new GetPublicCategories(json);
        }
    }

    public static class GetPublicGroups {
        public final List<CategoryValue> categories;

        GetPublicGroups(JSONArray json) throws JSONException {
            // A top-level array of categories, read like GetGroups.
            categories = list(json, CategoryValue::new);
        }
    }

    public static class GetPublicGroupsMapper implements APIUtil.Mapper<JSONArray, GetPublicGroups> {
        private static final GetPublicGroupsMapper INSTANCE = new GetPublicGroupsMapper();

        public static GetPublicGroupsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetPublicGroups map(JSONArray json) throws JSONException {
            return new GetPublicGroups(json);
        }
    }

    public static class GetPublicGroupsChatsSearch {
        public final List<ChatValue> chatValueList;
        public final String nextCursor;

        GetPublicGroupsChatsSearch(JSONObject json) throws JSONException {
            // Search hits in reply order; absent chats give an empty list.
            chatValueList = list(json.optJSONArray("chats"), ChatValue::new);
            // next_cursor is null when missing.
            nextCursor = str(json, "next_cursor");
        }
    }

    public static class GetPublicGroupsChatsSearchMapper implements APIUtil.Mapper<JSONObject, GetPublicGroupsChatsSearch> {
        private static final GetPublicGroupsChatsSearchMapper INSTANCE = new GetPublicGroupsChatsSearchMapper();

        public static GetPublicGroupsChatsSearchMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetPublicGroupsChatsSearch map(JSONObject json) throws JSONException {
            return new GetPublicGroupsChatsSearch(json);
        }
    }

    public static class GetPublicGroupsSearch {
        public final List<GroupDetailValue> groupDetails;

        GetPublicGroupsSearch(JSONObject json) throws JSONException {
            // Groups are read by GroupDetailValue; no cursor is read.
            groupDetails = list(json.optJSONArray("groups"), GroupDetailValue::new);
        }
    }

    public static class GetPublicGroupsSearchMapper implements APIUtil.Mapper<JSONObject, GetPublicGroupsSearch> {
        private static final GetPublicGroupsSearchMapper INSTANCE = new GetPublicGroupsSearchMapper();

        public static GetPublicGroupsSearchMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetPublicGroupsSearch map(JSONObject json) throws JSONException {
            return new GetPublicGroupsSearch(json);
        }
    }

    public static class GetPublicGroupsTree {
        public final PublicCategoryValue publicCategory;

        GetPublicGroupsTree(JSONObject json) throws JSONException {
            // Reads the same required public_category object as GetPublicCategories.
            publicCategory = new PublicCategoryValue(json.getJSONObject("public_category"));
        }
    }

    public static class GetPublicGroupsTreeMapper implements APIUtil.Mapper<JSONObject, GetPublicGroupsTree> {
        private static final GetPublicGroupsTreeMapper INSTANCE = new GetPublicGroupsTreeMapper();

        public static GetPublicGroupsTreeMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetPublicGroupsTree map(JSONObject json) throws JSONException {
            return new GetPublicGroupsTree(json);
        }
    }

    public static class GetRegion {
        public final List<RegionValue> regions;

        GetRegion(JSONArray json) throws JSONException {
            // A top-level array of region objects.
            regions = list(json, RegionValue::new);
        }
    }

    public static class GetRegionMapper implements APIUtil.Mapper<JSONArray, GetRegion> {
        private static final GetRegionMapper INSTANCE = new GetRegionMapper();

        public static GetRegionMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetRegion map(JSONArray json) throws JSONException {
            return new GetRegion(json);
        }
    }

    public static class GetStamps {
        public final List<StampValue> items;

        GetStamps(JSONObject json) throws JSONException {
            // Each items element becomes a StampValue; lists like this are what
            // StampFormatter.convertToEntity takes.
            items = list(json.optJSONArray("items"), StampValue::new);
        }
    }

    public static class GetStampsMapper implements APIUtil.Mapper<JSONObject, GetStamps> {
        private static final GetStampsMapper INSTANCE = new GetStampsMapper();

        public static GetStampsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetStamps map(JSONObject json) throws JSONException {
            return new GetStamps(json);
        }
    }

    public static class GetStartup {
        public final UserValue user;
        public final List<UserValue> users;

        GetStartup(JSONObject json) throws JSONException {
            // user is required and throws when missing.
            user = new UserValue(json.getJSONObject("user"));
            // users is optional and empty when missing.
            users = list(json.optJSONArray("users"), UserValue::new);
        }
    }

    public static class GetStartupMapper implements APIUtil.Mapper<JSONObject, GetStartup> {
        private static final GetStartupMapper INSTANCE = new GetStartupMapper();

        public static GetStartupMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetStartup map(JSONObject json) throws JSONException {
            return new GetStartup(json);
        }
    }

    public static class GetStore {
        public final List<StampStoreValue> items;
        public final String nextCursor;

        GetStore(JSONObject json) throws JSONException {
            // Store items in reply order, each read by StampStoreValue.
            items = list(json.optJSONArray("items"), StampStoreValue::new);
            // next_cursor is null when missing.
            nextCursor = str(json, "next_cursor");
        }
    }

    public static class GetStoreMapper implements APIUtil.Mapper<JSONObject, GetStore> {
        private static final GetStoreMapper INSTANCE = new GetStoreMapper();

        public static GetStoreMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetStore map(JSONObject json) throws JSONException {
            return new GetStore(json);
        }
    }

    public static class GetStoreStampDetail {
        public final StampStoreValue detail;

        GetStoreStampDetail(JSONObject json) throws JSONException {
            // detail is required; absent or non-object throws.
            detail = new StampStoreValue(json.getJSONObject("detail"));
        }
    }

    public static class GetStoreStampDetailMapper implements APIUtil.Mapper<JSONObject, GetStoreStampDetail> {
        private static final GetStoreStampDetailMapper INSTANCE = new GetStoreStampDetailMapper();

        public static GetStoreStampDetailMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetStoreStampDetail map(JSONObject json) throws JSONException {
            return new GetStoreStampDetail(json);
        }
    }

    public static class GetStoreSubscriptionList {
        public final List<SubscriptionStoreValue> items;

        GetStoreSubscriptionList(JSONObject json) throws JSONException {
            // Subscription items in reply order; an absent key gives an empty list.
            items = list(json.optJSONArray("items"), SubscriptionStoreValue::new);
        }
    }

    public static class GetStoreSubscriptionListMapper implements APIUtil.Mapper<JSONObject, GetStoreSubscriptionList> {
        private static final GetStoreSubscriptionListMapper INSTANCE = new GetStoreSubscriptionListMapper();

        public static GetStoreSubscriptionListMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetStoreSubscriptionList map(JSONObject json) throws JSONException {
            return new GetStoreSubscriptionList(json);
        }
    }

    public static class GetTags {
        public final List<String> tags;

        GetTags(JSONObject json) throws JSONException {
            tags = new ArrayList<>();
            // optJSONArray gives null for a missing or non-array key, which the loop condition
            // turns into an empty list.
            JSONArray array = json.optJSONArray("tags");
            for (int i = 0; array != null && i < array.length(); i++) {
                // The loop stops at length, so the index is always in range.
                tags.add(array.getString(i));
            }
        }
    }

    public static class GetTagsMapper implements APIUtil.Mapper<JSONObject, GetTags> {
        private static final GetTagsMapper INSTANCE = new GetTagsMapper();

        public static GetTagsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetTags map(JSONObject json) throws JSONException {
            return new GetTags(json);
        }
    }

    /**
     * Reads nothing, so any object reply maps to an instance.
     */
    public static class GetTopicV2 {
        GetTopicV2(JSONObject json) throws JSONException {
        }
    }

    public static class GetTopicV2Mapper implements APIUtil.Mapper<JSONObject, GetTopicV2> {
        private static final GetTopicV2Mapper INSTANCE = new GetTopicV2Mapper();

        public static GetTopicV2Mapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetTopicV2 map(JSONObject json) throws JSONException {
            return new GetTopicV2(json);
        }
    }

    public static class GetUser {
        public final UserValue user;

        GetUser(JSONObject json) throws JSONException {
            // user is required and throws when missing.
            user = new UserValue(json.getJSONObject("user"));
        }
    }

    public static class GetUserMapper implements APIUtil.Mapper<JSONObject, GetUser> {
        private static final GetUserMapper INSTANCE = new GetUserMapper();

        public static GetUserMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetUser map(JSONObject json) throws JSONException {
            return new GetUser(json);
        }
    }

    public static class GetUserContacts {
        public final List<UserValue> users;
        public final String nextCursor;

        GetUserContacts(JSONObject json) throws JSONException {
            // Unlike GetMeContacts, these users are read by UserValue.
            users = list(json.optJSONArray("users"), UserValue::new);
            // next_cursor is null when missing.
            nextCursor = str(json, "next_cursor");
        }
    }

    public static class GetUserContactsMapper implements APIUtil.Mapper<JSONObject, GetUserContacts> {
        private static final GetUserContactsMapper INSTANCE = new GetUserContactsMapper();

        public static GetUserContactsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetUserContacts map(JSONObject json) throws JSONException {
            return new GetUserContacts(json);
        }
    }

    public static class GetUserFollowers {
        public final List<UserValue> users;
        public final String nextCursor;

        GetUserFollowers(JSONObject json) throws JSONException {
            // Same shape as GetMeFollowers.
            users = list(json.optJSONArray("users"), UserValue::new);
            nextCursor = str(json, "next_cursor");
        }
    }

    public static class GetUserFollowersMapper implements APIUtil.Mapper<JSONObject, GetUserFollowers> {
        private static final GetUserFollowersMapper INSTANCE = new GetUserFollowersMapper();

        public static GetUserFollowersMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetUserFollowers map(JSONObject json) throws JSONException {
            return new GetUserFollowers(json);
        }
    }

    public static class GetUserV2 {
        public final ProfileValue profileValue;

        GetUserV2(JSONObject json) throws JSONException {
            // The whole reply goes to ProfileValue.
            profileValue = new ProfileValue(json);
        }
        public static class ProfileValue {
            public final UserValue userValue;

            ProfileValue(JSONObject json) throws JSONException {
                // Requires a user object, so GetUserV2 throws without one.
                userValue = new UserValue(json.getJSONObject("user"));
            }
        }
    }

    public static class GetUserV2Mapper implements APIUtil.Mapper<JSONObject, GetUserV2> {
        private static final GetUserV2Mapper INSTANCE = new GetUserV2Mapper();

        public static GetUserV2Mapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetUserV2 map(JSONObject json) throws JSONException {
            return new GetUserV2(json);
        }
    }

    /**
     * Adds nothing to VisibleGroups; only the type differs from GetMeProfileVisibleGroups.
     */
    public static class GetUserVisibleGroups extends VisibleGroups {
        GetUserVisibleGroups(JSONObject json) throws JSONException {
            super(json);
        }
    }

    public static class GetUserVisibleGroupsMapper implements APIUtil.Mapper<JSONObject, GetUserVisibleGroups> {
        private static final GetUserVisibleGroupsMapper INSTANCE = new GetUserVisibleGroupsMapper();

        public static GetUserVisibleGroupsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetUserVisibleGroups map(JSONObject json) throws JSONException {
            return new GetUserVisibleGroups(json);
        }
    }

    public static class GetUsersSearch {
        public final List<UserValue> users;
        public final boolean hasNext;

        GetUsersSearch(JSONObject json) throws JSONException {
            // Users are read by UserValue; absent users give an empty list.
            users = list(json.optJSONArray("users"), UserValue::new);
            // has_next is false when missing.
            hasNext = json.optBoolean("has_next", false);
        }
    }

    public static class GetUsersSearchMapper implements APIUtil.Mapper<JSONObject, GetUsersSearch> {
        private static final GetUsersSearchMapper INSTANCE = new GetUsersSearchMapper();

        public static GetUsersSearchMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetUsersSearch map(JSONObject json) throws JSONException {
            return new GetUsersSearch(json);
        }
    }

    public static class GetVideo {
        public final AssetValue asset;

        GetVideo(JSONObject json) throws JSONException {
            // asset is required; absent or non-object throws.
            asset = new AssetValue(json.getJSONObject("asset"));
        }
    }

    public static class GetVideoMapper implements APIUtil.Mapper<JSONObject, GetVideo> {
        private static final GetVideoMapper INSTANCE = new GetVideoMapper();

        public static GetVideoMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetVideo map(JSONObject json) throws JSONException {
            return new GetVideo(json);
        }
    }

    public static class GetVideoRewardStatus {
        public final StampVideoRewardCampaignValue stampVideoRewardCampaignValue;

        GetVideoRewardStatus(JSONObject json) throws JSONException {
            // campaign is optional and null when absent or not an object.
            stampVideoRewardCampaignValue = obj(json, "campaign", StampVideoRewardCampaignValue::new);
        }

        public StampVideoRewardCampaignValue getStampVideoRewardCampaignValue() {
            return stampVideoRewardCampaignValue;
        }
    }

    public static class GetVideoRewardStatusMapper implements APIUtil.Mapper<JSONObject, GetVideoRewardStatus> {
        private static final GetVideoRewardStatusMapper INSTANCE = new GetVideoRewardStatusMapper();

        public static GetVideoRewardStatusMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetVideoRewardStatus map(JSONObject json) throws JSONException {
            return new GetVideoRewardStatus(json);
        }
    }

    public static class GetVoiceChatParticipants {
        public final List<VoiceChatParticipantValue> participants;
        public final int participantsCount;

        GetVoiceChatParticipants(JSONObject json) throws JSONException {
            // Participants are read by VoiceChatParticipantValue.
            participants = list(json.optJSONArray("participants"), VoiceChatParticipantValue::new);
            // participants_count is read apart from the list and defaults to 0, so it need not
            // equal participants.size().
            participantsCount = json.optInt("participants_count", 0);
        }
    }

    public static class GetVoiceChatParticipantsMapper implements APIUtil.Mapper<JSONObject, GetVoiceChatParticipants> {
        private static final GetVoiceChatParticipantsMapper INSTANCE = new GetVoiceChatParticipantsMapper();

        public static GetVoiceChatParticipantsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public GetVoiceChatParticipants map(JSONObject json) throws JSONException {
            return new GetVoiceChatParticipants(json);
        }
    }

    /**
     * Reads nothing, so any object reply maps.
     */
    public static class PostAdTrackingClick {
        PostAdTrackingClick(JSONObject json) throws JSONException {
        }
    }

    public static class PostAdTrackingClickMapper implements APIUtil.Mapper<JSONObject, PostAdTrackingClick> {
        private static final PostAdTrackingClickMapper INSTANCE = new PostAdTrackingClickMapper();

        public static PostAdTrackingClickMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostAdTrackingClick map(JSONObject json) throws JSONException {
            return new PostAdTrackingClick(json);
        }
    }

    /**
     * Reads nothing, so any object reply maps.
     */
    public static class PostAdTrackingConversion {
        PostAdTrackingConversion(JSONObject json) throws JSONException {
        }
    }

    public static class PostAdTrackingConversionMapper implements APIUtil.Mapper<JSONObject, PostAdTrackingConversion> {
        private static final PostAdTrackingConversionMapper INSTANCE = new PostAdTrackingConversionMapper();

        public static PostAdTrackingConversionMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostAdTrackingConversion map(JSONObject json) throws JSONException {
            return new PostAdTrackingConversion(json);
        }
    }

    /**
     * Reads nothing, so any object reply maps.
     */
    public static class PostAdTrackingImpression {
        PostAdTrackingImpression(JSONObject json) throws JSONException {
        }
    }

    public static class PostAdTrackingImpressionMapper implements APIUtil.Mapper<JSONObject, PostAdTrackingImpression> {
        private static final PostAdTrackingImpressionMapper INSTANCE = new PostAdTrackingImpressionMapper();

        public static PostAdTrackingImpressionMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostAdTrackingImpression map(JSONObject json) throws JSONException {
            return new PostAdTrackingImpression(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostAssets {
        PostAssets(JSONObject json) throws JSONException {
        }
    }

    public static class PostAssetsMapper implements APIUtil.Mapper<JSONObject, PostAssets> {
        private static final PostAssetsMapper INSTANCE = new PostAssetsMapper();

        public static PostAssetsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostAssets map(JSONObject json) throws JSONException {
            return new PostAssets(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostBindFinish {
        PostBindFinish(JSONObject json) throws JSONException {
        }
    }

    public static class PostBindFinishMapper implements APIUtil.Mapper<JSONObject, PostBindFinish> {
        private static final PostBindFinishMapper INSTANCE = new PostBindFinishMapper();

        public static PostBindFinishMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostBindFinish map(JSONObject json) throws JSONException {
            return new PostBindFinish(json);
        }
    }

    public static class PostConnectVoiceChat {
        public final List<VoiceChatParticipantValue> participants;

        PostConnectVoiceChat(JSONObject json) throws JSONException {
            // Same participant list as GetVoiceChatParticipants, without the count.
            participants = list(json.optJSONArray("participants"), VoiceChatParticipantValue::new);
        }
    }

    public static class PostConnectVoiceChatMapper implements APIUtil.Mapper<JSONObject, PostConnectVoiceChat> {
        private static final PostConnectVoiceChatMapper INSTANCE = new PostConnectVoiceChatMapper();

        public static PostConnectVoiceChatMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostConnectVoiceChat map(JSONObject json) throws JSONException {
            return new PostConnectVoiceChat(json);
        }
    }

    public static class PostGroup {
        public final GroupDetailValue groupDetail;

        PostGroup(JSONObject json) throws JSONException {
            // GroupDetailValue reads the reply object itself.
            groupDetail = new GroupDetailValue(json);
        }
    }

    public static class PostGroupMapper implements APIUtil.Mapper<JSONObject, PostGroup> {
        private static final PostGroupMapper INSTANCE = new PostGroupMapper();

        public static PostGroupMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroup map(JSONObject json) throws JSONException {
            return new PostGroup(json);
        }
    }

    public static class PostGroupApproval {
        public final GroupValue group;

        PostGroupApproval(JSONObject json) throws JSONException {
            // The approved group is read from the top-level object.
            group = new GroupValue(json);
        }

        public GroupValue getGroup() {
            return group;
        }
    }

    public static class PostGroupApprovalMapper implements APIUtil.Mapper<JSONObject, PostGroupApproval> {
        private static final PostGroupApprovalMapper INSTANCE = new PostGroupApprovalMapper();

        public static PostGroupApprovalMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupApproval map(JSONObject json) throws JSONException {
            return new PostGroupApproval(json);
        }
    }

    public static class PostGroupChat {
        public final ChatValue chat;

        PostGroupChat(JSONObject json) throws JSONException {
            // ChatValue reads the reply object itself, so the new chat's fields sit at the top
            // level.
            chat = new ChatValue(json);
        }
    }

    public static class PostGroupChatMapper implements APIUtil.Mapper<JSONObject, PostGroupChat> {
        private static final PostGroupChatMapper INSTANCE = new PostGroupChatMapper();

        public static PostGroupChatMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupChat map(JSONObject json) throws JSONException {
            return new PostGroupChat(json);
        }
    }

    public static class PostGroupChatBoo {
        public final boolean success;

        PostGroupChatBoo(JSONObject json) throws JSONException {
            // success is false both for "success": false and for a missing key, so a bare {} reads
            // as failure.
            success = json.optBoolean("success", false);
        }
    }

    public static class PostGroupChatBooMapper implements APIUtil.Mapper<JSONObject, PostGroupChatBoo> {
        private static final PostGroupChatBooMapper INSTANCE = new PostGroupChatBooMapper();

        public static PostGroupChatBooMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupChatBoo map(JSONObject json) throws JSONException {
            return new PostGroupChatBoo(json);
        }
    }

    public static class PostGroupChatLike {
        public final boolean success;

        PostGroupChatLike(JSONObject json) throws JSONException {
            // Missing success reads as false.
            success = json.optBoolean("success", false);
        }
    }

    public static class PostGroupChatLikeMapper implements APIUtil.Mapper<JSONObject, PostGroupChatLike> {
        private static final PostGroupChatLikeMapper INSTANCE = new PostGroupChatLikeMapper();

        public static PostGroupChatLikeMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupChatLike map(JSONObject json) throws JSONException {
            return new PostGroupChatLike(json);
        }
    }

    public static class PostGroupChatRemove {
        public final boolean success;

        PostGroupChatRemove(JSONObject json) throws JSONException {
            // Missing success reads as false, the same as an explicit false.
            success = json.optBoolean("success", false);
        }
    }

    public static class PostGroupChatRemoveMapper implements APIUtil.Mapper<JSONObject, PostGroupChatRemove> {
        private static final PostGroupChatRemoveMapper INSTANCE = new PostGroupChatRemoveMapper();

        public static PostGroupChatRemoveMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupChatRemove map(JSONObject json) throws JSONException {
            return new PostGroupChatRemove(json);
        }
    }

    public static class PostGroupChatUnboo {
        public final boolean success;

        PostGroupChatUnboo(JSONObject json) throws JSONException {
            // Missing success reads as false.
            success = json.optBoolean("success", false);
        }
    }

    public static class PostGroupChatUnbooMapper implements APIUtil.Mapper<JSONObject, PostGroupChatUnboo> {
        private static final PostGroupChatUnbooMapper INSTANCE = new PostGroupChatUnbooMapper();

        public static PostGroupChatUnbooMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupChatUnboo map(JSONObject json) throws JSONException {
            return new PostGroupChatUnboo(json);
        }
    }

    public static class PostGroupChatUnlike {
        public final boolean success;

        PostGroupChatUnlike(JSONObject json) throws JSONException {
            // Missing success reads as false.
            success = json.optBoolean("success", false);
        }
    }

    public static class PostGroupChatUnlikeMapper implements APIUtil.Mapper<JSONObject, PostGroupChatUnlike> {
        private static final PostGroupChatUnlikeMapper INSTANCE = new PostGroupChatUnlikeMapper();

        public static PostGroupChatUnlikeMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupChatUnlike map(JSONObject json) throws JSONException {
            return new PostGroupChatUnlike(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroupDisplayGameLink {
        PostGroupDisplayGameLink(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroupDisplayGameLinkMapper implements APIUtil.Mapper<JSONObject, PostGroupDisplayGameLink> {
        private static final PostGroupDisplayGameLinkMapper INSTANCE = new PostGroupDisplayGameLinkMapper();

        public static PostGroupDisplayGameLinkMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupDisplayGameLink map(JSONObject json) throws JSONException {
            return new PostGroupDisplayGameLink(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroupExtract {
        PostGroupExtract(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroupExtractMapper implements APIUtil.Mapper<JSONObject, PostGroupExtract> {
        private static final PostGroupExtractMapper INSTANCE = new PostGroupExtractMapper();

        public static PostGroupExtractMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupExtract map(JSONObject json) throws JSONException {
            return new PostGroupExtract(json);
        }
    }

    public static class PostGroupIcon {
        public final GroupDetailValue groupDetail;

        PostGroupIcon(JSONObject json) throws JSONException {
            // Read exactly like PostGroup, from the top-level object.
            groupDetail = new GroupDetailValue(json);
        }
    }

    public static class PostGroupIconMapper implements APIUtil.Mapper<JSONObject, PostGroupIcon> {
        private static final PostGroupIconMapper INSTANCE = new PostGroupIconMapper();

        public static PostGroupIconMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupIcon map(JSONObject json) throws JSONException {
            return new PostGroupIcon(json);
        }
    }

    public static class PostGroupInvitations {
        public final com.melvodor.libnakamap.value.groupinvitation.published.PublishedGroupInvitationValue invitation;

        PostGroupInvitations(JSONObject json) throws JSONException {
            // invitation is optional and null when absent or not an object.
            invitation = obj(json, "invitation", com.melvodor.libnakamap.value.groupinvitation.published.PublishedGroupInvitationValue::new);
        }
    }

    public static class PostGroupInvitationsMapper implements APIUtil.Mapper<JSONObject, PostGroupInvitations> {
        private static final PostGroupInvitationsMapper INSTANCE = new PostGroupInvitationsMapper();

        public static PostGroupInvitationsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupInvitations map(JSONObject json) throws JSONException {
            return new PostGroupInvitations(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroupJoinApply {
        PostGroupJoinApply(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroupJoinApplyMapper implements APIUtil.Mapper<JSONObject, PostGroupJoinApply> {
        private static final PostGroupJoinApplyMapper INSTANCE = new PostGroupJoinApplyMapper();

        public static PostGroupJoinApplyMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupJoinApply map(JSONObject json) throws JSONException {
            return new PostGroupJoinApply(json);
        }
    }

    public static class PostGroupJoinWithGroupUid {
        public final GroupValue group;

        PostGroupJoinWithGroupUid(JSONObject json) throws JSONException {
            // The joined group is read from the top-level object.
            group = new GroupValue(json);
        }
    }

    public static class PostGroupJoinWithGroupUidMapper implements APIUtil.Mapper<JSONObject, PostGroupJoinWithGroupUid> {
        private static final PostGroupJoinWithGroupUidMapper INSTANCE = new PostGroupJoinWithGroupUidMapper();

        public static PostGroupJoinWithGroupUidMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupJoinWithGroupUid map(JSONObject json) throws JSONException {
            return new PostGroupJoinWithGroupUid(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroupKick {
        PostGroupKick(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroupKickMapper implements APIUtil.Mapper<JSONObject, PostGroupKick> {
        private static final PostGroupKickMapper INSTANCE = new PostGroupKickMapper();

        public static PostGroupKickMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupKick map(JSONObject json) throws JSONException {
            return new PostGroupKick(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroupMembers {
        PostGroupMembers(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroupMembersMapper implements APIUtil.Mapper<JSONObject, PostGroupMembers> {
        private static final PostGroupMembersMapper INSTANCE = new PostGroupMembersMapper();

        public static PostGroupMembersMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupMembers map(JSONObject json) throws JSONException {
            return new PostGroupMembers(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroupPart {
        PostGroupPart(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroupPartMapper implements APIUtil.Mapper<JSONObject, PostGroupPart> {
        private static final PostGroupPartMapper INSTANCE = new PostGroupPartMapper();

        public static PostGroupPartMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupPart map(JSONObject json) throws JSONException {
            return new PostGroupPart(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroupPush {
        PostGroupPush(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroupPushMapper implements APIUtil.Mapper<JSONObject, PostGroupPush> {
        private static final PostGroupPushMapper INSTANCE = new PostGroupPushMapper();

        public static PostGroupPushMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupPush map(JSONObject json) throws JSONException {
            return new PostGroupPush(json);
        }
    }

    public static class PostGroupRefuseInvitation {
        public final boolean success;

        PostGroupRefuseInvitation(JSONObject json) throws JSONException {
            // Missing success reads as false.
            success = json.optBoolean("success", false);
        }
    }

    public static class PostGroupRefuseInvitationMapper implements APIUtil.Mapper<JSONObject, PostGroupRefuseInvitation> {
        private static final PostGroupRefuseInvitationMapper INSTANCE = new PostGroupRefuseInvitationMapper();

        public static PostGroupRefuseInvitationMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupRefuseInvitation map(JSONObject json) throws JSONException {
            return new PostGroupRefuseInvitation(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroupRemove {
        PostGroupRemove(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroupRemoveMapper implements APIUtil.Mapper<JSONObject, PostGroupRemove> {
        private static final PostGroupRemoveMapper INSTANCE = new PostGroupRemoveMapper();

        public static PostGroupRemoveMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupRemove map(JSONObject json) throws JSONException {
            return new PostGroupRemove(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroupTags {
        PostGroupTags(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroupTagsMapper implements APIUtil.Mapper<JSONObject, PostGroupTags> {
        private static final PostGroupTagsMapper INSTANCE = new PostGroupTagsMapper();

        public static PostGroupTagsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupTags map(JSONObject json) throws JSONException {
            return new PostGroupTags(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroupTransfer {
        PostGroupTransfer(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroupTransferMapper implements APIUtil.Mapper<JSONObject, PostGroupTransfer> {
        private static final PostGroupTransferMapper INSTANCE = new PostGroupTransferMapper();

        public static PostGroupTransferMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupTransfer map(JSONObject json) throws JSONException {
            return new PostGroupTransfer(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroupUserGameBind {
        PostGroupUserGameBind(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroupUserGameBindMapper implements APIUtil.Mapper<JSONObject, PostGroupUserGameBind> {
        private static final PostGroupUserGameBindMapper INSTANCE = new PostGroupUserGameBindMapper();

        public static PostGroupUserGameBindMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupUserGameBind map(JSONObject json) throws JSONException {
            return new PostGroupUserGameBind(json);
        }
    }

    public static class PostGroupVisibility {
        public final boolean success;

        PostGroupVisibility(JSONObject json) throws JSONException {
            // Missing success reads as false.
            success = json.optBoolean("success", false);
        }
    }

    public static class PostGroupVisibilityMapper implements APIUtil.Mapper<JSONObject, PostGroupVisibility> {
        private static final PostGroupVisibilityMapper INSTANCE = new PostGroupVisibilityMapper();

        public static PostGroupVisibilityMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupVisibility map(JSONObject json) throws JSONException {
            return new PostGroupVisibility(json);
        }
    }

    public static class PostGroupWallpaper {
        public final String url;

        PostGroupWallpaper(JSONObject json) throws JSONException {
            // url is required; a reply without it throws JSONException.
            url = json.getString("url");
        }
    }

    public static class PostGroupWallpaperMapper implements APIUtil.Mapper<JSONObject, PostGroupWallpaper> {
        private static final PostGroupWallpaperMapper INSTANCE = new PostGroupWallpaperMapper();

        public static PostGroupWallpaperMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupWallpaper map(JSONObject json) throws JSONException {
            return new PostGroupWallpaper(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroupWallpaperRemove {
        PostGroupWallpaperRemove(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroupWallpaperRemoveMapper implements APIUtil.Mapper<JSONObject, PostGroupWallpaperRemove> {
        private static final PostGroupWallpaperRemoveMapper INSTANCE = new PostGroupWallpaperRemoveMapper();

        public static PostGroupWallpaperRemoveMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroupWallpaperRemove map(JSONObject json) throws JSONException {
            return new PostGroupWallpaperRemove(json);
        }
    }

    public static class PostGroups {
        public final String uid;

        PostGroups(JSONObject json) throws JSONException {
            // uid is required; a reply without it throws JSONException.
            uid = json.getString("uid");
        }
    }

    public static class PostGroupsMapper implements APIUtil.Mapper<JSONObject, PostGroups> {
        private static final PostGroupsMapper INSTANCE = new PostGroupsMapper();

        public static PostGroupsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroups map(JSONObject json) throws JSONException {
            return new PostGroups(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostGroups1on1s {
        PostGroups1on1s(JSONObject json) throws JSONException {
        }
    }

    public static class PostGroups1on1sMapper implements APIUtil.Mapper<JSONObject, PostGroups1on1s> {
        private static final PostGroups1on1sMapper INSTANCE = new PostGroups1on1sMapper();

        public static PostGroups1on1sMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostGroups1on1s map(JSONObject json) throws JSONException {
            return new PostGroups1on1s(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostInvitationsRecipients {
        PostInvitationsRecipients(JSONObject json) throws JSONException {
        }
    }

    public static class PostInvitationsRecipientsMapper implements APIUtil.Mapper<JSONObject, PostInvitationsRecipients> {
        private static final PostInvitationsRecipientsMapper INSTANCE = new PostInvitationsRecipientsMapper();

        public static PostInvitationsRecipientsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostInvitationsRecipients map(JSONObject json) throws JSONException {
            return new PostInvitationsRecipients(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostJoinApplicationApprove {
        PostJoinApplicationApprove(JSONObject json) throws JSONException {
        }
    }

    public static class PostJoinApplicationApproveMapper implements APIUtil.Mapper<JSONObject, PostJoinApplicationApprove> {
        private static final PostJoinApplicationApproveMapper INSTANCE = new PostJoinApplicationApproveMapper();

        public static PostJoinApplicationApproveMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostJoinApplicationApprove map(JSONObject json) throws JSONException {
            return new PostJoinApplicationApprove(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostJoinApplicationReject {
        PostJoinApplicationReject(JSONObject json) throws JSONException {
        }
    }

    public static class PostJoinApplicationRejectMapper implements APIUtil.Mapper<JSONObject, PostJoinApplicationReject> {
        private static final PostJoinApplicationRejectMapper INSTANCE = new PostJoinApplicationRejectMapper();

        public static PostJoinApplicationRejectMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostJoinApplicationReject map(JSONObject json) throws JSONException {
            return new PostJoinApplicationReject(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostLiveCommentRemove {
        PostLiveCommentRemove(JSONObject json) throws JSONException {
        }
    }

    public static class PostLiveCommentRemoveMapper implements APIUtil.Mapper<JSONObject, PostLiveCommentRemove> {
        private static final PostLiveCommentRemoveMapper INSTANCE = new PostLiveCommentRemoveMapper();

        public static PostLiveCommentRemoveMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostLiveCommentRemove map(JSONObject json) throws JSONException {
            return new PostLiveCommentRemove(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostLiveComments {
        PostLiveComments(JSONObject json) throws JSONException {
        }
    }

    public static class PostLiveCommentsMapper implements APIUtil.Mapper<JSONObject, PostLiveComments> {
        private static final PostLiveCommentsMapper INSTANCE = new PostLiveCommentsMapper();

        public static PostLiveCommentsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostLiveComments map(JSONObject json) throws JSONException {
            return new PostLiveComments(json);
        }
    }

    public static class PostLiveJoin {
        public final String channelKey;
        public final long expireAt;
        public final long uid;

        PostLiveJoin(JSONObject json) throws JSONException {
            // Read exactly like GetLiveChannelKey: channel_key is required.
            channelKey = json.getString("channel_key");
            // expire_at and uid default to 0 when missing.
            expireAt = json.optLong("expire_at", 0L);
            uid = json.optLong("uid", 0L);
        }
    }

    public static class PostLiveJoinMapper implements APIUtil.Mapper<JSONObject, PostLiveJoin> {
        private static final PostLiveJoinMapper INSTANCE = new PostLiveJoinMapper();

        public static PostLiveJoinMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostLiveJoin map(JSONObject json) throws JSONException {
            return new PostLiveJoin(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostLiveStart {
        PostLiveStart(JSONObject json) throws JSONException {
        }
    }

    public static class PostLiveStartMapper implements APIUtil.Mapper<JSONObject, PostLiveStart> {
        private static final PostLiveStartMapper INSTANCE = new PostLiveStartMapper();

        public static PostLiveStartMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostLiveStart map(JSONObject json) throws JSONException {
            return new PostLiveStart(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostLiveStop {
        PostLiveStop(JSONObject json) throws JSONException {
        }
    }

    public static class PostLiveStopMapper implements APIUtil.Mapper<JSONObject, PostLiveStop> {
        private static final PostLiveStopMapper INSTANCE = new PostLiveStopMapper();

        public static PostLiveStopMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostLiveStop map(JSONObject json) throws JSONException {
            return new PostLiveStop(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostLives {
        PostLives(JSONObject json) throws JSONException {
        }
    }

    public static class PostLivesMapper implements APIUtil.Mapper<JSONObject, PostLives> {
        private static final PostLivesMapper INSTANCE = new PostLivesMapper();

        public static PostLivesMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostLives map(JSONObject json) throws JSONException {
            return new PostLives(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostMeAuthsMail {
        PostMeAuthsMail(JSONObject json) throws JSONException {
        }
    }

    public static class PostMeAuthsMailMapper implements APIUtil.Mapper<JSONObject, PostMeAuthsMail> {
        private static final PostMeAuthsMailMapper INSTANCE = new PostMeAuthsMailMapper();

        public static PostMeAuthsMailMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeAuthsMail map(JSONObject json) throws JSONException {
            return new PostMeAuthsMail(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostMeBlockingUsers {
        PostMeBlockingUsers(JSONObject json) throws JSONException {
        }
    }

    public static class PostMeBlockingUsersMapper implements APIUtil.Mapper<JSONObject, PostMeBlockingUsers> {
        private static final PostMeBlockingUsersMapper INSTANCE = new PostMeBlockingUsersMapper();

        public static PostMeBlockingUsersMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeBlockingUsers map(JSONObject json) throws JSONException {
            return new PostMeBlockingUsers(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostMeBlockingUsersRemove {
        PostMeBlockingUsersRemove(JSONObject json) throws JSONException {
        }
    }

    public static class PostMeBlockingUsersRemoveMapper implements APIUtil.Mapper<JSONObject, PostMeBlockingUsersRemove> {
        private static final PostMeBlockingUsersRemoveMapper INSTANCE = new PostMeBlockingUsersRemoveMapper();

        public static PostMeBlockingUsersRemoveMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeBlockingUsersRemove map(JSONObject json) throws JSONException {
            return new PostMeBlockingUsersRemove(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostMeCover {
        PostMeCover(JSONObject json) throws JSONException {
        }
    }

    public static class PostMeCoverMapper implements APIUtil.Mapper<JSONObject, PostMeCover> {
        private static final PostMeCoverMapper INSTANCE = new PostMeCoverMapper();

        public static PostMeCoverMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeCover map(JSONObject json) throws JSONException {
            return new PostMeCover(json);
        }
    }

    public static class PostMeGameStatusImages {
        public final GameStatusValue status;

        PostMeGameStatusImages(JSONObject json) throws JSONException {
            // game_status is required, as in GetGameStatus.
            status = new GameStatusValue(json.getJSONObject("game_status"));
        }
    }

    public static class PostMeGameStatusImagesMapper implements APIUtil.Mapper<JSONObject, PostMeGameStatusImages> {
        private static final PostMeGameStatusImagesMapper INSTANCE = new PostMeGameStatusImagesMapper();

        public static PostMeGameStatusImagesMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeGameStatusImages map(JSONObject json) throws JSONException {
            return new PostMeGameStatusImages(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostMeGameStatuses {
        PostMeGameStatuses(JSONObject json) throws JSONException {
        }
    }

    public static class PostMeGameStatusesMapper implements APIUtil.Mapper<JSONObject, PostMeGameStatuses> {
        private static final PostMeGameStatusesMapper INSTANCE = new PostMeGameStatusesMapper();

        public static PostMeGameStatusesMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeGameStatuses map(JSONObject json) throws JSONException {
            return new PostMeGameStatuses(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostMeIcon {
        PostMeIcon(JSONObject json) throws JSONException {
        }
    }

    public static class PostMeIconMapper implements APIUtil.Mapper<JSONObject, PostMeIcon> {
        private static final PostMeIconMapper INSTANCE = new PostMeIconMapper();

        public static PostMeIconMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeIcon map(JSONObject json) throws JSONException {
            return new PostMeIcon(json);
        }
    }

    public static class PostMeProfile {
        public final UserValue user;

        PostMeProfile(JSONObject json) throws JSONException {
            // user is optional here, null when absent, unlike the sign-in replies where it is
            // required.
            user = obj(json, "user", UserValue::new);
        }
    }

    public static class PostMeProfileMapper implements APIUtil.Mapper<JSONObject, PostMeProfile> {
        private static final PostMeProfileMapper INSTANCE = new PostMeProfileMapper();

        public static PostMeProfileMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeProfile map(JSONObject json) throws JSONException {
            return new PostMeProfile(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostMeRemoveComplete {
        PostMeRemoveComplete(JSONObject json) throws JSONException {
        }
    }

    public static class PostMeRemoveCompleteMapper implements APIUtil.Mapper<JSONObject, PostMeRemoveComplete> {
        private static final PostMeRemoveCompleteMapper INSTANCE = new PostMeRemoveCompleteMapper();

        public static PostMeRemoveCompleteMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeRemoveComplete map(JSONObject json) throws JSONException {
            return new PostMeRemoveComplete(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostMeRemoveConfirm {
        PostMeRemoveConfirm(JSONObject json) throws JSONException {
        }
    }

    public static class PostMeRemoveConfirmMapper implements APIUtil.Mapper<JSONObject, PostMeRemoveConfirm> {
        private static final PostMeRemoveConfirmMapper INSTANCE = new PostMeRemoveConfirmMapper();

        public static PostMeRemoveConfirmMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeRemoveConfirm map(JSONObject json) throws JSONException {
            return new PostMeRemoveConfirm(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostMeSettingsPasswordRenewPassword {
        PostMeSettingsPasswordRenewPassword(JSONObject json) throws JSONException {
        }
    }

    public static class PostMeSettingsPasswordRenewPasswordMapper implements APIUtil.Mapper<JSONObject, PostMeSettingsPasswordRenewPassword> {
        private static final PostMeSettingsPasswordRenewPasswordMapper INSTANCE = new PostMeSettingsPasswordRenewPasswordMapper();

        public static PostMeSettingsPasswordRenewPasswordMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeSettingsPasswordRenewPassword map(JSONObject json) throws JSONException {
            return new PostMeSettingsPasswordRenewPassword(json);
        }
    }

    public static class PostMeSettingsPush {
        public final boolean success;

        PostMeSettingsPush(JSONObject json) throws JSONException {
            // Missing success reads as false.
            success = json.optBoolean("success", false);
        }
    }

    public static class PostMeSettingsPushMapper implements APIUtil.Mapper<JSONObject, PostMeSettingsPush> {
        private static final PostMeSettingsPushMapper INSTANCE = new PostMeSettingsPushMapper();

        public static PostMeSettingsPushMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeSettingsPush map(JSONObject json) throws JSONException {
            return new PostMeSettingsPush(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostMeSettingsSearchable {
        PostMeSettingsSearchable(JSONObject json) throws JSONException {
        }
    }

    public static class PostMeSettingsSearchableMapper implements APIUtil.Mapper<JSONObject, PostMeSettingsSearchable> {
        private static final PostMeSettingsSearchableMapper INSTANCE = new PostMeSettingsSearchableMapper();

        public static PostMeSettingsSearchableMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostMeSettingsSearchable map(JSONObject json) throws JSONException {
            return new PostMeSettingsSearchable(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostNotifyContacts {
        PostNotifyContacts(JSONObject json) throws JSONException {
        }
    }

    public static class PostNotifyContactsMapper implements APIUtil.Mapper<JSONObject, PostNotifyContacts> {
        private static final PostNotifyContactsMapper INSTANCE = new PostNotifyContactsMapper();

        public static PostNotifyContactsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostNotifyContacts map(JSONObject json) throws JSONException {
            return new PostNotifyContacts(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostPasswordResetConfirmation {
        PostPasswordResetConfirmation(JSONObject json) throws JSONException {
        }
    }

    public static class PostPasswordResetConfirmationMapper implements APIUtil.Mapper<JSONObject, PostPasswordResetConfirmation> {
        private static final PostPasswordResetConfirmationMapper INSTANCE = new PostPasswordResetConfirmationMapper();

        public static PostPasswordResetConfirmationMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostPasswordResetConfirmation map(JSONObject json) throws JSONException {
            return new PostPasswordResetConfirmation(json);
        }
    }

    public static class PostPublicGroups {
        public final String uid;

        PostPublicGroups(JSONObject json) throws JSONException {
            // uid is required; a reply without it throws JSONException.
            uid = json.getString("uid");
        }
    }

    public static class PostPublicGroupsMapper implements APIUtil.Mapper<JSONObject, PostPublicGroups> {
        private static final PostPublicGroupsMapper INSTANCE = new PostPublicGroupsMapper();

        public static PostPublicGroupsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostPublicGroups map(JSONObject json) throws JSONException {
            return new PostPublicGroups(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostSeparate {
        PostSeparate(JSONObject json) throws JSONException {
        }
    }

    public static class PostSeparateMapper implements APIUtil.Mapper<JSONObject, PostSeparate> {
        private static final PostSeparateMapper INSTANCE = new PostSeparateMapper();

        public static PostSeparateMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostSeparate map(JSONObject json) throws JSONException {
            return new PostSeparate(json);
        }
    }

    public static class PostSignin {
        public final UserValue user;

        PostSignin(JSONObject json) throws JSONException {
            // user is required and throws when missing.
            user = new UserValue(json.getJSONObject("user"));
        }
    }

    public static class PostSigninMapper implements APIUtil.Mapper<JSONObject, PostSignin> {
        private static final PostSigninMapper INSTANCE = new PostSigninMapper();

        public static PostSigninMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostSignin map(JSONObject json) throws JSONException {
            return new PostSignin(json);
        }
    }

    public static class PostSigninConfirmation {
        public final UserValue user;
        public final boolean isNew;

        PostSigninConfirmation(JSONObject json) throws JSONException {
            // user is required and throws when missing.
            user = new UserValue(json.getJSONObject("user"));
            // is_new defaults to false when missing.
            isNew = json.optBoolean("is_new", false);
        }
    }

    public static class PostSigninConfirmationMapper implements APIUtil.Mapper<JSONObject, PostSigninConfirmation> {
        private static final PostSigninConfirmationMapper INSTANCE = new PostSigninConfirmationMapper();

        public static PostSigninConfirmationMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostSigninConfirmation map(JSONObject json) throws JSONException {
            return new PostSigninConfirmation(json);
        }
    }

    public static class PostSignup {
        public final UserValue user;

        PostSignup(JSONObject json) throws JSONException {
            // user is required and throws when missing.
            user = new UserValue(json.getJSONObject("user"));
        }
    }

    public static class PostSignupMapper implements APIUtil.Mapper<JSONObject, PostSignup> {
        private static final PostSignupMapper INSTANCE = new PostSignupMapper();

        public static PostSignupMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostSignup map(JSONObject json) throws JSONException {
            return new PostSignup(json);
        }
    }

    public static class PostSignupConfirmation {
        public final UserValue user;

        PostSignupConfirmation(JSONObject json) throws JSONException {
            // user is required and throws when missing.
            user = new UserValue(json.getJSONObject("user"));
        }
    }

    public static class PostSignupConfirmationMapper implements APIUtil.Mapper<JSONObject, PostSignupConfirmation> {
        private static final PostSignupConfirmationMapper INSTANCE = new PostSignupConfirmationMapper();

        public static PostSignupConfirmationMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostSignupConfirmation map(JSONObject json) throws JSONException {
            return new PostSignupConfirmation(json);
        }
    }

    public static class PostSignupStart {
        public final String nonce;

        PostSignupStart(JSONObject json) throws JSONException {
            // nonce is required; a reply without it throws JSONException.
            nonce = json.getString("nonce");
        }
    }

    public static class PostSignupStartMapper implements APIUtil.Mapper<JSONObject, PostSignupStart> {
        private static final PostSignupStartMapper INSTANCE = new PostSignupStartMapper();

        public static PostSignupStartMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostSignupStart map(JSONObject json) throws JSONException {
            return new PostSignupStart(json);
        }
    }

    public static class PostSignupToken {
        public final String token;
        public final boolean isNew;

        PostSignupToken(JSONObject json) throws JSONException {
            // token is required and throws when missing.
            token = json.getString("token");
            // is_new defaults to false when missing.
            isNew = json.optBoolean("is_new", false);
        }
    }

    public static class PostSignupTokenMapper implements APIUtil.Mapper<JSONObject, PostSignupToken> {
        private static final PostSignupTokenMapper INSTANCE = new PostSignupTokenMapper();

        public static PostSignupTokenMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostSignupToken map(JSONObject json) throws JSONException {
            return new PostSignupToken(json);
        }
    }

    public static class PostStoreRestore {
        public final boolean success;

        PostStoreRestore(JSONObject json) throws JSONException {
            // Missing success reads as false.
            success = json.optBoolean("success", false);
        }
    }

    public static class PostStoreRestoreMapper implements APIUtil.Mapper<JSONObject, PostStoreRestore> {
        private static final PostStoreRestoreMapper INSTANCE = new PostStoreRestoreMapper();

        public static PostStoreRestoreMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostStoreRestore map(JSONObject json) throws JSONException {
            return new PostStoreRestore(json);
        }
    }

    public static class PostStoreStampUnlock {
        public final boolean success;

        PostStoreStampUnlock(JSONObject json) throws JSONException {
            // Missing success reads as false.
            success = json.optBoolean("success", false);
        }
    }

    public static class PostStoreStampUnlockMapper implements APIUtil.Mapper<JSONObject, PostStoreStampUnlock> {
        private static final PostStoreStampUnlockMapper INSTANCE = new PostStoreStampUnlockMapper();

        public static PostStoreStampUnlockMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostStoreStampUnlock map(JSONObject json) throws JSONException {
            return new PostStoreStampUnlock(json);
        }
    }

    public static class PostStoreSubscriptionPurchase {
        public final boolean success;

        PostStoreSubscriptionPurchase(JSONObject json) throws JSONException {
            // Missing success reads as false.
            success = json.optBoolean("success", false);
        }
    }

    public static class PostStoreSubscriptionPurchaseMapper implements APIUtil.Mapper<JSONObject, PostStoreSubscriptionPurchase> {
        private static final PostStoreSubscriptionPurchaseMapper INSTANCE = new PostStoreSubscriptionPurchaseMapper();

        public static PostStoreSubscriptionPurchaseMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostStoreSubscriptionPurchase map(JSONObject json) throws JSONException {
            return new PostStoreSubscriptionPurchase(json);
        }
    }

    public static class PostStoreSubscriptionRestore {
        public final boolean success;

        PostStoreSubscriptionRestore(JSONObject json) throws JSONException {
            // Missing success reads as false.
            success = json.optBoolean("success", false);
        }
    }

    public static class PostStoreSubscriptionRestoreMapper implements APIUtil.Mapper<JSONObject, PostStoreSubscriptionRestore> {
        private static final PostStoreSubscriptionRestoreMapper INSTANCE = new PostStoreSubscriptionRestoreMapper();

        public static PostStoreSubscriptionRestoreMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostStoreSubscriptionRestore map(JSONObject json) throws JSONException {
            return new PostStoreSubscriptionRestore(json);
        }
    }

    public static class PostVideoRewardStatus {
        public final StampVideoRewardCampaignValue stampVideoRewardCampaignValue;
        public final StampValue.Item requiredStampItem;
        public final int numExtraStar;

        PostVideoRewardStatus(JSONObject json) throws JSONException {
            // Both nested objects are optional and each is null when absent or not an object.
            stampVideoRewardCampaignValue = obj(json, "campaign", StampVideoRewardCampaignValue::new);
            // The stamp item is read by StampValue.Item.
            requiredStampItem = obj(json, "required_stamp_item", StampValue.Item::new);
            // num_extra_star defaults to 0 when missing.
            numExtraStar = json.optInt("num_extra_star", 0);
        }

        public int getNumExtraStar() {
            return numExtraStar;
        }

        public StampVideoRewardCampaignValue getStampVideoRewardCampaignValue() {
            return stampVideoRewardCampaignValue;
        }

        public StampValue.Item getRequiredStampItem() {
            return requiredStampItem;
        }
    }

    public static class PostVideoRewardStatusMapper implements APIUtil.Mapper<JSONObject, PostVideoRewardStatus> {
        private static final PostVideoRewardStatusMapper INSTANCE = new PostVideoRewardStatusMapper();

        public static PostVideoRewardStatusMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostVideoRewardStatus map(JSONObject json) throws JSONException {
            return new PostVideoRewardStatus(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostVideoViews {
        PostVideoViews(JSONObject json) throws JSONException {
        }
    }

    public static class PostVideoViewsMapper implements APIUtil.Mapper<JSONObject, PostVideoViews> {
        private static final PostVideoViewsMapper INSTANCE = new PostVideoViewsMapper();

        public static PostVideoViewsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostVideoViews map(JSONObject json) throws JSONException {
            return new PostVideoViews(json);
        }
    }

    /**
     * Reads nothing from its object reply.
     */
    public static class PostVoiceChats {
        PostVoiceChats(JSONObject json) throws JSONException {
        }
    }

    public static class PostVoiceChatsMapper implements APIUtil.Mapper<JSONObject, PostVoiceChats> {
        private static final PostVoiceChatsMapper INSTANCE = new PostVoiceChatsMapper();

        public static PostVoiceChatsMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public PostVoiceChats map(JSONObject json) throws JSONException {
            return new PostVoiceChats(json);
        }
    }

    /**
     * General result for replies that carry only a success flag.
     */
    public static class Success {
        public final boolean success;

        Success(JSONObject json) throws JSONException {
            // A missing success key reads as false.
            success = json.optBoolean("success", false);
        }
    }

    public static class SuccessMapper implements APIUtil.Mapper<JSONObject, Success> {
        private static final SuccessMapper INSTANCE = new SuccessMapper();

        public static SuccessMapper getInstance() {
            return INSTANCE;
        }

        @Override
        public Success map(JSONObject json) throws JSONException {
            return new Success(json);
        }
    }
}
