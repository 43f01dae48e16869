package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's REST API server, which can't be had. It runs in the JVM of the tests and
 * of the start command, on a free port of localhost, keeps users, tokens, groups, members and
 * chats in memory, and answers the paths and params that API sends with the JSON that APIRes
 * reads, computed from that state. A missing or unknown token gets 401.
 *
 * start() publishes the server's address as the setting "nakamap.server.dev01" (a system
 * property), which the app's Dev01 server choice (EndpointDef.Dev) reads.
 */
public final class StubServer {

    public static final String SETTING = "nakamap.server.dev01";

    private final HttpServer mServer;
    private final List<Route> mRoutes = new ArrayList<>();
    private final Map<String, JSONObject> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, String> mCredentials = new HashMap<>();
    private final Map<String, String> mSpells = new HashMap<>();
    /** device_uuid -> the accounts signed up or in on that phone, in that order */
    private final Map<String, Set<String>> mDevices = new HashMap<>();
    /** The spells of sign-ups: their confirmation answers is_new. */
    private final Set<String> mNewSpells = new HashSet<>();
    /** Nonces of Twitter sign-ins under way */
    private final Set<String> mNonces = new HashSet<>();
    private final Map<String, Group> mGroups = new LinkedHashMap<>();
    private final Map<String, String> mInvitations = new HashMap<>();
    private volatile boolean mStopped;
    private long mNextId = 1;
    /** The pictures posted in chats (by chat id) and the users' icons (by uid), as the bytes uploaded (ISO-8859-1). */
    private final Map<String, String> mImages = new HashMap<>();
    /** How long after posting its author may edit a chat, in seconds. */
    private static final long EDIT_LIMIT = 86400;
    private UserRoutes mUserRoutes;
    private StoreRoutes mStoreRoutes;
    private SearchRoutes mSearchRoutes;

