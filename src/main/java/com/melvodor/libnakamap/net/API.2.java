/*
 * Sends HTTP requests for group, membership and contact endpoints and reports each outcome through
 * an APICallback. Every public method submits a Runnable to the shared pool. The Runnable builds a
 * URI from API.getEndpoint() and a path, wraps it in an ApiHttpRequest via APIUtil.requestFactory,
 * and runs it through APIUtil.execute with a response handler and an endpoint-specific mapper. It
 * then sorts the result into one callback. GET methods give the remaining params to
 * uriBuilderFactory, while POST methods give them to requestFactory. Group methods take the group
 * id from the "uid" entry and remove it from the caller's map, and every callback runs on a pool
 * thread rather than the caller's thread.
 */
package com.melvodor.libnakamap.net;
import android.net.Uri;

import com.melvodor.libnakamap.net.APIUtil.ApiHttpRequest;
import com.melvodor.libnakamap.net.APIUtil.JSONArrayResponseHandler;
import com.melvodor.libnakamap.net.APIUtil.JSONObjectResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Static request methods for group, member and contact endpoints, each run on a shared
// background executor and reporting through a callback.
public class API {

  /**
   * Every request method below uses this pool. A cached pool reuses an idle thread or starts a new
   * one, so concurrent calls are not queued behind each other and there is no fixed limit on how
   * many run at once.
   */
  private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

  /**
   * For a call that gets as far as onRequest, exactly one of the other four methods follows it. If
   * an IOException is thrown before onRequest, only onError(Throwable) is called.
   */
  public interface APICallback<T> {

    /**
     * Runs on the pool thread after the request object is built and just before it is executed,
     * not at the moment the caller invoked the API method.
     */
    void onRequest();

    /**
     * Receives the mapped result only when the handler recorded no throwable and the mapper
     * returned a non-null object.
     */
    void onResponse(T response);

    /**
     * Receives either the throwable recorded by the handler or an IOException caught around the
     * whole request, so two different sources reach this one method.
     */
    void onError(Throwable throwable);

    /**
     * Called when no throwable was recorded and the mapper returned null, with any status other
     * than 401, for example 500, or even 200 when the mapper still yields null.
     */
    void onError(int statusCode, String response);

    /**
     * Called instead of onError(int, String) when the mapped object is null and the status is
     * exactly 401, with the raw response body.
     */
    void onInvalidTokenError(String response);
  }

