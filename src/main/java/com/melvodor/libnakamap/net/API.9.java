/*
 * Sends asynchronous HTTP calls to a set of REST paths, one static method per path, and each
 * method only queues a Runnable on one shared thread pool and returns at once. Inside the
 * Runnable, identifiers named in params are moved into the path, and APIUtil builds a request
 * against getEndpoint(). The request is then executed with a JSON object or array handler plus a
 * mapper for the result type, and the outcome is reported through APICallback. GET methods put the
 * remaining params into the URI query, while POST methods hand them to requestFactory. Every
 * callback runs on a pool thread.
 */
package com.melvodor.libnakamap.net;
import android.net.Uri;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class API {
    /**
     * Receives the outcome of one call. When the request is built without error, onRequest comes
     * first and then at most one of the other four methods. If building the request throws
     * IOException, onError(Throwable) arrives with no onRequest before it. All of these methods
     * are invoked on a pool thread, never on the caller's thread.
     */
    public static interface APICallback<T> {
        void onRequest();
        void onResponse(T res);
        /**
         * Gets the HTTP status and raw body when no result was mapped, no throwable was recorded
         * and the status is anything other than 401.
         */
        void onError(int code, String res);
        void onInvalidTokenError(String res);
        /**
         * Gets either the throwable recorded by the response handler or an IOException caught
         * around the whole call.
         */
        void onError(Throwable throwable);
    }

    /**
     * Shared by every method here. A cached pool starts a new thread when none is idle and reuses
     * idle ones, so several calls can run at once and their callbacks may arrive in any order.
     * None of its threads is the Android main thread, so callback code that touches views must
     * pass work to that thread itself.
     */
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * Requires params to hold "game_uid". Its value becomes a path segment, and the key is removed
     * from the caller's own map on the pool thread, so the caller must not change or reuse the map
     * while the call runs. Example: {game_uid=g7, foo=1} is posted to /1/me/game/g7/status/remove
     * with {foo=1} as the params.
     */
    public static void postMeGameStatusRemove(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The value is read before the remove below. In the reverse order the lookup
                    // would return null, and String.format would write the text "null" into the
                    // path.
                    String path = String.format("/1/me/game/%s/status/remove", params.get("game_uid"));
                    // Removed so the identifier travels only in the path and is not sent again
                    // among the POST params.
                    params.remove("game_uid");
                    // The two-argument form attaches no params to the URI, since for a POST they
                    // go to requestFactory instead.
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    // The four-argument requestFactory takes what is left of params for the POST.
                    // The same endpoint is given to both factories.
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    // A new handler is made for each call. After execute it holds the throwable,
                    // status code and body that decide which callback runs, so one handler must
                    // not be shared between calls.
                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    // Called after the request is built and before it is executed, so an
                    // IOException while building skips it.
                    callback.onRequest();
                    // Returns the result mapped by SuccessMapper, or null. A null with no
                    // throwable means the response yielded no result, and the status code then
                    // picks the callback.
                    APIRes.Success data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.SuccessMapper.getInstance());
                    // The throwable is checked first, so a recorded failure wins over any status
                    // code or mapped data.
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        // Status 401 is the only code routed to onInvalidTokenError, and only when
                        // data is null. A 401 whose body still mapped to data goes to onResponse.
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(jsonObjectResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonObjectResponseHandler.getStatusCode(), jsonObjectResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    // The stack trace is printed to standard error before the callback is told. No
                    // retry is made.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

        });
    }


    /**
     * Follows the same flow as postMeGameStatusRemove but is keyed by "group_uid", and the reply
     * is mapped with PostGroupExtractMapper. Example: {group_uid=g1, a=b} posts {a=b} to
     * /1/group/g1/extract.
     */
    public static void postGroupExtract(final Map<String, String> params, final APICallback<APIRes.PostGroupExtract> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads "group_uid" before the key is removed. An absent key yields
                    // /1/group/null/extract.
                    String path = String.format("/1/group/%s/extract", params.get("group_uid"));
                    params.remove("group_uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // Non-null data is handed unchanged to onResponse; a null result falls through
                    // to the status checks below.
                    APIRes.PostGroupExtract data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.PostGroupExtractMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * Uses no path identifier. Every entry in params goes into the query of /1/regions, and this
     * method removes nothing from the map.
     */
    public static void getRegion(final Map<String, String> params, final APICallback<APIRes.GetRegion> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The three-argument form puts params into the URI. The requestFactory call
                    // below takes no params, so the query string is their only carrier.
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/regions", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    // Unlike most methods here, this one reads the reply as a JSON array. The
                    // handler offers the same getters as the object handler, so the dispatch below
                    // works the same way.
                    APIUtil.JSONArrayResponseHandler jsonArrayResponseHandler = new APIUtil.JSONArrayResponseHandler();
                    callback.onRequest();
                    // GetRegionMapper is paired with the array handler. Pairing it with the object
                    // handler would hand the mapper a different kind of JSON value.
                    APIRes.GetRegion data = APIUtil.execute(request, jsonArrayResponseHandler, APIRes.GetRegionMapper.getInstance());
                    if (jsonArrayResponseHandler.getThrowable() != null) {
                        callback.onError(jsonArrayResponseHandler.getThrowable());
                    } else if (data == null) {
                        // The same 401 rule applies to array replies: the token callback fires
                        // only when nothing was mapped.
                        if (jsonArrayResponseHandler.getStatusCode() == 401) {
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
     * Posts to the fixed path /1/me/region. The whole params map is passed to requestFactory
     * unchanged, with no key removed.
     */
    public static void postRegion(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/region");
                    // Every entry in params, including any identifier-like key, is sent as a POST
                    // param, because nothing is lifted into the path.
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.Success data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.SuccessMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * Issues a GET to /1/ad/reservations with every param in the query, reads the reply as a JSON
     * object and maps it with GetAdReservationsMapper.
     */
    public static void getAdReservations(final Map<String, String> params, final APICallback<APIRes.GetAdReservations> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Params become the query string. The map is passed as is, so an empty map
                    // gives a URI with no params.
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/ad/reservations", params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetAdReservations data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.GetAdReservationsMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * The "ad_id" entry becomes the last path segment. Example: {ad_id=42, x=y} posts {x=y} to
     * /1/ad/reservation/42, and with ad_id absent the path ends in "null".
     */
    public static void postAdReservation(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/ad/reservation/%s", params.get("ad_id"));
                    // Removed after the format above so it is not sent a second time among the
                    // POST params.
                    params.remove("ad_id");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.Success data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.SuccessMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * Issues a GET to /1/store/subscription/list with all params in the query, and the result is
     * typed GetStoreSubscriptionList.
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
                    // The mapper decides how the JSON object becomes the typed result. A null from
                    // it, with no throwable, counts as a failed call below.
                    APIRes.GetStoreSubscriptionList data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.GetStoreSubscriptionListMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * Posts to the fixed path /1/store/subscription/purchase with the whole params map. A
     * successful reply is mapped to PostStoreSubscriptionPurchase, not to the generic Success
     * type.
     */
    public static void postStoreSubscriptionPurchase(final Map<String, String> params, final APICallback<APIRes.PostStoreSubscriptionPurchase> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/store/subscription/purchase");
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    // Still signalled before execution, so callers can show progress even though
                    // the purchase request has not yet been sent.
                    callback.onRequest();
                    APIRes.PostStoreSubscriptionPurchase data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.PostStoreSubscriptionPurchaseMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * Posts to the fixed path /1/store/subscription/restore with the whole params map. The reply
     * is mapped to PostStoreSubscriptionRestore.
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
                    // The call blocks this pool thread until execute returns. The caller's thread
                    // was released when execute on the pool was queued.
                    APIRes.PostStoreSubscriptionRestore data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.PostStoreSubscriptionRestoreMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * Issues a GET to /1/groups/chats/search with every param in the query, and the reply is read
     * as a JSON object.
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
                    // GetMyGroupsChatsSearchMapper shapes the reply. A 401 with no mapped data is
                    // reported as an invalid token, not as a plain error.
                    APIRes.GetMyGroupsChatsSearch data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.GetMyGroupsChatsSearchMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * Works like getMyGroupsChatsSearch but targets /1/public_groups/chats/search, with its own
     * mapper and result type.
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
                    // Each search method has its own mapper, so the result types of the two search
                    // calls are not interchangeable.
                    APIRes.GetPublicGroupsChatsSearch data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.GetPublicGroupsChatsSearchMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * Reads the "group_uid" entry into /1/group/{value}/restrictions and posts the remaining
     * params. The key is removed from the caller's map.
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
                    // Only a Success result is reported, so the callback learns whether the call
                    // worked but gets no other typed data.
                    APIRes.Success data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.SuccessMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * Unlike the other group methods, this one reads the group identifier from the key "uid". A
     * map holding only "group_uid" would give /1/group/null/subleaders and would still send
     * group_uid as a POST param.
     */
    public static void postGroupSubleaders(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/subleaders", params.get("uid"));
                    // Removes "uid" after it is placed in the path, so the identifier is not
                    // posted twice.
                    params.remove("uid");
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.Success data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.SuccessMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * Uses the same "uid" key rule as postGroupSubleaders. The path is
     * /1/group/{uid}/subleaders/remove, and the other params are posted.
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
                    // The shared SuccessMapper singleton is used again here, so its mapping must
                    // stay safe to use from several pool threads at once.
                    APIRes.Success data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.SuccessMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * Combines path substitution with a query. Example: {group_uid=g1, q=x} becomes a GET to
     * /1/group/g1/chats/search with q=x as the only query param.
     */
    public static void getGroupChatsSearch(final Map<String, String> params, final APICallback<APIRes.GetGroupChatsSearch> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = String.format("/1/group/%s/chats/search", params.get("group_uid"));
                    // The key must be removed before the builder call below. Otherwise group_uid
                    // would also appear in the query string.
                    params.remove("group_uid");
                    // Passes params after the removal, so only the search params reach the query.
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONObjectResponseHandler jsonObjectResponseHandler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    APIRes.GetGroupChatsSearch data = APIUtil.execute(request, jsonObjectResponseHandler, APIRes.GetGroupChatsSearchMapper.getInstance());
                    if (jsonObjectResponseHandler.getThrowable() != null) {
                        callback.onError(jsonObjectResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonObjectResponseHandler.getStatusCode() == 401) {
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
     * Fills two path segments, from "group_uid" and "user_uid", in that order. Any remaining
     * params become the query, and the reply is read as a JSON array.
     */
    public static void getGroupMemberChats(final Map<String, String> params, final APICallback<APIRes.GetGroupMemberChats> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both values are read before either key is removed. Example: {group_uid=g1,
                    // user_uid=u2, n=5} becomes /1/group/g1/member/u2/chats?n=5.
                    String path = String.format("/1/group/%s/member/%s/chats", params.get("group_uid"), params.get("user_uid"));
                    params.remove("group_uid");
                    params.remove("user_uid");
                    // Both identifier keys are already gone here, so the query carries only the
                    // leftover params.
                    final Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());

                    APIUtil.JSONArrayResponseHandler jsonArrayResponseHandler = new APIUtil.JSONArrayResponseHandler();
                    callback.onRequest();
                    // GetGroupMemberChatsMapper receives what the array handler parsed, matching
                    // the array-shaped reply of this path.
                    APIRes.GetGroupMemberChats data = APIUtil.execute(request, jsonArrayResponseHandler, APIRes.GetGroupMemberChatsMapper.getInstance());
                    if (jsonArrayResponseHandler.getThrowable() != null) {
                        callback.onError(jsonArrayResponseHandler.getThrowable());
                    } else if (data == null) {
                        if (jsonArrayResponseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(jsonArrayResponseHandler.getResponseBody());
                        } else {
                            callback.onError(jsonArrayResponseHandler.getStatusCode(), jsonArrayResponseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // The caught IOException goes to the Throwable overload. This may follow
                    // onRequest, or come without it if building the request failed.
                    callback.onError(e);
                }
            }

        });
    }
}
