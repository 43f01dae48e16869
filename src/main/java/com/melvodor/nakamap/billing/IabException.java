package com.melvodor.nakamap.billing;

/**
 * Exception thrown when something goes wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    final IabResult mResult;

    public IabException(final IabResult result) {
        // No cause is attached.
        this(result, null);
    }

    public IabException(final int response, final String message) {
        this(new IabResult(response, message));
    }

    /**
     * The result must be non-null, because its message becomes the exception message.
     */
    public IabException(final IabResult result, final Exception cause) {
        super(result.getMessage(), cause);
        mResult = result;
    }

    public IabException(final int response, final String message, final Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IAB result (error) that this exception signals.
     *
     * @return the IAB Result
     */
    public IabResult getResult() {
        return mResult;
    }
}
