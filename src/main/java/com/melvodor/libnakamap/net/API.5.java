/*
 * Sends calls to an HTTP JSON service without blocking the caller: each public static method
 * queues one task on a shared cached thread pool and returns at once. Every task follows the same
 * sequence: build a URI from getEndpoint() and a fixed path, have APIUtil build the request, call
 * onRequest, run it through APIUtil.execute with a fresh JSON response handler and a mapper, then
 * report the outcome through one of the callback's result methods. Methods that address one group
 * or user read "uid" from the caller's map, place it in the path and remove it from that map
 * before the request is built. GET calls turn the map into the query string, POST calls hand it to
 * requestFactory as request parameters, and postAssets can also attach a local file.
 */
package com.melvodor.libnakamap.net;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds no instance state; the static thread pool is the only state shared between calls.
 */
public class API {
    /**
     * Callback contract shared by every call; all of its methods run on a pool thread, not on the
     * thread that started the call, so an Android implementation must move any UI work to the main
     * thread itself.
     */
    public interface APICallback<T> {
        /**
         * Runs on the worker thread after the request object has been built and just before it is
         * sent; if building the request throws an IOException, this is never called and only
         * onError(Throwable) follows.
         */
        void onRequest();

        /**
         * Receives the mapped result, reached only when the handler recorded no throwable and the
         * mapper returned a non-null object.
         */
        void onResponse(T res);

        /**
         * Chosen when the mapped result is null and the status code is exactly 401; the message is
         * the raw response body, not a parsed field.
         */
        void onInvalidTokenError(String message);

        /**
         * Receives either the throwable recorded by the response handler during execute or an
         * IOException caught by the task itself.
         */
        void onError(Throwable error);

