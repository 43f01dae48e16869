package io.agora.rtc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The RTC engine events that voice rooms and live hosts wait for. */
@RunWith(RobolectricTestRunner.class)
public class RtcEngineTest {

    private List<String> join(int profile, int role) {
        final List<String> events = new ArrayList<>();
        RtcEngine engine = RtcEngine.create(RuntimeEnvironment.getApplication(), "app", new IRtcEngineEventHandler() {
            @Override
            public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                events.add("joined " + channel + " as " + uid);
            }

            @Override
            public void onRtcStats(RtcStats stats) {
                events.add("users " + stats.users);
            }

            @Override
            public void onLeaveChannel(RtcStats stats) {
                events.add("left after " + stats.totalDuration);
            }
        });
        engine.setChannelProfile(profile);
        if (role != 0) {
            engine.setClientRole(role);
        }
        engine.joinChannel("key", "chat1", "", 7);
        engine.leaveChannel();
        engine.leaveChannel();
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void joinSucceedsAndOnlyALiveBroadcasterGetsItsOneUserStats() {
        assertEquals(Arrays.asList("joined chat1 as 7", "users 1", "left after 0"),
                join(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING, Constants.CLIENT_ROLE_BROADCASTER));
        assertEquals(Arrays.asList("joined chat1 as 7", "left after 0"),
                join(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING, 0));
        assertEquals(Arrays.asList("joined chat1 as 7", "left after 0"),
                join(Constants.CHANNEL_PROFILE_COMMUNICATION, 0));
    }
}
