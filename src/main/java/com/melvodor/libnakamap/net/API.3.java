/*
 * Runs a set of account-related HTTP calls in the background, each submitted as a task to one
 * shared cached thread pool and reported back through an APICallback. Every public method follows
 * the same path. It builds a URI from getEndpoint() and a fixed path, then wraps it in an APIUtil
 * request. GET methods hand params to the URI builder, and POST methods hand them to the request
 * factory. It runs the request with a fresh JSON response handler and a per-endpoint mapper, then
 * sorts the outcome into one callback method. The icon and cover uploads also turn a path entry in
 * params into a file part, removing that entry from the caller's map first.
 */
package com.melvodor.libnakamap.net;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Only static entry points: nothing is instantiated, and the executor below is the only state the
 * calls share.
 */
public class API {

    /**
     * A cached pool starts a new thread whenever none is idle and reuses idle ones, so calls made
     * close together run in parallel and may finish in any order. Every callback method therefore
     * runs on one of these pool threads, never on the thread that made the call.
     */
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * GET /2/me/followers; returns at once, and the result arrives later through the callback.
     */
    public static void getMeFollowers(
            final Map<String, String> params,
            final APICallback<APIRes.GetMeFollowers> callback) {
        // execute only queues the Runnable; everything inside run happens later on a pool thread,
        // after this method has already returned.
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    // For GET calls the params go to the URI builder, not to the request factory,
                    // so they travel with the URL; POST methods below do the opposite.
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/me/followers", params);
                    // The built URI is turned into a full string, and getEndpoint() is passed
                    // again as a separate argument to the request factory.
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    // A new handler per call is needed because it keeps the status code, body and
                    // throwable of this one exchange, which are read back through its getters
                    // after execute.
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    // onRequest fires only once the URI and request were built without an
                    // IOException; if building throws, onRequest is skipped and only
                    // onError(Throwable) is called.
                    callback.onRequest();
                    // A null result means no mapped response, and the handler's recorded state
                    // then decides which error the callback receives.
                    final APIRes.GetMeFollowers response = APIUtil.execute(req, handler, APIRes.GetMeFollowersMapper.getInstance());
                    // The throwable is checked first, so a throwable recorded by the handler is
                    // reported even when the mapper still returned a response.
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        // Example: response null with status 401 goes to
                        // onInvalidTokenError(body); response null with status 500 goes to
                        // onError(500, body). A 401 that still produced a non-null response skips
                        // this branch and reaches onResponse.
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }
                } catch (IOException e) {
                    // The catch covers both building the request and executing it, so one
                    // IOException path serves failures before and after onRequest.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POST /1/me/profile; params become the request's parameters rather than part of the URL.
     */
    public static void postMeProfile(
            final Map<String, String> params,
            final APICallback<APIRes.PostMeProfile> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    // No params are given to the URI builder here, so the URL is only endpoint
                    // plus path.
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/profile");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // The mapper instance decides the response type; changing the APIRes type
                    // means changing this mapper to match.
                    final APIRes.PostMeProfile response = APIUtil.execute(req, handler, APIRes.PostMeProfileMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * POST /1/me/blocking_users, the same path that getMeBlockingUsers reads with GET; the two
     * differ in method and in where params are placed.
     */
    public static void postMeBlockingUsers(
            final Map<String, String> params,
            final APICallback<APIRes.PostMeBlockingUsers> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/blocking_users");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // Parsed with PostMeBlockingUsersMapper; the outcome sorting that follows
                    // matches getMeFollowers.
                    final APIRes.PostMeBlockingUsers response = APIUtil.execute(req, handler, APIRes.PostMeBlockingUsersMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * POST /1/me/blocking_users/remove, a separate path from the add call above, with params in
     * the request.
     */
    public static void postMeBlockingUsersRemove(
            final Map<String, String> params,
            final APICallback<APIRes.PostMeBlockingUsersRemove> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/blocking_users/remove");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.PostMeBlockingUsersRemove response = APIUtil.execute(req, handler, APIRes.PostMeBlockingUsersRemoveMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * GET /1/me/blocking_users with params in the URL.
     */
    public static void getMeBlockingUsers(
            final Map<String, String> params,
            final APICallback<APIRes.GetMeBlockingUsers> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/blocking_users", params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetMeBlockingUsers response = APIUtil.execute(req, handler, APIRes.GetMeBlockingUsersMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * GET /2/me/blocking_users; besides the path it uses its own response type and mapper, so
     * switching from getMeBlockingUsers changes both together.
     */
    public static void getMeBlockingUsersWithPaging(
            final Map<String, String> params,
            final APICallback<APIRes.GetMeBlockingUsersWithPaging> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/me/blocking_users", params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // GetMeBlockingUsersWithPagingMapper must match the /2 path built above, not
                    // the /1 form.
                    final APIRes.GetMeBlockingUsersWithPaging response = APIUtil.execute(req, handler, APIRes.GetMeBlockingUsersWithPagingMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * POST /1/me/auths/mail, params sent in the request.
     */
    public static void postMeAuthsMail(
            final Map<String, String> params,
            final APICallback<APIRes.PostMeAuthsMail> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/auths/mail");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.PostMeAuthsMail response = APIUtil.execute(req, handler, APIRes.PostMeAuthsMailMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * POST /1/me/icon. When params holds an "icon" entry, its value is treated as a local file
     * path and sent as a file part named "icon" alongside the remaining params. params must be
     * non-null, because get is called on it directly.
     */
    public static void postMeIcon(
            final Map<String, String> params,
            final APICallback<APIRes.PostMeIcon> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/icon");
                    // A missing key and a key mapped to null both give null here, and both take
                    // the plain POST branch.
                    final String iconParam = params.get("icon");
                    final APIUtil.ApiHttpRequest req;
                    if (iconParam != null) {
                        // File only wraps the path string; nothing here checks that the file
                        // exists or can be read.
                        final  File file = new File(iconParam);
                        // The entry is removed so the path string is not also sent as an ordinary
                        // parameter. This changes the caller's map on a pool thread, so the map
                        // must be mutable, and the caller should not read or reuse it while the
                        // call runs.
                        params.remove("icon");
                        // The part name "icon" matches the key that was removed, so the server
                        // receives the file under the same name the caller used.
                        req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params, "icon", file);
                    } else {
                        // Without an icon entry this is a plain POST, built the same way as
                        // postMeProfile.
                        req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    }
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // From here on, the handling of the outcome is the same whether or not a file
                    // was attached.
                    final APIRes.PostMeIcon response = APIUtil.execute(req, handler, APIRes.PostMeIconMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * POST /1/me/cover. It follows postMeIcon step for step with the key and part name "cover",
     * including removing that key from the caller's map.
     */
    public static void postMeCover(
            final Map<String, String> params,
            final APICallback<APIRes.PostMeCover> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/cover");
                    final String coverParam = params.get("cover");
                    final APIUtil.ApiHttpRequest req;
                    if (coverParam != null) {
                        // As with the icon, the path is wrapped without any check that the file
                        // exists.
                        final  File file = new File(coverParam);
                        params.remove("cover");
                        req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params, "cover", file);
                    } else {
                        req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    }
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.PostMeCover response = APIUtil.execute(req, handler, APIRes.PostMeCoverMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * POST /1/me/remove/confirm. Nothing here links it to postMeRemoveComplete; a caller that
     * needs both in order must start the second from this call's onResponse, because separate
     * calls can run at the same time on the pool.
     */
    public static void postMeRemoveConfirm(
            final Map<String, String> params,
            final APICallback<APIRes.PostMeRemoveConfirm> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/remove/confirm");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.PostMeRemoveConfirm response = APIUtil.execute(req, handler, APIRes.PostMeRemoveConfirmMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * POST /1/me/remove/complete, sent as its own request with no state carried over from the
     * confirm call.
     */
    public static void postMeRemoveComplete(
            final Map<String, String> params,
            final APICallback<APIRes.PostMeRemoveComplete> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/remove/complete");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.PostMeRemoveComplete response = APIUtil.execute(req, handler, APIRes.PostMeRemoveCompleteMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * GET /2/me/users with params in the URL.
     */
    public static void getMeUsers(
            final Map<String, String> params,
            final APICallback<APIRes.GetMeUsers> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/me/users", params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetMeUsers response = APIUtil.execute(req, handler, APIRes.GetMeUsersMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * GET /2/me/settings with params in the URL; the V2 in the name matches the /2 path.
     */
    public static void getMeSettingsV2(
            final Map<String, String> params,
            final APICallback<APIRes.GetMeSettingsV2> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/me/settings", params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetMeSettingsV2 response = APIUtil.execute(req, handler, APIRes.GetMeSettingsV2Mapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * POST /1/me/settings/push with params in the request.
     */
    public static void postMeSettingsPush(
            final Map<String, String> params,
            final APICallback<APIRes.PostMeSettingsPush> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/settings/push");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.PostMeSettingsPush response = APIUtil.execute(req, handler, APIRes.PostMeSettingsPushMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * POST /1/me/settings/push_sound. Unlike the other calls it is typed with the shared
     * APIRes.Success and SuccessMapper, so the callback must be an APICallback<APIRes.Success>.
     */
    public static void postMeSettingsPushSound(
            final Map<String, String> params,
            final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/settings/push_sound");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // A non-null Success from this mapper is the only result that reaches
                    // onResponse here.
                    final APIRes.Success response = APIUtil.execute(req, handler, APIRes.SuccessMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * POST /1/me/settings/searchable with params in the request.
     */
    public static void postMeSettingsSearchable(
            final Map<String, String> params,
            final APICallback<APIRes.PostMeSettingsSearchable> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/settings/searchable");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.PostMeSettingsSearchable response = APIUtil.execute(req, handler, APIRes.PostMeSettingsSearchableMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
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
     * Contract for receiving results. All methods are called on a pool thread, so UI work must be
     * moved to the main thread by the implementer. onRequest comes first once the request is
     * built, followed by one of the other four.
     */
    public interface APICallback<T> {
        void onRequest();
        /**
         * Receives the raw response body of a 401 that produced no mapped response; the body is
         * passed on unparsed.
         */
        void onInvalidTokenError(String message);
        /**
         * Gets every other unmapped result, including a success status; for example, status 200
         * with a null mapping arrives here as onError(200, body).
         */
        void onError(int statusCode, String bodyStr);
        /**
         * Gets either the throwable the handler recorded or an IOException raised while building
         * or executing the request; in the building case onRequest was never called.
         */
        void onError(Throwable e);
        /**
         * Only reached with a non-null mapped response and no recorded throwable.
         */
        void onResponse(T res);
    }
}