        /**
         * Fallback for a null mapped result with any status other than 401, for example 404 or
         * 500; the message is the raw response body.
         */
        void onError(int statusCode, String message);
    }

    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent calls run in
     * parallel and two calls may complete in either order; callers needing ordering must chain the
     * second call from the first one's callback.
     */
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * Reads the categories list; the same task body is repeated by every method below, so a change
     * to the dispatch order here usually has to be made in all of them.
     */
    public static void getAccusationCategories(final Map<String, String> queryParams, final APICallback<APIRes.GetAccusationCategories> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For GET, queryParams are appended to the URI as the query string; an empty
                    // map yields just the base plus path.
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/accusation_categories", queryParams);
                    // A GET request carries no body parameters; everything it needs is already in
                    // the URI string built above.
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    // A new handler per request is needed because it stores the status code, body
                    // and throwable of this one call; sharing one across tasks would mix results
                    // between threads.
                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    // Called after the request is built, so the caller learns of the request only
                    // once there is something to send.
                    callback.onRequest();
                    // execute returns the mapped object or null, and fills the handler as a side
                    // effect; the checks below read that handler state after the call.
                    APIRes.GetAccusationCategories res = APIUtil.execute(request, responseHandler, APIRes.GetAccusationCategoriesMapper.getInstance());

                    // The recorded throwable is checked first, so a failure inside the handler is
                    // reported even if a status code was also set.
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        // A 401 is separated from other failures so the caller can react to an
                        // invalid or expired token differently from ordinary errors.
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());

                        } else {
                            // Any other status with no mapped result, e.g. 403 or 500, ends here
                            // with the status and raw body.
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }

                    } else {
                        // Only a non-null mapped result counts as success.
                        callback.onResponse(res);
                    }

                } catch (IOException e) {
                    // Only IOException is caught here; the trace is printed and the same exception
                    // then goes to the callback, so a failure is still reported to the caller.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Posts an accusation; params are sent as request parameters, not in the URL, and this method
     * does not modify the caller's map.
     */
    public static void postAccusations(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // POST endpoints build the URI without the parameter map so the values are not
                    // duplicated in the query string.
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/2/accusations");
                    // The parameter map goes to requestFactory, which places it in the request for
                    // the POST.
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // The generic Success mapper is shared with postGroupJoinApplicationsRemove,
                    // so both callbacks receive the same result type.
                    APIRes.Success res = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == 401) {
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
     * Lists public groups with the query parameters from the map; unlike its neighbours, this one
     * expects a top-level JSON array.
     */
    public static void getPublicGroups(final Map<String, String> queryParams, final APICallback<APIRes.GetPublicGroups> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/public_groups", queryParams);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    // An array handler is used because the response body of this path is parsed as
                    // a JSON array; an object handler would fail to parse it and report through
                    // onError(Throwable).
                    APIUtil.JSONArrayResponseHandler responseHandler = new APIUtil.JSONArrayResponseHandler();
                    callback.onRequest();
                    APIRes.GetPublicGroups res = APIUtil.execute(request, responseHandler, APIRes.GetPublicGroupsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == 401) {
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
     * Same GET sequence against the version 2 tree path, with an object handler and the tree
     * mapper.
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
                    // The result type differs from getPublicGroups even though both read public
                    // groups, because a different mapper and response shape are used.
                    APIRes.GetPublicGroupsTree res = APIUtil.execute(request, responseHandler, APIRes.GetPublicGroupsTreeMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == 401) {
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
     * Search uses the version 1 path with an object handler; search terms travel only in
     * queryParams.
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
                        if (responseHandler.getStatusCode() == 401) {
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
     * Changes a group's visibility; params must contain "uid", which becomes part of the path and
     * is removed from the caller's map before the request is built.
     */
    public static void postGroupVisibility(final Map<String, String> params, final APICallback<APIRes.PostGroupVisibility> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The %s placeholder takes the group uid, so the path is only complete after
                    // the format call below.
                    String pathBase = "/1/group/%s/visibility";
                    String uid = params.get("uid");
                    // Example: uid "g42" gives "/1/group/g42/visibility"; a missing uid makes
                    // String.format insert the text "null", so the request still goes out to a
                    // path with "null" in it.
                    String path = String.format(pathBase, uid);
                    // Removed so the uid is not sent again as a body parameter; this mutates the
                    // caller's map on the worker thread, so the caller must not reuse or touch the
                    // same map for another call while this one runs.
                    params.remove("uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    // The remaining entries, without uid, become the POST parameters.
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.PostGroupVisibility res = APIUtil.execute(request, responseHandler, APIRes.PostGroupVisibilityMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == 401) {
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
     * GET variant of the uid pattern: the uid goes into the user path and the rest of queryParams
     * form the query string.
     */
    public static void getUserVisibleGroups(final Map<String, String> queryParams, final APICallback<APIRes.GetUserVisibleGroups> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String pathBase = "/1/user/%s/visible_groups";
                    String uid = queryParams.get("uid");
                    String path = String.format(pathBase, uid);
                    // Removing uid before the URI is built keeps it out of the query string;
                    // example: {uid=u7, limit=20} becomes "/1/user/u7/visible_groups?limit=20".
                    queryParams.remove("uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path, queryParams);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetUserVisibleGroups res = APIUtil.execute(request, responseHandler, APIRes.GetUserVisibleGroupsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == 401) {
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
     * Reads the current user's visible groups; no uid is involved because the path names "me", so
     * queryParams go straight into the query string.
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
                        if (responseHandler.getStatusCode() == 401) {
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
     * Transfers a group; follows the same uid-in-path sequence as postGroupVisibility, so the
     * caller's map loses its "uid" entry.
     */
    public static void postGroupTransfer(final Map<String, String> params, final APICallback<APIRes.PostGroupTransfer> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String pathBase = "/1/group/%s/transfer";
                    String uid = params.get("uid");
                    // Example: uid "g42" yields "/1/group/g42/transfer".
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
                        if (responseHandler.getStatusCode() == 401) {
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
     * Sets a group's tags with the uid-in-path sequence; every remaining map entry is posted as a
     * parameter.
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
                        if (responseHandler.getStatusCode() == 401) {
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
     * Posts a group approval with the uid-in-path sequence; the caller's map loses "uid" before
     * sending.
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
                        if (responseHandler.getStatusCode() == 401) {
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
     * Posts a join application for a group; the uid is taken from params and removed, and the rest
     * are sent with the POST.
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
                        if (responseHandler.getStatusCode() == 401) {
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
     * Removes join applications of a group; the uid-in-path sequence applies, and the result uses
     * the shared Success mapper.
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
                        if (responseHandler.getStatusCode() == 401) {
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
     * Posts to the contact notification path; params are passed unchanged and the map is not
     * modified.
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
                        if (responseHandler.getStatusCode() == 401) {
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
     * Posts to the version 2 bind finish path with params unchanged; the map is not modified.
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
                        if (responseHandler.getStatusCode() == 401) {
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
     * Uploads an asset: if params holds "asset", its value is read as a local file path and sent
     * as a file part, otherwise the call is a plain POST.
     */
    public static void postAssets(final Map<String, String> params, final APICallback<APIRes.PostAssets> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/assets");
                    APIUtil.ApiHttpRequest request;
                    // The key doubles as the form field name passed to requestFactory for the file
                    // part.
                    String assetName = "asset";
                    String path = params.get(assetName);
                    // with a local file path, the asset is sent as a file part
                    if (path != null) {
                        // The File object is only a path reference; whether it exists is not
                        // checked here, so a bad path shows up only when the request is built or
                        // sent.
                        File file = new File(path);
                        // Both "asset" and "mime_type" are removed so they travel only as the file
                        // part and its type, not as ordinary parameters.
                        params.remove(assetName);
                        // When "mime_type" is absent this is null, and null is what requestFactory
                        // receives as the type.
                        String mimeType = params.get("mime_type");
                        params.remove("mime_type");
                        request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params, assetName, file, mimeType);
                    } else {
                        // Without an "asset" entry any "mime_type" entry stays in params and is
                        // posted as an ordinary field like the others.
                        request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    }

                    APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // Handling after this point matches every other method: throwable first, then
                    // 401, then other statuses, then success.
                    APIRes.PostAssets res = APIUtil.execute(request, responseHandler, APIRes.PostAssetsMapper.getInstance());

                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());

                    } else if (res == null) {
                        if (responseHandler.getStatusCode() == 401) {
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

}
