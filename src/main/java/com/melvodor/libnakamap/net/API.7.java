/*
 * Wraps server endpoints as static methods that each queue one task on a shared thread pool and
 * return at once. Each task builds a URI from getEndpoint() plus a fixed path or a path carrying
 * an ID taken from params. It then builds a GET or POST request, calls onRequest, and runs the
 * request through APIUtil.execute with a handler and mapper chosen for that endpoint. Afterwards
 * it reports on the same worker thread through one outcome callback, picked from the handler's
 * throwable, status code and body. GET methods hand params to the URI builder, and POST methods
 * hand them to the request factory.
 */
package com.melvodor.libnakamap.net;
import android.net.Uri;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * API読み込み.
 */
public class API {

    /**
     * Every method here shares this pool, so requests run concurrently and may finish in any
     * order. A cached pool reuses an idle thread when there is one and otherwise starts a new one,
     * so nothing limits how many requests are in flight at once. No code in this class shuts it
     * down.
     */
    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * {@link API} のコールバック.
     *
     * @param <T> API の型.
     */
    public interface APICallback<T> {
        /**
         * リクエスト開始時のコールバック
         */
        void onRequest();
        /**
         * 通信完了時のコールバック.
         *
         * @param response API の結果.
         */
        void onResponse(T response);

        /**
         * 通信エラー時のコールバック.
         *
         * @param throwable 通信によって発生した例外.
         */
        void onError(Throwable throwable);

        /**
         * エラー時のコールバック.
         *
         * @param statusCode ステータスコード.
         * @param message    レスポンス
         */
        void onError(int statusCode, String message);

        /**
         * 認証エラー時のコールバック.
         *
         * @param response レスポンス
         */
        void onInvalidTokenError(String response);
    }

