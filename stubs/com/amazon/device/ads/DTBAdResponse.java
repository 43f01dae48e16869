// Stand-in for Amazon Publisher Services' bid response (not served). The stand-in request never
// bids, so none is ever made.
package com.amazon.device.ads;

public class DTBAdResponse {

    DTBAdResponse() {
    }
}
