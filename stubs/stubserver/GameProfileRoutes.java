package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stub server's game profiles (part of the StubServer stand-in): each user's profile for a game
 * of the catalog (a "game status": its description and capture images, kept as posted pictures
 * are), read by everyone, written by its user.
 */
final class GameProfileRoutes {
    private final StubServer mServer;
    private final SearchRoutes mSearch;
    private final Map<String, JSONObject> mUsers;
    /** user uid -> (game uid -> {description, images}), in the order made */
    private final Map<String, Map<String, JSONObject>> mProfiles = new HashMap<>();

    private GameProfileRoutes(StubServer server, SearchRoutes search, Map<String, JSONObject> users) {
        mServer = server;
        mSearch = search;
        mUsers = users;
    }

    static void register(StubServer server, SearchRoutes search, Map<String, JSONObject> users) {
        new GameProfileRoutes(server, search, users).routes();
    }

    private Map<String, JSONObject> profiles(String uid) throws StubServer.HttpError {
        if (!mUsers.containsKey(uid)) throw new StubServer.HttpError(404, "no such user");
        return mProfiles.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    /** The user's profile for the game of the catalog; 404 for an unknown game or no profile. */
    private JSONObject profile(String uid, String game, String viewer) throws JSONException, StubServer.HttpError {
        mSearch.game(viewer, game);
        JSONObject profile = profiles(uid).get(game);
        if (profile == null) throw new StubServer.HttpError(404, "no game profile");
        return profile;
    }

    private JSONObject json(String game, JSONObject profile, String viewer) throws JSONException, StubServer.HttpError {
        return new JSONObject(profile.toString()).put("game", mSearch.game(viewer, game));
    }

    private JSONObject list(String uid, String viewer) throws JSONException, StubServer.HttpError {
        JSONArray statuses = new JSONArray();
        for (Map.Entry<String, JSONObject> e : profiles(uid).entrySet()) statuses.put(json(e.getKey(), e.getValue(), viewer));
        return new JSONObject().put("game_statuses", statuses);
    }

    private StubServer.Response one(String uid, String game, String viewer) throws JSONException, StubServer.HttpError {
        return StubServer.ok(new JSONObject().put("game_status", json(game, profile(uid, game, viewer), viewer)));
    }

    private void routes() {
        mServer.route("GET", "/1/me/game_statuses", r -> StubServer.ok(list(r.me(), r.me())));
        mServer.route("GET", "/1/user/([^/]+)/game_statuses", r -> StubServer.ok(list(r.path(1), r.me())));
        mServer.route("GET", "/1/me/game/([^/]+)/status", r -> one(r.me(), r.path(1), r.me()));
        mServer.route("GET", "/1/user/([^/]+)/game/([^/]+)/status", r -> one(r.path(1), r.path(2), r.me()));
        // Makes the profile, or rewrites its description.
        mServer.route("POST", "/1/me/game/([^/]+)/statuses", r -> {
            String me = r.me();
            mSearch.game(me, r.path(1));
            if (!profiles(me).containsKey(r.path(1))) profiles(me).put(r.path(1), new JSONObject().put("images", new JSONArray()));
            profiles(me).get(r.path(1)).put("description", r.param("description", ""));
            return one(me, r.path(1), me);
        });
        mServer.route("POST", "/1/me/game/([^/]+)/status/images", r -> {
            String me = r.me();
            JSONObject profile = profile(me, r.path(1), me);
            if (!r.params.containsKey("image.data")) return StubServer.error(400, "no image");
            profile.getJSONArray("images").put(mServer.image(r.params.get("image.data")));
            return one(me, r.path(1), me);
        });
        mServer.route("POST", "/1/me/game/([^/]+)/status/remove_image", r -> {
            JSONArray images = profile(r.me(), r.path(1), r.me()).getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                if (images.getJSONObject(i).getString("uid").equals(r.param("image_uid", ""))) return StubServer.success(images.remove(i) != null);
            }
            return StubServer.error(404, "no such image");
        });
        mServer.route("POST", "/1/me/game/([^/]+)/status/remove", r -> {
            profile(r.me(), r.path(1), r.me());
            return StubServer.success(profiles(r.me()).remove(r.path(1)) != null);
        });
    }
}
