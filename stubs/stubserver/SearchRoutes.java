package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stub server's search tab (part of the StubServer stand-in): the game catalog, each user's
 * my games (the filters of the search top), a filter's counts and hot groups, hot ("spike") public
 * groups and the category tree (the region categories under its root, each with its groups).
 * Groups are the server's public groups; hot means the latest chat first, new means the latest
 * created first.
 */
final class SearchRoutes {
    /** The filter every user's my games start with: all public groups. */
    static final String FILTER_ALL = "all";

    private final StubServer mServer;
    /** game uid -> game */
    private final Map<String, JSONObject> mGames = new LinkedHashMap<>();
    /** public category id -> name: the region categories, the children of the tree's root */
    private final Map<String, String> mCategories = new LinkedHashMap<>();
    /** user uid -> the region they picked */
    private final Map<String, String> mRegions = new HashMap<>();
    /** user uid -> filter uids of their games, in the order they were added */
    private final Map<String, Set<String>> mMyGames = new HashMap<>();
    /** ad id -> a pre-registration campaign the operator opened (StubServer.addReservation) */
    private final Map<String, JSONObject> mReservations = new LinkedHashMap<>();
    /** ad id -> the users who reserved a place */
    private final Map<String, Set<String>> mReservedBy = new HashMap<>();

    private SearchRoutes(StubServer server) throws JSONException {
        mServer = server;
        String[][] games = {{"game1", "Dragon Quest Walk", "rpg"}, {"game2", "Puzzle Tower", "puzzle"},
                {"game3", "Space Racers", "racing"}};
        for (String[] game : games) {
            mGames.put(game[0], new JSONObject().put("uid", game[0]).put("name", game[1]).put("icon", "")
                    .put("description", "").put("genre", game[2]));
        }
        String[][] categories = {{"26762", "Japan"}, {"436389", "Taiwan"}, {"501391", "Macau"}, {"501392", "Hong Kong"}};
        for (String[] category : categories) mCategories.put(category[0], category[1]);
    }

    static SearchRoutes register(StubServer server) {
        try {
            SearchRoutes routes = new SearchRoutes(server);
            routes.routes();
            return routes;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The pre-registration campaign of this ad id, or null. */
    JSONObject reservation(String adId) {
        return mReservations.get(adId);
    }

    /** The catalog's game, or null. */
    JSONObject catalogGame(String uid) {
        return mGames.get(uid);
    }

    private static String filterUid(String gameUid) {
        return "game-" + gameUid;
    }

    private JSONObject filter(String filterUid) throws JSONException {
        if (FILTER_ALL.equals(filterUid)) {
            return new JSONObject().put("uid", FILTER_ALL).put("type", "all").put("name", "All").put("icon", "");
        }
        for (JSONObject game : mGames.values()) {
            if (filterUid(game.getString("uid")).equals(filterUid)) {
                return new JSONObject().put("uid", filterUid).put("type", "game").put("name", game.getString("name"))
                        .put("icon", game.getString("icon")).put("game_uid", game.getString("uid"));
            }
        }
        return null;
    }

    void addReservation(String adId, String name, String gameUid, int places) throws JSONException {
        mReservations.put(adId, new JSONObject().put("id", adId).put("ad_id", adId).put("name", name)
                .put("game_uid", gameUid == null ? JSONObject.NULL : gameUid).put("total_count", places).put("icon", "")
                .put("banner", "").put("description", "").put("perk_image", "").put("opened_at", System.currentTimeMillis()));
        mReservedBy.put(adId, new LinkedHashSet<>());
    }

    /** The campaigns of a filter's game (every one for "all"), as the viewer sees them: places left, reserved, new this week. */
    private List<JSONObject> reservations(String viewer, String filterUid) throws JSONException, StubServer.HttpError {
        JSONObject filter = filter(filterUid);
        if (filter == null) throw new StubServer.HttpError(404, "no such filter");
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject campaign : mReservations.values()) {
            if (!FILTER_ALL.equals(filterUid) && !filter.getString("game_uid").equals(campaign.optString("game_uid"))) continue;
            Set<String> reserved = mReservedBy.get(campaign.getString("id"));
            result.add(new JSONObject(campaign.toString()).put("remaining_count", campaign.getInt("total_count") - reserved.size())
                    .put("reserved", reserved.contains(viewer))
                    .put("new", System.currentTimeMillis() - campaign.getLong("opened_at") < 7 * 86400_000L));
        }
        return result;
    }

    private Set<String> myGames(String user) {
        return mMyGames.computeIfAbsent(user, k -> new LinkedHashSet<>());
    }

    /** The public groups of a filter (all of them for "all"), with their game object. */
    private List<JSONObject> groups(String viewer, String filterUid) throws JSONException, StubServer.HttpError {
        JSONObject filter = filter(filterUid);
        if (filter == null) throw new StubServer.HttpError(404, "no such filter");
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject group : mServer.publicGroups(viewer)) {
            String game = group.optString("game_uid", null);
            if (!FILTER_ALL.equals(filterUid) && !filter.getString("game_uid").equals(game)) continue;
            if (mGames.containsKey(game)) group.put("game", mGames.get(game));
            String category = group.optString("category_id");
            if (mCategories.containsKey(category)) {
                group.put("category", new JSONObject().put("id", category).put("name", mCategories.get(category)));
            }
            result.add(group);
        }
        return result;
    }

