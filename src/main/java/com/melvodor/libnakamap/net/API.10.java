/*
 * Runs each call to a remote JSON HTTP interface on a shared thread pool and reports the result
 * through a callback. Each public static method queues one task and returns at once. The task
 * builds a URI from the endpoint and a path, wraps it in a GET or POST request and runs it through
 * APIUtil.execute with a fresh JSON object response handler and a mapper for that call. It then
 * checks the handler and the mapped result to choose which callback method to call. GET calls put
 * params in the query, while POST calls pass them to the request factory instead; calls with an id
 * in their path first take that id out of params.
 */
package com.melvodor.libnakamap.net;
import android.net.Uri;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A call needs no instance: each static method returns as soon as its task is queued, before any
 * network work starts, so the caller learns the outcome only through the callback.
 */
public class API {
    /**
     * A cached pool creates a thread whenever no idle one is free and reuses idle ones, with no
     * upper bound, so a burst of calls while all threads are busy starts that many threads. Calls
     * run concurrently with no ordering between them, and every callback method runs on a pool
     * thread, not on the caller's thread, so a callback that updates Android views must switch to
     * the main thread itself.
     */
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * For one call, onRequest comes first on the normal path, then one of onResponse, onError or
     * onInvalidTokenError. A callback instance shared by two calls may be invoked from two pool
     * threads at the same time.
     */
    public interface APICallback<T> {
        /**
         * Called after the URI and request are built and just before execute runs; if an
         * IOException is thrown while building them, onError arrives without this call ever
         * happening.
         */
        void onRequest();
        /**
         * Receives the mapper's result only when it is non-null and the handler recorded no
         * throwable.
         */
        void onResponse(final T response);
        /**
         * Receives either the throwable the handler recorded or an IOException caught by the task,
         * so the callback cannot tell which source it came from by the method alone.
         */
        void onError(final Throwable error);
        /**
         * Receives the HTTP status and raw body when mapping gave null and the status is not 401;
         * for example, status 200 with a body that maps to null arrives here as (200, body), and a
         * 500 arrives as (500, body).
         */
        void onError(final int code, final String reason);
        /**
         * Receives the raw response body, without a code, when mapping gave null and the status is
         * exactly 401.
         */
        void onInvalidTokenError(final String response);
    }

