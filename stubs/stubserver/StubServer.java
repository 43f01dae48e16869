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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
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
    private final Map<String, Group> mGroups = new LinkedHashMap<>();
    private final Map<String, String> mInvitations = new HashMap<>();
    private volatile boolean mStopped;
    private long mNextId = 1;

    private StubServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        // Group streams stay open, so requests get threads of their own.
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        routes();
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
            return ok(new JSONObject().put("user", user));
        });
        route("POST", "/1/signin", r -> {
            String uid = mCredentials.get(r.param("type", "mail") + ":" + r.param("access_token", r.param("device_uuid", "")));
            if (uid == null) return error(400, "no such account");
            return ok(new JSONObject().put("user", mUsers.get(uid)));
        });
        route("GET", "/2/startup", r -> ok(new JSONObject().put("user", mUsers.get(r.me()))
                .put("users", new JSONArray().put(mUsers.get(r.me())))));
        route("GET", "/2/me/users", r -> ok(new JSONObject().put("users", new JSONArray().put(mUsers.get(r.me())))));
        route("POST", "/1/me/profile", r -> {
            JSONObject user = mUsers.get(r.me());
            for (String key : new String[] {"name", "description"}) {
                if (r.params.containsKey(key)) user.put(key, r.params.get(key));
            }
            return ok(new JSONObject().put("user", user));
        });
        route("GET", "/1/user/([^/]+)", r -> {
            r.me();
            JSONObject user = mUsers.get(r.path(1));
            return user == null ? error(404, "no such user") : ok(new JSONObject().put("user", publicUser(user)));
        });

        route("POST", "/1/groups", r -> ok(new JSONObject().put("uid", newGroup(r, false).uid)));
        route("POST", "/1/public_groups", r -> ok(new JSONObject().put("uid", newGroup(r, true).uid)));
        route("GET", "/3/groups", r -> ok(new JSONArray().put(category(r, false))));
        route("GET", "/1/public_groups", r -> ok(new JSONArray().put(category(r, true))));
        route("GET", "/[12]/group/([^/]+)", r -> ok(group(r, 1).json(r.me())));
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
        route("POST", "/1/group/([^/]+)/chats/remove", r -> {
            Group group = member(r);
            Chat chat = group.chat(r.param("id", ""));
            if (chat == null) return error(404, "no such chat");
            if (!chat.user.equals(r.me())) return error(403, "not your chat");
            publish(group.uid, new JSONObject().put("event", "chat_deleted").put("id", chat.id));
            return success(group.chats.remove(chat));
        });
        groupRoutes();
    }

    /** Group settings, join applications, invitations, bookmarks, pokes and chat searches. */
    private void groupRoutes() {
        route("POST", "/1/group/([^/]+)", r -> {
            Group group = leader(r);
            if (r.params.containsKey("name")) group.name = r.param("name", "");
            if (r.params.containsKey("description")) group.description = r.param("description", "");
            return ok(group.detail(r.me()));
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
        route("POST", "/1/group/([^/]+)/approval", r -> {
            Group group = leader(r);
            group.approval = "1".equals(r.param("on", "0"));
            return ok(group.json(r.me()));
        });
        route("POST", "/1/group/([^/]+)/restrictions", r -> {
            Group group = leader(r);
            if (r.params.containsKey("can_post_chat_voice")) group.canPostChatVoice = "1".equals(r.param("can_post_chat_voice", "1"));
            if (r.params.containsKey("can_update_description")) group.membersMayEdit = "1".equals(r.param("can_update_description", "1"));
            return success(true);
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
            return ok(new JSONObject().put("chats", search(r, groups)).put("next_cursor", "-1"));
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

    // ---------------------------------------------------------------- state

    private JSONObject newUser(String name) throws JSONException {
        String uid = id("user");
        String token = UUID.randomUUID().toString();
        JSONObject user = new JSONObject().put("uid", uid).put("token", token).put("name", name)
                .put("icon", "").put("description", "").put("default", true);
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
        mGroups.put(group.uid, group);
        return group;
    }

    private JSONObject category(Request r, boolean isPublic) throws JSONException, HttpError {
        String me = r.me();
        JSONArray groups = new JSONArray();
        for (Group group : mGroups.values()) {
            if (group.isPublic == isPublic && group.members.contains(me)) groups.put(group.detail(me));
        }
        String type = isPublic ? "public" : "private";
        return new JSONObject().put("id", type).put("type", type).put("next_page", "-1").put("group_details", groups);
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

    private String id(String kind) {
        return kind + (mNextId++);
    }

    private final class Group {
        final String uid;
        String name;
        String description;
        final boolean isPublic;
        final String owner;
        final Set<String> members = new LinkedHashSet<>();
        boolean approval;
        boolean canPostChatVoice = true;
        boolean membersMayEdit = true;
        String icon = "";
        String wallpaper = "";
        final List<String> tags = new ArrayList<>();
        final Map<String, Long> applicants = new LinkedHashMap<>();
        final Map<String, String> invited = new LinkedHashMap<>();
        final List<Invitation> invitations = new ArrayList<>();
        final Set<String> bookmarks = new LinkedHashSet<>();
        final List<Chat> chats = new ArrayList<>();
        long lastChatAt;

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
                    .put("icon", icon).put("wallpaper", wallpaper).put("type", type).put("public", isPublic)
                    .put("approval", approval).put("tags", new JSONArray(tags))
                    .put("stream_host", mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort())
                    .put("joined", members.contains(viewer)).put("total_users", members.size())
                    .put("last_chat_at", lastChatAt);
        }

        JSONObject json(String viewer) throws JSONException {
            JSONArray recent = new JSONArray();
            for (Chat chat : threads(null, null)) {
                if (recent.length() == 20) break;
                recent.put(chat.json(this, viewer));
            }
            boolean leader = owner.equals(viewer);
            JSONObject permission = new JSONObject().put("can_update_name", leader).put("can_update_icon", leader)
                    .put("can_update_description", leader || membersMayEdit).put("can_update_wallpaper", leader || membersMayEdit)
                    .put("can_update_restriction", leader).put("can_post_chat_voice", leader || canPostChatVoice).put("shout", leader);
            JSONObject info = detail(viewer).put("permission", permission).put("can_post_chat_voice", canPostChatVoice)
                    .put("can_update_description", membersMayEdit).put("can_update_wallpaper", membersMayEdit);
            return detail(viewer).put("owner", publicUser(mUsers.get(owner))).put("sub_leaders", new JSONArray())
                    .put("member_count", members.size()).put("chats", recent).put("info", info)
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
        final String message;
        final String type;
        final String replyTo;
        String image;
        String stampUid;
        final Set<String> likes = new LinkedHashSet<>();
        final Set<String> boos = new LinkedHashSet<>();
        final Set<String> bookmarkedBy = new LinkedHashSet<>();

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
            for (Chat reply : replies) latest.put(new JSONObject().put("id", reply.id).put("message", reply.message));
            return new JSONObject().put("id", id).put("type", type).put("message", message)
                    .put("created_date", createdDate).put("user", publicUser(mUsers.get(user)))
                    .put("reply_to", replyTo == null ? JSONObject.NULL : replyTo)
                    .put("image", image == null ? JSONObject.NULL : image)
                    .put("stamp_uid", stampUid == null ? JSONObject.NULL : stampUid)
                    .put("likes_count", likes.size()).put("boos_count", boos.size())
                    .put("liked", likes.contains(viewer)).put("booed", boos.contains(viewer))
                    .put("bookmarks_count", bookmarkedBy.size()).put("me_bookmarked", bookmarkedBy.contains(viewer))
                    .put("group_uid", group.uid).put("group_name", group.name)
                    .put("replies", new JSONObject().put("count", replies.size()).put("chats", latest));
        }
    }

    // ---------------------------------------------------------------- HTTP

    private interface Action {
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

    private void route(String method, String path, Action action) {
        mRoutes.add(new Route(method, path, action));
    }

    private static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final class Request {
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

    private static Response ok(Object json) {
        return new Response(200, json.toString());
    }

    private static Response success(boolean success) throws JSONException {
        return ok(new JSONObject().put("success", success));
    }

    private static Response error(int status, String message) throws JSONException {
        return new Response(status, new JSONObject().put("error", message).toString());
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
            response = new Response(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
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
        }
    }
}
