/*
 * Blocking wrappers around the backend's REST calls: each builds a URI from API.getEndpoint() and
 * a path, sends it through APIUtil.execute, and maps the JSON reply to an APIRes type. The GET
 * calls go through get, which puts params in the query string; the POST call builds its request
 * itself. Both routes end in result, which turns a handler error or a null mapped value into
 * APISyncException. An IOException becomes an exception with status 0 and a null body.
 */
package com.melvodor.libnakamap.net;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

/**
 * The few API calls that a caller already off the main thread makes and waits for. They send the
 * same requests as the API methods of the same names and throw APISyncException where those
 * would call an onError.
 */
public class APISync {

    /**
     * Only static methods are used; the private constructor keeps the class from being
     * instantiated.
     */
    private APISync() {}

    /**
     * A call that gave no result: the reply's status and body, or status 0 when no reply came.
     */
    public static class APISyncException extends Exception {
        private final int mStatusCode;
        private final String mResponseBody;

        public APISyncException(int statusCode, String responseBody, String message) {
            super(message);
            mStatusCode = statusCode;
            mResponseBody = responseBody;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getResponseBody() {
            return mResponseBody;
        }
    }

    public static APIRes.GetStartup getStartup(Map<String, String> params) throws APISyncException {
        return get("/2/startup", params, new APIUtil.JSONObjectResponseHandler(), APIRes.GetStartupMapper.getInstance());
    }

    public static APIRes.GetGroups getGroupsV3(Map<String, String> params) throws APISyncException {
        return get("/3/groups", params, new APIUtil.JSONArrayResponseHandler(), APIRes.GetGroupsMapper.getInstance());
    }

    public static APIRes.GetPublicGroups getPublicGroups(Map<String, String> params) throws APISyncException {
        return get("/1/public_groups", params, new APIUtil.JSONArrayResponseHandler(), APIRes.GetPublicGroupsMapper.getInstance());
    }

    /** Takes uid (the group) out of params. */
    public static APIRes.GetGroupChatV2 getGroupChatV2(Map<String, String> params) throws APISyncException {
        // remove both reads the group id and deletes it from the caller's map, so it is not also
        // sent as a query parameter. The caller's map is changed by this call.
        String path = String.format("/2/group/%s/chats", params.remove("uid"));
        return get(path, params, new APIUtil.JSONArrayResponseHandler(), APIRes.GetGroupChatV2Mapper.getInstance());
    }

    /** Takes uid (the group) out of params. */
    public static APIRes.GetGroupChatReplies getGroupChatReplies(Map<String, String> params) throws APISyncException {
        // Same pattern as getGroupChatV2: uid goes into the path and leaves the map before get
        // adds the rest as query parameters.
        String path = String.format("/1/group/%s/chats/replies", params.remove("uid"));
        return get(path, params, new APIUtil.JSONObjectResponseHandler(), APIRes.GetGroupChatRepliesMapper.getInstance());
    }

    public static APIRes.Success postMeFcmRegistrationId(Map<String, String> params) throws APISyncException {
        try {
            // The URI is built without params. Instead, params are handed to requestFactory
            // together with the POST method.
            Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), "/1/me/gcm_registration_id");
            APIUtil.ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "POST", builder.build().toString(), params);
            return result(request, new APIUtil.JSONObjectResponseHandler(), APIRes.SuccessMapper.getInstance());
        } catch (IOException e) {
            throw new APISyncException(0, null, e.toString());
        }
    }

    /**
     * J is the raw JSON type the handler parses, such as a JSON object or array, and T is the
     * APIRes type the mapper builds from it. Every entry in params becomes part of the query
     * string.
     */
    private static <J, T> T get(String path, Map<String, String> params, APIUtil.ResponseHandler<J> handler, APIUtil.Mapper<J, T> mapper) throws APISyncException {
        try {
            Uri.Builder builder = APIUtil.uriBuilderFactory(API.getEndpoint(), path, params);
            APIUtil.ApiHttpRequest request = APIUtil.requestFactory(API.getEndpoint(), "GET", builder.build().toString());
            return result(request, handler, mapper);
        } catch (IOException e) {
            throw new APISyncException(0, null, e.toString());
        }
    }

    private static <J, T> T result(APIUtil.ApiHttpRequest request, APIUtil.ResponseHandler<J> handler, APIUtil.Mapper<J, T> mapper) throws IOException, APISyncException {
        T res = APIUtil.execute(request, handler, mapper);
        // The handler is checked first, so when it holds a throwable, that throwable's text
        // becomes the message, even if a result was also mapped.
        if (handler.getThrowable() != null) {
            throw new APISyncException(handler.getStatusCode(), handler.getResponseBody(), handler.getThrowable().toString());
        }
        // A null result with no throwable is reported with the status and body in the message;
        // status 404 with body "nf" gives "status 404: nf".
        if (res == null) {
            throw new APISyncException(handler.getStatusCode(), handler.getResponseBody(),
                    "status " + handler.getStatusCode() + ": " + handler.getResponseBody());
        }
        return res;
    }
}
