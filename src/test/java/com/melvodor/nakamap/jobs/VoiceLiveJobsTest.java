/*
 * Runs the voice chat and live streaming flows through the app's screens, with a second user
 * acting through direct API calls and through a signaling client that joins the same channels.
 * openGroup builds the accounts and the group, then restarts the app into the group with recording
 * and overlay permission granted. Robolectric does not run started services by itself, so settle
 * does it: it builds and starts each requested service, destroys stopped ones and keeps the
 * activity manager's running list in step with the tracked controllers. The tests then read chats,
 * participants and lives back from the server.
 */
package com.melvodor.nakamap.jobs;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.value.LiveValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.libnakamap.value.VoiceChatParticipantValue;
import com.melvodor.nakamap.AppDriver;
import com.melvodor.nakamap.config.AgoraConfig;
import com.melvodor.nakamap.live.LiveBackgroundPlayerService;
import com.melvodor.nakamap.notification.NotificationChannelRegister;
import com.melvodor.nakamap.voice.VoiceChatAudioSourceCheckerHandler;
import com.melvodor.nakamap.voice.VoiceLiveTestHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import io.agora.AgoraAPIOnlySignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The voice and live jobs from the app's start: Alice signs up and opens the group Bob made with
 * her; Bob acts from his own device through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceLiveJobsTest {
    /**
     * Application context used for permissions, services, the activity manager and notifications.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Controllers of services that settle has started and not yet destroyed; running() copies this
     * list into the activity manager.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private StubServer server;
    /**
     * Set by openGroup; bobParams and the server reads need both, so each test calls openGroup
     * before them.
     */
    private UserValue bob;
    private String groupUid;
    /**
     * The last driver openGroup returned, kept so tearDown can close it.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        if (app != null) app.close(); // the next test's group has the same uid: no screen of this one listens on
        server.stop();
    }

    /** Alice signs up; Bob makes a group with her; she opens the app again (mic and overlay allowed) and the group. */
    private AppDriver openGroup() throws Exception {
        AppDriver app = new AppDriver().start();
        app.signUp("Alice");
        bob = VoiceLiveTestHelper.INSTANCE.signUp("Bob");
        // The group is made with the second user and the current user, so the app's user is a
        // member.
        groupUid = VoiceLiveTestHelper.INSTANCE.group(bob, AccountDatastore.getCurrentUser());
        // Closing here makes the next start load the group made in the meantime.
        app.close();
        // Recording and overlay permission are granted before the restart, so the voice and live
        // screens open with both already allowed.
        shadowOf(context).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // Sets the field and returns the same driver.
        return this.app = new AppDriver().start().steps("tap Home", "tap Team");
    }

    /** The microphone answers the voice screen's one-second check. */
    private void micAnswers(AppDriver app) throws Exception {
        ((VoiceChatAudioSourceCheckerHandler) app.top()).resourceAttached();
        // The top activity must implement the checker handler or the casts fail; the calls run in
        // order, attach then use, each followed by a settle that also runs any service they start.
        settle(app);
        ((VoiceChatAudioSourceCheckerHandler) app.top()).resourceUsed();
        settle(app);
    }

    /** The app settles, and Android runs the services it starts and ends those it stops. */
    private void settle(AppDriver app) throws Exception {
        // Three rounds, so a service started or stopped while another is being created is handled
        // in a later round; requests made during the third round stay pending.
        for (int i = 0; i < 3; i++) {
            app.settle();
            // Drains every start request; each becomes a controller built from the class named in
            // its intent.
            for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
                // asSubclass throws ClassCastException if the intent names a class that is not a
                // Service.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> c = Robolectric.buildService(cls, intent);
                // The controller is added and the running list updated before create, so a service
                // that asks the activity manager finds itself running.
                services.add(c);
                running();
                c.create().startCommand(0, 1);
            }
            // A stop request destroys every tracked controller of that class; the loop walks a
            // copy because stop removes entries from services.
            for (Intent intent; (intent = shadowOf(context).getNextStoppedService()) != null; ) {
                for (ServiceController<? extends Service> c : new ArrayList<>(services)) {
                    if (c.get().getClass().getName().equals(intent.getComponent().getClassName())) stop(c);
                }
            }
            // Services that called stopSelf are destroyed as well.
            for (ServiceController<? extends Service> c : new ArrayList<>(services)) {
                if (shadowOf(c.get()).isStoppedBySelf()) stop(c);
            }
        }
    }

    private void stop(ServiceController<? extends Service> c) {
        // Removed and the running list updated before destroy, the reverse of the start order.
        services.remove(c);
        running();
        c.destroy();
    }

    /**
     * Rebuilds the activity manager's running-service list from services, one entry per controller
     * with only its component set; the new list replaces the old one.
     */
    private void running() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (ServiceController<? extends Service> c : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(context, c.get().getClass());
            list.add(info);
        }
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /** The app's notification with buttons: taps its button number i. */
    private void tapNotificationButton(AppDriver app, int i) throws Exception {
        // Sends action i of every posted notification that has more than i actions, not only the
        // first such notification, then settles once.
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (n.actions != null && n.actions.length > i) {
                // send() fires the PendingIntent; a service start it causes is picked up by the
                // settle below.
                n.actions[i].actionIntent.send();
            }
        }
        settle(app);
    }

    @SafeVarargs
    private final Map<String, String> bobParams(Pair<String, String>... pairs) {
        return VoiceLiveTestHelper.INSTANCE.params(bob, pairs);
    }

    private String firstChatId() {
        // Reads the group's chats as the second user and returns the id of the first; tests call
        // it right after posting a thread and take that thread's id from it.
        return VoiceLiveTestHelper.INSTANCE.<APIRes.GetGroupChatV2>call(cb -> {
            API.getGroupChatV2(bobParams(new Pair<>("uid", groupUid)), cb);
            return Unit.INSTANCE;
        }).chats.get(0).getId();
    }

    private List<VoiceChatParticipantValue> participants(String chatId) {
        // The participant list of a voice chat, read from the server as the second user.
        return VoiceLiveTestHelper.INSTANCE.<APIRes.GetVoiceChatParticipants>call(cb -> {
            API.getVoiceChatParticipants(bobParams(new Pair<>("group_uid", groupUid), new Pair<>("chat_id", chatId)), cb);
            return Unit.INSTANCE;
        }).participants;
    }

    @Test
    public void f1_voiceChat() throws Exception {
        // Posts a voice thread, leaves, opens the group and the thread again, then connects; the
        // mic check must answer before the call shows as connected.
        AppDriver app = openGroup().steps("tap lobi_chat_edit_start_voice", "type activity_simple_chat_post_message Talk?",
                "tap activity_simple_chat_post_post_chat", "back", "tap Team", "tap Talk?", "tap Connect");
        micAnswers(app);
        String chatId = firstChatId();
        assertTrue(app.texts().contains("Hang up"));
        // names gives List.toString form, so one participant reads as "[Alice]".
        assertEquals("[Alice]", names(chatId));
        // Bob connects from his phone, which tells the group's channel; Alice sees both in the participant list, once each.
        VoiceLiveTestHelper.INSTANCE.<APIRes.PostConnectVoiceChat>call(cb -> {
            API.postConnectVoiceChat(bobParams(new Pair<>("group_uid", groupUid), new Pair<>("chat_id", chatId)), cb);
            return Unit.INSTANCE;
        });
        // The second user's signaling client logs in and joins the group's channel, so messages it
        // sends reach the app there.
        AgoraAPIOnlySignal bobSignal = AgoraAPIOnlySignal.createInstance(context, AgoraConfig.getAgoraAppId());
        bobSignal.login(AgoraConfig.getAgoraAppId(), bob.getUid(), "", 0, "");
        bobSignal.channelJoin(groupUid);
        app.steps("tap lobi_voice_chat_participant_list_action");
        // A join message built by hand in the channel's JSON shape, carrying the chat id and group
        // uid.
        bobSignal.messageChannelSend(groupUid, "{\"type\":\"join\",\"info\":{\"participant\":{\"id\":\"2\",\"uid\":\"" + bob.getUid()
                + "\",\"name\":\"Bob\"},\"chat_id\":\"" + chatId + "\",\"group_uid\":\"" + groupUid + "\"}}", "");
        settle(app);
        // Participant names show one per line, so "Alice\nBob" checks both are listed, in that
        // order.
        assertTrue(app.texts(), app.texts().contains("2 connected") && app.texts().contains("Alice\nBob"));
        // Back in the group, the voice thread's row names who is in its room.
        assertTrue(app.steps("back", "back").texts().contains("In the room: Alice, Bob"));
        // Mute on screen, unmute from the notification: the room hears both.
        app.steps("tap Talk?", "tap voice_chat_mic_toggle");
        settle(app);
        // The mic flag of the first participant on the server, read after the on-screen toggle and
        // again after the notification button.
        assertFalse(participants(chatId).get(0).getMic());
        // Index 1 is the notification's second action.
        tapNotificationButton(app, 1);
        assertTrue(participants(chatId).get(0).getMic());
        assertTrue(app.steps("tap voice_chat_control_panel").texts().contains("Microphone sensitivity"));
        app.steps("back", "tap Hang up");
        settle(app);
        assertEquals("[Bob]", names(chatId));
        assertTrue(app.texts().contains("Connect"));
        // A kick for the whole group, with no chat id, ends her call again.
        app.steps("tap Connect");
        micAnswers(app);
        assertTrue(app.texts().contains("Hang up"));
        bobSignal.messageChannelSend(groupUid, "{\"type\":\"kick\",\"info\":{\"group_uid\":\"" + groupUid + "\"}}", "");
        settle(app);
        assertFalse(names(chatId).contains("Alice"));
        // Alice left the room and Bob's phone leaves the group's channel: the row names no one.
        bobSignal.channelLeave(groupUid);
        assertFalse(app.steps("back").texts().contains("In the room"));
    }

    @Test
    public void f2_live() throws Exception {
        // Posts a live thread, opens it, switches live on and confirms the note; the mic is then
        // answered by hand below.
        AppDriver app = openGroup().steps("tap lobi_chat_edit_start_live", "type activity_simple_chat_post_message Watch me",
                "tap activity_simple_chat_post_post_chat", "back", "tap Team", "tap Watch me", "tap liveSwitch", "tap live_note_display_all_ok");
        ((VoiceChatAudioSourceCheckerHandler) app.top()).resourceAttached(); // the mic answers
        settle(app);
        String chatId = firstChatId();
        // The system's screen-capture consent can't be answered here: Alice leaves it unanswered.
        app.steps("back");
        assertTrue(app.texts().contains("Stop live"));
        // The server has the live on air even with the capture consent unanswered.
        assertEquals(LiveValue.STATUS_ONAIR, live(chatId).getStatus());
        assertTrue(app.steps("tap hostLiveSettingControlPanel").texts().contains("Microphone volume"));
        app.steps("back");
        // The second notification button turns the host mic off, read back from the stream
        // service's companion state.
        tapNotificationButton(app, 1);
        assertFalse(com.melvodor.nakamap.live.LiveStreamService.Companion.isHostMicOn());
        app.steps("tap liveSwitch");
        settle(app);
        // Switching off on screen is enough for the server to report the live off air.
        assertEquals(LiveValue.STATUS_OFFAIR, live(chatId).getStatus());
        assertTrue(app.texts().contains("Start live"));
    }

    @Test
    public void f2_liveAudience() throws Exception {
        AppDriver app = openGroup();
        // Bob posts a live thread and goes on air from his phone, on the live's channel too.
        VoiceLiveTestHelper.INSTANCE.<APIRes.PostLives>call(cb -> {
            API.postLives(bobParams(new Pair<>("group_uid", groupUid), new Pair<>("message", "Bob plays")), cb);
            return Unit.INSTANCE;
        });
        String chatId = firstChatId();
        // The live goes on air on the server before the second user's client joins its channel.
        VoiceLiveTestHelper.INSTANCE.<APIRes.PostLiveStart>call(cb -> {
            API.postLiveStart(bobParams(new Pair<>("group_uid", groupUid), new Pair<>("chat_id", chatId)), cb);
            return Unit.INSTANCE;
        });
        AgoraAPIOnlySignal bobSignal = AgoraAPIOnlySignal.createInstance(context, AgoraConfig.getAgoraAppId());
        bobSignal.login(AgoraConfig.getAgoraAppId(), bob.getUid(), "", 0, "");
        // This channel is named by the chat id, not by the group uid as in the voice test.
        bobSignal.channelJoin(chatId);
        // Alice opens it from the group chat: she watches among the audience, and comments.
        app.steps("back", "tap Team", "tap Bob plays", "tap lobi_live_thread_chat_input_btn",
                "type lobi_live_thread_chat_input Nice!", "tap lobi_live_thread_chat_send");
        // The first participant the server lists for the live is the app's user.
        assertEquals(AccountDatastore.getCurrentUserUid(), live(chatId).getParticipants().get(0).getUid());
        assertTrue(app.texts().contains("LIVE\nNice!\nBob plays\nAlice"));
        // She leaves the app while watching (home): the background player plays on, with its notification.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.top());
        settle(app);
        // get(0) takes the first posted notification, which must belong to the background player's
        // channel.
        Notification playing = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(NotificationChannelRegister.ChannelType.LIVE_BACKGROUND_PLAYER.getId(), playing.getChannelId());
        // Bob stops: the stop reaches Alice and ends the player.
        VoiceLiveTestHelper.INSTANCE.<APIRes.PostLiveStop>call(cb -> {
            API.postLiveStop(bobParams(new Pair<>("group_uid", groupUid), new Pair<>("chat_id", chatId)), cb);
            return Unit.INSTANCE;
        });
        // A live_stop message on the live's channel, sent after the server call that stops the
        // live.
        bobSignal.messageChannelSend(chatId, "{\"type\":\"live_stop\",\"info\":{},\"version\":1}", "");
        settle(app);
        assertFalse(LiveBackgroundPlayerService.Companion.isPlaying());
        // Empty once settle has stopped and destroyed every service it started.
        assertTrue(services.isEmpty());
    }

    /**
     * Fetches the live record of a chat as the second user.
     */
    private LiveValue live(String chatId) {
        return VoiceLiveTestHelper.INSTANCE.<APIRes.GetLiveChat>call(cb -> {
            API.getLiveChat(bobParams(new Pair<>("group_uid", groupUid), new Pair<>("chat_id", chatId)), cb);
            return Unit.INSTANCE;
        }).live;
    }

    private String names(String chatId) {
        // Keeps the server's order, formatted by List.toString, e.g. "[Alice, Bob]".
        List<String> names = new ArrayList<>();
        for (VoiceChatParticipantValue p : participants(chatId)) names.add(p.getName());
        return names.toString();
    }
}