    private StubServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/", this::handle);
        // Group streams stay open, so requests get threads of their own.
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        routes();
        voiceLiveRoutes();
    }

    /** Starts a server on a free localhost port and points the Dev01 setting at it. */
    public static StubServer start() throws IOException {
        StubServer stub = new StubServer();
        stub.mServer.start();
        System.setProperty(SETTING, stub.getBaseUrl());
        return stub;
    }

    public String getBaseUrl() {
        return "http://localhost:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mStopped = true;
        mServer.stop(0);
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        route("POST", "/1/signup", r -> {
            String credential = r.param("type", "mail") + ":" + r.param("access_token", r.param("device_uuid", ""));
            JSONObject user = newUser(r.param("name", "New user"));
            mCredentials.put(credential, user.getString("uid"));
            onPhone(r, user.getString("uid"));
            return ok(new JSONObject().put("user", user));
        });
        route("POST", "/1/signin", r -> {
            String uid = mCredentials.get(r.param("type", "mail") + ":" + r.param("access_token", r.param("device_uuid", "")));
            if (uid == null) return error(400, "no such account");
            onPhone(r, uid);
            return ok(new JSONObject().put("user", mUsers.get(uid)));
        });
        // Twitter sign-in: the server gives a nonce for Twitter's page, a sign-in service not to be
        // had here, so no one-time token is ever issued for it and every token is refused.
        route("POST", "/2/signup/start", r -> {
            String nonce = UUID.randomUUID().toString();
            mNonces.add(nonce);
            return ok(new JSONObject().put("nonce", nonce));
        });
        route("POST", "/1/signup/token", r -> error(400, mNonces.remove(r.param("nonce", ""))
                ? "no such one-time token" : "This sign-in has expired. Please sign in again."));
        // The web pages of mail sign-up and sign-in. A signed-up or signed-in account gets a
        // one-time spell, handed to the app through its in-WebView bridge URL; the app trades it
        // for the account with POST /1/signin_confirmation.
        route("GET", "/inapp/(signup|signin)/password", r -> page(r.path(1), ""));
        route("POST", "/inapp/(signup|signin)/password", r -> {
            String mail = r.param("mail", "");
            String password = r.param("password", "");
            if (mail.isEmpty() || password.isEmpty()) return page(r.path(1), "Enter your mail and password.");
            String credential = "mail:" + mail + ":" + password;
            String uid = mCredentials.get(credential);
            if (r.path(1).equals("signup")) {
                for (String known : mCredentials.keySet()) {
                    if (known.startsWith("mail:" + mail + ":")) return page("signup", "This mail is already used.");
                }
                uid = newUser(mail.substring(0, mail.indexOf('@') < 0 ? mail.length() : mail.indexOf('@'))).getString("uid");
                mCredentials.put(credential, uid);
            } else if (uid == null) {
                return page("signin", "Wrong mail or password.");
            }
            String spell = UUID.randomUUID().toString();
            mSpells.put(spell, uid);
            if (r.path(1).equals("signup")) mNewSpells.add(spell);
            Response redirect = new Response(302, "");
            redirect.location = "nakamapbridge://signin?spell=" + spell;
            return redirect;
        });
        route("POST", "/1/signin_confirmation", r -> {
            String uid = mSpells.remove(r.param("spell", ""));
            if (uid == null) return error(400, "This sign-in has expired. Please sign in again.");
            onPhone(r, uid);
            return ok(new JSONObject().put("user", mUsers.get(uid)).put("is_new", mNewSpells.remove(r.param("spell", ""))));
        });
        route("GET", "/2/startup", r -> ok(new JSONObject().put("user", mUsers.get(r.me())).put("users", phoneAccounts(r.me()))));
        route("GET", "/2/me/users", r -> ok(new JSONObject().put("users", phoneAccounts(r.me()))));
        route("POST", "/1/me/profile", r -> {
            JSONObject user = mUsers.get(r.me());
            for (String key : new String[] {"name", "description"}) {
                if (r.params.containsKey(key)) user.put(key, r.params.get(key));
            }
            return ok(new JSONObject().put("user", user));
        });
        // The uploaded icon is kept and served as the user's picture.
        route("POST", "/1/me/icon", r -> {
            JSONObject user = mUsers.get(r.me());
            if (!r.params.containsKey("icon.data")) return error(400, "no icon");
            mImages.put(user.getString("uid"), r.params.get("icon.data"));
            return ok(new JSONObject().put("user", user.put("icon", getBaseUrl() + "/image/" + user.getString("uid") + "_100.jpg")));
        });
        route("GET", "/[12]/user/([^/]+)", r -> {
            r.me();
            JSONObject user = mUsers.get(r.path(1));
            return user == null ? error(404, "no such user") : ok(new JSONObject().put("user", mUserRoutes.seenBy(r.path(1), r.me())));
        });

        route("POST", "/1/groups", r -> ok(new JSONObject().put("uid", newGroup(r, false).uid)));
        route("POST", "/1/public_groups", r -> ok(new JSONObject().put("uid", newGroup(r, true).uid)));
        route("GET", "/3/groups", r -> ok(new JSONArray().put(category(r, false))));
        route("GET", "/1/public_groups", r -> ok(new JSONArray().put(category(r, true))));
        route("GET", "/[12]/group/([^/]+)", r -> ok(group(r, 1).json(r.me(), Integer.parseInt(r.param("chat_count", "20")))));
        route("POST", "/2/group/([^/]+)/join", r -> {
            Group group = group(r, 1);
            group.members.add(r.me());
            return ok(group.json(r.me()));
        });
        route("POST", "/1/group/([^/]+)/part", r -> {
            Group group = group(r, 1);
            String me = r.me();
            if (me.equals(group.owner)) return error(400, "the leader cannot leave");
            return success(group.members.remove(me));
        });
        route("GET", "/1/group/([^/]+)/members", r -> {
            Group group = group(r, 1);
            JSONArray members = new JSONArray();
            for (String uid : group.members) members.put(publicUser(mUsers.get(uid)));
            return ok(new JSONObject().put("members", members));
        });

        route("POST", "/1/group/([^/]+)/chats", r -> {
            Group group = member(r);
            String message = r.param("message", "");
            if (message.isEmpty() && !r.params.containsKey("image") && !r.params.containsKey("stamp_uid")) {
                return error(400, "empty chat");
            }
            Chat chat = new Chat(id("chat"), r.me(), message, r.param("type", "normal"), r.params.get("reply_to"));
            chat.image = r.params.get("image");
            chat.stampUid = r.params.get("stamp_uid");
            chat.imageType = r.params.get("image_type");
            if (r.params.containsKey("image.data")) mImages.put(chat.id, r.params.get("image.data"));
            group.chats.add(chat);
            group.lastChatAt = chat.createdDate;
            publish(group.uid, new JSONObject().put("event", "chat").put("id", chat.id).put("chat", chat.json(group, r.me())));
            return ok(chat.json(group, r.me()));
        });
        route("GET", "/2/group/([^/]+)/chats", r -> {
            Group group = member(r);
            JSONArray result = new JSONArray();
            int count = Integer.parseInt(r.param("count", "20"));
            for (Chat chat : group.threads(r.params.get("older_than"), r.params.get("newer_than"))) {
                if (result.length() == count) break;
                result.put(chat.json(group, r.me()));
            }
            return ok(result);
        });
        // A posted picture, in any size or format the URL names (the upload as it came).
        route("GET", "/image/([^/_]+)_[^/]*", r -> {
            String data = mImages.get(r.path(1));
            if (data == null) return error(404, "no such image");
            Response image = new Response(200, data);
            image.contentType = "image/*";
            return image;
        });
        // An image the server names (/img/KIND/NAME...: stamps, ad banners, icons): a placeholder,
        // one solid shape (a banner's rectangle, else a circle) in a colour its NAME gives, so a
        // stamp's picture, thumb and icon match and the stamps differ.
        route("GET", "/img/(\\w+)/([^_.]+)[^/]*", r -> {
            boolean banner = r.path(1).equals("ad");
            int w = banner ? 320 : 96, h = banner ? 100 : 96;
            int colour = java.awt.Color.HSBtoRGB((r.path(2).hashCode() * 0x9E3779B9 >>> 8) / (float) (1 << 24), 0.6f, 0.85f);
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (banner || (x - 47.5) * (x - 47.5) + (y - 47.5) * (y - 47.5) < 48 * 48) image.setRGB(x, y, colour);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            Response response = new Response(200, new String(png.toByteArray(), StandardCharsets.ISO_8859_1));
            response.contentType = "image/png";
            return response;
        });
        // The author edits a chat's text within EDIT_LIMIT of posting it.
        route("GET", "/1/group/([^/]+)/chats/editable", r -> success(editable(r) != null));
        route("POST", "/1/group/([^/]+)/chats/edit", r -> {
            Group group = member(r);
            Chat chat = editable(r);
            chat.message = r.param("message", "");
            publish(group.uid, new JSONObject().put("event", "chat").put("id", chat.id).put("chat", chat.json(group, r.me())));
            return success(true);
        });
        route("GET", "/1/group/([^/]+)/chats/replies", r -> {
            Group group = member(r);
            Chat to = group.chat(r.param("to", ""));
            if (to == null) return error(404, "no such chat");
            JSONArray replies = new JSONArray();
            for (Chat chat : group.replies(to.id)) replies.put(chat.json(group, r.me()));
            return ok(new JSONObject().put("to", to.json(group, r.me())).put("chats", replies)
                    .put("target_chat_id", to.id));
        });
        route("POST", "/1/group/([^/]+)/chats/(like|unlike|boo|unboo)", r -> {
            Group group = member(r);
            Chat chat = group.chat(r.param("id", ""));
            if (chat == null) return error(404, "no such chat");
            String action = r.path(2);
            Set<String> set = action.endsWith("like") ? chat.likes : chat.boos;
            return success(action.startsWith("un") ? set.remove(r.me()) : set.add(r.me()));
        });
        // A member deletes their own chat; the leader (no group has sub-leaders here) anyone's.
        route("POST", "/1/group/([^/]+)/chats/(remove|leader_remove)", r -> {
            boolean own = r.path(2).equals("remove");
            Group group = own ? member(r) : leader(r);
            Chat chat = group.chat(r.param("id", ""));
            if (chat == null) return error(404, "no such chat");
            if (own && !chat.user.equals(r.me())) return error(403, "not your chat");
            publish(group.uid, new JSONObject().put("event", "chat_deleted").put("id", chat.id));
            return success(group.chats.remove(chat));
        });
        groupRoutes();
        infoRoutes();
        settingsRoutes();
        mStoreRoutes = StoreRoutes.register(this, mUsers);
        mSearchRoutes = SearchRoutes.register(this);
        GameProfileRoutes.register(this, mSearchRoutes, mUsers);
        mUserRoutes = UserRoutes.register(this, mUsers);
    }

    /** Group settings, join applications, invitations, bookmarks, pokes and chat searches. */
    private void groupRoutes() {
        route("POST", "/1/group/([^/]+)", r -> {
            Group group = leader(r);
            if (r.params.containsKey("name")) group.name = r.param("name", "");
            if (r.params.containsKey("description")) group.description = r.param("description", "");
            return ok(group.detail(r.me()));
        });
        // The public groups a user has joined, as their profile shows them: to the user all, each
        // with its visibility ("2" shown, "0" hidden), to others the shown ones. One page.
        route("GET", "/1/(me/profile|user/([^/]+))/visible_groups", r -> {
            String me = r.me();
            String uid = r.path(2) == null ? me : r.path(2);
            JSONArray groups = new JSONArray();
            for (Group group : mGroups.values()) {
                if (!group.isPublic || !group.members.contains(uid)) continue;
                boolean shown = !group.hiddenBy.contains(uid);
                if (shown || uid.equals(me)) groups.put(group.detail(me).put("visibility", shown ? "2" : "0"));
            }
            return ok(new JSONObject().put("groups", groups).put("next_cursor", "0"));
        });
        route("POST", "/1/group/([^/]+)/visibility", r -> {
            Group group = group(r, 1);
            if (!group.members.contains(r.me())) return error(403, "not a member");
            if ("2".equals(r.param("level", ""))) group.hiddenBy.remove(r.me()); else group.hiddenBy.add(r.me());
            return success(true);
        });
        route("POST", "/1/group/([^/]+)/icon", r -> {
            Group group = leader(r);
            group.icon = "file:" + r.param("icon", "");
            return ok(group.detail(r.me()));
        });
        route("POST", "/1/group/([^/]+)/wallpaper", r -> {
            Group group = leader(r);
            group.wallpaper = "file:" + r.param("wallpaper", "");
            return ok(new JSONObject().put("url", group.wallpaper));
        });
        route("POST", "/1/group/([^/]+)/wallpaper/remove", r -> {
            leader(r).wallpaper = "";
            return success(true);
        });
        route("POST", "/1/group/([^/]+)/user_game/(display|hide)_button", r -> {
            leader(r).displayGameLink = r.path(2).equals("display");
            return success(true);
        });
        route("POST", "/1/group/([^/]+)/approval", r -> {
            Group group = leader(r);
            group.approval = "1".equals(r.param("on", "0"));
            return ok(group.json(r.me()));
        });
        route("POST", "/1/group/([^/]+)/tags", r -> {
            Group group = leader(r);
            group.tags.clear();
            for (String tag : r.param("tags", "").split(",")) {
                if (!tag.trim().isEmpty()) group.tags.add(tag.trim());
            }
            return success(true);
        });
        route("GET", "/1/tags", r -> {
            r.me();
            Set<String> tags = new LinkedHashSet<>();
            for (Group group : mGroups.values()) tags.addAll(group.tags);
            return ok(new JSONObject().put("tags", new JSONArray(tags)));
        });
        route("POST", "/1/group/([^/]+)/join_apply", r -> {
            Group group = group(r, 1);
            if (!group.approval) return error(400, "no approval needed");
            if (group.members.contains(r.me())) return error(400, "already a member");
            group.applicants.put(r.me(), System.currentTimeMillis() / 1000);
            return success(true);
        });
        route("POST", "/1/group/([^/]+)/join_applications/remove", r -> success(group(r, 1).applicants.remove(r.me()) != null));
        route("GET", "/1/group/([^/]+)/join_applications", r -> {
            Group group = leader(r);
            JSONArray applications = new JSONArray();
            for (Map.Entry<String, Long> e : group.applicants.entrySet()) {
                applications.put(new JSONObject().put("id", group.uid + ":" + e.getKey()).put("status", 0)
                        .put("application_date", e.getValue()).put("user", publicUser(mUsers.get(e.getKey())))
                        .put("group", group.detail(r.me())));
            }
            return ok(new JSONObject().put("applications", applications).put("next_cursor", "-1"));
        });
        route("POST", "/1/group/([^/]+)/join_application/([^/]+)/(approve|reject)", r -> {
            Group group = leader(r);
            String applicant = r.path(2).substring(group.uid.length() + 1);
            if (group.applicants.remove(applicant) == null) return error(404, "no such application");
            if (r.path(3).equals("approve")) group.members.add(applicant);
            return success(true);
        });
        route("POST", "/1/group/([^/]+)/members", r -> {
            Group group = member(r);
            Invitation invitation = new Invitation(id("inv"), r.me(), null, null);
            group.invitations.add(invitation);
            mInvitations.put(invitation.code, group.uid);
            for (String uid : r.param("users", "").split(",")) {
                if (mUsers.containsKey(uid.trim()) && !group.members.contains(uid.trim())) group.invited.put(uid.trim(), invitation.code);
            }
            return success(true);
        });
        route("GET", "/1/groups/invited", r -> {
            String me = r.me();
            JSONArray items = new JSONArray();
            for (Group group : mGroups.values()) {
                String code = group.invited.get(me);
                if (code == null) continue;
                Invitation invitation = group.invitation(code);
                items.put(group.detail(me).put("invited_by", publicUser(mUsers.get(invitation.user)))
                        .put("invitation", invitation.json()));
            }
            return ok(new JSONArray().put(new JSONObject().put("title", "invited").put("items", items)));
        });
        route("POST", "/1/group/([^/]+)/refuse_invitation", r -> success(group(r, 1).invited.remove(r.me()) != null));
        route("POST", "/1/group/([^/]+)/invitations", r -> {
            Group group = member(r);
            Invitation invitation = new Invitation(id("inv"), r.me(), r.params.get("expires_sec_after"), r.params.get("accept_limit_number"));
            group.invitations.add(invitation);
            mInvitations.put(invitation.code, group.uid);
            return ok(new JSONObject().put("invitation", invitation.json()));
        });
        route("GET", "/1/group/([^/]+)/invitations", r -> {
            Group group = member(r);
            JSONObject result = new JSONObject().put("next_cursor", -1);
            JSONArray members = new JSONArray();
            Map<String, JSONArray> byUser = new LinkedHashMap<>();
            for (Invitation invitation : group.invitations) {
                byUser.computeIfAbsent(invitation.user, k -> new JSONArray()).put(invitation.json());
            }
            for (Map.Entry<String, JSONArray> e : byUser.entrySet()) {
                JSONObject user = publicUser(mUsers.get(e.getKey())).put("cover", "");
                JSONObject info = new JSONObject().put("user", user).put("invitations", e.getValue());
                if (e.getKey().equals(group.owner)) result.put("leader", info);
                else members.put(info);
            }
            return ok(result.put("sub_leaders", new JSONArray()).put("members", members));
        });
        route("POST", "/1/group/([^/]+)/invitations/remove", r -> {
            Group group = member(r);
            Set<String> ids = new LinkedHashSet<>(java.util.Arrays.asList(r.param("ids", "").split(",")));
            String me = r.me();
            group.invitations.removeIf(invitation -> ids.contains(invitation.id) && (invitation.user.equals(me) || group.owner.equals(me)));
            return success(true);
        });
        route("GET", "/2/invitation/([^/]+)", r -> {
            String me = r.me();
            if (mPageInvitations.contains(r.path(1))) return ok(new JSONObject().put("type", "other"));
            Group group = mGroups.get(mInvitations.get(r.path(1)));
            if (group == null) return error(404, "no such invitation");
            Invitation invitation = group.invitation(r.path(1));
            JSONObject groupJson = group.detail(me).put("wallpaper", group.wallpaper)
                    .put("is_public", group.isPublic ? 1 : 0).put("is_authorized", 0).put("is_approval", group.approval ? 1 : 0)
                    .put("leader", publicUser(mUsers.get(group.owner)));
            JSONObject inviter = publicUser(mUsers.get(invitation.user)).put("cover", "");
            return ok(new JSONObject().put("type", "group").put("group_invitation", new JSONObject()
                    .put("invitation", invitation.json()).put("is_joined", group.members.contains(me))
                    .put("is_applied", group.applicants.containsKey(me)).put("inviter", inviter).put("group", groupJson)));
        });
        route("POST", "/1/invitation/([^/]+)/accept", r -> {
            Group group = mGroups.get(mInvitations.get(r.path(1)));
            if (group == null) return error(404, "no such invitation");
            Invitation invitation = group.invitation(r.path(1));
            if (invitation.limit > 0 && invitation.accepted >= invitation.limit) return error(400, "invitation used up");
            group.invited.remove(r.me());
            if (group.members.add(r.me())) invitation.accepted++;
            return success(true);
        });
        route("GET", "/1/group/([^/]+)/chats/pokes", r -> {
            Chat chat = member(r).chat(r.param("id", ""));
            if (chat == null) return error(404, "no such chat");
            return ok(new JSONObject().put("likes", users(chat.likes)).put("boos", users(chat.boos)));
        });
        route("GET", "/1/group/([^/]+)/member/([^/]+)/chats", r -> {
            Group group = member(r);
            JSONArray result = new JSONArray();
            for (Chat chat : group.threads(null, null)) {
                if (chat.user.equals(r.path(2))) result.put(chat.json(group, r.me()));
            }
            return ok(result);
        });
        route("POST", "/1/group/([^/]+)/bookmarks", r -> {
            Group group = member(r);
            if (group.chat(r.param("chat_id", "")) == null) return error(404, "no such chat");
            return success(group.bookmarks.add(r.param("chat_id", "")));
        });
        route("POST", "/1/group/([^/]+)/bookmark/remove", r -> success(member(r).bookmarks.remove(r.param("chat_id", ""))));
        route("GET", "/1/group/([^/]+)/bookmarks", r -> {
            Group group = member(r);
            JSONArray chats = new JSONArray();
            for (String id : group.bookmarks) {
                Chat chat = group.chat(id);
                if (chat != null) chats.put(chat.json(group, r.me()));
            }
            return ok(new JSONObject().put("chats", chats));
        });
        route("POST", "/1/me/bookmarks", r -> {
            String me = r.me();
            for (Group group : mGroups.values()) {
                Chat chat = group.chat(r.param("chat_id", ""));
                if (chat != null) return success(chat.bookmarkedBy.add(me));
            }
            return error(404, "no such chat");
        });
        route("POST", "/1/me/bookmark/remove", r -> {
            String me = r.me();
            for (Group group : mGroups.values()) {
                Chat chat = group.chat(r.param("chat_id", ""));
                if (chat != null) return success(chat.bookmarkedBy.remove(me));
            }
            return error(404, "no such chat");
        });
        route("GET", "/1/me/bookmarks", r -> {
            String me = r.me();
            JSONArray items = new JSONArray();
            for (Group group : mGroups.values()) {
                if (r.params.containsKey("group_uid") && !group.uid.equals(r.params.get("group_uid"))) continue;
                for (Chat chat : group.chats) {
                    if (!chat.bookmarkedBy.contains(me)) continue;
                    items.put(new JSONObject().put("group_uid", group.uid).put("group_name", group.name)
                            .put("group_icon", group.icon).put("chat_deleted", false).put("chat", chat.json(group, me)));
                }
            }
            return ok(new JSONObject().put("bookmarks", items).put("next_cursor", "-1"));
        });
        route("GET", "/1/me/bookmarks/groups", r -> {
            String me = r.me();
            JSONArray groups = new JSONArray();
            for (Group group : mGroups.values()) {
                for (Chat chat : group.chats) {
                    if (chat.bookmarkedBy.contains(me)) {
                        groups.put(group.json(me));
                        break;
                    }
                }
            }
            return ok(new JSONObject().put("groups", groups));
        });
        route("GET", "/1/group/([^/]+)/chats/search", r -> ok(new JSONObject().put("chats", search(r, java.util.Collections.singletonList(member(r))))));
        route("GET", "/1/(groups|public_groups)/chats/search", r -> {
            List<Group> groups = new ArrayList<>();
            for (Group group : mGroups.values()) {
                if (group.members.contains(r.me()) && group.isPublic == r.path(1).equals("public_groups")) groups.add(group);
            }
            // Paged by cursor (the index to go on from), count chats a page; no cursor after the last page.
            JSONArray chats = search(r, groups), page = new JSONArray();
            int from = Integer.parseInt(r.param("cursor", "0")), to = Math.min(from + Integer.parseInt(r.param("count", "20")), chats.length());
            for (int i = from; i < to; i++) page.put(chats.get(i));
            return ok(new JSONObject().put("chats", page).put("next_cursor", to < chats.length() ? String.valueOf(to) : ""));
        });
    }

    private JSONArray users(Set<String> uids) throws JSONException {
        JSONArray users = new JSONArray();
        for (String uid : uids) users.put(publicUser(mUsers.get(uid)));
        return users;
    }

    /** The chats of the groups whose message holds the query "q", newest first. */
    private JSONArray search(Request r, List<Group> groups) throws JSONException, HttpError {
        String q = r.param("q", "");
        JSONArray chats = new JSONArray();
        for (Group group : groups) {
            for (Chat chat : group.threads(null, null)) {
                if (!q.isEmpty() && chat.message.contains(q)) chats.put(chat.json(group, r.me()));
            }
        }
        return chats;
    }

    /** The group of the path, whose leader the caller must be. */
    private Group leader(Request r) throws HttpError {
        Group group = group(r, 1);
        if (!group.owner.equals(r.me())) throw new HttpError(403, "not the leader");
        return group;
    }

    // ---------------------------------------------------------------- notifications, activity, settings

    /** Accusation categories the server offers, by id. */
    private static final String[][] ACCUSATION_CATEGORIES = {
            {"1", "Spam"}, {"2", "Harassment"}, {"3", "Inappropriate content"}, {"4", "Other"}};
    /** Push settings per action, all on for a new user. */
    private static final String[] NOTIFICATION_KEYS = {
            "all", "shout", "chat_poke", "chat_bookmark", "reply_received", "group_invitation"};

    private final List<JSONObject> mNews = new ArrayList<>();
    private final List<JSONObject> mAnnouncements = new ArrayList<>();
    private final List<JSONObject> mAccusations = new ArrayList<>();
    /** Notifications of groups joined, each to the followers of the user who joined (notify_contacts) */
    private final Map<JSONObject, String> mJoinNotices = new LinkedHashMap<>();
    /** user uid -> the users they block */
    private final Map<String, Set<String>> mBlocks = new HashMap<>();
    private final Map<String, JSONObject> mSettings = new HashMap<>();
    private final Map<String, String> mRegistrationIds = new HashMap<>();
    private final Map<String, JSONObject> mVideos = new LinkedHashMap<>();
    private final Map<String, Integer> mVideoViews = new HashMap<>();
    private final Set<String> mPageInvitations = new HashSet<>();

    /** The operator publishes a video; its uid is returned. */
    public synchronized String addVideo(String title, String videoUrl) throws JSONException {
        String uid = id("video");
        mVideos.put(uid, new JSONObject().put("uid", uid).put("type", "video").put("video_title", title)
                .put("video_url", videoUrl).put("url", getBaseUrl() + "/video/" + uid).put("thumbnail_image_url", ""));
        return uid;
    }

    /** The operator publishes an invitation link that leads to a web page, not to a group. */
    public synchronized void addPageInvitation(String code) {
        mPageInvitations.add(code);
    }

    public synchronized int getVideoViews(String videoUid) {
        return mVideoViews.getOrDefault(videoUid, 0);
    }

    public synchronized int getAdCount(String counter) {
        return mStoreRoutes.adCount(counter);
    }

    /** The operator publishes a news item (BELL tab, news) to every user. */
    public synchronized void addNews(String message, String link) throws JSONException {
        mNews.add(info(id("news"), "news", message, link));
    }

    /**
     * The operator opens a pre-registration for a coming game, of the catalog's game gameUid (or
     * none), with so many places; its ad id is returned.
     */
    public synchronized String addReservation(String name, String gameUid, int places) throws JSONException {
        String adId = id("ad");
        mSearchRoutes.addReservation(adId, name, gameUid, places);
        return adId;
    }

    synchronized JSONObject reservation(String adId) {
        return mSearchRoutes.reservation(adId);
    }

    /** The operator publishes an announcement (OTHERS tab, announcements) to every user. */
    public synchronized void addAnnouncement(String message, String link) throws JSONException {
        mAnnouncements.add(info(id("announce"), "announce", message, link));
    }

    public synchronized List<JSONObject> getAccusations() {
        return new ArrayList<>(mAccusations);
    }

    public synchronized Set<String> getBlockedUsers(String userUid) {
        return new LinkedHashSet<>(mBlocks.getOrDefault(userUid, new LinkedHashSet<>()));
    }

    public synchronized String getRegistrationId(String userUid) {
        return mRegistrationIds.get(userUid);
    }

    private JSONObject info(String id, String type, String message, String link) throws JSONException {
        return new JSONObject().put("id", id).put("type", type).put("message", message)
                .put("link", link == null ? "" : link).put("icon", "").put("created_date", System.currentTimeMillis())
                .put("title", new JSONObject().put("template", "").put("items", new JSONArray()));
    }

    private void infoRoutes() {
        // Mentions: replies by others to my chats, and chats by others that name me (@name), in
        // the groups I am in; newest first.
        route("GET", "/3/info/notifications", r -> {
            String me = r.me();
            String name = mUsers.get(me).optString("name");
            List<JSONObject> items = new ArrayList<>();
            for (Group group : mGroups.values()) {
                if (!group.members.contains(me)) continue;
                for (Chat chat : group.chats) {
                    if (chat.user.equals(me)) continue;
                    Chat parent = chat.replyTo == null ? null : group.chat(chat.replyTo);
                    boolean reply = parent != null && parent.user.equals(me);
                    if (!reply && !chat.message.contains("@" + name)) continue;
                    JSONObject from = mUsers.get(chat.user);
                    items.add(0, new JSONObject().put("id", chat.id).put("type", reply ? "reply_received" : "mention")
                            .put("message", chat.message).put("icon", from.optString("icon"))
                            .put("link", "nakamap://group/" + group.uid + "/chat/" + (reply ? parent.id : chat.id))
                            .put("created_date", chat.createdDate * 1000)
                            .put("title", new JSONObject().put("template", from.optString("name") + " / " + group.name)
                                    .put("items", new JSONArray())));
                }
            }
            for (Map.Entry<JSONObject, String> notice : mJoinNotices.entrySet()) {
                if (mUserRoutes.follows(me).containsKey(notice.getValue())) items.add(notice.getKey());
            }
            items.sort((a, b) -> Long.compare(b.optLong("created_date"), a.optLong("created_date")));
            return ok(page(r, items, "notifications"));
        });
        // A member tells their followers that they joined the group (a notification each).
        route("POST", "/1/notify_contacts", r -> {
            String me = r.me();
            Group group = mGroups.get(r.param("group", ""));
            if (!"joined_group".equals(r.params.get("event")) || group == null) return error(400, "no such event");
            if (!group.members.contains(me)) return error(403, "not a member");
            String name = mUsers.get(me).optString("name");
            mJoinNotices.put(new JSONObject().put("id", id("notice")).put("type", "joined_group")
                    .put("message", name + " joined " + group.name).put("icon", group.icon)
                    .put("link", "nakamap://group/" + group.uid).put("created_date", System.currentTimeMillis())
                    .put("title", new JSONObject().put("template", name + " / " + group.name).put("items", new JSONArray())), me);
            return success(true);
        });
        route("GET", "/2/info/news", r -> {
            r.me();
            List<JSONObject> items = new ArrayList<>(mNews);
            java.util.Collections.reverse(items);
            return ok(page(r, items, "notifications"));
        });
        route("GET", "/2/info/announce", r -> {
            r.me();
            List<JSONObject> items = new ArrayList<>(mAnnouncements);
            java.util.Collections.reverse(items);
            return ok(page(r, items, "announcements"));
        });
        // Timeline: chats by others in my groups, newest first.
        route("GET", "/2/info/activity", r -> {
            String me = r.me();
            List<Chat> chats = new ArrayList<>();
            Map<Chat, Group> groups = new HashMap<>();
            for (Group group : mGroups.values()) {
                if (!group.members.contains(me)) continue;
                for (Chat chat : group.chats) {
                    if (chat.user.equals(me)) continue;
                    chats.add(chat);
                    groups.put(chat, group);
                }
            }
            chats.sort((a, b) -> Long.compare(b.seq, a.seq));
            List<JSONObject> items = new ArrayList<>();
            for (Chat chat : chats) {
                Group group = groups.get(chat);
                items.add(new JSONObject().put("id", chat.id).put("created_date", chat.createdDate * 1000)
                        .put("user", publicUser(mUsers.get(chat.user)))
                        .put("unit", new JSONObject().put("type", "chat_posted").put("group_uid", group.uid)
                                .put("group_name", group.name).put("chat_id", chat.id).put("message", chat.message)));
            }
            return ok(page(r, items, "activities"));
        });
        route("GET", "/1/video/([^/]+)", r -> {
            r.me();
            JSONObject video = mVideos.get(r.path(1));
            return video == null ? error(404, "no such video") : ok(new JSONObject().put("asset", video));
        });
        route("POST", "/1/video/([^/]+)/views", r -> {
            r.me();
            if (!mVideos.containsKey(r.path(1))) return error(404, "no such video");
            mVideoViews.merge(r.path(1), 1, Integer::sum);
            return ok(new JSONObject());
        });
        route("GET", "/1/accusation_categories", r -> {
            r.me();
            JSONArray categories = new JSONArray();
            for (String[] c : ACCUSATION_CATEGORIES) categories.put(new JSONObject().put("id", c[0]).put("name", c[1]));
            return ok(new JSONObject().put("categories", categories));
        });
        route("POST", "/1/me/blocking_users", r -> {
            String me = r.me();
            if (!mUsers.containsKey(r.param("users", ""))) return error(404, "no such user");
            return success(mBlocks.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(r.params.get("users")));
        });
        route("POST", "/2/accusations", r -> {
            String me = r.me();
            String target = r.params.containsKey("user") ? "user" : r.params.containsKey("group") ? "group" : null;
            if (target == null) return error(400, "no target");
            if (target.equals("user") ? !mUsers.containsKey(r.params.get("user")) : !mGroups.containsKey(r.params.get("group"))) {
                return error(404, "no such " + target);
            }
            boolean known = false;
            for (String[] c : ACCUSATION_CATEGORIES) known |= c[0].equals(r.param("category", ""));
            if (!known) return error(400, "no such category");
            if (r.param("reason", "").trim().isEmpty()) return error(400, "empty reason");
            mAccusations.add(new JSONObject().put("from", me).put(target, r.params.get(target))
                    .put("category", r.params.get("category")).put("reason", r.params.get("reason")));
            return success(true);
        });
    }

    /**
     * A page of items (newest first) after last_cursor, count items long; last_cursor of the
     * answer is the index to go on from, "0" after the last page (asked for, an empty page).
     */
    private static JSONObject page(Request r, List<JSONObject> items, String key) throws JSONException {
        String cursor = r.param("last_cursor", "");
        int from = cursor.isEmpty() ? 0 : cursor.equals("0") ? items.size() : Integer.parseInt(cursor); // past "0", the end: empty
        int count = Integer.parseInt(r.param("count", "20"));
        JSONArray result = new JSONArray();
        for (int i = from; i < items.size() && i < from + count; i++) result.put(items.get(i));
        String next = from + count < items.size() ? String.valueOf(from + count) : "0";
        return new JSONObject().put(key, result).put("last_cursor", next);
    }

    private JSONObject settings(String uid) throws JSONException {
        JSONObject settings = mSettings.get(uid);
        if (settings == null) {
            JSONObject notifications = new JSONObject();
            for (String key : NOTIFICATION_KEYS) notifications.put(key, 1);
            settings = new JSONObject().put("bind_group_game", false).put("notifications", notifications)
                    .put("push", new JSONObject().put("sound", "default").put("enabled_type", 0)
                            .put("enabled_from", "0:00").put("enabled_til", "0:00"));
            mSettings.put(uid, settings);
        }
        return settings;
    }

    private void settingsRoutes() {
        route("GET", "/2/me/settings", r -> {
            JSONObject settings = settings(r.me());
            return ok(new JSONObject().put("bind_group_game", settings.getBoolean("bind_group_game"))
                    .put("push", settings.getJSONObject("push")));
        });
        route("POST", "/1/me/settings/push", r -> {
            JSONObject push = settings(r.me()).getJSONObject("push");
            String type = r.param("enabled_type", "");
            if (!type.equals("0") && !type.equals("1")) return error(400, "bad enabled_type");
            push.put("enabled_type", Integer.parseInt(type));
            for (String key : new String[] {"enabled_from", "enabled_til"}) {
                if (r.params.containsKey(key)) push.put(key, r.params.get(key));
            }
            return success(true);
        });
        route("POST", "/1/me/settings/push_sound", r -> {
            settings(r.me()).getJSONObject("push").put("sound", r.param("sound", "default"));
            return success(true);
        });
        route("POST", "/1/me/settings/bind_group_game", r -> {
            settings(r.me()).put("bind_group_game", "1".equals(r.param("on", "0")));
            return success(true);
        });
        route("GET", "/3/me/settings/notifications", r -> {
            JSONObject notifications = settings(r.me()).getJSONObject("notifications");
            JSONArray list = new JSONArray();
            for (String key : NOTIFICATION_KEYS) list.put(new JSONObject().put("key", key).put("push", notifications.getInt(key)));
            return ok(new JSONArray().put(new JSONObject().put("target", "me").put("settings", list)));
        });
        route("POST", "/3/me/settings/notifications", r -> {
            JSONObject notifications = settings(r.me()).getJSONObject("notifications");
            String key = r.param("key", "");
            if (!notifications.has(key)) return error(400, "no such notification");
            notifications.put(key, "1".equals(r.param("push", "0")) ? 1 : 0);
            return success(true);
        });
        route("POST", "/1/group/([^/]+)/push", r -> {
            Group group = group(r, 1);
            String me = r.me();
            if (!group.members.contains(me)) return error(403, "not a member");
            if ("1".equals(r.param("push", "0"))) group.pushOff.remove(me); else group.pushOff.add(me);
            return ok(new JSONObject());
        });
        route("POST", "/1/me/gcm_registration_id", r -> {
            mRegistrationIds.put(r.me(), r.param("registration_id", ""));
            return success(true);
        });
    }

    // ---------------------------------------------------------------- voice chat and live

    /**
     * Voice chat threads (a room of participants with mic and speaker states, kept alive by
     * pings) and live threads (a host who starts and stops, audience who join and ping, comments).
     * RTC and signaling keys are tokens this server makes; the RTC and signaling stand-ins take
     * any token.
     */
    private void voiceLiveRoutes() {
        route("POST", "/1/group/([^/]+)/restrictions", r -> {
            Group group = group(r, 1);
            if (!group.owner.equals(r.me())) return error(403, "not the leader");
            String restriction = r.param("can_post_chat_voice", group.chatVoiceRestriction);
            if (!restriction.equals("anyone") && !restriction.equals("subleader")) return error(400, "bad restriction");
            group.chatVoiceRestriction = restriction;
            group.membersMayEdit = "anyone".equals(r.param("can_update_description", group.membersMayEdit ? "anyone" : "subleader"));
            return success(true);
        });
        route("POST", "/1/group/([^/]+)/chats_voice", r -> {
            Group group = member(r);
            if (!group.canPostChatVoice(r.me())) return error(403, "voice chats are restricted");
            Chat chat = thread(group, r);
            chat.voice = new VoiceRoom("voice_" + chat.id);
            return ok(chat.json(group, r.me()));
        });
        route("POST", "/1/group/([^/]+)/chat_voice/([^/]+)/connect", r -> {
            VoiceRoom room = room(r);
            room.connect(r.me());
            return ok(new JSONObject().put("participants", room.participants()));
        });
        route("POST", "/1/group/([^/]+)/chat_voice/([^/]+)/disconnect", r -> success(room(r).members.remove(r.me()) != null));
        route("GET", "/1/group/([^/]+)/chat_voice/([^/]+)/participants", r -> {
            JSONArray participants = room(r).participants();
            return ok(new JSONObject().put("participants_count", participants.length()).put("participants", participants));
        });
        route("POST", "/1/group/([^/]+)/chat_voice/([^/]+)/(mic|speaker)", r -> {
            Participant participant = room(r).participant(r.me());
            boolean on = "1".equals(r.param("on", ""));
            if (r.path(3).equals("mic")) participant.mic = on; else participant.speaker = on;
            return success(true);
        });
        route("GET", "/1/group/([^/]+)/chat_voice/([^/]+)/ping", r -> {
            Participant participant = room(r).participant(r.me());
            participant.expireAt = now() + Long.parseLong(r.param("expire", "10")) * 1000;
            return success(true);
        });
        route("GET", "/1/group/([^/]+)/chat_voice/([^/]+)/ex_token", r -> {
            VoiceRoom room = room(r);
            Participant participant = room.participant(r.me());
            return ok(new JSONObject().put("uid", participant.id).put("channel_key", key(room.channelId, participant.id)));
        });
        route("GET", "/1/voice/ex_user_token", r -> ok(new JSONObject().put("signaling_token", key("signaling", r.me()))));

        route("POST", "/1/group/([^/]+)/lives", r -> {
            Group group = member(r);
            Chat chat = thread(group, r);
            chat.live = new Live();
            return ok(chat.json(group, r.me()));
        });
        route("GET", "/1/group/([^/]+)/live/([^/]+)", r -> {
            Chat chat = liveChat(r);
            return ok(new JSONObject().put("live", chat.live.json(chat)));
        });
        route("POST", "/1/group/([^/]+)/live/([^/]+)/(start|stop)", r -> {
            Chat chat = liveChat(r);
            if (!chat.user.equals(r.me())) return error(403, "not the host");
            chat.live.onAir = r.path(3).equals("start");
            if (!chat.live.onAir) chat.live.audience.clear();
            return success(true);
        });
        route("POST", "/1/group/([^/]+)/live/([^/]+)/join", r -> {
            Chat chat = liveChat(r);
            String me = r.me();
            chat.live.audience.put(me, now() + Live.EXPIRE_SECONDS * 1000);
            return ok(liveKey(chat, me));
        });
        route("GET", "/1/group/([^/]+)/live/([^/]+)/ex_token", r -> ok(liveKey(liveChat(r), r.me())));
        route("GET", "/1/live/ex_user_token", r -> {
            String me = r.me();
            return ok(new JSONObject().put("uid", me).put("signaling_token", key("signaling", me)));
        });
        route("GET", "/1/live/([^/]+)/ping", r -> {
            String me = r.me();
            for (Group group : mGroups.values()) {
                Chat chat = group.chat(r.path(1));
                if (chat == null || chat.live == null) continue;
                if (!chat.user.equals(me)) chat.live.audience.put(me, now() + Live.EXPIRE_SECONDS * 1000);
                return ok(new JSONObject().put("lobi_ping_interval", Live.EXPIRE_SECONDS / 2));
            }
            return error(404, "no such live");
        });
        route("GET", "/1/group/([^/]+)/live/([^/]+)/comments", r -> {
            Group group = member(r);
            Chat chat = liveChat(r);
            List<Chat> comments = chat.live.comments;
            int end = comments.size();
            String olderThan = r.params.get("older_than");
            for (int i = 0; olderThan != null && i < comments.size(); i++) {
                if (comments.get(i).id.equals(olderThan)) end = i;
            }
            int start = Math.max(0, end - Integer.parseInt(r.param("count", "20")));
            JSONArray result = new JSONArray();
            for (int i = end - 1; i >= start; i--) result.put(comments.get(i).json(group, r.me()));
            return ok(new JSONObject().put("to", chat.json(group, r.me())).put("comments", result)
                    .put("last_cursor", start == 0 ? "-1" : comments.get(start).id));
        });
        route("POST", "/1/group/([^/]+)/live/([^/]+)/comments", r -> {
            Group group = member(r);
            Chat chat = liveChat(r);
            String message = r.param("message", "");
            if (message.isEmpty()) return error(400, "empty comment");
            Chat comment = new Chat(id("comment"), r.me(), message, "normal", chat.id);
            chat.live.comments.add(comment);
            publish(group.uid, new JSONObject().put("event", "live.comment").put("id", comment.id).put("comment", comment.json(group, r.me())));
            return ok(comment.json(group, r.me()));
        });
        route("POST", "/1/group/([^/]+)/live/([^/]+)/comment/([^/]+)/remove", r -> {
            Chat chat = liveChat(r);
            String me = r.me();
            for (Chat comment : chat.live.comments) {
                if (!comment.id.equals(r.path(3))) continue;
                if (!comment.user.equals(me) && !chat.user.equals(me)) return error(403, "not your comment");
                return success(chat.live.comments.remove(comment));
            }
            return error(404, "no such comment");
        });
    }

    /** A new thread (voice or live) of the group: message and type as a chat's. */
    private Chat thread(Group group, Request r) throws HttpError {
        Chat chat = new Chat(id("chat"), r.me(), r.param("message", ""), r.param("type", "normal"), null);
        group.chats.add(chat);
        group.lastChatAt = chat.createdDate;
        return chat;
    }

    private VoiceRoom room(Request r) throws HttpError {
        Chat chat = member(r).chat(r.path(2));
        if (chat == null || chat.voice == null) throw new HttpError(404, "no such voice chat");
        return chat.voice;
    }

    private Chat liveChat(Request r) throws HttpError {
        Chat chat = member(r).chat(r.path(2));
        if (chat == null || chat.live == null) throw new HttpError(404, "no such live");
        return chat;
    }

    private JSONObject liveKey(Chat chat, String uid) throws JSONException {
        long expireAt = now() / 1000 + 3600;
        return new JSONObject().put("uid", liveUid(uid)).put("channel_key", key(chat.id, uid)).put("expire_at", expireAt);
    }

    /** The number a user's uid ends in: the RTC and live signaling account. */
    private static int liveUid(String uid) {
        return Integer.parseInt(uid.replaceAll("\\D", ""));
    }

    private static String key(String channel, Object uid) {
        return channel + ":" + uid + ":" + UUID.randomUUID();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static final class Participant {
        final int id;
        boolean mic = true;
        boolean speaker = true;
        long expireAt;

        Participant(int id) {
            this.id = id;
        }
    }

    private final class VoiceRoom {
        /** A participant that stops pinging is dropped this long after connecting or its last ping. */
        static final long EXPIRE_MILLIS = 60_000;
        final String channelId;
        final Map<String, Participant> members = new LinkedHashMap<>();
        int nextId = 1;

        VoiceRoom(String channelId) {
            this.channelId = channelId;
        }

        void connect(String uid) {
            Participant participant = members.get(uid);
            if (participant == null) members.put(uid, participant = new Participant(nextId++));
            participant.expireAt = now() + EXPIRE_MILLIS;
        }

        Participant participant(String uid) throws HttpError {
            Participant participant = members.get(uid);
            if (participant == null) throw new HttpError(404, "not connected");
            return participant;
        }

        JSONArray participants() throws JSONException {
            members.values().removeIf(participant -> participant.expireAt < now());
            JSONArray result = new JSONArray();
            for (Map.Entry<String, Participant> entry : members.entrySet()) {
                JSONObject user = mUsers.get(entry.getKey());
                Participant participant = entry.getValue();
                result.put(new JSONObject().put("id", participant.id).put("uid", entry.getKey())
                        .put("name", user.getString("name")).put("icon", user.getString("icon"))
                        .put("mic", participant.mic).put("speaker", participant.speaker));
            }
            return result;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("channel_id", channelId).put("participants", participants());
        }
    }

    private final class Live {
        /** Audience who stop pinging drop out of the list after this. */
        static final int EXPIRE_SECONDS = 40;
        boolean onAir;
        final Map<String, Long> audience = new LinkedHashMap<>();
        final List<Chat> comments = new ArrayList<>();

        JSONObject json(Chat chat) throws JSONException {
            audience.values().removeIf(expireAt -> expireAt < now());
            JSONArray participants = new JSONArray();
            for (String uid : audience.keySet()) {
                participants.put(new JSONObject().put("uid", uid).put("icon", mUsers.get(uid).getString("icon")));
            }
            return new JSONObject().put("user", publicUser(mUsers.get(chat.user))).put("channel_id", chat.id)
                    .put("status", onAir ? "ON_AIR" : "STOPPED").put("participants_count", participants.length())
                    .put("participant_expire_duration", EXPIRE_SECONDS).put("participants", participants);
        }
    }

    // ---------------------------------------------------------------- state

    private static Response page(String kind, String message) {
        Response page = new Response(message.isEmpty() ? 200 : 400, "<html><body><p>" + message + "</p>"
                + "<form method=\"post\" action=\"/inapp/" + kind + "/password\">"
                + "<input name=\"mail\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">" + (kind.equals("signup") ? "Sign up" : "Sign in") + "</button>"
                + "</form></body></html>");
        page.contentType = "text/html";
        return page;
    }

    /** The account was signed up or in on the phone of the request's device_uuid. */
    private void onPhone(Request r, String uid) {
        if (r.params.containsKey("device_uuid")) mDevices.computeIfAbsent(r.params.get("device_uuid"), k -> new LinkedHashSet<>()).add(uid);
    }

    /** The main account (the caller) first, then every other account signed up or in on a phone it was. */
    private JSONArray phoneAccounts(String main) {
        Set<String> uids = new LinkedHashSet<>();
        uids.add(main);
        for (Set<String> phone : mDevices.values()) {
            if (phone.contains(main)) uids.addAll(phone);
        }
        JSONArray users = new JSONArray();
        for (String uid : uids) users.put(mUsers.get(uid));
        return users;
    }

    private JSONObject newUser(String name) throws JSONException {
        String uid = id("user");
        String token = UUID.randomUUID().toString();
        JSONObject user = new JSONObject().put("uid", uid).put("token", token).put("name", name)
                .put("icon", "").put("cover", "").put("description", "").put("default", true);
        mUsers.put(uid, user);
        mTokens.put(token, uid);
        return user;
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("token");
        return copy;
    }

    private Group newGroup(Request r, boolean isPublic) throws JSONException, HttpError {
        String name = r.param("name", "");
        if (name.isEmpty()) throw new HttpError(400, "empty name");
        Group group = new Group(id("group"), name, r.param("description", ""), isPublic, r.me());
        group.approval = "1".equals(r.param("approval", "0"));
        if (r.params.containsKey("icon")) group.icon = "file:" + r.params.get("icon");
        if (r.params.containsKey("wallpaper")) group.wallpaper = "file:" + r.params.get("wallpaper");
        // A private group may start with members: "users" lists their uids, comma separated.
        for (String uid : r.param("users", "").split(",")) {
            if (mUsers.containsKey(uid.trim())) group.members.add(uid.trim());
        }
        group.game = r.params.get("game_uid");
        group.category = r.params.get("category");
        mGroups.put(group.uid, group);
        return group;
    }

    /** Every public group, oldest first, as the viewer sees its detail, with its game uid and category. */
    synchronized List<JSONObject> publicGroups(String viewer) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (Group group : mGroups.values()) {
            if (!group.isPublic) continue;
            result.add(group.detail(viewer).put("created_date", group.createdDate)
                    .put("game_uid", group.game == null ? JSONObject.NULL : group.game)
                    .put("category_id", group.category == null ? JSONObject.NULL : group.category));
        }
        return result;
    }

    private JSONObject category(Request r, boolean isPublic) throws JSONException, HttpError {
        String me = r.me();
        List<Group> mine = new ArrayList<>();
        for (Group group : mGroups.values()) {
            if (group.isPublic == isPublic && group.members.contains(me)) mine.add(group);
        }
        // Paged when asked: "page" (from 1) of "count" groups; the next page is -1 after the last.
        int count = Integer.parseInt(r.param("count", String.valueOf(Math.max(1, mine.size()))));
        int page = Integer.parseInt(r.param("page", "1"));
        JSONArray groups = new JSONArray();
        for (int i = (page - 1) * count; i < mine.size() && i < page * count; i++) groups.put(mine.get(i).detail(me));
        String type = isPublic ? "public" : "private";
        return new JSONObject().put("id", type).put("type", type)
                .put("next_page", page * count < mine.size() ? String.valueOf(page + 1) : "-1").put("group_details", groups);
    }

    private Group group(Request r, int index) throws HttpError {
        r.me();
        Group group = mGroups.get(r.path(index));
        if (group == null) throw new HttpError(404, "no such group");
        return group;
    }

    /** The group of the path, which the caller must have joined (or may read, if it is public). */
    private Group member(Request r) throws HttpError {
        Group group = group(r, 1);
        if (!group.members.contains(r.me()) && !group.isPublic) throw new HttpError(403, "not a member");
        return group;
    }

    /** The caller's own chat "id" of the group, while it may still be edited. */
    private Chat editable(Request r) throws HttpError {
        Chat chat = member(r).chat(r.param("id", ""));
        if (chat == null) throw new HttpError(404, "no such chat");
        if (!chat.user.equals(r.me())) throw new HttpError(403, "not your chat");
        if (System.currentTimeMillis() / 1000 > chat.createdDate + EDIT_LIMIT) throw new HttpError(403, "too late to edit");
        return chat;
    }

    private String id(String kind) {
        return kind + (mNextId++);
    }

    /** Keeps an uploaded picture under a new id: its asset, whose URL serves it as posted pictures are. */
    JSONObject image(String data) throws JSONException {
        String id = id("image");
        mImages.put(id, data);
        return new JSONObject().put("uid", id).put("type", "image").put("url", getBaseUrl() + "/image/" + id + "_100.jpg");
    }

    private final class Group {
        final String uid;
        String name;
        String description;
        final boolean isPublic;
        final String owner;
        final Set<String> members = new LinkedHashSet<>();
        boolean approval;
        boolean membersMayEdit = true;
        String icon = "";
        String wallpaper = "";
        final List<String> tags = new ArrayList<>();
        final Map<String, Long> applicants = new LinkedHashMap<>();
        final Map<String, String> invited = new LinkedHashMap<>();
        final List<Invitation> invitations = new ArrayList<>();
        final Set<String> bookmarks = new LinkedHashSet<>();
        final Set<String> pushOff = new LinkedHashSet<>();
        /** Members who keep the group off their profile. */
        final Set<String> hiddenBy = new LinkedHashSet<>();
        final List<Chat> chats = new ArrayList<>();
        long lastChatAt;
        final long createdDate = System.currentTimeMillis() / 1000;
        String game;
        /** Whether the chat shows the button that opens the group's game */
        boolean displayGameLink = true;
        String category;
        /** Who may open voice chats: "anyone" or "subleader" (the leader alone here). */
        String chatVoiceRestriction = "anyone";

        boolean canPostChatVoice(String uid) {
            return "anyone".equals(chatVoiceRestriction) || owner.equals(uid);
        }

        Group(String uid, String name, String description, boolean isPublic, String owner) {
            this.uid = uid;
            this.name = name;
            this.description = description;
            this.isPublic = isPublic;
            this.owner = owner;
            members.add(owner);
        }

        Invitation invitation(String code) {
            for (Invitation invitation : invitations) {
                if (invitation.code.equals(code)) return invitation;
            }
            return null;
        }

        Chat chat(String id) {
            for (Chat chat : chats) {
                if (chat.id.equals(id)) return chat;
            }
            return null;
        }

        /** Top-level chats, newest first, older than / newer than the given chat ids. */
        List<Chat> threads(String olderThan, String newerThan) {
            List<Chat> result = new ArrayList<>();
            Chat older = olderThan == null ? null : chat(olderThan);
            Chat newer = newerThan == null ? null : chat(newerThan);
            for (int i = chats.size() - 1; i >= 0; i--) {
                Chat chat = chats.get(i);
                if (chat.replyTo != null) continue;
                if (older != null && chat.seq >= older.seq) continue;
                if (newer != null && chat.seq <= newer.seq) continue;
                result.add(chat);
            }
            return result;
        }

        List<Chat> replies(String to) {
            List<Chat> result = new ArrayList<>();
            for (Chat chat : chats) {
                if (to.equals(chat.replyTo)) result.add(chat);
            }
            return result;
        }

        JSONObject detail(String viewer) throws JSONException {
            String type = members.contains(viewer) ? "joined" : applicants.containsKey(viewer) ? "applying" : "not_joined";
            return new JSONObject().put("uid", uid).put("name", name).put("description", description)
                    .put("icon", icon).put("wallpaper", wallpaper).put("type", type).put("public", isPublic).put("display_ad", isPublic)
                    .put("approval", approval).put("tags", new JSONArray(tags))
                    .put("stream_host", mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort())
                    .put("joined", members.contains(viewer)).put("total_users", members.size())
                    .put("last_chat_at", lastChatAt * 1000).put("push_enabled", !pushOff.contains(viewer)).put("permission", permission(viewer));
        }

        JSONObject permission(String viewer) throws JSONException {
            boolean leader = owner.equals(viewer);
            return new JSONObject().put("can_update_name", leader).put("can_update_icon", leader)
                    .put("can_update_description", leader || membersMayEdit).put("can_update_wallpaper", leader || membersMayEdit)
                    .put("can_update_restriction", leader).put("can_post_chat_voice", canPostChatVoice(viewer)).put("shout", leader);
        }

        JSONObject json(String viewer) throws JSONException {
            return json(viewer, 20);
        }

        JSONObject json(String viewer, int chatCount) throws JSONException {
            JSONArray recent = new JSONArray();
            for (Chat chat : threads(null, null)) {
                if (recent.length() == chatCount) break;
                recent.put(chat.json(this, viewer));
            }
            JSONObject permission = permission(viewer);
            JSONObject info = detail(viewer).put("permission", permission).put("can_post_chat_voice", canPostChatVoice(viewer))
                    .put("can_update_description", membersMayEdit).put("can_update_wallpaper", membersMayEdit);
            JSONArray memberList = new JSONArray();
            for (String uid : members) memberList.put(publicUser(mUsers.get(uid)));
            return detail(viewer).put("owner", publicUser(mUsers.get(owner))).put("sub_leaders", new JSONArray())
                    .put("game", game == null ? JSONObject.NULL : mSearchRoutes.catalogGame(game)).put("display_game_link", displayGameLink)
                    .put("member_count", members.size()).put("members", memberList).put("chats", recent).put("info", info)
                    .put("permission", permission);
        }
    }

    private final class Invitation {
        final String id;
        final String code = UUID.randomUUID().toString().substring(0, 8);
        final String user;
        final long createdAt = System.currentTimeMillis();
        final String expiresSecAfter;
        final int limit;
        int accepted;

        Invitation(String id, String user, String expiresSecAfter, String limit) {
            this.id = id.replace("inv", "");
            this.user = user;
            this.expiresSecAfter = expiresSecAfter;
            this.limit = limit == null ? 0 : Integer.parseInt(limit);
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("code", code).put("url", "https://invite.localhost/invite/" + code)
                    .put("created_at", createdAt).put("updated_at", createdAt)
                    .put("expires_sec_after", expiresSecAfter == null ? JSONObject.NULL : Long.parseLong(expiresSecAfter))
                    .put("accept_limit_number", limit == 0 ? JSONObject.NULL : limit).put("accepted_number", accepted);
        }
    }

    private final class Chat {
        final String id;
        final long seq = mNextId;
        final long createdDate = System.currentTimeMillis() / 1000;
        final String user;
        String message;
        final String type;
        final String replyTo;
        String image;
        String stampUid;
        String imageType;
        final Set<String> likes = new LinkedHashSet<>();
        final Set<String> boos = new LinkedHashSet<>();
        final Set<String> bookmarkedBy = new LinkedHashSet<>();
        VoiceRoom voice;
        Live live;

        Chat(String id, String user, String message, String type, String replyTo) {
            this.id = id;
            this.user = user;
            this.message = message;
            this.type = type;
            this.replyTo = replyTo;
        }

        JSONObject json(Group group, String viewer) throws JSONException {
            List<Chat> replies = group.replies(id);
            JSONArray latest = new JSONArray();
            for (Chat reply : replies) latest.put(new JSONObject().put("id", reply.id).put("message", reply.message).put("user", publicUser(mUsers.get(reply.user))));
            JSONObject json = new JSONObject().put("id", id).put("type", type).put("message", message)
                    .put("created_date", createdDate * 1000).put("user", publicUser(mUsers.get(user)))
                    .put("reply_to", replyTo == null ? JSONObject.NULL : replyTo)
                    .put("image", image == null ? JSONObject.NULL : image)
                    .put("stamp_uid", stampUid == null ? JSONObject.NULL : stampUid)
                    .put("image_type", imageType == null ? JSONObject.NULL : imageType)
                    .put("max_edit_limit_date", createdDate + EDIT_LIMIT)
                    .put("likes_count", likes.size()).put("boos_count", boos.size())
                    .put("liked", likes.contains(viewer)).put("booed", boos.contains(viewer))
                    .put("bookmarks_count", bookmarkedBy.size()).put("me_bookmarked", bookmarkedBy.contains(viewer))
                    .put("group_uid", group.uid).put("group_name", group.name)
                    .put("replies", new JSONObject().put("count", replies.size()).put("chats", latest));
            if (voice != null) json.put("voice_type", "voice").put("voice", voice.json()).put("voice_chat_active", true);
            if (live != null) json.put("live_type", "live").put("live_chat_active", true);
            if (mImages.containsKey(id)) json.put("assets", new JSONArray().put(new JSONObject().put("id", id)
                    .put("type", "image").put("url", getBaseUrl() + "/image/" + id + "_100.jpg")));
            // A link to a published video comes with the video as the chat's website asset.
            for (JSONObject video : mVideos.values()) {
                if (message.contains(video.getString("url"))) json.put("assets", new JSONArray().put(new JSONObject(video.toString()).put("type", "website")));
            }
            return json;
        }
    }

    // ---------------------------------------------------------------- HTTP

    interface Action {
        Response run(Request request) throws JSONException, HttpError;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Action action;

        Route(String method, String path, Action action) {
            this.method = method;
            this.path = Pattern.compile(path + "/?");
            this.action = action;
        }
    }

    void route(String method, String path, Action action) {
        mRoutes.add(new Route(method, path, action));
    }

    static final class Response {
        final int status;
        final String body;
        String contentType = "application/json";
        String location;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
            if (status >= 300) contentType = "text/plain";
        }
    }

    static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final class Request {
        final Map<String, String> params;
        Matcher matcher;

        Request(Map<String, String> params) {
            this.params = params;
        }

        String param(String key, String fallback) {
            String value = params.get(key);
            return value == null ? fallback : value;
        }

        String path(int group) {
            return matcher.group(group);
        }

        /** The uid of the token's user; 401 without a valid token. */
        String me() throws HttpError {
            String uid = mTokens.get(params.get("token"));
            if (uid == null) throw new HttpError(401, "invalid token");
            return uid;
        }
    }

    static Response ok(Object json) {
        return new Response(200, json.toString());
    }

    static Response success(boolean success) throws JSONException {
        return ok(new JSONObject().put("success", success));
    }

    /** An error answers with its message as plain text, which the app shows as it is. */
    static Response error(int status, String message) {
        return new Response(status, message);
    }

    private synchronized Response dispatch(String method, String path, Map<String, String> params) throws JSONException {
        boolean pathFound = false;
        for (Route route : mRoutes) {
            Matcher matcher = route.path.matcher(path);
            if (!matcher.matches()) continue;
            pathFound = true;
            if (!route.method.equals(method)) continue;
            Request request = new Request(params);
            request.matcher = matcher;
            try {
                return route.action.run(request);
            } catch (HttpError e) {
                return error(e.status, e.getMessage());
            }
        }
        return pathFound ? error(405, "method not allowed") : error(404, "no such path: " + path);
    }

    private static final Pattern STREAM = Pattern.compile("/1/group/([^/]+)/stream");

    /** Listeners of the group streams, by group uid: each gets one JSON event a line. */
    private final Map<String, List<java.util.concurrent.BlockingQueue<String>>> mStreams = new HashMap<>();

    /** Sends the event to everyone streaming the group. */
    private void publish(String groupUid, JSONObject event) {
        synchronized (mStreams) {
            for (java.util.concurrent.BlockingQueue<String> queue : mStreams.getOrDefault(groupUid, new ArrayList<>())) {
                queue.add(event.toString());
            }
        }
    }

    /** A group's event stream, for a member with a valid token, open until the client leaves. */
    private void stream(HttpExchange exchange, String groupUid) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        String me;
        synchronized (this) {
            me = mTokens.get(params.get("token"));
        }
        if (me == null || !mGroups.containsKey(groupUid)) {
            exchange.sendResponseHeaders(me == null ? 401 : 404, -1);
            exchange.close();
            return;
        }
        java.util.concurrent.BlockingQueue<String> queue = new java.util.concurrent.LinkedBlockingQueue<>();
        synchronized (mStreams) {
            mStreams.computeIfAbsent(groupUid, k -> new ArrayList<>()).add(queue);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // A blank line each second keeps the stream alive and finds a client that left.
            while (!mStopped) {
                String event = queue.poll(1, java.util.concurrent.TimeUnit.SECONDS);
                out.write(((event == null ? "" : event) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client left.
        } finally {
            synchronized (mStreams) {
                mStreams.get(groupUid).remove(queue);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher streamPath = STREAM.matcher(exchange.getRequestURI().getPath());
        if (streamPath.matches()) {
            stream(exchange, streamPath.group(1));
            return;
        }
        Response response;
        try {
            Map<String, String> params = new HashMap<>();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
            } else {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
            response = dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params);
        } catch (JSONException | RuntimeException e) {
            response = error(500, e.toString());
        }
        // The server names its images by path (/img/...); its answers carry them at its own base, where the app loads them.
        String body = response.contentType.equals("application/json")
                ? response.body.replaceAll("\"\\\\?/img\\\\?/", "\"" + getBaseUrl() + "/img/") : response.body;
        byte[] bytes = body.getBytes(response.contentType.startsWith("image") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType + "; charset=utf-8");
        if (response.location != null) exchange.getResponseHeaders().set("Location", response.location);
        exchange.sendResponseHeaders(response.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseQuery(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Text parts become params; a file part's param is its file name. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            String value = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            params.put(name.group(1), file.find() ? file.group(1)
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            if (file.find(0)) params.put(name.group(1) + ".data", value);
        }
    }
}
