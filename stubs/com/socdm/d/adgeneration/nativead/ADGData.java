// Stand-in for the ADG ad SDK's native ad text field (not served).
package com.socdm.d.adgeneration.nativead;

public class ADGData {

    private final String value;

    public ADGData(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