    /** Latest chat first; groups with the same time keep the newest created first. */
    private static List<JSONObject> hot(List<JSONObject> groups) {
        List<JSONObject> result = new ArrayList<>(groups);
        Collections.reverse(result);
        result.sort((a, b) -> Long.compare(b.optLong("last_chat_at"), a.optLong("last_chat_at")));
        return result;
    }

    /** One page of items: page numbers start at 1 (an empty page is the first); next_page is "-1" after the last one. */
    private static JSONObject page(JSONObject into, String key, List<?> items, StubServer.Request r, int fallbackCount)
            throws JSONException {
        int count = Integer.parseInt(r.param("count", String.valueOf(fallbackCount)));
        int page = r.param("page", "").isEmpty() ? 1 : Integer.parseInt(r.param("page", ""));
        int from = Math.min((page - 1) * count, items.size());
        int to = Math.min(from + count, items.size());
        JSONArray array = new JSONArray();
        for (Object item : items.subList(from, to)) array.put(item);
        return into.put(key, array).put("next_page", to < items.size() ? String.valueOf(page + 1) : "-1");
    }

    private static List<JSONObject> asItems(List<JSONObject> groups) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject group : groups) items.add(new JSONObject().put("type", "group").put("group", group));
        return items;
    }

    /** The game with its counts of public groups and their members. */
    JSONObject game(String viewer, String gameUid) throws JSONException, StubServer.HttpError {
        JSONObject game = mGames.get(gameUid);
        if (game == null) throw new StubServer.HttpError(404, "no such game");
        List<JSONObject> groups = groups(viewer, filterUid(gameUid));
        int members = 0;
        for (JSONObject group : groups) members += group.getInt("total_users");
        return new JSONObject(game.toString()).put("groups_count", groups.size()).put("members_count", members);
    }

    /** Games of a genre (all without one), most groups first for "hottest", in catalog order otherwise. */
    private List<JSONObject> games(String viewer, String genre, String sort, String query) throws JSONException, StubServer.HttpError {
        List<JSONObject> result = new ArrayList<>();
        for (String uid : mGames.keySet()) {
            JSONObject game = game(viewer, uid);
            if (genre != null && !genre.isEmpty() && !genre.equals(game.getString("genre"))) continue;
            if (query != null && !game.getString("name").toLowerCase().contains(query.toLowerCase())) continue;
            result.add(game);
        }
        if ("newest".equals(sort)) Collections.reverse(result);
        if ("hottest".equals(sort)) result.sort((a, b) -> b.optInt("groups_count") - a.optInt("groups_count"));
        return result;
    }

    private void routes() {
        mServer.route("GET", "/1/game/([^/]+)", r -> StubServer.ok(new JSONObject()
                .put("game", game(r.me(), r.path(1))).put("granted_gift", 0)));
        // A catalog game as an app: its client id (the game uid) and its store page.
        mServer.route("GET", "/1/app/([^/]+)", r -> {
            r.me();
            JSONObject game = mGames.get(r.path(1));
            if (game == null) return StubServer.error(404, "no such app");
            return StubServer.ok(new JSONObject().put("app", new JSONObject().put("uid", r.path(1)).put("name", game.getString("name"))
                    .put("client_id", r.path(1)).put("playstore_uri", "market://details?id=" + r.path(1))));
        });
        mServer.route("GET", "/1/game/([^/]+)/groups", r -> {
            game(r.me(), r.path(1));
            return StubServer.ok(page(new JSONObject(), "groups", hot(groups(r.me(), filterUid(r.path(1)))), r, 30));
        });
        mServer.route("GET", "/1/game_genres", r -> {
            r.me();
            JSONArray genres = new JSONArray();
            Set<String> seen = new LinkedHashSet<>();
            for (JSONObject game : mGames.values()) {
                if (seen.add(game.getString("genre"))) {
                    genres.put(new JSONObject().put("key", game.getString("genre")).put("name", game.getString("genre"))
                            .put("icon", "").put("sort", "hottest"));
                }
            }
            return StubServer.ok(genres);
        });
        mServer.route("GET", "/1/games", r -> StubServer.ok(page(new JSONObject(), "games",
                games(r.me(), r.params.get("genres"), r.params.get("sort"), null), r, 30)));
        mServer.route("GET", "/1/games/search", r -> {
            JSONObject result = page(new JSONObject(), "games", games(r.me(), null, null, r.param("q", "")), r, 10);
            return StubServer.ok(result.put("has_next", !"-1".equals(result.getString("next_page"))));
        });
        // Public groups whose name or description holds the query, by page (from 1).
        mServer.route("GET", "/1/public_groups/search", r -> {
            String query = r.param("q", "").toLowerCase();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject group : groups(r.me(), FILTER_ALL)) {
                if (!query.isEmpty() && (group.optString("name").toLowerCase().contains(query)
                        || group.optString("description").toLowerCase().contains(query))) found.add(group);
            }
            return StubServer.ok(page(new JSONObject(), "groups", found, r, 10));
        });
        // My games: "all" first, then the user's games; the cursor is the offset, "-1" at the end.
        mServer.route("GET", "/1/finder/mygame", r -> {
            List<String> filters = new ArrayList<>();
            filters.add(FILTER_ALL);
            filters.addAll(myGames(r.me()));
            int count = Integer.parseInt(r.param("count", "51"));
            int from = Math.min(Integer.parseInt(r.param("cursor", "0")), filters.size());
            int to = Math.min(from + count, filters.size());
            JSONArray result = new JSONArray();
            for (String uid : filters.subList(from, to)) result.put(filter(uid));
            return StubServer.ok(new JSONObject().put("filters", result)
                    .put("cursor", to < filters.size() ? String.valueOf(to) : "-1"));
        });
        // The game filters to choose my games from (by name with "q"), with their counts and
        // whether they are mine; the cursor is the offset, "-1" at the end.
        mServer.route("GET", "/1/finder/setting/mygame/game_filters(/search)?", r -> {
            String me = r.me();
            String query = r.path(1) == null ? "" : r.param("q", "").toLowerCase();
            List<JSONObject> filters = new ArrayList<>();
            for (String game : mGames.keySet()) {
                JSONObject filter = filter(filterUid(game));
                if (!filter.getString("name").toLowerCase().contains(query)) continue;
                List<JSONObject> groups = groups(me, filter.getString("uid"));
                int users = 0;
                for (JSONObject group : groups) users += group.getInt("total_users");
                filters.add(filter.put("enabled", myGames(me).contains(filter.getString("uid")))
                        .put("groups_count", groups.size()).put("total_users", users));
            }
            int count = Integer.parseInt(r.param("count", "20"));
            int from = Math.min(Integer.parseInt(r.param("cursor", "0")), filters.size());
            int to = Math.min(from + count, filters.size());
            return StubServer.ok(new JSONObject().put("game_filters", new JSONArray(filters.subList(from, to)))
                    .put("cursor", to < filters.size() ? String.valueOf(to) : "-1"));
        });
        mServer.route("POST", "/1/finder/setting/mygame/game_filter/([^/]+)", r -> {
            String uid = r.path(1);
            if (filter(uid) == null || FILTER_ALL.equals(uid)) return StubServer.error(404, "no such game filter");
            Set<String> mine = myGames(r.me());
            return StubServer.success("0".equals(r.param("enabled", "1")) || "false".equals(r.param("enabled", "1"))
                    ? mine.remove(uid) : mine.add(uid));
        });
        mServer.route("GET", "/1/finder/filter/([^/]+)", r -> {
            List<JSONObject> groups = groups(r.me(), r.path(1));
            int users = 0;
            for (JSONObject group : groups) users += group.getInt("total_users");
            return StubServer.ok(new JSONObject().put("groups_count", groups.size()).put("total_users", users));
        });
        mServer.route("GET", "/1/finder/filter/([^/]+)/hots", r ->
                StubServer.ok(page(new JSONObject(), "groups", hot(groups(r.me(), r.path(1))), r, 30)));
        // Pre-registrations: the campaigns the operator opened (all of them for the "all" filter),
        // as many as "count" asks for.
        mServer.route("GET", "/1/(finder/filter/([^/]+)|ad)/reservations", r -> {
            List<JSONObject> reservations = reservations(r.me(), r.path(2) == null ? FILTER_ALL : r.path(2));
            int count = Integer.parseInt(r.param("count", String.valueOf(reservations.size())));
            return StubServer.ok(new JSONObject().put("reservations", new JSONArray(reservations.subList(0, Math.min(count, reservations.size())))));
        });
        mServer.route("POST", "/1/ad/reservation/([^/]+)", r -> {
            Set<String> reserved = mReservedBy.get(r.path(1));
            if (reserved == null) return StubServer.error(404, "no such reservation");
            if (reserved.size() >= mReservations.get(r.path(1)).getInt("total_count")) return StubServer.error(400, "no places left");
            return StubServer.success(reserved.add(r.me()));
        });
        // The regions a user may pick for the search tab; the one picked is "selected".
        mServer.route("GET", "/1/regions", r -> {
            String picked = mRegions.getOrDefault(r.me(), "jp");
            JSONArray regions = new JSONArray();
            for (String region : new String[] {"jp", "tw", "hk", "mo"}) {
                regions.put(new JSONObject().put("id", region).put("name", region).put("selected", region.equals(picked)));
            }
            return StubServer.ok(regions);
        });
        mServer.route("POST", "/1/me/region", r -> {
            String region = r.param("region", "");
            if (!java.util.Arrays.asList("jp", "tw", "hk", "mo").contains(region)) return StubServer.error(400, "no such region");
            mRegions.put(r.me(), region);
            return StubServer.success(true);
        });
        mServer.route("GET", "/2/public_groups/spike", r -> StubServer.ok(new JSONObject().put("public_category",
                page(new JSONObject().put("id", "spike").put("type", "spike"), "items",
                        asItems(hot(groups(r.me(), FILTER_ALL))), r, 30))));
        // The root of the tree (no category): the categories; a public category: its groups, newest first.
        mServer.route("GET", "/2/public_groups/tree", r -> {
            String category = r.param("category", "");
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject group : groups(r.me(), FILTER_ALL)) {
                if (category.equals(group.optString("category_id"))) items.add(group);
            }
            Collections.reverse(items);
            items = asItems(items);
            if (category.isEmpty()) {
                for (Map.Entry<String, String> child : mCategories.entrySet()) {
                    items.add(new JSONObject().put("type", "category").put("category", new JSONObject()
                            .put("id", child.getKey()).put("name", child.getValue()).put("icon", "").put("parent", "-1")));
                }
            }
            return StubServer.ok(new JSONObject().put("public_category", page(new JSONObject().put("id", category)
                    .put("name", mCategories.getOrDefault(category, "")).put("type", "category"), "items", items, r, 30)));
        });
    }
}
