/*
 * Wraps group, invitation and voice-chat HTTP endpoints as static calls that return at once and
 * report back through an APICallback on a shared background pool. Each method takes the same path:
 * it reads identifier keys from the caller's params map into a formatted URL path, hands the rest
 * to APIUtil to build a GET or POST request, calls onRequest, runs the request through a JSON
 * response handler and an endpoint-specific mapper, then picks one callback outcome. The static
 * executor is the only shared state. Callers must pass a mutable map, because path keys are
 * removed from it, and must expect every callback on a pool thread rather than on the calling
 * thread.
 */
package com.melvodor.libnakamap.net;
import android.net.Uri;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds no instance state. Every method is static and returns as soon as its work is queued, so
 * results arrive only through the callback.
 */
public class API {
  /**
   * A cached pool reuses idle threads and creates new ones when none are free, so concurrent calls
   * run side by side instead of waiting in line. Every method shares this one pool, and nothing
   * here shuts it down.
   */
  private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

  /**
   * Receives the outcome of one request on the worker thread. After onRequest, the methods below
   * call at most one of the other four. An IOException thrown before onRequest skips it and goes
   * straight to onError(Throwable).
   */
  public interface APICallback<T> {
    /**
     * Called after the URI, request and handler are built and just before APIUtil.execute runs the
     * request.
     */
    void onRequest();
    /**
     * Reached only when the handler recorded no throwable and the mapper returned a non-null
     * value, whatever the status code was.
     */
    void onResponse(final T data);
    /**
     * Reached only when there is no throwable, the mapper returned null and the status is exactly
     * 401. It receives the raw response body.
     */
    void onInvalidTokenError(final String responseBody);
    /**
     * Reached when the mapper returned null and the status is anything other than 401, for example
     * 404 or 500. It receives the status code and the raw body.
     */
    void onError(final int statusCode, final String responseBody);
    /**
     * Receives either the throwable stored in the response handler, which is checked before the
     * status code, or an IOException caught around the whole request.
     */
    void onError(final Throwable throwable);
  }

