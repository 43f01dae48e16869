package com.melvodor.libnakamap.net;
import android.net.Uri;
import android.os.Handler;
import com.melvodor.libnakamap.net.endpoint.Endpoint;
import com.melvodor.libnakamap.net.endpoint.EndpointDef;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

}
