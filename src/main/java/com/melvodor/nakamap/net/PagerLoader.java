package com.melvodor.nakamap.net;

import com.melvodor.libnakamap.net.API;

/**
 * Loads a list page by page: each answer gives the cursor of the next page, and a new page is
 * asked for only while none is loading and the subclass says there is more.
 */
public abstract class PagerLoader<T> {

    protected final Object mLock = new Object();
    protected String mNextCursor;

    private final API.APICallback<T> mListener;
    private boolean mIsLoading;

    private final API.APICallback<T> mApiCallback = new API.APICallback<T>() {
        @Override
        public void onRequest() {
            setLoading(true);
            if (mListener != null) {
                mListener.onRequest();
            }
        }

        @Override
        public void onResponse(T res) {
            synchronized (mLock) {
                mNextCursor = getNextCursor(res);
                mIsLoading = false;
            }
            if (mListener != null) {
                mListener.onResponse(res);
            }
            PagerLoader.this.onResponse(res);
        }

        @Override
        public void onError(int statusCode, String responseBody) {
            setLoading(false);
            PagerLoader.this.onError();
            if (mListener != null) {
                mListener.onError(statusCode, responseBody);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            setLoading(false);
            PagerLoader.this.onError();
            if (mListener != null) {
                mListener.onError(throwable);
            }
        }

        @Override
        public void onInvalidTokenError(String responseBody) {
            setLoading(false);
            PagerLoader.this.onError();
            if (mListener != null) {
                mListener.onInvalidTokenError(responseBody);
            }
        }
    };

    public PagerLoader() {
        this(null);
    }

    /**
     * listener also gets every answer and error (for its default error messages).
     */
    public PagerLoader(API.APICallback<T> listener) {
        mListener = listener;
    }

    /**
     * The next load asks for the first page.
     */
    public void resetCursor() {
        synchronized (mLock) {
            mNextCursor = null;
        }
    }

    /**
     * The callback to hand to the API call that load() makes.
     */
    protected API.APICallback<T> getApiCallback() {
        return mApiCallback;
    }

    public boolean isLoading() {
        synchronized (mLock) {
            return mIsLoading;
        }
    }

    public boolean isIdle() {
        return !isLoading();
    }

    /**
     * False when a page is loading or there is none left.
     */
    public boolean loadNextPage() {
        synchronized (mLock) {
            if (mIsLoading || !shouldLoadNext()) {
                return false;
            }
            mIsLoading = true;
        }
        load();
        return true;
    }

    private void setLoading(boolean isLoading) {
        synchronized (mLock) {
            mIsLoading = isLoading;
        }
    }

    /**
     * Asks the API for the page at mNextCursor with getApiCallback().
     */
    protected abstract void load();

    protected abstract boolean shouldLoadNext();

    protected abstract String getNextCursor(T response);

    /**
     * Called on the API's worker thread with the page, once the loader is idle again, after the listener.
     */
    protected void onResponse(T response) {
    }

    protected void onError() {
    }
}
