/*
 * Runs the API client against a StubServer that is started before each test and stopped after it.
 * Each asynchronous call reports through an `API.APICallback`; the `Calls` recorder keeps the
 * names of the callbacks in order and releases the waiting test thread at the first ending one.
 * The tests sign users up, read them back, route invalid-token, not-found and unparsable replies
 * to their error callbacks, check the broadcast and toast of `DefaultAPICallback`, call the
 * Retrofit service directly, and create, join, chat in, like and leave a group.
 */
package com.melvodor.libnakamap.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melvodor.libnakamap.R;
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder;
import com.melvodor.libnakamap.net.builder.GetGroupsV3ParamsBuilder;
import com.melvodor.libnakamap.net.builder.PostGroupJoinWithGroupUidV2ParamsBuilder;
import com.melvodor.libnakamap.net.builder.PostSignUpParamsBuilder;
import com.melvodor.libnakamap.net.endpoint.EndpointDef;
import com.melvodor.libnakamap.net.retrofit.LobiApi;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.UserValue;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class APITest {

    /**
     * Each test gets its own server from `setUp`, which `tearDown` stops.
     */
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        // Runs before `setEndpoint`, because the endpoint reads the address setting that `start()`
        // writes.
        mServer = StubServer.start();
        // Dev01, the server choice whose address is the setting that StubServer.start() wrote.
        API.setEndpoint(EndpointDef.get(3));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Records the callbacks of one call and waits for its last one. */
    private static final class Calls<T> implements API.APICallback<T> {
        /**
         * Holds callback names in arrival order. `onRequest` adds to it without ending the call,
         * so the list ends with exactly one ending callback.
         */
        final List<String> order = new ArrayList<>();
        /**
         * Has a count of one: the first of `onResponse`, either `onError` or `onInvalidTokenError`
         * releases `await`.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Only the fields set by the ending callback are filled; the others keep null or 0.
         */
        T response;
        int status;
        String body;
        Throwable throwable;

        @Override public void onRequest() { order.add("request"); }
        @Override public void onResponse(T res) { response = res; end("response"); }
        @Override public void onError(int statusCode, String b) { status = statusCode; body = b; end("error"); }
        @Override public void onError(Throwable t) { throwable = t; end("throwable"); }
        @Override public void onInvalidTokenError(String b) { body = b; end("invalidToken"); }

        /**
         * The name is added before `countDown`, so the thread returning from `await` sees the
         * complete order.
         */
        private void end(String call) {
            order.add(call);
            done.countDown();
        }

        Calls<T> await() throws InterruptedException {
            // A 10-second limit turns a call that never ends into a test failure instead of a
            // hang.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Signs up a user and returns it with its token. The map from `build()` takes the extra `name`
     * entry, and `"device-" + name` keeps the device value different for each name.
     */
    private UserValue signUp(String name) throws Exception {
        Map<String, String> params = PostSignUpParamsBuilder.of(0, "device-" + name).build();
        params.put("name", name);
        Calls<APIRes.PostSignup> signup = new Calls<>();
        API.postSignup(params, signup);
        return signup.await().response.user;
    }

    @Test
    public void signUpThenMeAndStartupGiveTheStoredUser() throws Exception {
        UserValue user = signUp("Ann");
        assertNotNull(user.getToken());

        Calls<APIRes.GetMeUsers> me = new Calls<>();
        API.getMeUsers(DefaultRequestParamsBuilder.of(user).build(), me);
        me.await();
        // The request callback comes once, before the response.
        assertEquals(List.of("request", "response"), me.order);
        assertEquals(user.getUid(), me.response.users.get(0).getUid());
        assertEquals("Ann", me.response.users.get(0).getName());

        Calls<APIRes.GetStartup> startup = new Calls<>();
        API.getStartup(DefaultRequestParamsBuilder.of(user).build(), startup);
        // The user from startup equals the signed-up user, both asynchronously and through
        // `APISync`.
        assertEquals(user, startup.await().response.user);
        assertEquals(user, APISync.getStartup(DefaultRequestParamsBuilder.of(user).build()).user);
    }

    @Test
    public void unmappedRepliesGoToTheirErrorCallbacks() throws Exception {
        Map<String, String> badToken = new HashMap<>();
        // This token was never issued by the server.
        badToken.put("token", "not-a-token");
        Calls<APIRes.GetStartup> invalid = new Calls<>();
        API.getStartup(badToken, invalid);
        // A rejected token goes to `onInvalidTokenError`, not to either `onError`.
        assertEquals(List.of("request", "invalidToken"), invalid.await().order);
        try {
            APISync.getStartup(badToken);
            fail();
        } catch (APISync.APISyncException expected) {
            // The synchronous call reports the same rejection as an `APISyncException` with status
            // 401.
            assertEquals(401, expected.getStatusCode());
        }

        Map<String, String> params = DefaultRequestParamsBuilder.of(signUp("Bob")).build();
        // No group was created under this uid, so the server answers 404 and `onError(int,
        // String)` receives it.
        params.put("uid", "no-such-group");
        Calls<APIRes.GetGroup> missing = new Calls<>();
        API.getGroup(params, missing);
        assertEquals(List.of("request", "error"), missing.await().order);
        assertEquals(404, missing.status);

        // A 200 whose body is not JSON: the handler records the parse failure.
        HttpServer notJson = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        notJson.createContext("/", exchange -> {
            byte[] body = "<html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notJson.start();
        try {
            // Overwrites the address setting and chooses the endpoint again, so later calls go to
            // this server instead of the stub.
            System.setProperty(StubServer.SETTING, "http://localhost:" + notJson.getAddress().getPort());
            API.setEndpoint(EndpointDef.get(3));
            Calls<APIRes.GetStartup> broken = new Calls<>();
            // This server answers 200 with `<html>` whatever the token is, so the call ends in
            // `onError(Throwable)`.
            API.getStartup(badToken, broken);
            assertEquals(List.of("request", "throwable"), broken.await().order);
        } finally {
            notJson.stop(0);
        }
    }

    @Test
    public void defaultCallbackBroadcastsAnInvalidTokenAndShowsErrors() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        // Listens only for the invalid-token broadcast that `DefaultAPICallback` sends.
        NakamapBroadcastManager.registerLocalReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, API.DefaultAPICallback.ACTION_INVALID_TOKEN_ERROR);
        CountDownLatch done = new CountDownLatch(2);
        // `postToHandler` counts down after handing its runnable to the base class. The latch
        // therefore shows that both results were posted, not that they have run.
        class Ending<T> extends API.DefaultAPICallback<T> {
            Ending() {
                super(context);
            }

            @Override
            public void postToHandler(Runnable runnable) {
                super.postToHandler(runnable);
                done.countDown();
            }
        }
        Map<String, String> badToken = new HashMap<>();
        badToken.put("token", "not-a-token");
        API.getStartup(badToken, new Ending<>());
        Map<String, String> missing = DefaultRequestParamsBuilder.of(signUp("Dan")).build();
        missing.put("uid", "no-such-group");
        API.getGroup(missing, new Ending<>());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Runs the posted runnables on the main looper; the broadcast and the toast come from
        // them.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the invalid-token call broadcasts; the 404 does not.
        assertEquals(1, received.size());
        assertTrue(received.get(0).getStringExtra(API.DefaultAPICallback.EXTRAS_INVALID_TOKEN_ERROR_MSG).contains("invalid token"));
        // The 404 reply shows the matching error string as a toast.
        assertEquals(context.getString(R.string.nakamapapi_serevr_error_404), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupCreatedThroughRetrofitTakesAnImageChat() throws Exception {
        UserValue user = signUp("Cat");
        MediaType text = MediaType.parse("text/plain");
        // Calls the Retrofit service synchronously with nine RequestBody arguments, two of them
        // null, and reads the body of the reply.
        APIRes.PostGroups created = LobiApi.getService().postGroups(RequestBody.create(text, "android"),
                RequestBody.create(text, "en"), RequestBody.create(text, user.getToken()),
                RequestBody.create(text, "Cats"), RequestBody.create(text, ""), null, null,
                RequestBody.create(text, ""), RequestBody.create(text, "0")).execute().body();

        File image = File.createTempFile("cat", ".png");
        // Writes a three-byte file whose path goes in the `image` entry below.
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        Map<String, String> post = DefaultRequestParamsBuilder.of(user).build();
        post.put("uid", created.uid);
        post.put("message", "");
        post.put("image", image.getAbsolutePath());
        Calls<APIRes.PostGroupChat> posted = new Calls<>();
        API.postGroupChat(post, posted);
        // The posted chat's image is reported under the uploaded file's name.
        assertEquals(image.getName(), posted.await().response.chat.getImage());
    }

    @Test
    public void groupsAndChatsAreKeptByTheServer() throws Exception {
        UserValue leader = signUp("Leader");
        UserValue member = signUp("Member");

        Map<String, String> create = DefaultRequestParamsBuilder.of(leader).build();
        create.put("name", "Climbers");
        create.put("description", "weekend");
        Calls<APIRes.PostGroups> created = new Calls<>();
        API.postGroups(create, created);
        String groupUid = created.await().response.uid;

        Calls<APIRes.PostGroupJoinWithGroupUid> joined = new Calls<>();
        API.postGroupJoinWithGroupUidV2(PostGroupJoinWithGroupUidV2ParamsBuilder.of(member, groupUid).build(), joined);
        // The count is two, the leader who created the group and the member who joined.
        assertEquals(2, joined.await().response.group.getMemberCount());

        Calls<APIRes.GetGroups> groups = new Calls<>();
        API.getGroupsV3(GetGroupsV3ParamsBuilder.of(member).count(20).page(1).build(), groups);
        // The group is the first one in the member's first listed category.
        GroupDetailValue listed = groups.await().response.categories.get(0).getGroupDetails().get(0);
        assertEquals("Climbers", listed.getName());
        assertTrue(listed.isJoined());

        Map<String, String> post = DefaultRequestParamsBuilder.of(member).build();
        post.put("uid", groupUid);
        post.put("message", "hello");
        Calls<APIRes.PostGroupChat> posted = new Calls<>();
        API.postGroupChat(post, posted);
        posted.await();

        Map<String, String> like = DefaultRequestParamsBuilder.of(leader).build();
        like.put("uid", groupUid);
        // Likes the chat by the id from the post reply, as the leader.
        like.put("id", posted.response.chat.getId());
        Calls<APIRes.PostGroupChatLike> liked = new Calls<>();
        API.postGroupChatLike(like, liked);
        assertTrue(liked.await().response.success);

        Map<String, String> list = DefaultRequestParamsBuilder.of(leader).build();
        list.put("uid", groupUid);
        Calls<APIRes.GetGroupChatV2> chats = new Calls<>();
        API.getGroupChatV2(list, chats);
        ChatValue chat = chats.await().response.chats.get(0);
        assertEquals("hello", chat.getMessage());
        // The chat's user equals the member who posted it.
        assertEquals(member, chat.getUser());
        // The chats are read with the leader's token, so the leader's like shows as a count of 1
        // and as liked.
        assertEquals(1, chat.getLikesCount());
        assertTrue(chat.isLiked());

        Map<String, String> part = DefaultRequestParamsBuilder.of(member).build();
        part.put("uid", groupUid);
        Calls<APIRes.PostGroupPart> left = new Calls<>();
        // The member leaves the group before the list is read again.
        API.postGroupPart(part, left);
        left.await();
        Calls<APIRes.GetGroups> after = new Calls<>();
        API.getGroupsV3(GetGroupsV3ParamsBuilder.of(member).build(), after);
        // After leaving, the member's first category has no groups; the check uses an iterator, so
        // it needs only an Iterable.
        assertFalse(after.await().response.categories.get(0).getGroupDetails().iterator().hasNext());
    }
}
