// Stand-in for the Agora signaling SDK (not served; the SDK is native and its cloud can't be had):
// an in-process relay. Every instance in this process that logged in and joined a channel receives
// each message sent to that channel, the sender included, and hears when another member leaves.
// Membership changes at once; callbacks come in order on the main looper. The relay belongs to the
// application, as the process it stands for does.
package io.agora;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AgoraAPIOnlySignal extends NativeAgoraAPI {

    static final int ECODE_NOT_LOGGED_IN = 102;
    static final int ECODE_NOT_IN_CHANNEL = 103;

    private static final Map<Context, Relay> RELAYS = new WeakHashMap<>();
    private static final AtomicInteger NEXT_UID = new AtomicInteger(1);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The shared instances and the channels' members of one application. */
    private static final class Relay {
        final Map<String, AgoraAPIOnlySignal> shared = new HashMap<>();
        final Map<String, Set<AgoraAPIOnlySignal>> channels = new HashMap<>();
    }

    private final Map<String, Set<AgoraAPIOnlySignal>> channels;
    private CallBack callback;
    private String account;
    private int uid;

    private AgoraAPIOnlySignal(Relay relay) {
        channels = relay.channels;
    }

    private static Relay relay(Context context) {
        synchronized (RELAYS) {
            Context app = context.getApplicationContext();
            Relay relay = RELAYS.get(app);
            if (relay == null) {
                relay = new Relay();
                RELAYS.put(app, relay);
            }
            return relay;
        }
    }

    /** The instance the whole app shares for the app id. */
    public static AgoraAPIOnlySignal getInstance(Context context, String appId) {
        Relay relay = relay(context);
        synchronized (RELAYS) {
            AgoraAPIOnlySignal signal = relay.shared.get(appId);
            if (signal == null) {
                signal = new AgoraAPIOnlySignal(relay);
                relay.shared.put(appId, signal);
            }
            return signal;
        }
    }

    /** A new instance of its own. */
    public static AgoraAPIOnlySignal createInstance(Context context, String appId) {
        return new AgoraAPIOnlySignal(relay(context));
    }

    public void callbackSet(CallBack callback) {
        this.callback = callback;
    }

    private void post(final Event event) {
        MAIN.post(() -> {
            CallBack c = callback;
            if (c != null) {
                event.on(c);
            }
        });
    }

    private interface Event {
        void on(CallBack c);
    }

    /**
     * Only a null or empty account fails. The appId, token, uid and deviceID are not checked, and
     * the uid comes from a counter in this process, whereas the SDK logs in through Agora's
     * service.
     */
    public void login(String appId, String account, String token, int uid, String deviceID) {
        if (account == null || account.isEmpty()) {
            post(c -> c.onLoginFailed(ECODE_NOT_LOGGED_IN));
            return;
        }
        synchronized (RELAYS) {
            this.account = account;
            this.uid = NEXT_UID.getAndIncrement();
        }
        final int loggedInUid = this.uid;
        post(c -> c.onLoginSuccess(loggedInUid, 0));
    }

    /**
     * No logout callback is sent here, unlike the SDK, which reports the logout through its
     * callback.
     */
    public void logout() {
        List<String> joined = new ArrayList<>();
        synchronized (RELAYS) {
            for (Map.Entry<String, Set<AgoraAPIOnlySignal>> e : channels.entrySet()) {
                if (e.getValue().contains(this)) {
                    joined.add(e.getKey());
                }
            }
        }
        for (String channel : joined) {
            channelLeave(channel);
        }
        synchronized (RELAYS) {
            account = null;
        }
    }

    public int isOnline() {
        synchronized (RELAYS) {
            return account != null ? 1 : 0;
        }
    }

    public void channelJoin(final String channel) {
        synchronized (RELAYS) {
            if (account == null) {
                post(c -> c.onChannelJoinFailed(channel, ECODE_NOT_LOGGED_IN));
                return;
            }
            Set<AgoraAPIOnlySignal> members = channels.get(channel);
            if (members == null) {
                members = new LinkedHashSet<>();
                channels.put(channel, members);
            }
            members.add(this);
        }
        post(c -> c.onChannelJoined(channel));
    }

    public void channelLeave(String channel) {
        final String leaver;
        final int leaverUid;
        List<AgoraAPIOnlySignal> others;
        synchronized (RELAYS) {
            Set<AgoraAPIOnlySignal> members = channels.get(channel);
            if (members == null || !members.remove(this)) {
                return;
            }
            if (members.isEmpty()) {
                channels.remove(channel);
            }
            leaver = account;
            leaverUid = uid;
            others = new ArrayList<>(members);
        }
        for (AgoraAPIOnlySignal other : others) {
            other.post(c -> c.onChannelUserLeaved(leaver, leaverUid));
        }
    }

    public void messageChannelSend(final String channel, final String msg, final String msgID) {
        final String sender;
        final int senderUid;
        List<AgoraAPIOnlySignal> members;
        synchronized (RELAYS) {
            Set<AgoraAPIOnlySignal> joined = channels.get(channel);
            if (account == null || joined == null || !joined.contains(this)) {
                final int ecode = account == null ? ECODE_NOT_LOGGED_IN : ECODE_NOT_IN_CHANNEL;
                post(c -> c.onMessageSendError(msgID, ecode));
                return;
            }
            sender = account;
            senderUid = uid;
            members = new ArrayList<>(joined);
        }
        for (AgoraAPIOnlySignal member : members) {
            member.post(c -> c.onMessageChannelReceive(channel, sender, senderUid, msg));
        }
    }
}
