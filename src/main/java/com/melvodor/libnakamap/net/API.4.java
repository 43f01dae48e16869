/*
 * Wraps a set of HTTP endpoints as static asynchronous calls: each method queues a Runnable on one
 * shared cached thread pool and returns at once, so results reach the caller only through an
 * APICallback, invoked on a pool thread. Inside the task the steps repeat: build a URI from
 * getEndpoint() and a path, make a GET request with the params in the query or a POST request that
 * hands them to requestFactory, create a JSON response handler, call onRequest, then run
 * APIUtil.execute with a per-endpoint mapper. The handler's throwable, the mapped result and the
 * status code then select one outcome callback. Methods whose path embeds an id take it out of the
 * caller's params map first.
 */
package com.melvodor.libnakamap.net;
import android.net.Uri;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static-only entry point; it holds no per-call state beyond the shared executor, so every call is
 * independent and calls may overlap in any order.
 */
public class API {

    /**
     * APIコール用コールバッククラス
     */
    public interface APICallback<T> {
        /**
         * Called from the worker thread after the URI, request and handler are built and before
         * APIUtil.execute runs, so UI work here must be posted to the main thread by the
         * implementer.
         */
        public void onRequest();

        /**
         * Reached only when the handler recorded no throwable and the mapper produced a non-null
         * result, whatever the status code was.
         */
        public void onResponse(T response);

        /**
         * Reached only when no throwable was recorded, the mapped result is null and the status
         * code is exactly 401; the message is the raw response body, not a parsed field.
         */
        public void onInvalidTokenError(String message);

        /**
         * Covers every null-result case whose status is not 401, so a 200 whose body the mapper
         * could not turn into a result also lands here, e.g. onError(200, body); a 500 gives
         * onError(500, body).
         */
        public void onError(int statusCode, String message);

        /**
         * Receives either the throwable kept by the response handler or an IOException thrown
         * while building or executing the request; only IOException is caught, so unchecked
         * exceptions are not routed here.
         */
        public void onError(Throwable error);
    }

