package com.melvodor.libnakamap.net.endpoint;

/**
 * One server the app talks to: the API host and, where the server has web pages, their host.
 */
public interface Endpoint {
    String getScheme();

    String getAuthority();

    /** The Accept-Encoding header to send, or null to send none. */
    String getAcceptEncoding();

    /** The host of the server's web pages, or null when it has none. */
    String getWebAuthority();
}
