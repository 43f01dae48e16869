/*
 * Wraps Bundle reads so that a null bundle gives the default value, false, or the text "null"
 * instead of a call on null.
 */
package com.melvodor.nakamap.utils.proxy;

import android.os.Bundle;

/**
 * Reads of a Bundle that may be null.
 */
public class BundleProxy {

    public static int getInt(Bundle bundle, String key, int defaultValue) {
        return bundle != null ? bundle.getInt(key, defaultValue) : defaultValue;
    }

    public static boolean containsKey(Bundle bundle, String key) {
        return bundle != null && bundle.containsKey(key);
    }

    /**
     * The keys and values, for a log line.
     */
    public static String bundleToSting(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        final StringBuilder builder = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // A length above one means an entry already follows the opening brace, so a separator
            // comes first; e.g. keys a and b give {a=1, b=2}.
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(key).append('=').append(bundle.get(key));
        }
        return builder.append('}').toString();
    }
}
