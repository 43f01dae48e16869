// Stand-in for the ADG ad SDK's native ad image (not served).
package com.socdm.d.adgeneration.nativead;

public class ADGImage {

    private final String url;

    public ADGImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
