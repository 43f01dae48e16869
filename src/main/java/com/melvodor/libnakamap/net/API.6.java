/*
 * Each public method queues one HTTP call to a fixed path on the shared thread pool and returns at
 * once, so results reach the caller only through the APICallback methods, which run on a pool
 * thread. Every task follows the same steps. It builds the URI from getEndpoint() and the path,
 * wraps it in an ApiHttpRequest with APIUtil.requestFactory, creates a JSON response handler,
 * calls onRequest, then runs APIUtil.execute with a mapper that yields the typed APIRes result.
 * The handler's stored throwable, status code and body then pick the callback. GET methods put
 * params into the query string; POST methods hand them to requestFactory, and methods whose path
 * holds a uid first take that key out of the caller's map.
 */
package com.melvodor.libnakamap.net;
import android.net.Uri;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Request methods that run on a background thread pool and report their results through an APICallback.
public class API {
    /**
     * Shared by every method. A cached pool reuses an idle thread or starts a new one, so several
     * calls can run at once and their callbacks may arrive in any order relative to the order of
     * the calls.
     */
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * Fetches /3/info/notifications with params as query arguments and maps the JSON object into
     * GetNotificationsV3. The task captures the params map by reference, so changes made to it
     * after this call returns, but before the task runs, can reach the request.
     */
    public static void getNotificationsV3(final Map<String,String> params, final APICallback<APIRes.GetNotificationsV3> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    // The path and params are combined into the final URI here, so the GET request
                    // built next takes no separate parameter argument.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/3/info/notifications", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());

                    // A new handler is made for each call because it is read after execute for
                    // this request's throwable, status code and body; concurrent calls each need
                    // their own.
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    // Runs on the pool thread after the request is built and just before it is
                    // sent, so any UI work in onRequest has to be moved to the main thread by the
                    // callback itself.
                    callback.onRequest();
                    // execute may return null. The checks below treat null as a failure and use
                    // the handler's state to choose which error callback to call.
                    APIRes.GetNotificationsV3 res = APIUtil.execute(request, handler, APIRes.GetNotificationsV3Mapper.getInstance());

                    // A stored throwable takes priority over everything else. Even when res is
                    // non-null, onError(Throwable) is called and onResponse is skipped.
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
                        // Example: status 401 with a null res goes to onInvalidTokenError with the
                        // body, while status 500 with a null res goes to onError(500, body). A 401
                        // with a non-null res skips this block and reaches onResponse, because the
                        // status is checked only when res is null.
                        if (handler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    // Reached only when there is no throwable and res is non-null, whatever the
                    // status code. Each branch returns after one callback and none of them can
                    // throw IOException, so at most one of onResponse, onError and
                    // onInvalidTokenError runs per call.
                    callback.onResponse(res);
                } catch (IOException e) {
                    // An IOException from the try block ends up here. The stack trace is printed
                    // and the same exception is passed to onError(Throwable).
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Same flow and branching as getNotificationsV3, against /2/info/news and mapped into
     * GetNotificationsNews.
     */
    public static void getNotificationsNews(final Map<String,String> params, final APICallback<APIRes.GetNotificationsNews> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/info/news", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.GetNotificationsNews res = APIUtil.execute(request, handler, APIRes.GetNotificationsNewsMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * GET on /2/info/activity. It shares the GetActivities result type and mapper with
     * getUserActivities and getMeActivities, so one callback type serves all three.
     */
    public static void getActivities(final Map<String,String> params, final APICallback<APIRes.GetActivities> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/info/activity", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.GetActivities res = APIUtil.execute(request, handler, APIRes.GetActivitiesMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * Activities for the user whose id is given as the uid entry of params. The other entries
     * become query arguments.
     */
    public static void getUserActivities(final Map<String,String> params, final APICallback<APIRes.GetActivities> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    // Example: uid "42" gives /2/user/42/activity. If the key is absent,
                    // String.format writes the text null into the path.
                    final String path = String.format("/2/user/%s/activity", params.get("uid"));
                    // Removing uid keeps it out of the query string built next, because every
                    // remaining entry becomes a query argument. This changes the caller's map, so
                    // reusing the same map for a second call finds no uid.
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.GetActivities res = APIUtil.execute(request, handler, APIRes.GetActivitiesMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * GET on /2/me/activity. No id is taken from params, so all of its entries go into the query
     * string.
     */
    public static void getMeActivities(final Map<String,String> params, final APICallback<APIRes.GetActivities> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/me/activity", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.GetActivities res = APIUtil.execute(request, handler, APIRes.GetActivitiesMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * POST to /1/me/activity/remove. The result is mapped with SuccessMapper rather than a type
     * specific to this endpoint.
     */
    public static void postRemoveActivity(final Map<String,String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    // The POST URI is built without params. They are passed to requestFactory on
                    // the next line instead, so they do not appear in the query string.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/activity/remove");
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.Success res = APIUtil.execute(request, handler, APIRes.SuccessMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * GET on /2/info/announce, mapped into GetAnnouncements. All params go into the query string.
     */
    public static void getAnnouncements(final Map<String,String> params, final APICallback<APIRes.GetAnnouncements> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/info/announce", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.GetAnnouncements res = APIUtil.execute(request, handler, APIRes.GetAnnouncementsMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * GET on /1/groups/invited with params as query arguments.
     */
    public static void getGroupsInvited(final Map<String,String> params, final APICallback<APIRes.GetGroupsInvited> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/groups/invited", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());

                    // Only this method uses JSONArrayResponseHandler; every other method uses
                    // JSONObjectResponseHandler. The mapper here therefore receives what the array
                    // handler parses, while its throwable, status and body are read below the same
                    // way as elsewhere.
                    APIUtil.JSONArrayResponseHandler handler = new APIUtil.JSONArrayResponseHandler();

                    callback.onRequest();
                    APIRes.GetGroupsInvited res = APIUtil.execute(request, handler, APIRes.GetGroupsInvitedMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * POST for the group named by the uid entry of params; the remaining entries go to
     * requestFactory.
     */
    public static void postGroupRefuseInvitation(final Map<String,String> params, final APICallback<APIRes.PostGroupRefuseInvitation> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    // Example: uid "7" gives /1/group/7/refuse_invitation. A missing uid produces
                    // the text null in that position.
                    final String path = String.format("/1/group/%s/refuse_invitation", params.get("uid"));
                    // Taken out before params reach requestFactory, so the id travels only in the
                    // path. The caller's map loses the key.
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.PostGroupRefuseInvitation res = APIUtil.execute(request, handler, APIRes.PostGroupRefuseInvitationMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * POST to /1/group/{uid}/chats/like. The uid is handled as in postGroupRefuseInvitation.
     */
    public static void postGroupChatLike(final Map<String,String> params, final APICallback<APIRes.PostGroupChatLike> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    // Example: uid "7" gives /1/group/7/chats/like.
                    final String path = String.format("/1/group/%s/chats/like", params.get("uid"));
                    // Must happen before requestFactory receives params, or the id would be sent
                    // there as well as in the path.
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.PostGroupChatLike res = APIUtil.execute(request, handler, APIRes.PostGroupChatLikeMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * POST to /1/group/{uid}/chats/boo, mapped into PostGroupChatBoo. The uid is handled the same
     * way as for the like call.
     */
    public static void postGroupChatBoo(final Map<String,String> params, final APICallback<APIRes.PostGroupChatBoo> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    final String path = String.format("/1/group/%s/chats/boo", params.get("uid"));
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.PostGroupChatBoo res = APIUtil.execute(request, handler, APIRes.PostGroupChatBooMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * POST to /1/group/{uid}/chats/unlike, built exactly like postGroupChatLike except for the
     * last path segment and the mapper.
     */
    public static void postGroupChatUnlike(final Map<String,String> params, final APICallback<APIRes.PostGroupChatUnlike> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    final String path = String.format("/1/group/%s/chats/unlike", params.get("uid"));
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.PostGroupChatUnlike res = APIUtil.execute(request, handler, APIRes.PostGroupChatUnlikeMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * POST to /1/group/{uid}/chats/unboo, built exactly like postGroupChatBoo except for the last
     * path segment and the mapper.
     */
    public static void postGroupChatUnboo(final Map<String,String> params, final APICallback<APIRes.PostGroupChatUnboo> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    final String path = String.format("/1/group/%s/chats/unboo", params.get("uid"));
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.PostGroupChatUnboo res = APIUtil.execute(request, handler, APIRes.PostGroupChatUnbooMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * GET for the group named by the uid entry of params. It is the only group call here that
     * sends its other entries in the query string.
     */
    public static void getGroupChatPokes(final Map<String,String> params, final APICallback<APIRes.GetGroupChatPokes> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    // Example: uid "7" gives /1/group/7/chats/pokes.
                    final String path = String.format("/1/group/%s/chats/pokes", params.get("uid"));
                    params.remove("uid");
                    // Unlike the group POST methods, the entries left after uid is removed are
                    // added to the URI as query arguments.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.GetGroupChatPokes res = APIUtil.execute(request, handler, APIRes.GetGroupChatPokesMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * GET on /1/ad/inline with params as query arguments, mapped into GetAdInline.
     */
    public static void getAdInline(final Map<String,String> params, final APICallback<APIRes.GetAdInline> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/ad/inline", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.GetAdInline res = APIUtil.execute(request, handler, APIRes.GetAdInlineMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * POST to /1/ad/tracking/imp. Params go to requestFactory, not into the URI.
     */
    public static void postAdTrackingImpression(final Map<String,String> params, final APICallback<APIRes.PostAdTrackingImpression> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/ad/tracking/imp");
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();
                    APIRes.PostAdTrackingImpression res = APIUtil.execute(request, handler, APIRes.PostAdTrackingImpressionMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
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
     * Implemented by callers to receive one call's outcome. Every method above invokes these
     * methods from a pool thread, calling onRequest once before execute and then at most one of
     * the others.
     */
    public interface APICallback<T> {
        /**
         * Called on the worker thread once the request object is built and before it is executed.
         */
        public abstract void onRequest();

        /**
         * Receives the mapped result when the handler stored no throwable and the result was
         * non-null. The status code is not checked on this path.
         */
        public abstract void onResponse(T response);

        /**
         * Receives the status code and body when the result is null and the status is anything
         * other than 401, for example 500 or even 200.
         */
        public abstract void onError(int statusCode, String responseBody);

        /**
         * Receives either the handler's stored throwable or an IOException caught from the try
         * block. In the second case, its stack trace has already been printed.
         */
        public abstract void onError(Throwable error);

        /**
         * Receives the response body when the result is null and the status code is exactly 401.
         */
        public abstract void onInvalidTokenError(String responseBody);
    }
}
