// Stand-in for the ADG ad SDK's native ad title (not served).
package com.socdm.d.adgeneration.nativead;

public class ADGTitle {

    private final String text;

    public ADGTitle(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
