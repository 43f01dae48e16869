package io.agora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The in-process signaling relay that voice and live chat run on. */
@RunWith(RobolectricTestRunner.class)
public class AgoraAPIOnlySignalTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static AgoraAPIOnlySignal member(AgoraAPIOnlySignal signal, final List<String> events) {
        signal.callbackSet(new NativeAgoraAPI.CallBack() {
            @Override
            public void onLoginSuccess(int uid, int fd) {
                events.add("login");
            }

            @Override
            public void onChannelJoined(String channelID) {
                events.add("joined " + channelID);
            }

            @Override
            public void onChannelJoinFailed(String channelID, int ecode) {
                events.add("join failed " + channelID);
            }

            @Override
            public void onMessageChannelReceive(String channelID, String account, int uid, String msg) {
                events.add(account + "@" + channelID + ": " + msg);
            }

            @Override
            public void onChannelUserLeaved(String account, int uid) {
                events.add("left " + account);
            }

            @Override
            public void onMessageSendError(String messageID, int ecode) {
                events.add("send error " + messageID);
            }
        });
        return signal;
    }

    @Test
    public void deliversChannelMessagesToEveryMemberSenderIncludedAndTellsWhoLeft() {
        List<String> hostEvents = new ArrayList<>();
        List<String> audienceEvents = new ArrayList<>();
        List<String> otherEvents = new ArrayList<>();
        AgoraAPIOnlySignal host = member(AgoraAPIOnlySignal.createInstance(app, "app"), hostEvents);
        AgoraAPIOnlySignal audience = member(AgoraAPIOnlySignal.getInstance(app, "app"), audienceEvents);
        AgoraAPIOnlySignal other = member(AgoraAPIOnlySignal.createInstance(app, "app"), otherEvents);

        host.login("app", "host", "token", 0, "");
        audience.login("app", "viewer", "token", 0, "");
        other.login("app", "stranger", "token", 0, "");
        host.channelJoin("chat1");
        host.messageChannelSend("chat1", "live_start", "");
        audience.channelJoin("chat1");
        other.channelJoin("chat2");
        audience.messageChannelSend("chat1", "join", "");
        host.messageChannelSend("chat1", "live_stop", "");
        audience.channelLeave("chat1");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, host.isOnline());
        assertEquals(Arrays.asList("login", "joined chat1", "host@chat1: live_start", "viewer@chat1: join",
                "host@chat1: live_stop", "left viewer"), hostEvents);
        assertEquals(Arrays.asList("login", "joined chat1", "viewer@chat1: join", "host@chat1: live_stop"), audienceEvents);
        assertEquals(Arrays.asList("login", "joined chat2"), otherEvents);
    }

    @Test
    public void refusesJoinBeforeLoginAndSendOutsideTheChannel() {
        List<String> events = new ArrayList<>();
        AgoraAPIOnlySignal signal = member(AgoraAPIOnlySignal.createInstance(app, "app"), events);

        signal.channelJoin("chat1");
        signal.login("app", "user", "token", 0, "");
        signal.messageChannelSend("chat1", "hello", "m1");
        signal.logout();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, signal.isOnline());
        assertEquals(Arrays.asList("join failed chat1", "login", "send error m1"), events);
    }
}