  /**
   * GET /1/group/{uid}/chats/replies. With params {uid=g1, k=v}, the path becomes
   * /1/group/g1/chats/replies, uid is removed, and only k=v is passed to uriBuilderFactory. The
   * method returns at once and the result arrives on the callback.
   */
  public static void getGroupChatReplies(final Map<String, String> params,
      final APICallback<APIRes.GetGroupChatReplies> callback) {
    // All the work runs on the pool, so the caller's thread returns before any network activity
    // and the callback fires later on another thread.
    sExecutorService.execute(new Runnable() {

      @Override
      public void run() {
        // Any IOException thrown between URI building and execution reaches the catch below and is
        // reported as onError(Throwable).
        try {
          // uri
          String path = String.format("/1/group/%s/chats/replies", params.get("uid"));
          // Removal has to come after the format call, which reads uid first, and it keeps uid out
          // of the URI params. The caller's map must support remove and no longer holds uid after
          // the call. If uid is absent, String.format writes the text null into the path.
          params.remove("uid");
          // The three-argument form takes the remaining params, which is how GET methods send
          // their arguments. The request is then built from the finished URI string alone.
          Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path, params);

          // request
          ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "GET", builder.build()
              .toString());

          // handler
          JSONObjectResponseHandler handler = new JSONObjectResponseHandler();

          // Signalled only after the request is fully built, so if building throws an IOException,
          // onError runs with no preceding onRequest.
          callback.onRequest();

          // execute
          APIRes.GetGroupChatReplies object = APIUtil.execute(request,
              handler, APIRes.GetGroupChatRepliesMapper.getInstance());

          // The order of checks matters. A recorded throwable wins even if a mapped object exists,
          // a null object is then split by status code, and only a non-null object with no
          // throwable counts as success.
          if (handler.getThrowable() != null) {
            callback.onError(handler.getThrowable());
          } else if (object == null) {
            // Only status 401 goes to onInvalidTokenError. 403 or any other code goes to the
            // generic status error.
            if (handler.getStatusCode() == 401) {
              callback.onInvalidTokenError(handler.getResponseBody());
            } else {
              // The raw response body is passed on unmapped, so the caller sees exactly what came
              // back with the failing status.
              callback.onError(handler.getStatusCode(), handler.getResponseBody());
            }
          } else {
            callback.onResponse(object);
          }
        } catch (IOException e) {
          // The stack trace is printed and the exception is still forwarded, so the caller learns
          // of the failure either way.
          e.printStackTrace();
          callback.onError(e);
        }
      }

    });
  }

  /**
   * Same flow as getGroupChatReplies, using GET on /1/group/{uid}/members; for example, uid=g1
   * gives /1/group/g1/members.
   */
  public static void getGroupMembers(final Map<String, String> params,
      final APICallback<APIRes.GetGroupMembers> callback) {
    sExecutorService.execute(new Runnable() {

      @Override
      public void run() {
        try {
          // uri
          String path = String.format("/1/group/%s/members", params.get("uid"));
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

          // The handler was created inside this Runnable, so parallel calls to this method never
          // see each other's status, body or throwable.
          if (handler.getThrowable() != null) {
            callback.onError(handler.getThrowable());
          } else if (object == null) {
            if (handler.getStatusCode() == 401) {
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
   * POST to the same /1/group/{uid}/members path that getGroupMembers reads. Here the params left
   * after removing uid go to requestFactory with the URI instead of into the URI.
   */
  public static void postGroupMembers(final Map<String, String> params,
      final APICallback<APIRes.PostGroupMembers> callback) {
    sExecutorService.execute(new Runnable() {

      @Override
      public void run() {
        try {
          // uri
          String path = String.format("/1/group/%s/members", params.get("uid"));
          params.remove("uid");
          // The two-argument form builds the URI from endpoint and path only, so the remaining
          // params stay out of the URI and travel through requestFactory instead.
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
            if (handler.getStatusCode() == 401) {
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
   * POST /1/group/{uid}/chats/remove. The remaining params travel with the request, and
   * PostGroupChatRemoveMapper maps the result.
   */
  public static void postGroupChatRemove(final Map<String, String> params,
      final APICallback<APIRes.PostGroupChatRemove> callback) {
    sExecutorService.execute(new Runnable() {

      @Override
      public void run() {
        try {
          // uri
          String path = String.format("/1/group/%s/chats/remove", params.get("uid"));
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
            if (handler.getStatusCode() == 401) {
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
   * POST /1/group/{uid}/part; for example, uid=g1 gives /1/group/g1/part. The checks and callbacks
   * are the same as for the other group POSTs.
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
            if (handler.getStatusCode() == 401) {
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
   * POST /1/group/{uid}/kick. The group id goes only into the path, and every other params entry
   * goes to requestFactory.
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
            if (handler.getStatusCode() == 401) {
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
   * POST /1/group/{uid}/push, with the same uid removal, request building and result handling as
   * the other group POSTs.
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
            if (handler.getStatusCode() == 401) {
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
   * POST /1/group/{uid}/remove. postGroupChatRemove and postGroupWallpaperRemove use longer paths
   * under the same group, so choose a method by its full path rather than by the word remove.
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
            if (handler.getStatusCode() == 401) {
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
   * POST to the bare group path /1/group/{uid}; with uid=g1, the URI ends in /1/group/g1 with no
   * further segment.
   */
  public static void postGroup(final Map<String, String> params,
      final APICallback<APIRes.PostGroup> callback) {
    sExecutorService.execute(new Runnable() {

      @Override
      public void run() {
        try {
          // uri
          String path = String.format("/1/group/%s", params.get("uid"));
          // Even for the bare group path, uid leaves the map, so the group id is sent only as the
          // path segment.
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
            if (handler.getStatusCode() == 401) {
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
   * POST /1/group/{uid}/icon. It sends a file part when params holds an icon entry and a plain
   * POST of the remaining params otherwise.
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
          // The icon value is read as a local file path, not as file content; with
          // icon=/sdcard/a.png, the file at that path is attached under the name icon.
          String filename = (String) params.get("icon");
          if (filename != null) {
            File file = new File(filename);
            // Removing icon keeps the path string from also being sent among the ordinary params
            // next to the file part.
            params.remove("icon");

            // The extra name and File arguments select the requestFactory overload that attaches a
            // file. new File does not check that the path exists.
            request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build().toString(), params,
                    "icon", file);
          } else {
            // Without an icon entry, the remaining params are still posted to the icon path.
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
            if (handler.getStatusCode() == 401) {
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
   * Works like postGroupIcon, but with the key wallpaper and the path /1/group/{uid}/wallpaper.
   * The same key names both the params entry that is read and the file part that is sent.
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
          String filename = (String) params.get("wallpaper");
          if (filename != null) {
              File file = new File(filename);
              // As with the icon, the entry is removed so that only the file part carries it.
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
            if (handler.getStatusCode() == 401) {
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
   * POST /1/group/{uid}/wallpaper/remove with no file. It shares the wallpaper prefix with
   * postGroupWallpaper but sends only the remaining params.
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
            if (handler.getStatusCode() == 401) {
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
   * POST /1/me/contacts. Unlike the group methods it reads no uid, so this code leaves the
   * caller's params map unchanged and passes it on whole. The result is the shared Success type.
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
            if (handler.getStatusCode() == 401) {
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
   * GET on /3/me/contacts, a different version prefix from the /1/ paths that postMeContacts and
   * postMeContactsRemove use. All params go into the URI.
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
            if (handler.getStatusCode() == 401) {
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
   * GET /1/me/contacts/recommended, with all params given to uriBuilderFactory and none removed.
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

          // This is the only method here that uses JSONArrayResponseHandler instead of
          // JSONObjectResponseHandler. The handler getters used below and the branch order are the
          // same as elsewhere.
          callback.onRequest();

          // execute
          APIRes.GetMeContactsRecommended object = APIUtil.execute(request,
                  handler, APIRes.GetMeContactsRecommendedMapper.getInstance());

          if (handler.getThrowable() != null) {
            callback.onError(handler.getThrowable());
          } else if (object == null) {
            if (handler.getStatusCode() == 401) {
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
   * POST /1/me/contacts/remove, mapped to the same Success type as postMeContacts. One
   * APICallback<APIRes.Success> can serve both methods, but the result alone does not show which
   * one ran.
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
            if (handler.getStatusCode() == 401) {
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

}
