/*
 * Signs a message with HMAC-SHA1 under a key, both taken as UTF-8, and gives the digest as one
 * line of Base64.
 */
package com.melvodor.libnakamap.net.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signatures of request params.
 */
public class HashUtils {

    private HashUtils() {}

    /** HMAC-SHA1 of message under key, Base64 without line breaks. */
    public static String hmacSha1Base64(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // HmacSHA1 is a standard algorithm, so a failure here means a broken platform, and it
            // is thrown unchecked instead of being passed to callers.
            throw new IllegalStateException(e);
        }
    }
}
