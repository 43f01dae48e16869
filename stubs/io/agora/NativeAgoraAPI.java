// Stand-in for the Agora signaling SDK's base (not served; the SDK is native and retired): its
// callback type.
package io.agora;

public class NativeAgoraAPI {

    public abstract static class CallBack {
        public void onLoginSuccess(int uid, int fd) {
        }

        public void onLoginFailed(int ecode) {
        }

        public void onChannelJoined(String channelID) {
        }

        public void onChannelJoinFailed(String channelID, int ecode) {
        }

        public void onChannelUserLeaved(String account, int uid) {
        }

        public void onMessageChannelReceive(String channelID, String account, int uid, String msg) {
        }

        public void onMessageSendError(String messageID, int ecode) {
        }

        public void onError(String name, int ecode, String desc) {
        }
    }
}
