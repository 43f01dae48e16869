/*
 * Sends HTTP requests for group live sessions, their comments, tags and group join applications,
 * each on a shared background thread pool, and reports the outcome through an APICallback. Each
 * request method formats identifier entries from the caller's map into a REST path and removes
 * them from the map. It then passes the remaining entries to APIUtil, with the URI for GET or with
 * the request for POST. Next it calls onRequest, runs the request and picks one outcome method in
 * a fixed order: handler throwable, parsed result, HTTP 401, then any other status. The callbacks
 * are invoked on the worker thread, and DefaultAPICallback moves its UI work onto the Handler
 * created with the class. That Handler is built in a static initializer, so the class must first
 * be loaded on a thread that has a Looper.
 */
package com.melvodor.libnakamap.net;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.melvodor.libnakamap.R;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class API {
    /**
     * A cached pool runs each request on an idle thread or a new one, so calls are not queued
     * behind each other and their callbacks can arrive in any order, not the order in which the
     * methods were called.
     */
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();
    /**
     * Created when the class is initialized and bound to that thread's Looper; DefaultAPICallback
     * posts to it so that progress dialogs and toasts are touched on that thread rather than on a
     * pool worker.
     */
    private static final Handler sHandler = new Handler();


    /**
     * Fetches one live session by GET. The map must hold group_uid and chat_id, and a missing key
     * is formatted into the path as the text null. The map is edited in place on the worker
     * thread, so the caller should neither reuse it nor change it after the call.
     */
    public static void getLiveChat(final Map<String, String> params,
                                   final APICallback<APIRes.GetLiveChat> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/live/%s",
                                                params.get("group_uid"),
                                                params.get("chat_id"));
                    // Identifiers are removed once they are in the path so they do not travel a
                    // second time with the leftover entries; this is why the map must support
                    // remove.
                    params.remove("group_uid");
                    params.remove("chat_id");
                    // For GET the leftover entries go to the URI builder with the path. For
                    // example, {group_uid=g1, chat_id=c2, limit=20} gives the path
                    // /1/group/g1/live/c2 and leaves only limit in the map.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    // The endpoint is passed again alongside the full URL string, and for GET the
                    // request gets no separate parameter map.
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "GET",
                                                                            builder.build().toString());

                    // A fresh handler for each call holds the status code, body and any throwable
                    // from this one exchange, and the branches below read them after execute
                    // returns.
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    // Runs on the worker thread just before the network call, not on the thread
                    // that called getLiveChat.
                    callback.onRequest();
                    // Yields the mapped result, or null when none was produced; in that case the
                    // handler's fields decide which failure method is called.
                    APIRes.GetLiveChat res =
                            APIUtil.execute(request, handler, APIRes.GetLiveChatMapper.getInstance());
                    // Order matters: a throwable recorded by the handler wins even if a result was
                    // mapped, and a 401 counts as an invalid token only when there is no result.
                    // For example, status 401 with a null result goes to onInvalidTokenError,
                    // while status 500 with a null result goes to the two-argument onError.
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Starts a live session by POST. Unlike the GET methods, it builds the URI from the path alone
     * and hands the leftover map to requestFactory, so extra entries travel with the POST request
     * instead of in the URL.
     */
    public static void postLiveStart(final Map<String, String> params,
                                     final APICallback<APIRes.PostLiveStart> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/live/%s/start",
                                                params.get("group_uid"),
                                                params.get("chat_id"));

                    params.remove("group_uid");
                    params.remove("chat_id");
                    // No map is passed here, so the URL holds only the path.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    // The four-argument form takes the leftover map; if the caller supplied only
                    // the two identifiers, the map is empty by now.
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "POST",
                                                                            builder.build().toString(),
                                                                            params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostLiveStart res =
                            APIUtil.execute(request, handler, APIRes.PostLiveStartMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Stops a live session, following the same POST flow as postLiveStart with the stop suffix. It
     * has the same need for group_uid and chat_id in a map that can be edited.
     */
    public static void postLiveStop(final Map<String, String> params,
                                    final APICallback<APIRes.PostLiveStop> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/live/%s/stop",
                                                params.get("group_uid"),
                                                params.get("chat_id"));
                    params.remove("group_uid");
                    params.remove("chat_id");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "POST",
                                                                            builder.build().toString(),
                                                                            params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostLiveStop res =
                            APIUtil.execute(request, handler, APIRes.PostLiveStopMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Joins a live session by POST to the join path; any entries besides the two identifiers go
     * with the request.
     */
    public static void postLiveJoin(final Map<String, String> params,
                                    final APICallback<APIRes.PostLiveJoin> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/live/%s/join",
                                                params.get("group_uid"),
                                                params.get("chat_id"));
                    params.remove("group_uid");
                    params.remove("chat_id");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "POST",
                                                                            builder.build().toString(),
                                                                            params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostLiveJoin res =
                            APIUtil.execute(request, handler, APIRes.PostLiveJoinMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Reads a token for the session from the ex_token path by GET; as in getLiveChat, leftover
     * entries go to the URI builder.
     */
    public static void getLiveChannelKey(final Map<String, String> params,
                                         final APICallback<APIRes.GetLiveChannelKey> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/live/%s/ex_token",
                                                params.get("group_uid"),
                                                params.get("chat_id"));

                    params.remove("group_uid");
                    params.remove("chat_id");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "GET",
                                                                            builder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetLiveChannelKey res =
                            APIUtil.execute(request, handler, APIRes.GetLiveChannelKeyMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Uses a fixed path with no identifiers, so nothing is removed and the whole map goes to the
     * URI builder. Like getTags, it leaves the caller's map unchanged.
     */
    public static void getLiveSignalingToken(final Map<String, String> params,
                                             final APICallback<APIRes.GetLiveSignalingToken> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(),
                                                                    "/1/live/ex_user_token",
                                                                    params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "GET",
                                                                            builder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetLiveSignalingToken res =
                            APIUtil.execute(request, handler, APIRes.GetLiveSignalingTokenMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Lists a session's comments by GET. It shares its path with postLiveComments, and only the
     * HTTP method tells the two apart.
     */
    public static void getLiveComments(final Map<String, String> params,
                                       final APICallback<APIRes.GetLiveComments> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/live/%s/comments",
                                                params.get("group_uid"),
                                                params.get("chat_id"));
                    params.remove("group_uid");
                    params.remove("chat_id");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "GET",
                                                                            builder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetLiveComments res =
                            APIUtil.execute(request, handler, APIRes.GetLiveCommentsMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Adds a comment using the same path as getLiveComments, sent as POST with the leftover
     * entries in the request.
     */
    public static void postLiveComments(final Map<String, String> params,
                                        final APICallback<APIRes.PostLiveComments> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/live/%s/comments",
                                                params.get("group_uid"),
                                                params.get("chat_id"));
                    params.remove("group_uid");
                    params.remove("chat_id");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "POST",
                                                                            builder.build().toString(),
                                                                            params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostLiveComments res =
                            APIUtil.execute(request, handler, APIRes.PostLiveCommentsMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Removes one comment and needs group_uid, chat_id and comment_id. Example: {group_uid=g1,
     * chat_id=c2, comment_id=m3} gives /1/group/g1/live/c2/comment/m3/remove and leaves an empty
     * map for the request.
     */
    public static void postLiveCommentRemove(final Map<String, String> params,
                                             final APICallback<APIRes.PostLiveCommentRemove> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/live/%s/comment/%s/remove",
                                                params.get("group_uid"),
                                                params.get("chat_id"),
                                                params.get("comment_id"));
                    // All three keys are stripped, so none of them also reaches requestFactory as
                    // a parameter.
                    params.remove("group_uid");
                    params.remove("chat_id");
                    params.remove("comment_id");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "POST",
                                                                            builder.build().toString(),
                                                                            params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostLiveCommentRemove res =
                            APIUtil.execute(request, handler, APIRes.PostLiveCommentRemoveMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Fetches tags from a fixed path and uses the map as given, without removing anything.
     */
    public static void getTags(final Map<String, String> params,
                               final APICallback<APIRes.GetTags> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(),
                                                                    "/1/tags",
                                                                    params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "GET",
                                                                            builder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetTags res = APIUtil.execute(request,
                                                         handler,
                                                         APIRes.GetTagsMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Lists a group's join applications by GET. Only group_uid is taken out of the map, so every
     * other entry goes to the URI builder.
     */
    public static void getJoinApplications(final Map<String, String> params,
                                           final APICallback<APIRes.GetJoinApplications> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/join_applications",
                                                params.get("group_uid"));
                    params.remove("group_uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "GET",
                                                                            builder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetJoinApplications res =
                            APIUtil.execute(request, handler, APIRes.GetJoinApplicationsMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Approves one join application by POST. The map needs group_uid and application_id, not
     * chat_id.
     */
    public static void postJoinApplicationApprove(final Map<String, String> params,
                                                  final APICallback<APIRes.PostJoinApplicationApprove> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/join_application/%s/approve",
                                                params.get("group_uid"),
                                                params.get("application_id"));
                    params.remove("group_uid");
                    params.remove("application_id");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "POST",
                                                                            builder.build().toString(),
                                                                            params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostJoinApplicationApprove res =
                            APIUtil.execute(request, handler, APIRes.PostJoinApplicationApproveMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Rejects a join application; it mirrors postJoinApplicationApprove except for the reject
     * suffix and the result mapper.
     */
    public static void postJoinApplicationReject(final Map<String, String> params,
                                                 final APICallback<APIRes.PostJoinApplicationReject> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/join_application/%s/reject",
                                                params.get("group_uid"),
                                                params.get("application_id"));
                    params.remove("group_uid");
                    params.remove("application_id");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "POST",
                                                                            builder.build().toString(),
                                                                            params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostJoinApplicationReject res =
                            APIUtil.execute(request, handler, APIRes.PostJoinApplicationRejectMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == 401) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Base callback for UI use. Each outcome closes the optional progress dialog, failures show a
     * toast, and an invalid token is announced by broadcast. A subclass that overrides onResponse
     * or an error method must call super, or the dialog stays open. Because every outcome method
     * posts to sHandler, the dialog and toasts are touched on the Handler's thread even though the
     * API methods invoke the callback on a pool worker.
     */
    @Deprecated
    public static abstract class DefaultAPICallback<T> implements APICallback<T> {
        /**
         * Intent action sent by onInvalidTokenError; the response body travels under
         * EXTRAS_INVALID_TOKEN_ERROR_MSG.
         */
        public static final String ACTION_INVALID_TOKEN_ERROR =
                "com.melvodor.libnakamap.net.API.ACTION_INVALID_TOKEN_ERROR";
        public static final String EXTRAS_INVALID_TOKEN_ERROR_MSG =
                "com.melvodor.libnakamap.net.API.EXTRAS_INVALID_TOKEN_ERROR_MSG";

        /**
         * Optional dialog to close when the request ends; it is null after dismissal or when none
         * was set.
         */
        protected DialogInterface mProgress;
        /**
         * May be null, in which case the error paths skip the toast or broadcast but still dismiss
         * the dialog.
         */
        protected final Context mContext;

        public DefaultAPICallback(Context context) {
            mContext = context;
        }

        /**
         * Must be set before the outcome arrives, because the posted Runnable dismisses whatever
         * is held when it runs; a dialog set afterwards stays open.
         */
        public void setProgress(DialogInterface progress) {
            mProgress = progress;
        }

        /**
         * Invoked on the worker thread, so an override must not touch views directly.
         */
        @Override
        public void onRequest() {
            // Do nothing by default.
        }

        /**
         * Success only closes the dialog; subclasses read res themselves.
         */
        @Override
        public void onResponse(T res) {
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }

        /**
         * Picks the toast text by status: 404 gives a fixed local message, other 4xx codes and 503
         * show the server body as given, and anything else shows a generic local message. Worked
         * cases: 403 / 100 is 4, so the body is shown; 500 / 100 is 5, so the generic text is
         * used; 503 shows the body.
         */
        @Override
        public void onError(final int statusCode, final String message) {
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    if (mContext != null) {
                        // Show the specific error message from server
                        // If it cannot, show some common error message
                        String msg;
                        // Checked before the 4xx branch, which would otherwise also match, since
                        // 404 / 100 is 4.
                        if (statusCode == 404) {
                            msg = mContext.getString(
                                    R.string.nakamapapi_serevr_error_404);
                        } else if (statusCode / 100 == 4 || statusCode == 503) {
                            // Integer division makes the test cover 400 through 499, and the
                            // server's body text appears in the toast unchanged.
                            msg = message;
                        } else {
                            msg = mContext.getString(
                                    R.string.nakamapapi_serevr_error);
                        }
                        // Uses the application context here, while onError(Throwable) passes
                        // mContext directly.
                        Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * For failures with a throwable, the cause is not shown and a fixed local message is used
         * instead.
         */
        @Override
        public void onError(Throwable throwable) {
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    if (mContext != null) {
                        Toast.makeText(mContext, R.string.nakamapapi_something_wrong, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * Shows nothing itself; it announces the token problem by broadcast so that code
         * registered for ACTION_INVALID_TOKEN_ERROR can react.
         */
        @Override
        public void onInvalidTokenError(final String responseBody) {
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    if (mContext != null) {
                        Timber.d("responseBody: " + responseBody);
                        // The body is attached as a string extra, so receivers get the server's
                        // text as received.
                        NakamapBroadcastManager.getInstance(mContext).sendBroadcast(
                                new Intent(ACTION_INVALID_TOKEN_ERROR)
                                        .putExtra(EXTRAS_INVALID_TOKEN_ERROR_MSG, responseBody));
                    }
                }
            });
        }

        protected Context getContext() {
            return mContext;
        }

        /**
         * Public so that subclasses can move their own UI work onto the same Handler thread as the
         * built-in handling.
         */
        public void postToHandler(Runnable runnable) {
            sHandler.post(runnable);
        }

        /**
         * Clearing the field afterwards makes a repeated call do nothing, so the same dialog is
         * not dismissed twice.
         */
        public void dismissProgress() {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    }

    /**
     * Outcome contract for the API methods: onRequest runs just before the network call, and then
     * one outcome method follows, all on a pool worker. The two-argument onError gets the status
     * and body when nothing was parsed and the status is not 401. onError(Throwable) gets a
     * handler or IO failure. onInvalidTokenError gets the body of a 401 that produced no parsed
     * result.
     */
    public interface APICallback<T> {
        void onRequest();

        void onResponse(T res);

        void onError(int statusCode, String responseBody);

        void onError(Throwable throwable);
        void onInvalidTokenError(String responseBody);
    }
}