    /**
     * Sends a GET to /2/public_groups/spike with every entry of params in the query; params is
     * left unchanged. Its result type and mapper are the same as getPublicGroupsTreeV3's, so one
     * callback type serves both.
     */
    public static void getPublicGroupsSpike(final Map<String, String> params, final APICallback<APIRes.GetPublicGroupsTree> callback) {
        // The anonymous Runnable captures params and callback; none of its body runs until a pool
        // thread picks it up, so this method has already returned when onRequest fires.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The three-argument form puts params in the URI's query string; the
                    // two-argument form used by the POST calls adds none.
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(),
                            "/2/public_groups/spike", params);
                    // The finished URI goes to the request factory as a string; no params are
                    // passed here for GET because they are already in the query.
                    final APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET",
                            builder.build().toString());
                    // Each task makes its own handler to hold this call's status code, body and
                    // any throwable, so concurrent calls never read each other's results.
                    final APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
                    // Firing here, after the request is built and right before it is sent, lets a
                    // caller show progress only for requests that actually go out.
                    callback.onRequest();
                    // execute runs the request synchronously on this pool thread, fills the
                    // handler as it goes and applies the mapper; a null return is treated below as
                    // a failure.
                    final APIRes.GetPublicGroupsTree response = APIUtil.execute(
                            request,
                            responseHandler,
                            APIRes.GetPublicGroupsTreeMapper.getInstance()
                    );
                    // The throwable is checked first, so a recorded throwable wins even when a
                    // non-null result also came back; the status code matters only when there is
                    // neither a throwable nor a result.
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
                        // Only 401 is singled out; 403, 404 or any other status with a null result
                        // goes to the generic onError(code, reason).
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
                        }
                    } else {
                        callback.onResponse(response);
                    }
                } catch (IOException e) {
                    // The trace is printed to standard error before onError, so it is written even
                    // if the callback then throws.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Sends a GET to /3/public_groups/tree with params in the query and params left unchanged; it
     * uses the same result type and mapper as getPublicGroupsSpike, only the path differs.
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
                    // Same outcome order as every other call here: throwable first, then the 401
                    // case, then any other status, then success.
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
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
     * Sends a POST to /1/group/{group_uid}/user_game/bind. params must hold group_uid and must be
     * mutable, because the key is read and then removed on the pool thread, which changes the
     * caller's map after this method has returned.
     */
    public static void postGroupUserGameBind(final Map<String, String> params, final APICallback<APIRes.PostGroupUserGameBind> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id is placed into the path by String.format exactly as stored; a missing
                    // group_uid makes get() return null, which %s prints as "null", giving
                    // /1/group/null/user_game/bind, and the request is still sent.
                    final String path = String.format("/1/group/%s/user_game/bind", params.get("group_uid"));
                    // Removing the key keeps the id out of the params sent with the request. On an
                    // unmodifiable map this throws UnsupportedOperationException, which is not an
                    // IOException, so the task ends before onRequest and no callback method is
                    // called.
                    params.remove("group_uid");
                    // The two-argument builder adds no query; for POST the params go to the
                    // request factory instead.
                    final Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path);
                    // Only what remains in params goes to the factory; for example {group_uid=g1,
                    // a=b} targets /1/group/g1/user_game/bind and passes only a=b.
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
     * Sends a GET to /1/groups/bound_games with every param in the query; params is not changed.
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
                    // A handler throwable here goes to onError(Throwable) even if a non-null
                    // GetGroupsBoundGames was also returned.
                    if (responseHandler.getThrowable() != null) {
                        callback.onError(responseHandler.getThrowable());
                    } else if (response == null){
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
     * Sends a POST to /1/group/{group_uid}/chats/leader_remove, taking group_uid out of params
     * just as postGroupUserGameBind does. The result is a plain Success from the same mapper
     * postMyGameFilter uses.
     */
    public static void postGroupChatLeaderRemove(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null group_uid is formatted as "null", so the path becomes
                    // /1/group/null/chats/leader_remove.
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
                        // A 401 goes to onInvalidTokenError even though this call returns only a
                        // Success flag.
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
     * Sends a GET to /1/invitation/{invitation_uid}. Unlike the POST calls, the other params still
     * go into the query, and invitation_uid is removed from the caller's map.
     */
    public static void getInvitation(final Map<String, String> params, final APICallback<APIRes.GetInvitation> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/1/invitation/%s", params.get("invitation_uid"));
                    params.remove("invitation_uid");
                    // The URI is built from the map after the removal, so the id appears only in
                    // the path and not again in the query; for example {invitation_uid=i9, x=1}
                    // gives path /1/invitation/i9 with only x=1 passed to the builder.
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
     * Sends a GET to /1/campaign/video_reward/status with params in the query;
     * postVideoRewardStatus uses the same path with POST, and each has its own result type and
     * mapper.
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
     * Sends a POST to the fixed path /1/campaign/video_reward/status; there is no id to extract,
     * so nothing is removed and the whole params map goes to the request factory.
     */
    public static void postVideoRewardStatus(final Map<String, String> params, final APICallback<APIRes.PostVideoRewardStatus> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the endpoint and the fixed path go into the URI; keeping params out of
                    // it is what separates this from the GET on the same path.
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
     * Sends a GET to /1/ad/inquire with every param in the query; params is not changed.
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
                        // As in every call here, the body passed on for a 401 is the handler's raw
                        // text, not a mapped value.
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
     * Sends a GET to /1/finder/mygame with every param in the query; params is not changed.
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
     * Sends a GET to /1/finder/filter/{filter_uid}, removing filter_uid from the caller's map and
     * sending the rest as query. getFilterHots and getFilterReservations read the same key, so a
     * caller that reuses one map for several of them must put filter_uid back each time, because
     * the first task to run removes it.
     */
    public static void getFinderFilter(final Map<String, String> params, final APICallback<APIRes.GetFinderFilter> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing filter_uid produces /1/finder/filter/null and the request is sent
                    // anyway.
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
     * Sends a GET to the /hots sub-path under the same filter id, with the same removal of
     * filter_uid and the remaining params in the query.
     */
    public static void getFilterHots(final Map<String, String> params, final APICallback<APIRes.GetFilterHots> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example {filter_uid=f3, page=2} gives path /1/finder/filter/f3/hots with
                    // only page=2 passed to the builder.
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
     * Sends a GET to the /reservations sub-path under the same filter id, with the same handling
     * of filter_uid and the query.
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
     * Sends a GET to /1/finder/setting/mygame/game_filters with every param in the query. It
     * shares the GetMyGameFilters type and mapper with getMyGameFiltersSearch, so a single
     * callback can handle both lists.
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
     * Sends a GET to the /search sub-path of the game_filters list with every param in the query
     * and params left unchanged; only the path differs from getMyGameFilters.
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
     * Sends a POST to /1/finder/setting/mygame/game_filter/{filter_uid}, using the singular
     * game_filter, not the plural list path. filter_uid is removed from the caller's map, the rest
     * goes to the request factory, and the result is a Success.
     */
    public static void postMyGameFilter(final Map<String, String> params, final APICallback<APIRes.Success> callback) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = String.format("/1/finder/setting/mygame/game_filter/%s", params.get("filter_uid"));
                    params.remove("filter_uid");
                    // The id already sits in the path, and the two-argument builder adds no query,
                    // so filter_uid is not sent twice.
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
                        if (responseHandler.getStatusCode() == 401) {
                            callback.onInvalidTokenError(responseHandler.getResponseBody());
                        } else {
                            // For example a 409 with a null result arrives as onError(409, body),
                            // while a 401 would have gone to onInvalidTokenError above.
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
}
