package com.melvodor.libnakamap.exception;

/**
 * The app's own exceptions, thrown or handed to the logs: Error for a fault the app survives,
 * Fatal for one it cannot.
 */
public class NakamapException {

    private NakamapException() {}

    public static class Error extends RuntimeException {
        public Error(String message) {
            super(message);
        }
    }

    public static class Fatal extends RuntimeException {
        public Fatal(String message) {
            super(message);
        }
    }
}
