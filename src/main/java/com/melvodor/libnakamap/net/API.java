package com.melvodor.libnakamap.net;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.melvodor.libnakamap.R;
import com.melvodor.libnakamap.net.APIUtil.ApiHttpRequest;
import com.melvodor.libnakamap.net.APIUtil.JSONArrayResponseHandler;
import com.melvodor.libnakamap.net.APIUtil.JSONObjectResponseHandler;
import com.melvodor.libnakamap.net.endpoint.Endpoint;
import com.melvodor.libnakamap.net.endpoint.EndpointDef;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class API {

    /**
     * The class holds only static members and is not instantiated.
     */
    private API() {}

    /**
     * Each request reads the endpoint when its task runs, not when the API method is called.
     */
    private static Endpoint sEndpoint = new EndpointDef.Product();
    public static Endpoint getEndpoint() { return sEndpoint; }
    public static void setEndpoint(Endpoint endpoint) { sEndpoint = endpoint; }

    /**
     * A cached pool may give each call its own thread. Requests therefore run concurrently, and
     * their callbacks arrive in no fixed order, even for calls made one after another. If this
     * pool is shut down through getExecutorService, every later API call throws
     * RejectedExecutionException from execute.
     */
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();
    public static ExecutorService getExecutorService() { return sExecutorService; }

    private static final Handler sHandler = new Handler();

    /**
     * HTTP 401 Unauthorized. It is consulted only after the mapper has returned null.
     */
    public static final int STATUS_CODE_INVALID_TOKEN_ERROR = 401;
    /**
     * Callbacks run on the pool thread that executed the request, not on the main thread, so UI
     * work inside them needs its own hand-off. onRequest fires once the request has been built,
     * just before it is sent. One of the remaining methods normally follows it. If building the
     * request throws IOException, onError(Throwable) arrives without a preceding onRequest.
     */
    public interface APICallback<T> {
        public void onRequest();
        public void onResponse(T response);
        /**
         * Receives the status code and raw body for any non-401 response that the mapper could not
         * turn into a result.
         */
        public void onError(final int statusCode, String body);
        /**
         * Receives either a throwable recorded by the response handler, or an IOException raised
         * while building or executing the request.
         */
        public void onError(Throwable t);
        /**
         * Called only for status 401 when no result was mapped. A 401 whose body still maps goes
         * to onResponse instead.
         */
        public void onInvalidTokenError(String body);
    }

    /**
     * Sends POST /1/signup with every param in the body. The method returns at once, and the
     * outcome arrives only through apiCallback.
     */
    public static void postSignup(final Map<String, String> params, final APICallback<APIRes.PostSignup> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For POST calls the URI carries no params. They are handed to requestFactory
                    // as the body.
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/signup");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    // onRequest is reached only after the request was built without an exception.
                    apiCallback.onRequest();
                    final APIRes.PostSignup res = APIUtil.execute(req, handler, APIRes.PostSignupMapper.getInstance());
                    // The order of checks decides the callback. A throwable recorded by the
                    // handler wins over any result or status. After that, a null result is split
                    // into 401 and all other statuses. Only a non-null result reaches onResponse,
                    // whatever the status code was.
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends POST /2/signup/start with every param in the body. The dispatch is the same as in
     * postSignup.
     */
    public static void postSignupStart(final Map<String, String> params, final APICallback<APIRes.PostSignupStart> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/signup/start");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.PostSignupStart res = APIUtil.execute(req, handler, APIRes.PostSignupStartMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends POST /1/signup/token with every param in the body. The dispatch is the same as in
     * postSignup.
     */
    public static void postSignupToken(final Map<String, String> params, final APICallback<APIRes.PostSignupToken> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/signup/token");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.PostSignupToken res = APIUtil.execute(req, handler, APIRes.PostSignupTokenMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends POST /1/signin with every param in the body. The dispatch is the same as in
     * postSignup.
     */
    public static void postSignin(final Map<String, String> params, final APICallback<APIRes.PostSignin> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/signin");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.PostSignin res = APIUtil.execute(req, handler, APIRes.PostSigninMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends GET /3/groups with the params in the query. The response is parsed as a JSON array,
     * unlike the object responses of most calls here.
     */
    public static void getGroupsV3(final Map<String, String> params, final APICallback<APIRes.GetGroups> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For GET calls the params go to the URI builder, and requestFactory receives
                    // no body params.
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/3/groups", params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONArrayResponseHandler handler = new APIUtil.JSONArrayResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.GetGroups res = APIUtil.execute(req, handler, APIRes.GetGroupsMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends POST /1/groups/1on1s with the params in the body. The caller's map is left unchanged.
     */
    public static void postGroups1on1s(final Map<String, String> params, final APICallback<APIRes.PostGroups1on1s> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/groups/1on1s");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.PostGroups1on1s res = APIUtil.execute(req, handler, APIRes.PostGroups1on1sMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends POST /2/group/{uid}/join. "uid" goes into the path and the remaining entries into the
     * body.
     */
    public static void postGroupJoinWithGroupUidV2(final Map<String, String> params, final APICallback<APIRes.PostGroupJoinWithGroupUid> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The "uid" entry becomes a path segment, so uid "g42" gives
                    // "/2/group/g42/join". If "uid" is absent, String.format writes the text
                    // "null" into the path.
                    final String path = String.format("/2/group/%s/join",
                            params.get("uid"));
                    // Removing "uid" keeps it out of the body, but it also changes the caller's
                    // map. The removal happens on the worker thread, some time after this method
                    // has returned. So the map must be mutable and must not be touched by the
                    // caller afterwards. An UnsupportedOperationException from remove is not
                    // caught below.
                    params.remove("uid");
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.PostGroupJoinWithGroupUid res = APIUtil.execute(req, handler, APIRes.PostGroupJoinWithGroupUidMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends GET /2/startup with every param in the query. The caller's map is left unchanged.
     */
    public static void getStartup(final Map<String, String> params, final APICallback<APIRes.GetStartup> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/startup", params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.GetStartup res = APIUtil.execute(req, handler, APIRes.GetStartupMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends GET /1/group/{uid}. "uid" goes into the path and the remaining entries into the query.
     * Like the join call, it removes "uid" from the caller's map.
     */
    public static void getGroup(final Map<String, String> params, final APICallback<APIRes.GetGroup> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/1/group/%s",
                            params.get("uid"));
                    params.remove("uid");
                    // By this point "uid" has already been removed, so it does not also appear in
                    // the query.
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.GetGroup res = APIUtil.execute(req, handler, APIRes.GetGroupMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Works like getGroup but under /2/, with its own response type and mapper.
     */
    public static void getGroupV2(final Map<String, String> params, final APICallback<APIRes.GetGroupV2> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/2/group/%s",
                            params.get("uid"));
                    params.remove("uid");
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.GetGroupV2 res = APIUtil.execute(req, handler, APIRes.GetGroupV2Mapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends POST /1/group/{uid}/user_game/display_button. It shares its response type and mapper
     * with postGroupDisplayGameLinkHide and differs from it only in the path.
     */
    public static void postGroupDisplayGameLinkDisplay(final Map<String, String> params, final APICallback<APIRes.PostGroupDisplayGameLink> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/1/group/%s/user_game/display_button",
                            params.get("uid"));
                    params.remove("uid");
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.PostGroupDisplayGameLink res = APIUtil.execute(req, handler, APIRes.PostGroupDisplayGameLinkMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends POST /1/group/{uid}/user_game/hide_button. It is the counterpart of
     * postGroupDisplayGameLinkDisplay, with the same handling of "uid".
     */
    public static void postGroupDisplayGameLinkHide(final Map<String, String> params, final APICallback<APIRes.PostGroupDisplayGameLink> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/1/group/%s/user_game/hide_button",
                            params.get("uid"));
                    params.remove("uid");
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.PostGroupDisplayGameLink res = APIUtil.execute(req, handler, APIRes.PostGroupDisplayGameLinkMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends POST /1/group/{uid}/chats, either as a plain form or with an image file, depending on
     * the params. It removes "uid" from the caller's map, and for an upload it removes "image" as
     * well.
     */
    public static void postGroupChat(final Map<String, String> params, final APICallback<APIRes.PostGroupChat> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/1/group/%s/chats",
                            params.get("uid"));
                    params.remove("uid");
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    // Assigned exactly once in one of the two branches below, so it stays final.
                    final APIUtil.ApiHttpRequest req;
                    final String imagePath = params.get("image");
                    // When "image" is absent, or "image_type" is "stamp", every entry is posted as
                    // a plain field, including any "image" value. Otherwise "image" is read as a
                    // local file path and uploaded as a file part that is also named "image".
                    if (imagePath == null || "stamp".equals(params.get("image_type"))) {
                        req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    } else {
                        final File file = new File(imagePath);
                        // The path entry is removed so it is not sent again as a text field beside
                        // the file part. This also changes the caller's map. Whether the file
                        // exists is not checked here.
                        params.remove("image");
                        req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params, "image", file);
                    }
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.PostGroupChat res = APIUtil.execute(req, handler, APIRes.PostGroupChatMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Takes the group id from "group_uid", not "uid". That key is removed from the caller's map
     * before the POST to /1/group/{group_uid}/chats/edit, and the rest goes in the body.
     */
    public static void postGroupChatEdit(final Map<String, String> params, final APICallback<APIRes.Success> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/1/group/%s/chats/edit",
                            params.get("group_uid"));
                    params.remove("group_uid");
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.Success res = APIUtil.execute(req, handler, APIRes.SuccessMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * This is the GET form of the same "group_uid" convention. The remaining entries become the
     * query, and the result maps to a plain Success.
     */
    public static void getGroupChatEditable(final Map<String, String> params, final APICallback<APIRes.Success> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/1/group/%s/chats/editable",
                            params.get("group_uid"));
                    params.remove("group_uid");
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.Success res = APIUtil.execute(req, handler, APIRes.SuccessMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends GET /2/group/{uid}/chats. "uid" goes into the path and the rest into the query, and
     * the response is parsed as a JSON array.
     */
    public static void getGroupChatV2(final Map<String, String> params, final APICallback<APIRes.GetGroupChatV2> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/2/group/%s/chats",
                            params.get("uid"));
                    params.remove("uid");
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONArrayResponseHandler handler = new APIUtil.JSONArrayResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.GetGroupChatV2 res = APIUtil.execute(req, handler, APIRes.GetGroupChatV2Mapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * GET /1/group/{uid}/chats/replies, with the remaining params as query parameters. params is
     * read and changed later on the executor thread, so the caller must not touch the map after this
     * call.
     */
    public static void getGroupChatReplies(final Map<String, String> params,
            final APICallback<APIRes.GetGroupChatReplies> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    String path = String.format("/1/group/%s/chats/replies", params.get("uid"));
                    // Removed after the path is formatted so uid is not also sent as a query parameter. This
                    // changes the caller's map. Reusing it for a second call gives a path like
                    // "/1/group/null/chats/replies", because get then returns null.
                    params.remove("uid");
                    // GET calls put params in the URI. The POST calls below build the URI from the path
                    // alone and pass params to requestFactory instead.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path, params);

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "GET", builder.build()
                            .toString());

                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    // Comes after the request and handler are built, so a failure while building skips it.
                    callback.onRequest();

                    // execute
                    APIRes.GetGroupChatReplies object = APIUtil.execute(request,
                            handler, APIRes.GetGroupChatRepliesMapper.getInstance());

                    // The order of checks matters. A recorded throwable wins over any status, and the status
                    // is only examined when no object was mapped. Each run ends in exactly one of
                    // onResponse, onError or onInvalidTokenError, unless an unchecked exception escapes.
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        // 401 is routed to its own callback so callers can treat a rejected token apart from
                        // other HTTP failures.
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    // Logs the exception locally and also reports it through the callback.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * GET /1/group/{uid}/members. It handles uid and orders callbacks the same way as
     * getGroupChatReplies.
     */
    public static void getGroupMembers(final Map<String, String> params,
            final APICallback<APIRes.GetGroupMembers> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    String path = String.format("/1/group/%s/members", params.get("uid"));
                    // Keeps uid out of the query string. The caller's map loses this entry.
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path, params);

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "GET", builder.build()
                            .toString());

                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.GetGroupMembers object = APIUtil.execute(request, handler,
                            APIRes.GetGroupMembersMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * POST /1/group/{uid}/members. The params left after removing uid form the request body, not the
     * query string.
     */
    public static void postGroupMembers(final Map<String, String> params,
            final APICallback<APIRes.PostGroupMembers> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    String path = String.format("/1/group/%s/members", params.get("uid"));
                    // Must follow the format call above. Removing first would put "null" in the path.
                    params.remove("uid");
                    // No params are passed here, because for POST they go to requestFactory as the body.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path);

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build()
                            .toString(), params);
                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.PostGroupMembers object = APIUtil.execute(request,
                            handler, APIRes.PostGroupMembersMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * POST /1/group/{uid}/chats/remove, with the params left after removing uid as the body.
     */
    public static void postGroupChatRemove(final Map<String, String> params,
            final APICallback<APIRes.PostGroupChatRemove> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    String path = String.format("/1/group/%s/chats/remove", params.get("uid"));
                    // The caller's map loses uid, so it cannot be reused for another group call.
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path);

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build()
                            .toString(), params);
                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.PostGroupChatRemove object = APIUtil.execute(request,
                            handler, APIRes.PostGroupChatRemoveMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * POST /1/group/{uid}/part, with the params left after removing uid as the body.
     */
    public static void postGroupPart(final Map<String, String> params,
            final APICallback<APIRes.PostGroupPart> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    String path = String.format("/1/group/%s/part", params.get("uid"));
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path);

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build()
                            .toString(), params);
                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.PostGroupPart object = APIUtil.execute(request, handler,
                            APIRes.PostGroupPartMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * POST /1/group/{uid}/kick, with the params left after removing uid as the body.
     */
    public static void postGroupKick(final Map<String, String> params,
            final APICallback<APIRes.PostGroupKick> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    String path = String.format("/1/group/%s/kick", params.get("uid"));
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path);

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build()
                            .toString(), params);
                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.PostGroupKick object = APIUtil.execute(request, handler,
                            APIRes.PostGroupKickMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * POST /1/group/{uid}/push, with the params left after removing uid as the body.
     */
    public static void postGroupPush(final Map<String, String> params,
            final APICallback<APIRes.PostGroupPush> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    String path = String.format("/1/group/%s/push", params.get("uid"));
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path);

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build()
                            .toString(), params);
                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.PostGroupPush object = APIUtil.execute(request, handler,
                            APIRes.PostGroupPushMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * POST /1/group/{uid}/remove, with the params left after removing uid as the body.
     */
    public static void postGroupRemove(final Map<String, String> params,
            final APICallback<APIRes.PostGroupRemove> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    String path = String.format("/1/group/%s/remove", params.get("uid"));
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path);

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build()
                            .toString(), params);
                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.PostGroupRemove object = APIUtil.execute(request, handler,
                            APIRes.PostGroupRemoveMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * POST /1/group/{uid}. The path has no suffix, and the params left after removing uid form the
     * body.
     */
    public static void postGroup(final Map<String, String> params,
            final APICallback<APIRes.PostGroup> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    String path = String.format("/1/group/%s", params.get("uid"));
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path);

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build()
                            .toString(), params);
                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.PostGroup object = APIUtil.execute(request, handler,
                            APIRes.PostGroupMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * POST /1/group/{uid}/icon. If params holds "icon", its value is treated as a local file path
     * and uploaded as a file part named "icon". Otherwise a plain POST with the remaining fields is
     * sent.
     */
    public static void postGroupIcon(final Map<String, String> params,
            final APICallback<APIRes.PostGroupIcon> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    String path = String.format("/1/group/%s/icon", params.get("uid"));
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path);

                    // request
                    ApiHttpRequest request;
                    // The entry is read here and removed only after a File is created for it.
                    String filename = params.get("icon");
                    if (filename != null) {
                        File file = new File(filename);
                        // Removed so the path string is not also sent as an ordinary field beside the file
                        // part.
                        params.remove("icon");

                        request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build().toString(), params,
                                        "icon", file);
                    } else {
                        // With no icon entry, the request carries only the remaining fields.
                        request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build().toString(), params);
                    }

                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.PostGroupIcon object = APIUtil.execute(request, handler,
                            APIRes.PostGroupIconMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * POST /1/group/{uid}/wallpaper. A "wallpaper" entry is treated as a local file path and sent as
     * a file part of that name. Otherwise a plain POST is sent.
     */
    public static void postGroupWallpaper(final Map<String, String> params,
            final APICallback<APIRes.PostGroupWallpaper> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    String path = String.format("/1/group/%s/wallpaper", params.get("uid"));
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path);

                    // request
                    ApiHttpRequest request;
                    String filename = params.get("wallpaper");
                    if (filename != null) {
                            File file = new File(filename);
                            // Removed so the path string is not sent as an ordinary field as well as the file.
                            params.remove("wallpaper");

                            request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build().toString(), params,
                                            "wallpaper", file);
                    } else {
                            request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build().toString(), params);
                    }

                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.PostGroupWallpaper object = APIUtil.execute(request,
                            handler, APIRes.PostGroupWallpaperMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * POST /1/group/{uid}/wallpaper/remove, with the params left after removing uid as the body.
     */
    public static void postGroupWallpaperRemove(final Map<String, String> params,
            final APICallback<APIRes.PostGroupWallpaperRemove> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    String path = String.format("/1/group/%s/wallpaper/remove", params.get("uid"));
                    params.remove("uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path);

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build()
                            .toString(), params);
                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.PostGroupWallpaperRemove object = APIUtil
                            .execute(request, handler, APIRes.PostGroupWallpaperRemoveMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * POST /1/me/contacts. There is no uid step, so the caller's map is sent as the body and left
     * unchanged.
     */
    public static void postMeContacts(final Map<String, String> params,
            final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), "/1/me/contacts");

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build()
                            .toString(), params);
                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.Success object = APIUtil.execute(request, handler,
                            APIRes.SuccessMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * GET on "/3/me/contacts", while the other calls here use "/1/" paths. GetMeContactsMapper must
     * match the response of that path. params becomes the query string unchanged.
     */
    public static void getMeContacts(final Map<String, String> params,
            final APICallback<APIRes.GetMeContacts> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), "/3/me/contacts",
                            params);

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "GET", builder.build()
                            .toString());

                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.GetMeContacts object = APIUtil.execute(request, handler,
                            APIRes.GetMeContactsMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * GET /1/me/contacts/recommended. Unlike every other call here, it uses
     * JSONArrayResponseHandler, so GetMeContactsRecommendedMapper receives that handler's output.
     * Changing the handler or the mapper alone would break mapping.
     */
    public static void getMeContactsRecommended(final Map<String, String> params,
            final APICallback<APIRes.GetMeContactsRecommended> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(),
                                    "/1/me/contacts/recommended", params);

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "GET", builder
                            .build().toString());

                    // handler
                    JSONArrayResponseHandler handler = new JSONArrayResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.GetMeContactsRecommended object = APIUtil.execute(request,
                                    handler, APIRes.GetMeContactsRecommendedMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * POST /1/me/contacts/remove. params is sent unchanged as the body. The result is mapped with
     * the same SuccessMapper as postMeContacts.
     */
    public static void postMeContactsRemove(final Map<String, String> params,
            final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // uri
                    Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(),
                            "/1/me/contacts/remove");

                    // request
                    ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build()
                            .toString(), params);
                    // handler
                    JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

                    callback.onRequest();

                    // execute
                    APIRes.Success object = APIUtil.execute(request, handler,
                            APIRes.SuccessMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (object == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(object);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * Builds a GET for followers and reports through the callback on a worker thread. The methods
     * below follow this same sequence; only the path, HTTP method, result type and mapper differ.
     */
    public static void getMeFollowers(
            final Map<String, String> params,
            final APICallback<APIRes.GetMeFollowers> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    // For GET requests the params become the query string of the URI. POST methods
                    // instead pass them to requestFactory as the body and build the URI from the
                    // path alone.
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/me/followers", params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    // This fires on the worker thread after the request object is built and right
                    // before the network call. Any UI work done here has to be posted back to the
                    // main thread by the callback.
                    callback.onRequest();
                    // A null result is treated below as "no usable body", and the handler's status
                    // code and body then decide which error callback runs.
                    final APIRes.GetMeFollowers response = APIUtil.execute(req, handler, APIRes.GetMeFollowersMapper.getInstance());
                    // The handler's throwable is checked first and wins even when a response
                    // object was mapped. Each path below ends in exactly one of onError,
                    // onInvalidTokenError or onResponse.
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        // Only a 401 whose body did not map to a response counts as an invalid
                        // token. A 401 that still maps to a non-null response goes to onResponse.
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            // Every non-401 status with no mapped response lands here, together
                            // with the raw body, for the caller to inspect.
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }
                } catch (IOException e) {
                    // Only IOException is routed to the callback. It reaches onError(Throwable)
                    // after the trace is printed.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Profile update. The params are sent as the POST body, and the URI carries only the path.
     */
    public static void postMeProfile(
            final Map<String, String> params,
            final APICallback<APIRes.PostMeProfile> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/profile");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.PostMeProfile response = APIUtil.execute(req, handler, APIRes.PostMeProfileMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
                    final APIRes.PostMeBlockingUsers response = APIUtil.execute(req, handler, APIRes.PostMeBlockingUsersMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Removal uses its own POST path rather than an HTTP DELETE. The params identify which block
     * to undo.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Version 1 of the blocking-users list. The paging variant below hits the version 2 path for
     * the same resource and maps to a different result type.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Version 2 path of the same list as getMeBlockingUsers. Paging values in params travel as
     * query parameters like any other GET.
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
                    final APIRes.GetMeBlockingUsersWithPaging response = APIUtil.execute(req, handler, APIRes.GetMeBlockingUsersWithPagingMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Uploads a profile icon. The "icon" entry, when present, is a local file path, and its file
     * is attached as a part named "icon"; the remaining params go as ordinary fields.
     */
    public static void postMeIcon(
            final Map<String, String> params,
            final APICallback<APIRes.PostMeIcon> callback) {
        sExecutorService.execute(new Runnable(){
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/icon");
                    // This read and the removal below happen on the worker thread against the
                    // caller's own map. If the caller changes the map after calling, it races with
                    // this code.
                    final String iconParam = params.get("icon");
                    final APIUtil.ApiHttpRequest req;
                    if (iconParam != null) {
                        // The File is created from the path without checking that it exists. Any
                        // failure to read it shows up later, in the request or execute step.
                        final  File file = new File(iconParam);
                        // The entry is removed so the path string is not also sent as a text field
                        // next to the file part. The caller's map loses "icon" as a side effect,
                        // so passing the same map again sends no file.
                        params.remove("icon");
                        req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params, "icon", file);
                    } else {
                        // Without an "icon" entry this is a plain field-only POST to the same
                        // path.
                        req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    }
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.PostMeIcon response = APIUtil.execute(req, handler, APIRes.PostMeIconMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Same pattern as postMeIcon, with the key and part name "cover". The caller's map loses
     * "cover" when the entry is present.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Confirm and complete are separate POST calls to separate paths. Each reports through its own
     * callback, so callers chain them themselves.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Version 2 settings read. The params become the query string.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Unlike its neighbours, this maps the result with the shared Success type rather than a
     * dedicated one.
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
                    final APIRes.Success response = APIUtil.execute(req, handler, APIRes.SuccessMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (response == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs the notification settings, with params sent as query parameters. This is the only call
     * here whose body is read as a JSON array.
     */
    public static void getMeSettingsNotifications(final Map<String, String> params, final APICallback<APIRes.GetMeSettingsNotifications> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/3/me/settings/notifications", params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    // Array handler to match the GetMeSettingsNotifications mapper. All other
                    // calls in this class use the object handler.
                    APIUtil.JSONArrayResponseHandler responseHandler = new APIUtil.JSONArrayResponseHandler();

                    // Reached only after the URL and request were built without an IOException.
                    // The caller sees onRequest first and then exactly one of the other callbacks.
                    callback.onRequest();

                    APIRes.GetMeSettingsNotifications response = APIUtil.execute(request, responseHandler, APIRes.GetMeSettingsNotificationsMapper.getInstance());

                    // The order of these checks matters. A throwable recorded by the handler is
                    // reported even if a result was also mapped. A missing result is then split by
                    // status, and only then is the result delivered.
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        // 401 is routed to its own callback so callers can handle a token error
                        // apart from other failed statuses.
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }

                } catch (IOException e) {
                    // The trace is printed, and the same exception is still passed to the
                    // callback.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs the notification settings. For POST, params travel as the request body, so the URL is
     * built without a query string.
     */
    public static void postMeSettingsNotifications(final Map<String, String> params, final APICallback<APIRes.Success> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // No params here, because requestFactory receives them below as the POST body.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/3/me/settings/notifications");

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.Success response = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs the publish_contacts setting with params as the body. Errors are dispatched the same
     * way as in the other calls.
     */
    public static void postMeSettingsPublishContacts(final Map<String, String> params, final APICallback<APIRes.Success> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/settings/publish_contacts");

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.Success response = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs the bind_group_game setting with params as the body.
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

                    APIRes.Success response = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs to /1/separate with params as the body. The result is mapped to PostSeparate.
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

                    APIRes.PostSeparate response = APIUtil.execute(request, responseHandler, APIRes.PostSeparateMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs one user. params must contain "uid" and must be a mutable map. The key is removed from
     * the caller's own map on the worker thread, possibly after this method has returned, so the
     * same map no longer holds "uid" afterwards.
     */
    public static void getUser(final Map<String, String> params, final APICallback<APIRes.GetUser> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing "uid" yields null, which String.format writes as the text "null",
                    // giving "/1/user/null".
                    String path = String.format("/1/user/%s", params.get("uid"));
                    // Removed only after the path is built, so the id appears once in the path and
                    // is not also passed on as a query parameter.
                    params.remove("uid");

                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetUser response = APIUtil.execute(request, responseHandler, APIRes.GetUserMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Version 2 of the user lookup, with the same "uid" rules as getUser. This path keeps a
     * trailing slash, e.g. uid "42" gives "/2/user/42/".
     */
    public static void getUserV2(final Map<String, String> params, final APICallback<APIRes.GetUserV2> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The trailing slash is part of the path that is sent.
                    String path = String.format("/2/user/%s/", params.get("uid"));
                    params.remove("uid");

                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetUserV2 response = APIUtil.execute(request, responseHandler, APIRes.GetUserV2Mapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs a user's contacts. "uid" is moved from params into the path, e.g. "42" gives
     * "/2/user/42/contacts". The remaining params become the query.
     */
    public static void getUserContacts(final Map<String, String> params, final APICallback<APIRes.GetUserContacts> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/2/user/%s/contacts", params.get("uid"));
                    params.remove("uid");

                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetUserContacts response = APIUtil.execute(request, responseHandler, APIRes.GetUserContactsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs a user's followers. "uid" is moved from params into the path, e.g. "42" gives
     * "/2/user/42/followers". The remaining params become the query.
     */
    public static void getUserFollowers(final Map<String, String> params, final APICallback<APIRes.GetUserFollowers> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/2/user/%s/followers", params.get("uid"));
                    params.remove("uid");

                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetUserFollowers response = APIUtil.execute(request, responseHandler, APIRes.GetUserFollowersMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs user search results. Every entry in params becomes a query parameter, since this path
     * has no id segment.
     */
    public static void getUsersSearch(final Map<String, String> params, final APICallback<APIRes.GetUsersSearch> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/users/search", params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetUsersSearch response = APIUtil.execute(request, responseHandler, APIRes.GetUsersSearchMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs invitation recipients. "uid" goes into the path and is removed from params, and
     * everything left in params is sent as the body.
     */
    public static void postInvitationsRecipients(final Map<String, String> params, final APICallback<APIRes.PostInvitationsRecipients> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing "uid" produces "/1/invitation/null/recipients".
                    String path = String.format("/1/invitation/%s/recipients", params.get("uid"));
                    params.remove("uid");

                    // Built without params because the remaining entries go into the POST body
                    // below.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.PostInvitationsRecipients response = APIUtil.execute(request, responseHandler, APIRes.PostInvitationsRecipientsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs the stamp list, with params as query parameters.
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

                    APIRes.GetStamps response = APIUtil.execute(request, responseHandler, APIRes.GetStampsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs the store listing, with params as query parameters.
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

                    APIRes.GetStore response = APIUtil.execute(request, responseHandler, APIRes.GetStoreMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs one stamp's store detail. This call reads "id", not "uid", e.g. id "7" gives
     * "/2/store/stamp/7". The key is removed from the caller's map.
     */
    public static void getStoreStampDetail(final Map<String, String> params, final APICallback<APIRes.GetStoreStampDetail> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/2/store/stamp/%s", params.get("id"));
                    // Removed so the id is sent only in the path, not repeated in the query.
                    params.remove("id");

                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetStoreStampDetail response = APIUtil.execute(request, responseHandler, APIRes.GetStoreStampDetailMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs a stamp unlock with params as the body. The URL has no id segment.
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

                    APIRes.PostStoreStampUnlock response = APIUtil.execute(request, responseHandler, APIRes.PostStoreStampUnlockMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs a store restore with params as the body.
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

                    APIRes.PostStoreRestore response = APIUtil.execute(request, responseHandler, APIRes.PostStoreRestoreMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs one app. "uid" is moved from params into the path, e.g. "5" gives "/1/app/5". The
     * remaining params become the query, and the caller's map loses "uid".
     */
    public static void getApp(final Map<String, String> params, final APICallback<APIRes.GetApp> callback) {

        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/app/%s", params.get("uid"));
                    params.remove("uid");

                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);

                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetApp response = APIUtil.execute(request, responseHandler, APIRes.GetAppMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET with queryParams appended to the URL. The response body is parsed as a JSON object.
     */
    public static void getAccusationCategories(final Map<String, String> queryParams, final APICallback<APIRes.GetAccusationCategories> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/accusation_categories", queryParams);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    // Fires before execute, so a client showing progress from onRequest sees it
                    // even if the request fails at once.
                    callback.onRequest();
                    APIRes.GetAccusationCategories res = APIUtil.execute(request, responseHandler, APIRes.GetAccusationCategoriesMapper.getInstance());

                    // The order of checks matters. A recorded throwable wins even if a result was
                    // mapped. A null result falls back to the status code, and 401 is split out so
                    // token expiry can be handled apart from other failures. Reordering these
                    // checks would send errors to onResponse or hide 401s.
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    // Logged to stderr as well as reported, because the callback may drop it.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POST. params is sent as the request body, and nothing is taken out of it for the path.
     */
    public static void postAccusations(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/accusations");
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.Success res = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * The only method here that uses JSONArrayResponseHandler. The endpoint's body must be a
     * top-level JSON array, and an object body is not expected by this handler.
     */
    public static void getPublicGroups(final Map<String, String> queryParams, final APICallback<APIRes.GetPublicGroups> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/public_groups", queryParams);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    // Array handler to match the list-shaped body of this endpoint. Swapping it
                    // for the object handler would change how the body is parsed.
                    APIUtil.JSONArrayResponseHandler responseHandler = new APIUtil.JSONArrayResponseHandler();
                    callback.onRequest();
                    APIRes.GetPublicGroups res = APIUtil.execute(request, responseHandler, APIRes.GetPublicGroupsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * GET on the v2 tree path. Mapped by GetPublicGroupsTreeMapper into a tree-shaped result type.
     */
    public static void getPublicGroupsTreeV2(final Map<String, String> queryParams, final APICallback<APIRes.GetPublicGroupsTree> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/public_groups/tree", queryParams);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetPublicGroupsTree res = APIUtil.execute(request, responseHandler, APIRes.GetPublicGroupsTreeMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * GET search. Any search terms are expected in queryParams and go straight onto the query
     * string.
     */
    public static void getPublicGroupsSearch(final Map<String, String> queryParams, final APICallback<APIRes.GetPublicGroupsSearch> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/public_groups/search", queryParams);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetPublicGroupsSearch res = APIUtil.execute(request, responseHandler, APIRes.GetPublicGroupsSearchMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POST to a per-group path. The caller's map must contain "uid" and must be mutable. It is
     * changed on the pool thread, so the caller must not read or reuse it until a callback fires.
     */
    public static void postGroupVisibility(final Map<String, String> params, final APICallback<APIRes.PostGroupVisibility> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String pathBase = "/1/group/%s/visibility";
                    // uid is read before removal because it becomes a path segment. A missing key
                    // formats as the literal text "null", e.g. "/1/group/null/visibility".
                    String uid = params.get("uid");
                    String path = String.format(pathBase, uid);
                    // Taken out of params so the uid appears only in the path and is not also sent
                    // as a body field. This removal is visible in the caller's map afterwards.
                    params.remove("uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostGroupVisibility res = APIUtil.execute(request, responseHandler, APIRes.PostGroupVisibilityMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * GET with the user uid in the path. "uid" is removed from queryParams before the rest become
     * the query string. The caller's map is mutated on the pool thread.
     */
    public static void getUserVisibleGroups(final Map<String, String> queryParams, final APICallback<APIRes.GetUserVisibleGroups> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String pathBase = "/1/user/%s/visible_groups";
                    String uid = queryParams.get("uid");
                    String path = String.format(pathBase, uid);
                    // Must come before uriBuilderFactory, which reads queryParams. Otherwise uid
                    // would also appear as "?uid=..." on the URL.
                    queryParams.remove("uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path, queryParams);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetUserVisibleGroups res = APIUtil.execute(request, responseHandler, APIRes.GetUserVisibleGroupsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * GET for the current user, so there is no uid segment and queryParams is passed through
     * untouched.
     */
    public static void getMeProfileVisibleGroups(final Map<String, String> queryParams, final APICallback<APIRes.GetMeProfileVisibleGroups> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/profile/visible_groups", queryParams);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetMeProfileVisibleGroups res = APIUtil.execute(request, responseHandler, APIRes.GetMeProfileVisibleGroupsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Same uid-in-path rule as postGroupVisibility. "uid" is required, is removed from the
     * caller's map, and the remaining entries form the POST body.
     */
    public static void postGroupTransfer(final Map<String, String> params, final APICallback<APIRes.PostGroupTransfer> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String pathBase = "/1/group/%s/transfer";
                    String uid = params.get("uid");
                    String path = String.format(pathBase, uid);
                    params.remove("uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostGroupTransfer res = APIUtil.execute(request, responseHandler, APIRes.PostGroupTransferMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Same uid-in-path rule. After "uid" is removed, the remaining params are the tag fields
     * posted for that group.
     */
    public static void postGroupTags(final Map<String, String> params, final APICallback<APIRes.PostGroupTags> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String pathBase = "/1/group/%s/tags";
                    String uid = params.get("uid");
                    String path = String.format(pathBase, uid);
                    params.remove("uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostGroupTags res = APIUtil.execute(request, responseHandler, APIRes.PostGroupTagsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Same uid-in-path rule. "uid" is removed before the POST body is built from params.
     */
    public static void postGroupApproval(final Map<String, String> params, final APICallback<APIRes.PostGroupApproval> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String pathBase = "/1/group/%s/approval";
                    String uid = params.get("uid");
                    String path = String.format(pathBase, uid);
                    params.remove("uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostGroupApproval res = APIUtil.execute(request, responseHandler, APIRes.PostGroupApprovalMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Same uid-in-path rule. "uid" names the group being applied to and is removed from the body.
     */
    public static void postGroupJoinApply(final Map<String, String> params, final APICallback<APIRes.PostGroupJoinApply> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String pathBase = "/1/group/%s/join_apply";
                    String uid = params.get("uid");
                    String path = String.format(pathBase, uid);
                    params.remove("uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostGroupJoinApply res = APIUtil.execute(request, responseHandler, APIRes.PostGroupJoinApplyMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Same uid-in-path rule, and the response is mapped to the shared Success type like
     * postAccusations. "uid" is removed from the caller's map.
     */
    public static void postGroupJoinApplicationsRemove(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String pathBase = "/1/group/%s/join_applications/remove";
                    String uid = params.get("uid");
                    String path = String.format(pathBase, uid);
                    params.remove("uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.Success res = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Plain POST with no path parameters. params is sent as the body unchanged.
     */
    public static void postNotifyContacts(final Map<String, String> params, final APICallback<APIRes.PostNotifyContacts> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/notify_contacts");
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostNotifyContacts res = APIUtil.execute(request, responseHandler, APIRes.PostNotifyContactsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POST on the v2 bind path. params is sent unchanged, with no path parameters.
     */
    public static void postBindFinish(final Map<String, String> params, final APICallback<APIRes.PostBindFinish> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/bind/finish");
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostBindFinish res = APIUtil.execute(request, responseHandler, APIRes.PostBindFinishMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POST that may upload a file. If params has "asset", that value is a local file path and is
     * sent as a file part named "asset". Otherwise every entry, including any "mime_type", is
     * posted as an ordinary field.
     */
    public static void postAssets(final Map<String, String> params, final APICallback<APIRes.PostAssets> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/assets");
                    APIUtil.ApiHttpRequest request;
                    String assetName = "asset";
                    // Here "asset" is both the lookup key and the multipart field name passed to
                    // requestFactory, so renaming one means renaming the other.
                    String path = params.get(assetName);
                    // with a local file path, the asset is sent as a file part
                    if (path != null) {
                        File file = new File(path);
                        // Removed so the local path is not also sent as a text field next to the
                        // file part.
                        params.remove(assetName);
                        // mime_type is read and removed only in the file branch, where it
                        // describes the file part. A null value is passed on as-is when the key is
                        // absent.
                        String mimeType = params.get("mime_type");
                        params.remove("mime_type");
                        request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params, assetName, file, mimeType);
                    } else {
                        // Without a file path, any "mime_type" entry stays in params and is posted
                        // as a normal field.
                        request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    }

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostAssets res = APIUtil.execute(request, responseHandler, APIRes.PostAssetsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Fetches /3/info/notifications with a GET, sending params as the query. It returns at once,
     * and the outcome arrives through callback from a pool thread. Every method in this class
     * follows the same sequence: build the URI, build the request, call onRequest, execute, then
     * report one of onError, onInvalidTokenError or onResponse.
     */
    public static void getNotificationsV3(final Map<String,String> params, final APICallback<APIRes.GetNotificationsV3> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    // For GET the params become query parameters. The POST methods pass them to
                    // requestFactory instead.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/3/info/notifications", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    // onRequest fires on the worker thread after the URI and request are built. An
                    // IOException thrown before this line reaches onError without a preceding
                    // onRequest.
                    callback.onRequest();
                    APIRes.GetNotificationsV3 res = APIUtil.execute(request, handler, APIRes.GetNotificationsV3Mapper.getInstance());

                    // The handler's throwable is checked before the mapped result. A recorded
                    // error is therefore reported through onError(Throwable) even when a result
                    // was also mapped.
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    // A null result is the only sign of an HTTP-level failure here. A 401 is
                    // routed to onInvalidTokenError. Any other status, including a 2xx if the
                    // mapper yielded null, goes to onError with the status and the raw body.
                    if (res == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET /2/info/news with params as the query, following the same flow as getNotificationsV3.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET /2/info/activity with params as the query. The result is mapped to GetActivities.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET /2/user/{uid}/activity. params must hold "uid", and the remaining entries become the
     * query. The result type is shared with getActivities and getMeActivities.
     */
    public static void getUserActivities(final Map<String,String> params, final APICallback<APIRes.GetActivities> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    // The uid is read into the path before it is removed, so swapping these two
                    // lines would put the text "null" in the path. A uid that is absent from the
                    // map also formats as "null", because String.format prints a null argument
                    // that way.
                    final String path = String.format("/2/user/%s/activity", params.get("uid"));
                    // Removing uid keeps it out of the query string. It also changes the caller's
                    // own map, on the worker thread, after this method has already returned. The
                    // map must therefore be mutable, and it no longer holds uid if the caller
                    // reuses it.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET /2/me/activity with params as the query. The result is mapped to GetActivities.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST /1/me/activity/remove with params passed to the request. It reports a Success result.
     */
    public static void postRemoveActivity(final Map<String,String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    // No params are given to the URI builder here. They go to requestFactory along
                    // with the POST, so the request URL carries no query.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET /2/info/announce with params as the query.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET /1/groups/invited with params as the query. The response is read as a JSON array.
     */
    public static void getGroupsInvited(final Map<String,String> params, final APICallback<APIRes.GetGroupsInvited> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/groups/invited", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());

                    // This is the only method in the class that reads the body with
                    // JSONArrayResponseHandler; the others use JSONObjectResponseHandler. The 401
                    // and error checks below read the same getters from it.
                    APIUtil.JSONArrayResponseHandler handler = new APIUtil.JSONArrayResponseHandler();

                    callback.onRequest();
                    APIRes.GetGroupsInvited res = APIUtil.execute(request, handler, APIRes.GetGroupsInvitedMapper.getInstance());

                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                        return;
                    }

                    if (res == null) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST /1/group/{uid}/refuse_invitation. params must hold "uid", and the rest are passed with
     * the request.
     */
    public static void postGroupRefuseInvitation(final Map<String,String> params, final APICallback<APIRes.PostGroupRefuseInvitation> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    // The uid is handled as in getUserActivities. Its value becomes the group
                    // segment of the path and is removed from the caller's map, so only the
                    // remaining entries go with the POST.
                    final String path = String.format("/1/group/%s/refuse_invitation", params.get("uid"));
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST /1/group/{uid}/chats/like, with uid taken from params as in postGroupRefuseInvitation.
     */
    public static void postGroupChatLike(final Map<String,String> params, final APICallback<APIRes.PostGroupChatLike> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    final String path = String.format("/1/group/%s/chats/like", params.get("uid"));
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST /1/group/{uid}/chats/boo, with uid taken from params as in postGroupRefuseInvitation.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST /1/group/{uid}/chats/unlike, with uid taken from params as in
     * postGroupRefuseInvitation.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST /1/group/{uid}/chats/unboo, with uid taken from params as in postGroupRefuseInvitation.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET /1/group/{uid}/chats/pokes. The uid goes into the path, and the remaining params go into
     * the query.
     */
    public static void getGroupChatPokes(final Map<String,String> params, final APICallback<APIRes.GetGroupChatPokes> callback) {
        sExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    final String path = String.format("/1/group/%s/chats/pokes", params.get("uid"));
                    params.remove("uid");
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET /1/ad/inline with params as the query.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST /1/ad/tracking/imp with params passed to the request rather than the URL.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * 広告クリックのトラッキング.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void postAdTrackingClick(
        final Map<String, String> params, final APICallback<APIRes.PostAdTrackingClick> callback) {
        // Returns at once. All work, including reading params, happens later on a pool thread, so
        // the caller must not change the params map after this call.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // Only IOException is turned into onError(Throwable). An unchecked exception from
                // building, executing or mapping, or from a callback method, escapes run() and
                // ends the task with no further callback.
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/ad/tracking/click");
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    // Fired after the request is built and just before it is executed. An
                    // IOException raised earlier in the try still reaches onError, so onError can
                    // arrive without onRequest having been called.
                    callback.onRequest();
                    // A null result means the mapper produced no response. The handler's throwable
                    // and status code then decide which error callback fires.
                    APIRes.PostAdTrackingClick response = APIUtil.execute(request, handler, APIRes.PostAdTrackingClickMapper.getInstance());

                    // The handler's throwable is checked before the response, so a recorded
                    // throwable wins even when a response was also mapped. Unless an unchecked
                    // exception escapes, each run ends in exactly one of onError(Throwable),
                    // onInvalidTokenError, onError(int, String) or onResponse.
                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            // Status 401 is routed to onInvalidTokenError with the raw body. It is
                            // checked only when no response was mapped, so a 401 whose body still
                            // maps goes to onResponse.
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                // Any other status without a mapped response reaches onError with
                                // the status code and raw body, for example 404 or 500.
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            // A non-null mapped response is delivered whatever the status code
                            // was.
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    // The stack trace goes to stderr before the same exception is passed to the
                    // callback.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * 広告コンバージョンのトラッキング.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void postAdTrackingConversion(
        final Map<String, String> params, final APICallback<APIRes.PostAdTrackingConversion> callback) {
        // Same threading and callback dispatch as postAdTrackingClick. Only the path and the
        // mapper differ.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/ad/tracking/conversion");
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostAdTrackingConversion response = APIUtil.execute(request, handler, APIRes.PostAdTrackingConversionMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * ビューの記録.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void postVideoViews(
        final Map<String, String> params, final APICallback<APIRes.PostVideoViews> callback) {
        // The video uid travels in the params map under "video_uid" and is moved into the path
        // before the request is built.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // A null params map throws NullPointerException at params.get. That is not an
                // IOException, so it is not caught and no callback fires.
                try {
                    // URI作成
                    String pathUid = String.format("/1/video/%s/views", params.get("video_uid"));
                    // The uid is read into the path first and only then removed, so it is not also
                    // sent with the POST parameters. For example, {"video_uid": "abc", "n": "1"}
                    // posts to "/1/video/abc/views" with only {"n": "1"}. The removal changes the
                    // caller's own map. If the key is missing, String.format writes "null" into
                    // the path, giving "/1/video/null/views". A second call with the same map gets
                    // the same result.
                    params.remove("video_uid");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), pathUid);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    // Called only after the uid has been taken out of params and the request
                    // built.
                    callback.onRequest();
                    APIRes.PostVideoViews response = APIUtil.execute(request, handler, APIRes.PostVideoViewsMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * 動画情報の取得.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void getVideo(
        final Map<String, String> params, final APICallback<APIRes.GetVideo> callback) {
        // The video uid comes from params under "video_uid", as in postVideoViews.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    String pathUid = String.format("/1/video/%s", params.get("video_uid"));
                    // Same read-then-remove order as postVideoViews. {"video_uid": "abc",
                    // "fields": "x"} gives the path "/1/video/abc" and leaves {"fields": "x"}.
                    params.remove("video_uid");
                    // For GET, the remaining params go to uriBuilderFactory and requestFactory is
                    // called without them. The POST calls do the reverse.
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), pathUid, params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetVideo response = APIUtil.execute(request, handler, APIRes.GetVideoMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * FCM registration_token の登録.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void postMeFcmRegistrationId(
        final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        // Same threading and dispatch as the other calls. The callback receives the generic
        // Success type.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // The token is posted to the "/1/me/gcm_registration_id" path with the params map
                // passed unchanged.
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/gcm_registration_id");
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.Success response = APIUtil.execute(request, handler, APIRes.SuccessMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * サインインの確認.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void postSigninConfirmation(
        final Map<String, String> params, final APICallback<APIRes.PostSigninConfirmation> callback) {
        // Same threading and dispatch as postAdTrackingClick. params is passed whole to
        // requestFactory.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/signin_confirmation");
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostSigninConfirmation response = APIUtil.execute(request, handler, APIRes.PostSigninConfirmationMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * パスワードを変更する.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void postMeSettingsPasswordRenewPassword(
        final Map<String, String> params, final APICallback<APIRes.PostMeSettingsPasswordRenewPassword> callback) {
        // Same threading and dispatch as postAdTrackingClick. params is passed whole to
        // requestFactory.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/settings/password/renew_password");
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostMeSettingsPasswordRenewPassword response = APIUtil.execute(request, handler, APIRes.PostMeSettingsPasswordRenewPasswordMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * パスワードを忘れたので再設定する.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void postPasswordResetConfirmation(
        final Map<String, String> params, final APICallback<APIRes.PostPasswordResetConfirmation> callback) {
        // Same threading and dispatch as postAdTrackingClick. params is passed whole to
        // requestFactory.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/password_reset_confirmation");
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostPasswordResetConfirmation response = APIUtil.execute(request, handler, APIRes.PostPasswordResetConfirmationMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * サインアップの確認.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void postSignupConfirmation(
        final Map<String, String> params, final APICallback<APIRes.PostSignupConfirmation> callback) {
        // Same threading and dispatch as postAdTrackingClick. params is passed whole to
        // requestFactory.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/signup_confirmation");
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostSignupConfirmation response = APIUtil.execute(request, handler, APIRes.PostSignupConfirmationMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * 登録済みアカウント情報の取得.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void getMeAuths(
        final Map<String, String> params, final APICallback<APIRes.GetMeAuths> callback) {
        // A GET whose params go whole to uriBuilderFactory. Nothing is removed from the map.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/auths", params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONArrayResponseHandler handler = new APIUtil.JSONArrayResponseHandler();
                    // This call uses JSONArrayResponseHandler where most calls use the object
                    // handler. The dispatch on its throwable, status code and body is unchanged.
                    callback.onRequest();
                    APIRes.GetMeAuths response = APIUtil.execute(request, handler, APIRes.GetMeAuthsMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * ゲームのジャンル一覧を取得する.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void getGameGenres(
        final Map<String, String> params, final APICallback<APIRes.GetGameGenres> callback) {
        // Like getMeAuths, this uses JSONArrayResponseHandler and passes params whole to
        // uriBuilderFactory.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/game_genres", params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONArrayResponseHandler handler = new APIUtil.JSONArrayResponseHandler();
                    callback.onRequest();
                    APIRes.GetGameGenres response = APIUtil.execute(request, handler, APIRes.GetGameGenresMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * ゲーム一覧の取得.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void getGames(
        final Map<String, String> params, final APICallback<APIRes.GetGames> callback) {
        // A GET with params passed whole to uriBuilderFactory and read through the object handler.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/games", params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetGames response = APIUtil.execute(request, handler, APIRes.GetGamesMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * 検索ゲーム一覧の取得.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void getGamesSearch(
        final Map<String, String> params, final APICallback<APIRes.GetGamesSearch> callback) {
        // Same as getGames except for the "/1/games/search" path and the mapper.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/games/search", params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetGamesSearch response = APIUtil.execute(request, handler, APIRes.GetGamesSearchMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * ゲームのブックマークを取得する.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void getMeGameBookmarks(
        final Map<String, String> params, final APICallback<APIRes.GetMeGameBookmarks> callback) {
        // Same as getGames except for the "/1/me/game/bookmarks" path and the mapper.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/game/bookmarks", params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetMeGameBookmarks response = APIUtil.execute(request, handler, APIRes.GetMeGameBookmarksMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * ゲーム情報の取得.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void getGame(
        final Map<String, String> params, final APICallback<APIRes.GetGame> callback) {
        // The game uid comes from params under "uid", not "video_uid".
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    String pathUid = String.format("/1/game/%s", params.get("uid"));
                    // Read before removal, so the uid appears only in the path. {"uid": "g1",
                    // "limit": "10"} gives "/1/game/g1" and leaves {"limit": "10"} for
                    // uriBuilderFactory. A missing key puts "null" into the path.
                    params.remove("uid");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), pathUid, params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetGame response = APIUtil.execute(request, handler, APIRes.GetGameMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * ゲームのグループ一覧の取得.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void getGameGroups(
        final Map<String, String> params, final APICallback<APIRes.GetGameGroups> callback) {
        // Takes the game uid from "uid", as getGame does.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    String pathUid = String.format("/1/game/%s/groups", params.get("uid"));
                    // {"uid": "g1"} gives "/1/game/g1/groups". The caller's map loses the key.
                    params.remove("uid");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), pathUid, params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetGameGroups response = APIUtil.execute(request, handler, APIRes.GetGameGroupsMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * トピックの取得.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void getTopicV2(
        final Map<String, String> params, final APICallback<APIRes.GetTopicV2> callback) {
        // Takes the topic uid from "uid", as getGame does.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    String pathUid = String.format("/2/topic/%s/", params.get("uid"));
                    // The path uses version 2 and ends with a slash. {"uid": "t9", "x": "1"} gives
                    // "/2/topic/t9/" and leaves {"x": "1"}.
                    params.remove("uid");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), pathUid, params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetTopicV2 response = APIUtil.execute(request, handler, APIRes.GetTopicV2Mapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs params unchanged to /1/ad/idents; a successful reply is mapped to Success.
     */
    public static void postAdIdents(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/ad/idents");
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    // Fired on the worker thread once the request is built and just before it is
                    // sent. It runs for every call that got this far, including ones that later
                    // fail.
                    callback.onRequest();

                    APIRes.Success res = APIUtil.execute(req, handler, APIRes.SuccessMapper.getInstance());
                    // A throwable recorded by the handler wins over the mapped result. When one is
                    // set, onResponse never fires, even if res is non-null.
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    // A null result with no recorded throwable counts as an HTTP failure. 401 is
                    // split off so the caller can treat a rejected token apart from other errors;
                    // the raw response body is passed as userMessage.
                    if (null == res) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            callback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                        return;
                    }

                    // Reached only with a non-null result and no recorded throwable.
                    callback.onResponse(res);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs params unchanged to /1/me/bookmarks; replies map to Success.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs params unchanged to /1/me/bookmark/remove; replies map to Success.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs to /1/group/{uid}/bookmarks, taking "uid" out of params for the path.
     */
    public static void postGroupBookmarks(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The uid is moved out of params into the path so it is not also sent in the
                    // body. Removing it changes the caller's map. That map must be mutable and
                    // must not be reused or changed by the caller, because this runs on the worker
                    // thread after postGroupBookmarks has returned. A missing uid gives the path
                    // "/1/group/null/bookmarks".
                    String uid = params.get("uid");
                    String path = String.format("/1/group/%s/bookmarks", uid);
                    // Must stay after String.format, which reads the value, and before
                    // requestFactory, which sends whatever params still holds.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs to /1/group/{uid}/bookmark/remove, taking "uid" out of params for the path.
     */
    public static void postGroupBookmarkRemove(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same rule as the other uid paths: the key leaves the caller's map, and a
                    // missing uid yields "null" in the path.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs /1/me/bookmarks with params handed to uriBuilderFactory; replies map to GetMeBookmarks.
     */
    public static void getMeBookmarks(final Map<String, String> params, final APICallback<APIRes.GetMeBookmarks> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For GET calls the params go to uriBuilderFactory and requestFactory gets
                    // none. POST calls do the reverse.
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/bookmarks", params);
                    APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();

                    callback.onRequest();

                    APIRes.GetMeBookmarks res = APIUtil.execute(req, handler, APIRes.GetMeBookmarksMapper.getInstance());
                    if (null != handler.getThrowable()) {
                        callback.onError(handler.getThrowable());
                        return;
                    }
                    if (null == res) {
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs /1/me/bookmarks/groups with params handed to uriBuilderFactory; replies map to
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs /1/group/{uid}/bookmarks. "uid" goes into the path and the rest go to
     * uriBuilderFactory.
     */
    public static void getGroupBookmarks(final Map<String, String> params, final APICallback<APIRes.GetGroupBookmarks> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Removing uid before building the URI keeps it out of the params passed on.
                    // The caller's map loses the key.
                    String uid = params.get("uid");
                    String path = String.format("/1/group/%s/bookmarks", uid);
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs to /1/group/{uid}/bookmarks/request, taking "uid" out of params for the path.
     */
    public static void postGroupBookmarksRequest(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // As in the other group calls, the caller's map loses "uid", and a missing
                    // value puts "null" in the path.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs /1/user/{uid}/game_statuses. Here the key is "uid", not "user_uid" as in
     * getUserGameStatus.
     */
    public static void getUserGameStatuses(final Map<String, String> params, final APICallback<APIRes.GetGameStatuses> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // "uid" is removed after formatting so it is not also passed to
                    // uriBuilderFactory. A missing key yields "/1/user/null/game_statuses".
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs /1/me/game_statuses with params handed to uriBuilderFactory; replies map to
     * GetGameStatuses.
     */
    public static void getMeGameStatuses(final Map<String, String> params, final APICallback<APIRes.GetGameStatuses> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs /1/me/game/{game_uid}/status; replies map to GetGameStatus.
     */
    public static void getMeGameStatus(final Map<String, String> params, final APICallback<APIRes.GetGameStatus> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // game_uid goes into the path and is removed from the caller's map before the
                    // remaining params are passed on. A missing key puts "null" in the path.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs to /1/me/game/{game_uid}/statuses. The key is removed, so game_uid travels only in the
     * path.
     */
    public static void postMeGameStatuses(final Map<String, String> params, final APICallback<APIRes.PostMeGameStatuses> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The caller's map loses "game_uid", and it must be mutable.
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GETs /1/user/{user_uid}/game/{game_uid}/status. It needs both keys; a missing one gives
     * "null" in its path segment.
     */
    public static void getUserGameStatus(final Map<String, String> params, final APICallback<APIRes.GetGameStatus> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String userUid = params.get("user_uid");
                    String gameUid = params.get("game_uid");
                    // Example: user_uid "u1" and game_uid "g1" give "/1/user/u1/game/g1/status".
                    // Both keys are then removed from the caller's map, so only the remaining
                    // params reach uriBuilderFactory.
                    String path = String.format("/1/user/%s/game/%s/status", userUid, gameUid);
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs to /1/me/game/{game_uid}/status/images, optionally with a file. Both "game_uid" and
     * "image" are consumed from the caller's map.
     */
    public static void postMeGameStatusImages(final Map<String, String> params, final APICallback<APIRes.PostMeGameStatusImages> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // game_uid is removed before the image check, so it is never sent in the body.
                    String gameUid = params.get("game_uid");
                    String path = String.format("/1/me/game/%s/status/images", gameUid);
                    params.remove("game_uid");

                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    // "image" holds a local file path, not a field value. When it is present it is
                    // removed from params and the file is sent as a part named "image" beside the
                    // remaining params. The File is only wrapped here; nothing checks that it
                    // exists. When the key is absent, the request is built the same way as the
                    // other POSTs.
                    String filePath = params.get("image");
                    APIUtil.ApiHttpRequest req;
                    if (null != filePath) {
                        // Only a File object for the path; reading the file happens later, inside
                        // the request code.
                        File f = new File(filePath);
                        params.remove("image");
                        req = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params, "image", f);
                    } else {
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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POSTs to /1/me/game/{game_uid}/status/remove_image; replies map to Success.
     */
    public static void postMeGameStatusRemoveImage(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The caller's map loses "game_uid", and a missing key yields "null" in the
                    // path.
                    String gameUid = params.get("game_uid");
                    String path = String.format("/1/me/game/%s/status/remove_image", gameUid);
                    params.remove("game_uid");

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
                        if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Sends a POST to /1/me/game/{game_uid}/status/remove. "game_uid" is taken out of params to
     * fill the path, and the remaining entries go to the request factory.
     */
    public static void postMeGameStatusRemove(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        // params is read and changed later on the worker thread, not during this call. The caller
        // must not reuse or modify the map afterwards, and the map must support remove().
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The uid must be read before the remove below, or the path would be built
                    // from a missing value. If the key is absent, String.format writes the text
                    // "null" into the path.
                    String path = String.format("/1/me/game/%s/status/remove", params.get("game_uid"));
                    // Removing the key keeps the uid in the path only, not also among the sent
                    // parameters. This changes the caller's map.
                    params.remove("game_uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    // onRequest runs on the worker thread just before the network call, after the
                    // path and request are built. An IOException raised while building them skips
                    // it and goes straight to onError(Throwable).
                    callback.onRequest();
                    APIRes.Success data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.SuccessMapper.getInstance());
                    // A recorded throwable takes priority over the mapped data. It is checked
                    // first, so a partial result alongside a throwable still reports an error.
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        // A null result is split by status: 401 means the token was rejected,
                        // anything else is a plain error with the response body.
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only IOException is caught. The stack trace is printed and the same
                    // exception is handed to the callback.
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * POST to /1/group/{group_uid}/extract. "group_uid" is moved from params into the path, and
     * the rest goes to the request factory.
     */
    public static void postGroupExtract(final Map<String, String> params, final APICallback<APIRes.PostGroupExtract> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read before the remove on the next line. An absent key puts "null" into the
                    // path.
                    String path = String.format("/1/group/%s/extract", params.get("group_uid"));
                    params.remove("group_uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostGroupExtract data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.PostGroupExtractMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * GET /1/regions. All entries in params are handed to the URI builder, since a GET here
     * carries no parameters in the request factory call.
     */
    public static void getRegion(final Map<String, String> params, final APICallback<APIRes.GetRegion> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/regions", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    // This endpoint uses the array handler instead of the object handler.
                    // GetRegionMapper must accept what that handler yields.
                    APIUtil.JSONArrayResponseHandler jsonArrayResponseHandler = new APIUtil.JSONArrayResponseHandler();
                    callback.onRequest();
                    APIRes.GetRegion data = APIUtil.execute(request, jsonArrayResponseHandler, APIRes.GetRegionMapper.getInstance());
                    if (jsonArrayResponseHandler.getThrowable() != null) {
                        callback.onError(jsonArrayResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonArrayResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonArrayResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonArrayResponseHandler.getStatusCode(), jsonArrayResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * POST /1/me/region. The path is fixed, so params is passed through unchanged and is not
     * modified.
     */
    public static void postRegion(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/region");
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.Success data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.SuccessMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * GET /1/ad/reservations. params goes to the URI builder, and the map is not modified.
     */
    public static void getAdReservations(final Map<String, String> params, final APICallback<APIRes.GetAdReservations> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/ad/reservations", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetAdReservations data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.GetAdReservationsMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * POST /1/ad/reservation/{ad_id}. "ad_id" is moved from params into the path, and the rest
     * goes to the request factory.
     */
    public static void postAdReservation(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read before the remove below. An absent "ad_id" yields a path ending in
                    // "null".
                    String path = String.format("/1/ad/reservation/%s", params.get("ad_id"));
                    params.remove("ad_id");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.Success data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.SuccessMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * GET /1/store/subscription/list. params goes to the URI builder unchanged.
     */
    public static void getStoreSubscriptionList(final Map<String, String> params, final APICallback<APIRes.GetStoreSubscriptionList> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/store/subscription/list", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetStoreSubscriptionList data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.GetStoreSubscriptionListMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * POST /1/store/subscription/purchase. The path is fixed, and params is passed to the request
     * factory unchanged.
     */
    public static void postStoreSubscriptionPurchase(final Map<String, String> params, final APICallback<APIRes.PostStoreSubscriptionPurchase> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/store/subscription/purchase");
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostStoreSubscriptionPurchase data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.PostStoreSubscriptionPurchaseMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * POST /1/store/subscription/restore. The path is fixed, and params is passed to the request
     * factory unchanged.
     */
    public static void postStoreSubscriptionRestore(final Map<String, String> params, final APICallback<APIRes.PostStoreSubscriptionRestore> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/store/subscription/restore");
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostStoreSubscriptionRestore data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.PostStoreSubscriptionRestoreMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * GET /1/groups/chats/search. params goes to the URI builder unchanged.
     */
    public static void getMyGroupsChatsSearch(final Map<String, String> params, final APICallback<APIRes.GetMyGroupsChatsSearch> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/groups/chats/search", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetMyGroupsChatsSearch data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.GetMyGroupsChatsSearchMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * GET /1/public_groups/chats/search. params goes to the URI builder unchanged.
     */
    public static void getPublicGroupsChatsSearch(final Map<String, String> params, final APICallback<APIRes.GetPublicGroupsChatsSearch> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/public_groups/chats/search", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetPublicGroupsChatsSearch data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.GetPublicGroupsChatsSearchMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * POST /1/group/{group_uid}/restrictions. "group_uid" is moved from params into the path, and
     * the rest goes to the request factory.
     */
    public static void postGroupRestrictions(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/restrictions", params.get("group_uid"));
                    params.remove("group_uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.Success data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.SuccessMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * POST /1/group/{uid}/subleaders. The path key here is "uid", not "group_uid" as in the other
     * group endpoints. A caller that sets "group_uid" gets "null" in the path and still sends that
     * entry as a parameter.
     */
    public static void postGroupSubleaders(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read before the remove below. Only "uid" is taken out of params.
                    String path = String.format("/1/group/%s/subleaders", params.get("uid"));
                    params.remove("uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.Success data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.SuccessMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * POST /1/group/{uid}/subleaders/remove. Like postGroupSubleaders, it takes the path value
     * from "uid", not "group_uid".
     */
    public static void postGroupSubleadersRemove(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/subleaders/remove", params.get("uid"));
                    params.remove("uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.Success data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.SuccessMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * GET /1/group/{group_uid}/chats/search. "group_uid" fills the path, and the remaining entries
     * go to the URI builder.
     */
    public static void getGroupChatsSearch(final Map<String, String> params, final APICallback<APIRes.GetGroupChatsSearch> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/chats/search", params.get("group_uid"));
                    params.remove("group_uid");
                    // The uid was removed just above, so it appears only in the path and not again
                    // among the parameters given to the URI builder.
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetGroupChatsSearch data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.GetGroupChatsSearchMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * GET /1/group/{group_uid}/member/{user_uid}/chats. Both keys are moved from params into the
     * path, and the rest goes to the URI builder.
     */
    public static void getGroupMemberChats(final Map<String, String> params, final APICallback<APIRes.GetGroupMemberChats> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both values are read before either remove. Each missing key puts "null" into
                    // its own path segment, for example "/1/group/null/member/u1/chats".
                    String path = String.format("/1/group/%s/member/%s/chats", params.get("group_uid"), params.get("user_uid"));
                    params.remove("group_uid");
                    params.remove("user_uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    // As with getRegion, this response is read with the array handler.
                    // GetGroupMemberChatsMapper must accept that shape.
                    APIUtil.JSONArrayResponseHandler jsonArrayResponseHandler = new APIUtil.JSONArrayResponseHandler();
                    callback.onRequest();
                    APIRes.GetGroupMemberChats data = APIUtil.execute(request, jsonArrayResponseHandler, APIRes.GetGroupMemberChatsMapper.getInstance());
                    if (jsonArrayResponseHandler.getThrowable() != null) {
                        callback.onError(jsonArrayResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonArrayResponseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(jsonArrayResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonArrayResponseHandler.getStatusCode(), jsonArrayResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }

    /**
     * GET to the spike path with every entry of params as a query parameter. It shares its result
     * type and mapper with getPublicGroupsTreeV3. params is read on the worker thread after this
     * method returns, so the caller must not change the map until the request is built.
     */
    public static void getPublicGroupsSpike(final Map<String, String> params, final APICallback<APIRes.GetPublicGroupsTree> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(),
                            "/2/public_groups/spike", params);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    // This comes after building and before execute, so the caller only hears
                    // onRequest once the request object exists.
                    callback.onRequest();
                    // A null result here is not an error by itself. The handler's throwable and
                    // status code decide which callback is called.
                    final APIRes.GetPublicGroupsTree response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetPublicGroupsTreeMapper.getInstance()
                    );
                    // A throwable recorded by the handler takes priority over the status code. A
                    // failed read goes to onError(Throwable) even if a status was also captured.
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        // 401 is separated out so callers can handle an expired or rejected token
                        // apart from other HTTP failures. Any other code, including a 2xx whose
                        // body did not map, goes to onError(int, String).
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Same flow as getPublicGroupsSpike, but on the version 3 tree path.
     */
    public static void getPublicGroupsTreeV3(final Map<String, String> params, final APICallback<APIRes.GetPublicGroupsTree> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(),
                            "/3/public_groups/tree", params);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetPublicGroupsTree response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetPublicGroupsTreeMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST. The "group_uid" entry fills the path and is then removed from params, so it is not
     * also sent in the body. This changes the caller's map. For example, {group_uid=abc, x=1}
     * gives the path /1/group/abc/user_game/bind with x=1 in the body, and afterwards the caller's
     * map holds only x=1.
     */
    public static void postGroupUserGameBind(final Map<String, String> params, final APICallback<APIRes.PostGroupUserGameBind> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If "group_uid" is absent, params.get returns null and String.format writes
                    // the text "null" into the path, as in /1/group/null/user_game/bind.
                    final String path = String.format("/1/group/%s/user_game/bind", params.get("group_uid"));
                    // The removal must come after the format call and before the request is built.
                    // Otherwise the id would be missing from the path or sent a second time in the
                    // body.
                    params.remove("group_uid");
                    // This has no params argument because for a POST the params go into the
                    // request body below, not the query string.
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST",
                            builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.PostGroupUserGameBind response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.PostGroupUserGameBindMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET with all params as query parameters. Nothing is taken out of the map.
     */
    public static void getGroupsBoundGames(final Map<String, String> params, final APICallback<APIRes.GetGroupsBoundGames> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(),
                            "/1/groups/bound_games", params);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetGroupsBoundGames response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetGroupsBoundGamesMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST with "group_uid" moved from params into the path. It is removed from the caller's map
     * and the rest is sent as the body. The result is mapped to APIRes.Success.
     */
    public static void postGroupChatLeaderRemove(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/1/group/%s/chats/leader_remove", params.get("group_uid"));
                    params.remove("group_uid");
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST",
                            builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.Success response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.SuccessMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET with "invitation_uid" moved from params into the path and removed from the caller's map.
     * The remaining entries become query parameters. For example, {invitation_uid=q7, lang=ja}
     * gives /1/invitation/q7?lang=ja.
     */
    public static void getInvitation(final Map<String, String> params, final APICallback<APIRes.GetInvitation> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/1/invitation/%s", params.get("invitation_uid"));
                    params.remove("invitation_uid");
                    // Here params is passed to the URI builder because this is a GET. The entry
                    // already removed above does not appear in the query.
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetInvitation response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetInvitationMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET on the video reward status path with all params as the query. postVideoRewardStatus uses
     * the same path with POST.
     */
    public static void getVideoRewardStatus(final Map<String, String> params, final APICallback<APIRes.GetVideoRewardStatus> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(),
                            "/1/campaign/video_reward/status", params);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetVideoRewardStatus response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetVideoRewardStatusMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST to the same path as getVideoRewardStatus. No path placeholder is used, so params is
     * sent unchanged as the body and the caller's map is not modified.
     */
    public static void postVideoRewardStatus(final Map<String, String> params, final APICallback<APIRes.PostVideoRewardStatus> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The URI is built without params so that nothing is sent in the query string.
                    // All params travel in the POST body.
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(),
                            "/1/campaign/video_reward/status");
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST",
                            builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.PostVideoRewardStatus response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.PostVideoRewardStatusMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET with all params as query parameters. The result is mapped to APIRes.GetAdInquire.
     */
    public static void getAdInquire(final Map<String, String> params, final APICallback<APIRes.GetAdInquire> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(),
                            "/1/ad/inquire", params);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetAdInquire response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetAdInquireMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET with all params as query parameters. The result is mapped to APIRes.GetFinderMyGame.
     */
    public static void getFinderMyGame(final Map<String, String> params, final APICallback<APIRes.GetFinderMyGame> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(),
                            "/1/finder/mygame", params);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetFinderMyGame response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetFinderMyGameMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET with "filter_uid" moved from params into the path and removed from the caller's map. The
     * remaining entries become the query.
     */
    public static void getFinderFilter(final Map<String, String> params, final APICallback<APIRes.GetFinderFilter> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing "filter_uid" puts the text "null" into the path, as in
                    // /1/finder/filter/null.
                    final String path = String.format("/1/finder/filter/%s", params.get("filter_uid"));
                    params.remove("filter_uid");
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetFinderFilter response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetFinderFilterMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Same placeholder handling as getFinderFilter, with "/hots" after the filter id. For example,
     * {filter_uid=f1, page=2} gives /1/finder/filter/f1/hots?page=2.
     */
    public static void getFilterHots(final Map<String, String> params, final APICallback<APIRes.GetFilterHots> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/1/finder/filter/%s/hots", params.get("filter_uid"));
                    params.remove("filter_uid");
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetFilterHots response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetFilterHotsMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Same placeholder handling as getFinderFilter, with "/reservations" after the filter id. The
     * caller's map loses "filter_uid".
     */
    public static void getFilterReservations(final Map<String, String> params, final APICallback<APIRes.GetFilterReservations> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/1/finder/filter/%s/reservations", params.get("filter_uid"));
                    params.remove("filter_uid");
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetFilterReservations response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetFilterReservationsMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET with all params as query parameters. Its result type and mapper are shared with
     * getMyGameFiltersSearch.
     */
    public static void getMyGameFilters(final Map<String, String> params, final APICallback<APIRes.GetMyGameFilters> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(),
                            "/1/finder/setting/mygame/game_filters", params);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetMyGameFilters response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetMyGameFiltersMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Uses the same GetMyGameFilters type and mapper as getMyGameFilters, so both paths are parsed
     * the same way. Only the path differs.
     */
    public static void getMyGameFiltersSearch(final Map<String, String> params, final APICallback<APIRes.GetMyGameFilters> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(),
                            "/1/finder/setting/mygame/game_filters/search", params);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.GetMyGameFilters response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetMyGameFiltersMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST with "filter_uid" moved from params into the path and removed from the caller's map.
     * The remaining entries go in the body, and the result is mapped to APIRes.Success.
     */
    public static void postMyGameFilter(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The segment here is singular, game_filter, unlike the plural game_filters
                    // used by the two GET paths above.
                    final String path = String.format("/1/finder/setting/mygame/game_filter/%s", params.get("filter_uid"));
                    params.remove("filter_uid");
                    // No params are passed to the URI builder, so the id removed above and the
                    // body fields stay out of the query string.
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST",
                            builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    final APIRes.Success response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.SuccessMapper.getInstance()
                    );
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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

    // ライブ投稿
    public static void postLives(final Map<String, String> params, final APICallback<APIRes.PostLives> callback) {
        // The caller's params map is changed here. group_uid is taken out so it goes only into the
        // path, and every other entry is sent with the POST. The map must therefore be mutable and
        // should not be reused for another call.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.PostLives data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/lives", params.get("group_uid"));
                    // The path is formatted before this removal; reversing the two would lose the id. A
                    // missing group_uid is not rejected: String.format writes "null" into the path, e.g.
                    // "/1/group/null/lives".
                    params.remove("group_uid");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    // This fires only after the request object is built. If building throws IOException,
                    // onError(Throwable) is reached without onRequest having fired.
                    callback.onRequest();
                    // This blocks the pool thread until the response is read and mapped. A null result means
                    // nothing was mapped.
                    data = APIUtil.execute(request, responseHandler, APIRes.PostLivesMapper.getInstance());

                    // The order of checks matters. A recorded throwable wins even if data was set. After
                    // that, a null result is split into a 401 token error and any other status.
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        // Only 401 counts as an invalid token; 403 and every other status go to the generic
                        // onError.
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    // Only IOException is turned into a callback here, and its trace is also printed.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    // ボイスチャット投稿
    public static void postVoiceChats(final Map<String, String> params, final APICallback<APIRes.PostVoiceChats> callback) {
        // Same flow as postLives. group_uid goes into the path, and the rest of params becomes the
        // POST body.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.PostVoiceChats data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/chats_voice", params.get("group_uid"));
                    params.remove("group_uid");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    data = APIUtil.execute(request, responseHandler, APIRes.PostVoiceChatsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    // ボイスチャットの Handshake
    public static void postConnectVoiceChat(final Map<String, String> params, final APICallback<APIRes.PostConnectVoiceChat> callback) {
        // Both group_uid and chat_id are read into the path and then removed from the caller's map, so
        // neither is sent in the body. The same mutable-map rule as postLives applies.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.PostConnectVoiceChat data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/chat_voice/%s/connect", params.get("group_uid"), params.get("chat_id"));
                    params.remove("group_uid");
                    params.remove("chat_id");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();

                    data = APIUtil.execute(request, responseHandler, APIRes.PostConnectVoiceChatMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    // ボイスチャットの Disconnect
    public static void postDisconnectVoiceChat(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        // Same as the connect call but with "/disconnect". A mapped reply is an APIRes.Success.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.Success data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/chat_voice/%s/disconnect", params.get("group_uid"), params.get("chat_id"));
                    params.remove("group_uid");
                    params.remove("chat_id");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    // 参加中の接続情報
    public static void getVoiceChatParticipants(final Map<String, String> params, final APICallback<APIRes.GetVoiceChatParticipants> callback) {
        // This is a GET. After group_uid and chat_id are removed, the remaining params go to the URI
        // builder rather than to the request, so they travel in the URL and the request has no body
        // map.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.GetVoiceChatParticipants data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/chat_voice/%s/participants", params.get("group_uid"), params.get("chat_id"));
                    params.remove("group_uid");
                    params.remove("chat_id");
                    // The three-argument uriBuilderFactory takes the leftover params. The POST methods use
                    // the two-argument form and hand params to requestFactory instead.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    data = APIUtil.execute(request, responseHandler, APIRes.GetVoiceChatParticipantsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    // ミュート切替
    public static void postVoiceChatMicSetting(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        // POST to ".../mic". group_uid and chat_id go into the path, and anything else left in params
        // is the body.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.Success data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/chat_voice/%s/mic", params.get("group_uid"), params.get("chat_id"));
                    params.remove("group_uid");
                    params.remove("chat_id");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();

                    data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    // スピーカーセッティング
    public static void postVoiceChatSpeakerSetting(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        // Same as the mic call but for ".../speaker".
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.Success data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/chat_voice/%s/speaker", params.get("group_uid"), params.get("chat_id"));
                    params.remove("group_uid");
                    params.remove("chat_id");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();

                    data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    // 招待状生成
    public static void postGroupInvitations(final Map<String, String> params, final APICallback<APIRes.PostGroupInvitations> callback) {
        // Only group_uid is removed; the remaining entries are the POST body. getGroupInvitations uses
        // the same path; only the HTTP method differs.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.PostGroupInvitations data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/invitations", params.get("group_uid"));
                    params.remove("group_uid");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();

                    data = APIUtil.execute(request, responseHandler, APIRes.PostGroupInvitationsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    // 招待状データ取得
    public static void getGroupInvitation(final Map<String, String> params, final APICallback<APIRes.GetGroupInvitation> callback) {
        // This uses the version 2 path and the key invitation_uid, not group_uid. Leftover params go
        // in the URL.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.GetGroupInvitation data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/2/invitation/%s", params.get("invitation_uid"));
                    params.remove("invitation_uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    data = APIUtil.execute(request, responseHandler, APIRes.GetGroupInvitationMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    // 招待状リスト取得
    public static void getGroupInvitations(final Map<String, String> params, final APICallback<APIRes.GetGroupInvitations> callback) {
        // GET on the same path that postGroupInvitations POSTs to. Leftover params go in the URL.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.GetGroupInvitations data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/invitations", params.get("group_uid"));
                    params.remove("group_uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    data = APIUtil.execute(request, responseHandler, APIRes.GetGroupInvitationsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POST with group_uid in the path; the remaining params are the body.
     */
    public static void postRemoveInvitation(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.Success data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/invitations/remove", params.get("group_uid"));
                    params.remove("group_uid");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    // 接続制限
    public static void postVoiceChatRestrictions(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        // Posts to "/1/group/{group_uid}/restrictions". The path has no chat_id, so a chat_id left in
        // params would be sent in the body.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.Success data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/restrictions", params.get("group_uid"));
                    params.remove("group_uid");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();

                    data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * The path key is "code", not invitation_uid as in getGroupInvitation, and the path prefix is
     * version 1. The code entry is removed, so only the other entries are posted.
     */
    public static void postAcceptInvitation(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.Success data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/invitation/%s/accept", params.get("code"));
                    params.remove("code");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * GET whose mapped reply is only APIRes.Success. group_uid and chat_id are removed, and leftover
     * params go in the URL.
     */
    public static void getVoiceChatConnectionPing(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.Success data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/chat_voice/%s/ping", params.get("group_uid"), params.get("chat_id"));
                    params.remove("group_uid");
                    params.remove("chat_id");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    // Agora
    public static void getAgoraVoiceChannelKey(final Map<String, String> params, final APICallback<APIRes.GetAgoraVoiceChannelKey> callback) {
        // GET on ".../ex_token" with the same key removal as the other chat_voice calls. A mapped
        // reply is an APIRes.GetAgoraVoiceChannelKey.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.GetAgoraVoiceChannelKey data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = String.format("/1/group/%s/chat_voice/%s/ex_token", params.get("group_uid"), params.get("chat_id"));
                    params.remove("group_uid");
                    params.remove("chat_id");
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    data = APIUtil.execute(request, responseHandler, APIRes.GetAgoraVoiceChannelKeyMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * This is the only call with a fixed path. It removes nothing from params, so every entry the
     * caller put in goes into the URL.
     */
    public static void getAgoraSignalingToken(final Map<String, String> params, final APICallback<APIRes.GetAgoraSignalingToken> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                APIRes.GetAgoraSignalingToken data = null;
                try {
                    // スキーム、ホスト、ポートを取得して url に
                    String path = "/1/voice/ex_user_token";
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    data = APIUtil.execute(request, responseHandler, APIRes.GetAgoraSignalingTokenMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (data == null) {
                        if (responseHandler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }


    /**
     * GETs /1/group/{group_uid}/live/{chat_id}. The caller's params map is modified: the path keys
     * are removed so that only the remaining entries go into the query string. Callbacks run on a
     * pool thread, not the caller's.
     */
    public static void getLiveChat(final Map<String, String> params,
                                   final APICallback<APIRes.GetLiveChat> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The path must be formatted before the keys are removed, or the placeholders
                    // would no longer have their values.
                    String path = String.format("/1/group/%s/live/%s",
                                                params.get("group_uid"),
                                                params.get("chat_id"));
                    params.remove("group_uid");
                    params.remove("chat_id");
                    // For GET requests the leftover params travel in the URI.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(),
                                                                            "GET",
                                                                            builder.build().toString());

                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    // onRequest fires on the worker thread just before the network call.
                    callback.onRequest();
                    APIRes.GetLiveChat res =
                            APIUtil.execute(request, handler, APIRes.GetLiveChatMapper.getInstance());
                    // The checks run in this order so that exactly one result callback fires. A
                    // handler-side throwable wins even if a body was mapped, and a mapped result
                    // counts as success. A 401 is treated as an invalid token only when nothing
                    // was mapped.
                    if (handler.getThrowable() != null) {
                        callback.onError(handler.getThrowable());
                    } else if (res != null) {
                        callback.onResponse(res);
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
                        callback.onInvalidTokenError(handler.getResponseBody());
                    } else {
                        callback.onError(handler.getStatusCode(), handler.getResponseBody());
                    }
                } catch (IOException e) {
                    // I/O failures go to the same callback as handler throwables, so callers see
                    // them only through onError(Throwable).
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * POSTs to .../start. Like getLiveChat it strips group_uid and chat_id from params, but the
     * remaining entries are handed to requestFactory instead of the URI.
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
                    // This URI carries no query. The leftover params go to requestFactory as the
                    // request data.
                    Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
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
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST to .../stop, with the same param handling and callback order as postLiveStart.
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
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * POST to .../join, with the same param handling and callback order as postLiveStart.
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
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET .../ex_token. As in getLiveChat, the leftover params go into the query.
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
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * There are no path placeholders here, so the whole params map is sent as the query and is not
     * modified.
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
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET .../comments, handled like getLiveChat.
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
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Same path as getLiveComments. Only the verb separates posting a comment from listing them.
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
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Three path keys. All three, including comment_id, are removed before the remaining params
     * are sent.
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
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * GET /1/tags with the full map as the query. The map is not modified.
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
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Only group_uid is a path key here. Everything else stays in the query.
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
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * application_id, not chat_id, is the second path key and is removed along with group_uid.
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
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Same shape as postJoinApplicationApprove, ending in /reject.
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
                    } else if (handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR) {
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
     * Base callback that runs all its UI effects on sHandler. It dismisses the optional progress
     * dialog on every outcome and shows a toast or sends a broadcast for errors. A subclass that
     * overrides one of these methods without calling super skips the dismissal.
     */
    @Deprecated
    public static abstract class DefaultAPICallback<T> implements APICallback<T> {
        public static final String ACTION_INVALID_TOKEN_ERROR =
                "com.melvodor.libnakamap.net.API.ACTION_INVALID_TOKEN_ERROR";
        public static final String EXTRAS_INVALID_TOKEN_ERROR_MSG =
                "com.melvodor.libnakamap.net.API.EXTRAS_INVALID_TOKEN_ERROR_MSG";

        /**
         * Set by the caller before the request. Cleared once dismissed.
         */
        protected DialogInterface mProgress;
        protected final Context mContext;

        public DefaultAPICallback(Context context) {
            mContext = context;
        }

        public void setProgress(DialogInterface progress) {
            mProgress = progress;
        }

        @Override
        public void onRequest() {
            // Do nothing by default.
        }

        @Override
        public void onResponse(T res) {
            // Callbacks arrive on a pool thread, so dismissal is posted to sHandler rather than
            // done here.
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }

        @Override
        public void onError(final int statusCode, final String message) {
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    // With a null context the progress is still dismissed, but no message is
                    // shown.
                    if (mContext != null) {
                        // Show the specific error message from server
                        // If it cannot, show some common error message
                        String msg;
                        // 404 is checked before the general 4xx range, so it gets the local string
                        // instead of the server body.
                        if (statusCode == 404) {
                            msg = mContext.getString(
                                    R.string.nakamapapi_serevr_error_404);
                        } else if (statusCode / 100 == 4 || statusCode == 503) {
                            msg = message;
                        } else {
                            msg = mContext.getString(
                                    R.string.nakamapapi_serevr_error);
                        }
                        Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void onError(Throwable throwable) {
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    if (mContext != null) {
                        // The throwable's own message is never shown; one fixed string covers
                        // every exception.
                        Toast.makeText(mContext, R.string.nakamapapi_something_wrong, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void onInvalidTokenError(final String responseBody) {
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    if (mContext != null) {
                        // The full response body is logged at debug level before the broadcast.
                        Timber.d("responseBody: " + responseBody);
                        // Receivers must register for ACTION_INVALID_TOKEN_ERROR with
                        // NakamapBroadcastManager. The server body travels in
                        // EXTRAS_INVALID_TOKEN_ERROR_MSG. Nothing is sent when mContext is null.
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
         * Callback methods run on pool threads, so UI work must go through here to reach the
         * Handler's thread.
         */
        public void postToHandler(Runnable runnable) {
            sHandler.post(runnable);
        }

        /**
         * Clearing the field makes later calls no-ops, so each dialog set by setProgress is
         * dismissed at most once.
         */
        public void dismissProgress() {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    }

    /**
     * Sends POST /1/groups with every param in the body. The dispatch is the same as in
     * postSignup.
     */
    public static void postGroups(final Map<String, String> params, final APICallback<APIRes.PostGroups> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/groups");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.PostGroups res = APIUtil.execute(req, handler, APIRes.PostGroupsMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends POST /1/public_groups with every param in the body. The dispatch is the same as in
     * postSignup.
     */
    public static void postPublicGroups(final Map<String, String> params, final APICallback<APIRes.PostPublicGroups> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/public_groups");
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "POST", builder.build().toString(), params);
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.PostPublicGroups res = APIUtil.execute(req, handler, APIRes.PostPublicGroupsMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends GET /1/ad/banners/pickup with every param in the query. The dispatch is the same as in
     * postSignup.
     */
    public static void getAdBannerPickup(final Map<String, String> params, final APICallback<APIRes.GetAdBannerPickup> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/ad/banners/pickup", params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.GetAdBannerPickup res = APIUtil.execute(req, handler, APIRes.GetAdBannerPickupMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }

    /**
     * Sends GET /1/public_categories/pickup with every param in the query. The dispatch is the same as in
     * postSignup.
     */
    public static void getPublicCategoriesPickup(final Map<String, String> params, final APICallback<APIRes.GetPublicCategories> apiCallback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/public_categories/pickup", params);
                    final APIUtil.ApiHttpRequest req = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
                    final APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    apiCallback.onRequest();
                    final APIRes.GetPublicCategories res = APIUtil.execute(req, handler, APIRes.GetPublicCategoriesMapper.getInstance());
                    if (handler.getThrowable() != null) {
                        apiCallback.onError(handler.getThrowable());
                    } else if (res == null) {
                        if ((handler.getStatusCode() == API.STATUS_CODE_INVALID_TOKEN_ERROR)) {
                            apiCallback.onInvalidTokenError(handler.getResponseBody());
                        } else {
                            apiCallback.onError(handler.getStatusCode(), handler.getResponseBody());
                        }
                    } else {
                        apiCallback.onResponse(res);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.onError(e);
                }
            }
        });
    }
}
