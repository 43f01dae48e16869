// Stand-in for the Lorlevik ad SDK's error code (the SDK is not served): only the code the stand-in gives.
package jp.lorlevik.fluctsdk;

public enum LorlevikErrorCode {
    NO_ADS
}
