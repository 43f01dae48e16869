// Stand-in for the VAMP rewarded video SDK's errors (not served).
package jp.supership.vamp;

public enum VAMPError {
    NEED_CONNECTION, NO_ADSTOCK
}
