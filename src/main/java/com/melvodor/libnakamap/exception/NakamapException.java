package com.melvodor.libnakamap.exception;

/**
 * The app's own exceptions, thrown or handed to the logs: Error for a fault the app survives,
 * Fatal for one it cannot.
 */
public class NakamapException extends RuntimeException {

    private NakamapException(String message, Throwable cause) {
        super(message, cause);
    }

    public static class Error extends NakamapException {
        public Error() {
            super(null, null);
        }

        public Error(String message) {
            super(message, null);
        }

        public Error(String message, Throwable cause) {
            super(message, cause);
        }

        public Error(Throwable cause) {
            super(cause);
        }
    }

    public static class Fatal extends NakamapException {
        public Fatal(String message) {
            super(message, null);
        }
    }
}
