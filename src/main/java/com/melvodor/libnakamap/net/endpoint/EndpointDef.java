package com.melvodor.libnakamap.net.endpoint;

import android.net.Uri;

/**
 * The app's servers, by the index the server setting stores: 0 Production, 1 Staging, 2 Test,
 * 3 to 7 Dev01 to Dev05.
 */
public class EndpointDef {

    private EndpointDef() {}

    /**
     * The endpoint of a server setting index; any other index throws IllegalArgumentException.
     */
    public static Endpoint get(int server) {
        switch (server) {
            case 0:
                return new Product();
            case 1:
                return new Staging();
            case 2:
                return new Test();
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return new Dev(server - 2);
            default:
                throw new IllegalArgumentException("unexpected value: " + server);
        }
    }

    private static class Fixed implements Endpoint {
        private final String mAuthority;
        private final String mWebAuthority;

        Fixed(String authority, String webAuthority) {
            mAuthority = authority;
            mWebAuthority = webAuthority;
        }

        @Override
        public String getScheme() {
            return "https";
        }

        @Override
        public String getAuthority() {
            return mAuthority;
        }

        @Override
        public String getAcceptEncoding() {
            return "gzip";
        }

        @Override
        public String getWebAuthority() {
            return mWebAuthority;
        }
    }

    public static class Product extends Fixed {
        public Product() {
            super("api.service.example", "web.service.example");
        }
    }

    public static class Staging extends Fixed {
        public Staging() {
            super("api-staging.service.example", "web-staging.service.example");
        }
    }

    public static class Test extends Fixed {
        public Test() {
            super("api-test.service.example", "web-test.service.example");
        }
    }

    /**
     * A development server. Its address is a setting: the system property
     * "nakamap.server.devNN" (NN = 01 to 05) holds the server's base URL, for example
     * "http://localhost:8080"; the API and its web pages share it. Without the setting the
     * team's dev host is used.
     */
    public static class Dev implements Endpoint {
        private final Uri mBase;

        public Dev(int number) {
            String name = String.format(java.util.Locale.ENGLISH, "dev%02d", number);
            mBase = Uri.parse(System.getProperty("nakamap.server." + name,
                    "https://api." + name + ".dev.service.example"));
        }

        @Override
        public String getScheme() {
            return mBase.getScheme();
        }

        @Override
        public String getAuthority() {
            return mBase.getEncodedAuthority();
        }

        @Override
        public String getAcceptEncoding() {
            return "gzip";
        }

        @Override
        public String getWebAuthority() {
            return mBase.getEncodedAuthority();
        }
    }
}
