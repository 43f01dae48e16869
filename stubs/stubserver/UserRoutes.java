package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stub server's follow graph and user search (part of the StubServer stand-in): follow and
 * unfollow, one's contacts (whom one follows) and followers, a user's contacts and followers, and
 * users by name. A user seen by a viewer carries following_date (when the viewer followed them, 0
 * if not) and following_count (how many they follow).
 */
final class UserRoutes {
    private final StubServer mServer;
    private final Map<String, JSONObject> mUsers;
    /** follower uid -> (followed uid -> when, in seconds), in the order followed */
    private final Map<String, Map<String, Long>> mFollows = new HashMap<>();

    private UserRoutes(StubServer server, Map<String, JSONObject> users) {
        mServer = server;
        mUsers = users;
    }

    static UserRoutes register(StubServer server, Map<String, JSONObject> users) {
        UserRoutes routes = new UserRoutes(server, users);
        routes.routes();
        return routes;
    }

    Map<String, Long> follows(String uid) {
        return mFollows.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    /** The user as the viewer sees them, without their token. */
    JSONObject seenBy(String uid, String viewer) throws JSONException {
        JSONObject user = new JSONObject(mUsers.get(uid).toString());
        user.remove("token");
        Long followedAt = follows(viewer).get(uid);
        return user.put("following_date", followedAt == null ? 0 : followedAt)
                .put("following_count", follows(uid).size());
    }

    private List<String> followers(String uid) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Long>> entry : mFollows.entrySet()) {
            if (entry.getValue().containsKey(uid)) result.add(entry.getKey());
        }
        return result;
    }

    /** A page of users, by offset cursor (empty for the first page, "-1" after the last). */
    private JSONObject page(List<String> uids, StubServer.Request r, String viewer) throws JSONException {
        int count = Integer.parseInt(r.param("count", "30"));
        int from = Math.min(r.param("cursor", "").isEmpty() ? 0 : Integer.parseInt(r.param("cursor", "")), uids.size());
        int to = Math.min(from + count, uids.size());
        JSONArray users = new JSONArray();
        for (String uid : uids.subList(from, to)) users.put(seenBy(uid, viewer));
        return new JSONObject().put("users", users).put("next_cursor", to < uids.size() ? String.valueOf(to) : "-1");
    }

    private String user(StubServer.Request r, String key) throws StubServer.HttpError {
        String uid = r.param(key, "");
        if (!mUsers.containsKey(uid)) throw new StubServer.HttpError(404, "no such user");
        return uid;
    }

    private void routes() {
        mServer.route("POST", "/1/me/contacts", r -> {
            String me = r.me();
            String target = user(r, "users");
            if (target.equals(me)) return StubServer.error(400, "you cannot follow yourself");
            follows(me).putIfAbsent(target, System.currentTimeMillis() / 1000);
            return StubServer.success(true);
        });
        mServer.route("POST", "/1/me/contacts/remove", r ->
                StubServer.success(follows(r.me()).remove(user(r, "users")) != null));
        mServer.route("GET", "/3/me/contacts", r -> {
            String me = r.me();
            return StubServer.ok(page(new ArrayList<>(follows(me).keySet()), r, me));
        });
        mServer.route("GET", "/2/me/followers", r -> {
            String me = r.me();
            return StubServer.ok(page(followers(me), r, me));
        });
        mServer.route("GET", "/2/user/([^/]+)/(contacts|followers)", r -> {
            String me = r.me();
            String uid = r.path(1);
            if (!mUsers.containsKey(uid)) return StubServer.error(404, "no such user");
            List<String> uids = r.path(2).equals("contacts") ? new ArrayList<>(follows(uid).keySet()) : followers(uid);
            return StubServer.ok(page(uids, r, me));
        });
        // Users whose name holds the query, by page (from 1).
        mServer.route("GET", "/1/users/search", r -> {
            String me = r.me();
            String query = r.param("q", "").toLowerCase();
            List<String> found = new ArrayList<>();
            for (JSONObject user : mUsers.values()) {
                if (!query.isEmpty() && user.optString("name").toLowerCase().contains(query)) found.add(user.getString("uid"));
            }
            int count = Integer.parseInt(r.param("count", "10"));
            int from = Math.min((Integer.parseInt(r.param("page", "1")) - 1) * count, found.size());
            int to = Math.min(from + count, found.size());
            JSONArray users = new JSONArray();
            for (String uid : found.subList(from, to)) users.put(seenBy(uid, me));
            return StubServer.ok(new JSONObject().put("users", users).put("has_next", to < found.size()));
        });
    }
}