  // ライブ投稿
  public static void postLives(final Map<String, String> params, final APICallback<APIRes.PostLives> callback) {
    // Only queues the work. The params map is read and altered later on the pool thread, so the
    // caller must not reuse or change it after this call.
    sExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        // Stays null unless execute returns a mapped object. A null here is what routes control to
        // the two error branches below.
        APIRes.PostLives data = null;
        try {
          // スキーム、ホスト、ポートを取得して url に
          String path = String.format("/1/group/%s/lives", params.get("group_uid"));
          // The key is removed after it has been formatted into the path, so it is not also passed
          // to requestFactory among the POST entries. For example, group_uid "g1" gives
          // "/1/group/g1/lives". A missing key formats as the text "null".
          params.remove("group_uid");
          // For POST calls the builder gets only the endpoint and the path. The remaining params
          // go to requestFactory instead.
          Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
          APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
          APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
          // Because this sits inside the try, any IOException thrown by the steps above reaches
          // onError without onRequest ever firing.
          callback.onRequest();
          // The handler is new and is passed only to execute, so the status, body and throwable
          // read below all describe this one response.
          data = APIUtil.execute(request, responseHandler, APIRes.PostLivesMapper.getInstance());

          // The throwable takes priority: when the handler recorded one, even a non-null data
          // result is dropped and onError is called.
          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            // Only 401 counts as an invalid token. For example, 401 with a null result calls
            // onInvalidTokenError, while 403 with a null result calls onError(403, body).
            if (responseHandler.getStatusCode() == 401) {
              callback.onInvalidTokenError(responseHandler.getResponseBody());
            } else {
              callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
            }
          } else {
            callback.onResponse(data);
          }
        } catch (IOException e) {
          // The stack trace is printed to standard error, then the same exception object is handed
          // to the callback.
          e.printStackTrace();
          callback.onError(e);
        }
      }
    });
  }

  // ボイスチャット投稿
  public static void postVoiceChats(final Map<String, String> params, final APICallback<APIRes.PostVoiceChats> callback) {
    sExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        APIRes.PostVoiceChats data = null;
        try {
          // スキーム、ホスト、ポートを取得して url に
          String path = String.format("/1/group/%s/chats_voice", params.get("group_uid"));
          // Same format-then-remove step as the live post. Here group_uid "g1" yields
          // "/1/group/g1/chats_voice".
          params.remove("group_uid");
          Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
          APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
          APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
          callback.onRequest();
          // Apart from the path, only the mapper differs from the other POST calls, and the mapper
          // decides whether a response yields a non-null result.
          data = APIUtil.execute(request, responseHandler, APIRes.PostVoiceChatsMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
    sExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        APIRes.PostConnectVoiceChat data = null;
        try {
          // スキーム、ホスト、ポートを取得して url に
          String path = String.format("/1/group/%s/chat_voice/%s/connect", params.get("group_uid"), params.get("chat_id"));
          // Both path keys are read before either is removed, since removing one first would put
          // "null" into the path. For example, group_uid "g1" and chat_id "c9" give
          // "/1/group/g1/chat_voice/c9/connect".
          params.remove("group_uid");
          // With chat_id removed as well, only the caller's other entries are sent with the POST.
          params.remove("chat_id");
          Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
          APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
          APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
          callback.onRequest();

          // A null from this mapper is reported by status code, never as success, so onResponse
          // always receives a populated PostConnectVoiceChat.
          data = APIUtil.execute(request, responseHandler, APIRes.PostConnectVoiceChatMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
    sExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        // Typed to the generic Success result, which is shared with the mic, speaker, restriction,
        // invitation-removal, accept and ping calls.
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
          // SuccessMapper is the one mapper reused across endpoints, so its rule for returning
          // null decides between onResponse and the error branches in all seven calls that use it.
          data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
    sExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        APIRes.GetVoiceChatParticipants data = null;
        try {
          // スキーム、ホスト、ポートを取得して url に
          String path = String.format("/1/group/%s/chat_voice/%s/participants", params.get("group_uid"), params.get("chat_id"));
          params.remove("group_uid");
          // After both removals, the map holds only the entries that are not part of the path.
          params.remove("chat_id");
          // GET calls hand the leftover params to the three-argument uriBuilderFactory.
          // requestFactory then gets only the finished URI string and no parameter map.
          Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
          APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
          APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
          callback.onRequest();
          data = APIUtil.execute(request, responseHandler, APIRes.GetVoiceChatParticipantsMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
    sExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        APIRes.Success data = null;
        try {
          // スキーム、ホスト、ポートを取得して url に
          String path = String.format("/1/group/%s/chat_voice/%s/mic", params.get("group_uid"), params.get("chat_id"));
          // The path becomes /1/group/<group_uid>/chat_voice/<chat_id>/mic. Every entry other than
          // the two keys stays in the map and goes out with the POST.
          params.remove("group_uid");
          params.remove("chat_id");
          Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
          APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
          APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
          callback.onRequest();

          // Like the disconnect call, this relies on SuccessMapper, so a null result is split into
          // 401 versus other statuses.
          data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
    sExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        APIRes.Success data = null;
        try {
          // スキーム、ホスト、ポートを取得して url に
          String path = String.format("/1/group/%s/chat_voice/%s/speaker", params.get("group_uid"), params.get("chat_id"));
          // The path ends in /speaker but otherwise matches the mic call. Both keys must be
          // present before this point, or the path contains "null".
          params.remove("group_uid");
          params.remove("chat_id");
          Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
          APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
          APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
          callback.onRequest();

          // Any outcome other than a non-null Success goes to one of the error callbacks, so the
          // caller cannot assume the setting changed unless onResponse fires.
          data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
    sExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        APIRes.PostGroupInvitations data = null;
        try {
          // スキーム、ホスト、ポートを取得して url に
          String path = String.format("/1/group/%s/invitations", params.get("group_uid"));
          // The key is removed after formatting. For example, group_uid "g1" gives
          // "/1/group/g1/invitations".
          params.remove("group_uid");
          Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
          // Shares its path with getGroupInvitations. Only the POST method and the mapper tell the
          // two calls apart.
          APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
          APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
          callback.onRequest();

          // The mapper turns the JSON reply into a PostGroupInvitations object. A null result with
          // status 401 still counts as an invalid token, not as a failed invitation.
          data = APIUtil.execute(request, responseHandler, APIRes.PostGroupInvitationsMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
    sExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        APIRes.GetGroupInvitation data = null;
        try {
          // スキーム、ホスト、ポートを取得して url に
          String path = String.format("/2/invitation/%s", params.get("invitation_uid"));
          // Keyed by invitation_uid rather than group_uid, and placed under the /2/ prefix, while
          // every other call here uses /1/. For example, "i7" gives "/2/invitation/i7".
          params.remove("invitation_uid");
          // Whatever remains in params after the uid is removed is given to the URI builder, as in
          // the other GET calls.
          Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
          APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
          APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
          callback.onRequest();
          data = APIUtil.execute(request, responseHandler, APIRes.GetGroupInvitationMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
    sExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        APIRes.GetGroupInvitations data = null;
        try {
          // スキーム、ホスト、ポートを取得して url に
          String path = String.format("/1/group/%s/invitations", params.get("group_uid"));
          params.remove("group_uid");
          // Same path as postGroupInvitations, but because this is a GET, any leftover params go
          // to the URI builder instead of the request.
          Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
          APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
          APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
          callback.onRequest();
          data = APIUtil.execute(request, responseHandler, APIRes.GetGroupInvitationsMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
   * Only group_uid is used to form the invitations/remove path. Every other entry in params is
   * passed to requestFactory with the POST, so whatever selects the invitation must already be in
   * the map.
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
          // The reply carries no data beyond success, so the caller learns the result only from
          // which callback fires.
          data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
    sExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        APIRes.Success data = null;
        try {
          // スキーム、ホスト、ポートを取得して url に
          String path = String.format("/1/group/%s/restrictions", params.get("group_uid"));
          // Unlike the chat-level voice calls, no chat_id is taken for this path. A chat_id left
          // in params is posted as an ordinary entry.
          params.remove("group_uid");
          Uri.Builder uriBuilder = APIUtil.uriBuilderFactory(getEndpoint(), path);
          APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "POST", uriBuilder.build().toString(), params);
          APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
          callback.onRequest();

          // The mapper is SuccessMapper, so there is no data to read back, and a 401 with a null
          // result still goes to onInvalidTokenError.
          data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
   * Keyed by the "code" entry, not by a group or invitation uid. For example, code "X1" gives
   * "/1/invitation/X1/accept", and code is removed before the POST.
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
          // A non-null Success from the mapper is the only path to onResponse. Any other status,
          // including 401, arrives through the error callbacks with the raw body.
          data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
   * Sends a single GET to the chat's ping path and maps the reply through SuccessMapper. Nothing
   * here repeats it, so each call to this method makes exactly one request.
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
          // Both identifiers are already out of the map, so only the remaining entries reach the
          // URI builder.
          Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
          APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
          APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
          callback.onRequest();
          data = APIUtil.execute(request, responseHandler, APIRes.SuccessMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
    sExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        APIRes.GetAgoraVoiceChannelKey data = null;
        try {
          // スキーム、ホスト、ポートを取得して url に
          String path = String.format("/1/group/%s/chat_voice/%s/ex_token", params.get("group_uid"), params.get("chat_id"));
          // The path ends in ex_token under the chat, for example
          // "/1/group/g1/chat_voice/c9/ex_token". Both keys leave the map, so they are not
          // repeated in the URI.
          params.remove("group_uid");
          params.remove("chat_id");
          Uri.Builder builder = APIUtil.uriBuilderFactory(getEndpoint(), path, params);
          APIUtil.ApiHttpRequest request = APIUtil.requestFactory(getEndpoint(), "GET", builder.build().toString());
          APIUtil.JSONObjectResponseHandler responseHandler = new APIUtil.JSONObjectResponseHandler();
          callback.onRequest();
          // The token value comes only from this mapper. A null from it is routed by status code,
          // like every other call.
          data = APIUtil.execute(request, responseHandler, APIRes.GetAgoraVoiceChannelKeyMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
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
   * The only call with a fixed path. No key is removed, so the caller's map is left unchanged and
   * all of its entries go to the URI builder.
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
          // A null result here is split into 401 versus other statuses, the same as in every other
          // method.
          data = APIUtil.execute(request, responseHandler, APIRes.GetAgoraSignalingTokenMapper.getInstance());

          if (responseHandler.getThrowable() != null) {
            callback.onError(responseHandler.getThrowable());
          } else if (data == null) {
            if (responseHandler.getStatusCode() == 401) {
              callback.onInvalidTokenError(responseHandler.getResponseBody());
            } else {
              callback.onError(responseHandler.getStatusCode(), responseHandler.getResponseBody());
            }
          } else {
            callback.onResponse(data);
          }
        } catch (IOException e) {
          // As in every method, the trace is printed before onError, and no retry follows.
          e.printStackTrace();
          callback.onError(e);
        }
      }
    });
  }
}
