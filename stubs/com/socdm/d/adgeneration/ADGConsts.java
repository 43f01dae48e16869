// Stand-in for the ADG ad SDK's constants (not served): the error codes the app tells apart.
package com.socdm.d.adgeneration;

public class ADGConsts {

    public enum ADGErrorCode {
        COMMUNICATION_ERROR, RECEIVED_FILLER, NO_AD, EXCEED_LIMIT, TEMPLATE_FAILED, UNKNOWN, NEED_CONNECTION
    }
}