    /**
     * 広告クリックのトラッキング.
     *
     * @param params   パラメータ
     * @param callback 呼び出し結果を受け取るコールバック
     */
    public static void postAdTrackingClick(
        final Map<String, String> params, final APICallback<APIRes.PostAdTrackingClick> callback) {
        // The method returns before any network work starts. All callbacks fire later on a pool
        // thread, so a caller that updates Android views has to move back to the main thread
        // itself. The params map is read inside the task rather than here, so the caller should
        // not change it after this call.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // Only IOException is caught. Any other exception thrown inside the task,
                // including one thrown from a callback, ends the task with no further callback.
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/ad/tracking/click");
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    // onRequest comes only after the URI and the request have been built. If
                    // building them raises an IOException, onError(Throwable) arrives without any
                    // onRequest before it.
                    callback.onRequest();
                    // execute gets its typed result from the request, the handler and the mapper
                    // together. The handler also keeps the throwable, status code and body that
                    // the checks below read, so it must be the same instance passed here.
                    APIRes.PostAdTrackingClick response = APIUtil.execute(request, handler, APIRes.PostAdTrackingClickMapper.getInstance());

                    // The recorded throwable is checked first. If one exists it is reported even
                    // when execute also returned a non-null response, and onResponse is then not
                    // called.
                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        // A null response with no throwable is split by status code. For example,
                        // status 401 calls onInvalidTokenError with the response body, while 404
                        // or 500 calls onError(404, body) or onError(500, body).
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            // onResponse is reached only when no throwable was recorded and the
                            // mapped result is non-null.
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    // The stack trace is printed, and the same exception is then passed to the
                    // callback, so the caller still receives it.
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
        // Same flow as postAdTrackingClick, with a different fixed path and mapper. The error
        // routing is written out in each method, so a change to it has to be repeated in every
        // method to keep callers seeing the same behaviour.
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
                    // Like every callback in this class, this runs on the pool thread. It happens
                    // after the request object exists and before execute is called.
                    callback.onRequest();
                    APIRes.PostAdTrackingConversion response = APIUtil.execute(request, handler, APIRes.PostAdTrackingConversionMapper.getInstance());

                    // The two onError overloads separate the cases. The Throwable form carries an
                    // exception, and the (int, String) form carries a status code and body when no
                    // exception was recorded but the result is null.
                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    // An IOException caught here uses the same Throwable overload as a throwable
                    // recorded by the handler. The callback method alone therefore does not tell
                    // the two sources apart.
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
        // Expects params to hold "video_uid". The value goes into the URL path instead of being
        // sent as a parameter.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    String pathUid = String.format("/1/video/%s/views", params.get("video_uid"));
                    // The ID is formatted into the path and then removed from the map. For
                    // example, {"video_uid":"abc","n":"1"} gives the path "/1/video/abc/views",
                    // and only {"n":"1"} is posted. The removal changes the caller's own map, and
                    // it happens on the worker thread after this method has returned.
                    params.remove("video_uid");
                    // The two-argument factory is used, so no params enter the URI of this POST.
                    // The remaining entries go to the request factory on the next line instead.
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), pathUid);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // Decoded with PostVideoViewsMapper. A null result from it sends control to
                    // the status-code branches below.
                    APIRes.PostVideoViews response = APIUtil.execute(request, handler, APIRes.PostVideoViewsMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                // This is reached for every non-401 code whenever the result is
                                // null and no throwable was recorded. That includes codes such as
                                // 200 if the mapper yields null.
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
        // GET counterpart of postVideoViews, using the same "video_uid" key. The ID is removed
        // from the map before the rest is used.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    String pathUid = String.format("/1/video/%s", params.get("video_uid"));
                    // After the removal, the remaining entries go to the URI builder rather than
                    // into a request body. For {"video_uid":"v9","a":"b"}, the path is
                    // "/1/video/v9" and {"a":"b"} is passed to uriBuilderFactory.
                    params.remove("video_uid");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), pathUid, params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // Decoded by GetVideoMapper into a GetVideo. The dispatch below then treats
                    // that result in the same way as the POST methods do.
                    APIRes.GetVideo response = APIUtil.execute(request, handler, APIRes.GetVideoMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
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
        // Posts the params map unchanged to a fixed path. Unlike the ID-path methods, no key is
        // removed from the caller's map here.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), "/1/me/gcm_registration_id");
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // Uses the shared APIRes.Success type and SuccessMapper instead of an
                    // endpoint-specific response type. Whether SuccessMapper returns null decides
                    // whether the caller gets onResponse or one of the error callbacks.
                    APIRes.Success response = APIUtil.execute(request, handler, APIRes.SuccessMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                // The raw response body is passed through untouched. Any error
                                // message the server sent has to be parsed by the callback.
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
        // Posts params as they are to a fixed path. The method itself adds no keys, so every field
        // the server needs must already be in the map.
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
                    // onRequest carries no arguments, so a caller that needs to match it to a
                    // specific call has to keep a separate callback instance per call.
                    callback.onRequest();
                    APIRes.PostSigninConfirmation response = APIUtil.execute(request, handler, APIRes.PostSigninConfirmationMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            // A 401 here goes to onInvalidTokenError, as in every method of this
                            // class, and not to the generic onError(int, String). The caller needs
                            // to handle both.
                            if (handler.getStatusCode() == 401) {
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
        // Posts the params map to a fixed path under "/1/me/settings". The result is decoded by
        // PostMeSettingsPasswordRenewPasswordMapper.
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
                    // The handler's status code and body are only read after this call returns.
                    // They describe this one request, because a new handler is created for each
                    // run.
                    APIRes.PostMeSettingsPasswordRenewPassword response = APIUtil.execute(request, handler, APIRes.PostMeSettingsPasswordRenewPasswordMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            // A 401 from this endpoint is reported through onInvalidTokenError.
                            // Callers therefore cannot tell a rejected session apart from other
                            // failures using onError alone.
                            if (handler.getStatusCode() == 401) {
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
        // Posts params to a fixed path and decodes the result with
        // PostPasswordResetConfirmationMapper. The flow is otherwise identical to the other POST
        // methods.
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
                    // The result type is fixed by the mapper instance passed here. The callback's
                    // type parameter must match it, or the call does not compile.
                    APIRes.PostPasswordResetConfirmation response = APIUtil.execute(request, handler, APIRes.PostPasswordResetConfirmationMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    // The IOException reaches the caller only through onError(Throwable). No
                    // status code is available in this case.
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
        // Posts params to a fixed path. The signup result is decoded by
        // PostSignupConfirmationMapper before any callback runs.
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
                    // A null result here sends control to the status-code checks, even if the HTTP
                    // exchange itself completed.
                    APIRes.PostSignupConfirmation response = APIUtil.execute(request, handler, APIRes.PostSignupConfirmationMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    // Printing the stack trace does not stop delivery, so callers still see the
                    // failure in onError.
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
        // Sends a GET to a fixed path and places the whole params map in the URI builder. An empty
        // map still builds the request.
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
                    callback.onRequest();
                    // This endpoint and getGameGenres use JSONArrayResponseHandler, while every
                    // other method here uses JSONObjectResponseHandler. The handler class and the
                    // mapper are paired per endpoint, so replacing one requires checking the
                    // other.
                    APIRes.GetMeAuths response = APIUtil.execute(request, handler, APIRes.GetMeAuthsMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            // The body read here comes from the array handler. Its getters feed
                            // the same dispatch as the object handler's getters do elsewhere.
                            if (handler.getStatusCode() == 401) {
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
        // Sends a GET to a fixed path with all params placed in the URI builder, and uses the
        // array handler like getMeAuths.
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
                    // GetGameGenresMapper receives what the array handler produced. A null mapped
                    // result falls through to the status-code branches.
                    APIRes.GetGameGenres response = APIUtil.execute(request, handler, APIRes.GetGameGenresMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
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
        // Lists games with a GET to a fixed path. The whole params map is handed to the URI
        // builder, and no keys are removed.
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
                    // Decoded with GetGamesMapper through the object handler, unlike
                    // getGameGenres, which uses the array handler.
                    APIRes.GetGames response = APIUtil.execute(request, handler, APIRes.GetGamesMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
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
        // Search is a GET like getGames, on a different path. Any search parameters reach the
        // server only through the params given to the URI builder.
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
                    // GetGamesSearchMapper produces a different type from GetGamesMapper even
                    // though the request shape matches, so the two callbacks are not
                    // interchangeable.
                    APIRes.GetGamesSearch response = APIUtil.execute(request, handler, APIRes.GetGamesSearchMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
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
        // Sends a GET to a fixed path under "/1/me/game", with params handed to the URI builder.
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
                    // The object handler and GetMeGameBookmarksMapper are paired here. A 401 on
                    // this path reaches onInvalidTokenError below.
                    APIRes.GetMeGameBookmarks response = APIUtil.execute(request, handler, APIRes.GetMeGameBookmarksMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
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
        // Expects params to hold "uid", the key that getGameGroups and getTopicV2 also read. It
        // differs from the "video_uid" key used by the video methods.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    String pathUid = String.format("/1/game/%s", params.get("uid"));
                    // The ID is removed after it is formatted into the path. For example,
                    // {"uid":"g1"} gives the path "/1/game/g1" and leaves an empty map for the URI
                    // builder. The caller's map loses that key.
                    params.remove("uid");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), pathUid, params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // Decoded with GetGameMapper. The remaining steps dispatch exactly as in the
                    // other GET methods.
                    APIRes.GetGame response = APIUtil.execute(request, handler, APIRes.GetGameMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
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
        // Builds the path from "uid" with a "/groups" suffix. The remaining params go to the URI
        // builder.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    String pathUid = String.format("/1/game/%s/groups", params.get("uid"));
                    // For {"uid":"g1","page":"2"}, the path is "/1/game/g1/groups" and
                    // {"page":"2"} stays for the URI builder. The removal is made on the caller's
                    // map.
                    params.remove("uid");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), pathUid, params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // GetGameGroupsMapper decides whether the result is null, and so whether the
                    // caller gets onResponse or a status-code callback.
                    APIRes.GetGameGroups response = APIUtil.execute(request, handler, APIRes.GetGameGroupsMapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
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
        // This is the only method here on a "/2/" path, and its path ends with a trailing slash.
        // Both come from the format string below.
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // URI作成
                    String pathUid = String.format("/2/topic/%s/", params.get("uid"));
                    // For {"uid":"t1"}, the path becomes "/2/topic/t1/" and an empty map is passed
                    // on. Like the other ID paths, the key is removed from the caller's map on the
                    // worker thread.
                    params.remove("uid");
                    Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), pathUid, params);
                    // リクエスト作成
                    APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", uriBuilder.build().toString());
                    // リクエスト
                    APIUtil.JSONObjectResponseHandler handler = new APIUtil.JSONObjectResponseHandler();
                    callback.onRequest();
                    // Decoded with GetTopicV2Mapper. The dispatch that follows matches every other
                    // method, checking the throwable first, then a null result split on 401, then
                    // success.
                    APIRes.GetTopicV2 response = APIUtil.execute(request, handler, APIRes.GetTopicV2Mapper.getInstance());

                    if (handler.getThrowable() != null){
                        callback.onError(handler.getThrowable());
                    } else {
                        if (response == null) {
                            if (handler.getStatusCode() == 401) {
                                callback.onInvalidTokenError(handler.getResponseBody());
                            } else {
                                callback.onError(handler.getStatusCode(), handler.getResponseBody());
                            }
                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (IOException e) {
                    // As in every method of this class, the caught IOException is printed and then
                    // sent to onError(Throwable). No status-code callback follows it.
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

}