    /**
     * One pool for all endpoints: newCachedThreadPool starts a new thread when none is idle and
     * reuses idle ones, so concurrent calls run in parallel with no cap and completion order need
     * not match call order.
     */
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * The only endpoint that reads its body as a JSON array, hence JSONArrayResponseHandler; every
     * other method here uses the object handler. All params are sent as query parameters and the
     * map is not changed.
     */
    public static void getMeSettingsNotifications(final Map<String, String> params, final APICallback<APIRes.GetMeSettingsNotifications> callback) {

        // execute returns immediately; the caller gets nothing back and must rely on the callback,
        // which fires on the pool thread.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For GET requests the params map goes into the URI builder, so each entry
                    // becomes part of the query string of the built URL.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/3/me/settings/notifications", params);

                    // The request is created from the fully built URL string; GET requests pass no
                    // params here because they already sit in the query.
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONArrayResponseHandler responseHandler = new APIUtil.JSONArrayResponseHandler();

                    // onRequest runs before the network call, so a callback can show progress
                    // knowing the request is about to be sent.
                    callback.onRequest();

                    // execute fills the handler with status code, body and any throwable, and
                    // returns the mapped object or null; the dispatch below reads the handler, not
                    // just the return value.
                    APIRes.GetMeSettingsNotifications response = APIUtil.execute(request, responseHandler, APIRes.GetMeSettingsNotificationsMapper.getInstance());

                    // The throwable check comes first, so a recorded error wins even when a
                    // non-null response was also returned.
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        // Only an exact 401 is treated as an invalid token; 403 or other auth-like
                        // codes fall through to the generic onError.
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    // The stack trace is printed to stderr before the callback is told, so the
                    // failure is logged even if the callback ignores it.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs to the notification settings path; unlike the GET above it uses the object handler and
     * maps into the shared Success type.
     */
    public static void postMeSettingsNotifications(final Map<String, String> params, final APICallback<APIRes.Success> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // No params are passed to the URI builder for POST, so the URL carries only
                    // the path; the params reach the server through requestFactory instead.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/3/me/settings/notifications");

                    // The extra params argument is what distinguishes this POST form of
                    // requestFactory from the GET form used by the getters.
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // SuccessMapper is shared by the three settings POSTs, so their callbacks all
                    // receive APIRes.Success.
                    APIRes.Success response = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        // Same 401 rule as every method here, keeping token handling uniform
                        // across endpoints.
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Sends the params to the publish-contacts settings path with the same POST pattern; the
     * params map is passed through untouched.
     */
    public static void postMeSettingsPublishContacts(final Map<String, String> params, final APICallback<APIRes.Success> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Path uses the version 1 prefix, whereas the notification settings calls use
                    // version 3.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/settings/publish_contacts");

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // A null result with a non-401 status, including a 2xx whose body
                    // SuccessMapper rejected, ends in onError(int, String).
                    APIRes.Success response = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    // Same IOException path: trace printed, then onError(Throwable) with the
                    // exception itself.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Same POST shape as the other settings calls, aimed at the bind-group-game settings path and
     * mapped to Success.
     */
    public static void postMeSettingsBindGroupGame(final Map<String, String> params, final APICallback<APIRes.Success> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/settings/bind_group_game");

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // The mapped Success is delivered as is through onResponse; no fields are
                    // checked here.
                    APIRes.Success response = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs to the separate path and maps the body with PostSeparateMapper, so its callback is
     * typed to APIRes.PostSeparate rather than Success.
     */
    public static void postSeparate(final Map<String, String> params, final APICallback<APIRes.PostSeparate> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/separate");

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // The mapper instance comes from getInstance on each call; the result type
                    // fixes which callback type the caller must supply.
                    APIRes.PostSeparate response = APIUtil.execute(request, responseHandler, APIRes.PostSeparateMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Requires params to hold a uid entry; that value becomes a path segment and the remaining
     * entries become the query string.
     */
    public static void getUser(final Map<String, String> params, final APICallback<APIRes.GetUser> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // String.format renders a missing uid as the text null, e.g. /1/user/null, so
                    // callers must put uid in the map before calling.
                    String path = String.format("/1/user/%s", params.get("uid"));
                    // Removing uid mutates the caller's map on the worker thread, so the map must
                    // be mutable and should not be read or reused by the caller while the task may
                    // still run; afterwards it no longer holds uid.
                    params.remove("uid");

                    // Built after the removal, so uid appears only in the path, not duplicated in
                    // the query.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // GetUserMapper turns the object body into APIRes.GetUser; a null from it
                    // follows the same status-based dispatch.
                    APIRes.GetUser response = APIUtil.execute(request, responseHandler, APIRes.GetUserMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Version 2 of the user lookup; same uid handling as getUser but mapped to GetUserV2.
     */
    public static void getUserV2(final Map<String, String> params, final APICallback<APIRes.GetUserV2> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This path ends with a trailing slash after the uid, e.g. uid 42 gives
                    // /2/user/42/, unlike the version 1 path which has none.
                    String path = String.format("/2/user/%s/", params.get("uid"));
                    // The uid entry is removed from the caller's map here as well, before the
                    // query is built.
                    params.remove("uid");

                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetUserV2 response = APIUtil.execute(request, responseHandler, APIRes.GetUserV2Mapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Fetches a user's contacts; uid goes into the path and any other entries are sent as query
     * parameters.
     */
    public static void getUserContacts(final Map<String, String> params, final APICallback<APIRes.GetUserContacts> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With uid 42 the path becomes /2/user/42/contacts.
                    String path = String.format("/2/user/%s/contacts", params.get("uid"));
                    params.remove("uid");

                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // Mapped with GetUserContactsMapper; the callback receives
                    // APIRes.GetUserContacts.
                    APIRes.GetUserContacts response = APIUtil.execute(request, responseHandler, APIRes.GetUserContactsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Same uid-in-path pattern as the contacts call, targeting the followers path and mapped to
     * GetUserFollowers.
     */
    public static void getUserFollowers(final Map<String, String> params, final APICallback<APIRes.GetUserFollowers> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With uid 42 the path becomes /2/user/42/followers.
                    String path = String.format("/2/user/%s/followers", params.get("uid"));
                    // Mutates the caller's map like the other uid methods; the remaining entries
                    // become the query.
                    params.remove("uid");

                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetUserFollowers response = APIUtil.execute(request, responseHandler, APIRes.GetUserFollowersMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * A plain GET with no path parameter: the whole params map becomes the query and is left
     * unchanged.
     */
    public static void getUsersSearch(final Map<String, String> params, final APICallback<APIRes.GetUsersSearch> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every entry, whatever its key, is passed into the query string.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/users/search", params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // GetUsersSearchMapper produces the typed result handed to onResponse.
                    APIRes.GetUsersSearch response = APIUtil.execute(request, responseHandler, APIRes.GetUsersSearchMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * The only method that both embeds uid in the path and sends a POST; uid is removed from the
     * map and the remaining entries go to requestFactory.
     */
    public static void postInvitationsRecipients(final Map<String, String> params, final APICallback<APIRes.PostInvitationsRecipients> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With uid 7 the path becomes /1/invitation/7/recipients; a missing uid gives
                    // the text null in that segment.
                    String path = String.format("/1/invitation/%s/recipients", params.get("uid"));
                    params.remove("uid");

                    // No params are given to the URI builder, so after the removal the URL holds
                    // just the path.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);

                    // The map handed over here no longer contains uid, since the removal ran
                    // first.
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.PostInvitationsRecipients response = APIUtil.execute(request, responseHandler, APIRes.PostInvitationsRecipientsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * A plain GET of the stamps path with all params as query entries; the map is not modified.
     */
    public static void getStamps(final Map<String, String> params, final APICallback<APIRes.GetStamps> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/stamps", params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // GetStampsMapper yields the typed APIRes.GetStamps result.
                    APIRes.GetStamps response = APIUtil.execute(request, responseHandler, APIRes.GetStampsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Same plain GET pattern for the store path, mapped to APIRes.GetStore.
     */
    public static void getStore(final Map<String, String> params, final APICallback<APIRes.GetStore> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/store", params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // A null from GetStoreMapper is reported as an error by status code, never as
                    // an empty success.
                    APIRes.GetStore response = APIUtil.execute(request, responseHandler, APIRes.GetStoreMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Unlike the uid methods, this one reads the key id; that entry becomes the path segment and
     * is removed before the query is built.
     */
    public static void getStoreStampDetail(final Map<String, String> params, final APICallback<APIRes.GetStoreStampDetail> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With id 12 the path becomes /2/store/stamp/12; a missing id gives the text
                    // null in that segment.
                    String path = String.format("/2/store/stamp/%s", params.get("id"));
                    // Removes id, not uid, from the caller's map; a uid entry, if present, would
                    // stay in the query.
                    params.remove("id");

                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetStoreStampDetail response = APIUtil.execute(request, responseHandler, APIRes.GetStoreStampDetailMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs the params to the stamp unlock path with nothing added to the URL.
     */
    public static void postStoreStampUnlock(final Map<String, String> params, final APICallback<APIRes.PostStoreStampUnlock> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/store/stamp/unlock");

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // Mapped with PostStoreStampUnlockMapper, so the callback receives
                    // APIRes.PostStoreStampUnlock rather than Success.
                    APIRes.PostStoreStampUnlock response = APIUtil.execute(request, responseHandler, APIRes.PostStoreStampUnlockMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs the params to the store restore path; the map is passed through unchanged.
     */
    public static void postStoreRestore(final Map<String, String> params, final APICallback<APIRes.PostStoreRestore> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/store/restore");

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // PostStoreRestoreMapper produces the typed result; a null result follows the
                    // same 401 or generic-error split.
                    APIRes.PostStoreRestore response = APIUtil.execute(request, responseHandler, APIRes.PostStoreRestoreMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Looks up an app by uid from params, with the same removal and query building as getUser.
     */
    public static void getApp(final Map<String, String> params, final APICallback<APIRes.GetApp> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With uid 5 the path becomes /1/app/5.
                    String path = String.format("/1/app/%s", params.get("uid"));
                    // The caller's map loses its uid entry here, on the worker thread.
                    params.remove("uid");

                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // GetAppMapper turns the body into APIRes.GetApp for onResponse.
                    APIRes.GetApp response = APIUtil.execute(request, responseHandler, APIRes.GetAppMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    // As everywhere here, the IOException is printed and then passed to
                    // onError(Throwable), so the caller gets exactly one outcome callback.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

}
