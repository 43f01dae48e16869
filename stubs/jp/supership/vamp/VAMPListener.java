// Stand-in for the VAMP rewarded video SDK's listener (not served).
package jp.supership.vamp;

public interface VAMPListener {

    void onReceive(String adnwId, String pattern);

    void onFailedToLoad(VAMPError error, String adnwId);

    void onFailedToShow(VAMPError error, String adnwId);

    void onComplete(String adnwId, String pattern);

    void onClose(String adnwId, String pattern);

    void onExpired(String adnwId);
}
