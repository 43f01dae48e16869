/*
 * Wraps HTTP endpoints for bookmarks, ad identifiers and game statuses as static methods. Each
 * method runs one request on a shared cached thread pool and reports back through an APICallback.
 * On a pool thread, each method takes any id keys out of the params map and puts them into the URL
 * path. It then builds the URI and request with APIUtil against getEndpoint(), calls onRequest,
 * and executes with a fresh JSONObjectResponseHandler and a mapper for the expected result type
 * before choosing one result callback. GET methods hand the remaining params to the URI builder,
 * while POST methods hand them to requestFactory. Every callback fires on a pool thread, not on
 * the caller's thread.
 */
package com.melvodor.libnakamap.net;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class API {

    /**
     * Shared by every method here. A cached pool reuses an idle thread or starts a new one, and
     * idle threads end after sixty seconds. Calls therefore run concurrently and may finish in a
     * different order from the one in which they were started.
     */
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * Receives the outcome of one call. onRequest comes once the request is built. After it, the
     * method reports one outcome: onResponse, onInvalidTokenError, or one of the two onError
     * forms. An IOException thrown while building the request reaches onError with no onRequest
     * before it.
     */
    public interface APICallback<T> {
        /**
         * Called on the pool thread just before the blocking network call, so code here cannot
         * assume it runs on the thread that started the call.
         */
        void onRequest();

        /**
         * Gets the mapped result whenever the mapper returned non-null and the handler recorded no
         * throwable; the HTTP status code is not checked on this path.
         */
        void onResponse(T res);

        /**
         * Called only when the mapped result is null and the handler's status code is exactly 401;
         * the argument is the raw response body as the handler kept it.
         */
        void onInvalidTokenError(String userMessage);

        /**
         * Gets either the throwable recorded by the response handler or an IOException caught
         * around the whole run of the request.
         */
        void onError(Throwable t);

        /**
         * Gets every status other than 401 whose response did not map to a result; for example, a
         * 500 with a null mapped result arrives as onError(500, body).
         */
        void onError(int code, String body);
    }

    /**
     * POSTs the params unchanged to /1/ad/idents and expects a plain success result; no key
     * becomes part of the path, so the map is not modified.
     */
    public static void postAdIdents(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        // Returns at once; the Runnable does all the work on a pool thread, so results reach the
        // caller only through the callback.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The built URI is later turned into a string for requestFactory, which also
                    // receives the endpoint again.
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/ad/idents");
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    // A new handler for each call keeps the status, body and throwable read below
                    // tied to this one request, even with several requests running at once.
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    // Sent only after the URI and request are built, so an IOException while
                    // building them goes to onError without onRequest.
                    callback.onRequest();

                    // Blocks this pool thread until the exchange ends; the handler keeps the
                    // status code, body and any throwable, which the checks below read in this
                    // order.
                    APIRes.Success res = APIUtil.execute(req, handler, APIRes.SuccessMapper.getInstance());
                    // A recorded throwable is checked first and ends the call, even if the mapper
                    // still produced a result.
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    // A null result means the body did not map; 401 is split off so the caller can
                    // handle an invalid token apart from other failures.
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Same flow as postAdIdents, aimed at /1/me/bookmarks; all params go to requestFactory and
     * none are removed.
     */
    public static void postMeBookmarks(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/bookmarks");
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.Success res = APIUtil.execute(req, handler, APIRes.SuccessMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs to /1/me/bookmark/remove, with the singular bookmark in the path unlike
     * postMeBookmarks; the params pass through untouched.
     */
    public static void postMeBookmarkRemove(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/bookmark/remove");
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.Success res = APIUtil.execute(req, handler, APIRes.SuccessMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Takes the group id from params under "uid" and puts it into the path. The caller's map loses
     * that key on the pool thread, after this method has already returned.
     */
    public static void postGroupBookmarks(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If "uid" is absent, String.format writes the text null, so the path becomes
                    // /1/group/null/bookmarks.
                    String uid = params.get("uid");
                    String path = String.format("/1/group/%s/bookmarks", uid);
                    // Removed only after the path is formatted, so the id is used in the path but
                    // is not handed on to requestFactory with the remaining params.
                    params.remove("uid");

                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.Success res = APIUtil.execute(req, handler, APIRes.SuccessMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Group form of postMeBookmarkRemove: the id under "uid" fills /1/group/{uid}/bookmark/remove,
     * and the remaining params are posted.
     */
    public static void postGroupBookmarkRemove(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String uid = params.get("uid");
                    String path = String.format("/1/group/%s/bookmark/remove", uid);
                    params.remove("uid");

                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.Success res = APIUtil.execute(req, handler, APIRes.SuccessMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * GETs /1/me/bookmarks. The params go into the URI builder instead of the request, and the
     * response is mapped to GetMeBookmarks.
     */
    public static void getMeBookmarks(final Map<String, String> params, final APICallback<APIRes.GetMeBookmarks> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The three-argument uriBuilderFactory takes the params, and the GET
                    // requestFactory call below takes none; that is how the GET methods here
                    // differ from the POST ones.
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/bookmarks", params);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // Uses a different mapper from the POST calls, but a body that maps to null
                    // under it still follows the same 401 or other split below.
                    APIRes.GetMeBookmarks res = APIUtil.execute(req, handler, APIRes.GetMeBookmarksMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * GETs /1/me/bookmarks/groups with all params given to the URI builder; the result type is
     * GetMeBookmarksGroups.
     */
    public static void getMeBookmarksGroups(final Map<String, String> params, final APICallback<APIRes.GetMeBookmarksGroups> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/bookmarks/groups", params);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetMeBookmarksGroups res = APIUtil.execute(req, handler, APIRes.GetMeBookmarksGroupsMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * GET counterpart of postGroupBookmarks on the same /1/group/{uid}/bookmarks path; uid is
     * taken out and the remaining params go to the URI builder.
     */
    public static void getGroupBookmarks(final Map<String, String> params, final APICallback<APIRes.GetGroupBookmarks> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String uid = params.get("uid");
                    String path = String.format("/1/group/%s/bookmarks", uid);
                    // Removing the key before uriBuilderFactory matters here, since otherwise uid
                    // would reach the URI builder along with the other params.
                    params.remove("uid");

                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetGroupBookmarks res = APIUtil.execute(req, handler, APIRes.GetGroupBookmarksMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs to /1/group/{uid}/bookmarks/request, with uid removed from params before they are
     * handed to requestFactory.
     */
    public static void postGroupBookmarksRequest(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String uid = params.get("uid");
                    String path = String.format("/1/group/%s/bookmarks/request", uid);
                    params.remove("uid");

                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.Success res = APIUtil.execute(req, handler, APIRes.SuccessMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Reads the user id from "uid" and GETs /1/user/{uid}/game_statuses. The result maps to
     * GetGameStatuses, the same type getMeGameStatuses uses.
     */
    public static void getUserGameStatuses(final Map<String, String> params, final APICallback<APIRes.GetGameStatuses> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String userUid = params.get("uid");
                    String path = String.format("/1/user/%s/game_statuses", userUid);
                    params.remove("uid");

                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetGameStatuses res = APIUtil.execute(req, handler, APIRes.GetGameStatusesMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Current-user form of getUserGameStatuses; no key is removed, so every param goes to the URI
     * builder.
     */
    public static void getMeGameStatuses(final Map<String, String> params, final APICallback<APIRes.GetGameStatuses> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fixed path needs no id, so the map is passed as given and the caller's
                    // keys all stay in place.
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/game_statuses", params);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetGameStatuses res = APIUtil.execute(req, handler, APIRes.GetGameStatusesMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Uses the key "game_uid", not "uid", for the id placed into /1/me/game/{game_uid}/status; the
     * result maps to GetGameStatus.
     */
    public static void getMeGameStatus(final Map<String, String> params, final APICallback<APIRes.GetGameStatus> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String gameUid = params.get("game_uid");
                    String path = String.format("/1/me/game/%s/status", gameUid);
                    params.remove("game_uid");

                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetGameStatus res = APIUtil.execute(req, handler, APIRes.GetGameStatusMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs to /1/me/game/{game_uid}/statuses. Once game_uid is removed, what is left in params
     * goes to requestFactory, and the result maps to PostMeGameStatuses.
     */
    public static void postMeGameStatuses(final Map<String, String> params, final APICallback<APIRes.PostMeGameStatuses> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // As with the other game calls the key is "game_uid"; a map that holds the id
                    // under "uid" would leave null in the path.
                    String gameUid = params.get("game_uid");
                    String path = String.format("/1/me/game/%s/statuses", gameUid);
                    params.remove("game_uid");

                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.PostMeGameStatuses res = APIUtil.execute(req, handler, APIRes.PostMeGameStatusesMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Needs two ids: "user_uid" and "game_uid" fill the path in that order; for example,
     * user_uid=a and game_uid=b give /1/user/a/game/b/status.
     */
    public static void getUserGameStatus(final Map<String, String> params, final APICallback<APIRes.GetGameStatus> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String userUid = params.get("user_uid");
                    String gameUid = params.get("game_uid");
                    String path = String.format("/1/user/%s/game/%s/status", userUid, gameUid);
                    // Both keys are removed after formatting so only the other params reach the
                    // URI builder; each missing key shows up as null in the path.
                    params.remove("user_uid");
                    params.remove("game_uid");

                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetGameStatus res = APIUtil.execute(req, handler, APIRes.GetGameStatusMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs to /1/me/game/{game_uid}/status/images and may carry a file; the "image" value is read
     * as a local file path, not as form text.
     */
    public static void postMeGameStatusImages(final Map<String, String> params, final APICallback<APIRes.PostMeGameStatusImages> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String gameUid = params.get("game_uid");
                    String path = String.format("/1/me/game/%s/status/images", gameUid);
                    params.remove("game_uid");

                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    // Read after game_uid is removed; an absent "image" key takes the plain POST
                    // branch below, with no file part.
                    String filePath = params.get("image");
                    APIUtil.ApiHttpRequest req;
                    if (null != filePath) {
                        // The File only wraps the path string; nothing here checks that the file
                        // exists or can be read before requestFactory receives it.
                        File f = new File(filePath);
                        // Removed so the path string is not sent as an ordinary field next to the
                        // file, which is given to requestFactory under the name "image".
                        params.remove("image");
                        req = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params, "image", f);
                    } else {
                        // Without an image the request has the same form as the other POST
                        // methods, just aimed at the images path.
                        req = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    }
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.PostMeGameStatusImages res = APIUtil.execute(req, handler, APIRes.PostMeGameStatusImagesMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs to /1/me/game/{game_uid}/status/remove_image with no file part; the success result
     * maps as it does for the bookmark calls.
     */
    public static void postMeGameStatusRemoveImage(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String gameUid = params.get("game_uid");
                    String path = String.format("/1/me/game/%s/status/remove_image", gameUid);
                    params.remove("game_uid");

                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    // Maps to a plain success result, so a 401 with an unmappable body here still
                    // reaches onInvalidTokenError like the other calls.
                    APIRes.Success res = APIUtil.execute(req, handler, APIRes.SuccessMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }
}
