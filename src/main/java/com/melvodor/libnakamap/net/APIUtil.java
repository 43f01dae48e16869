/*
 * Requests are made in a fixed order: requestFactory stores params or a file part, then opens the
 * connection with headers; execute then writes the body through sendHttpRequest, lets a
 * ResponseHandler read the reply, and passes the parsed JSON to a Mapper. One HttpURLConnection is
 * shared along this path: the request opens it, sendHttpRequest writes to it, and handle reads it
 * and then disconnects it, so each request is sent and read once. Errors take two routes. Opening
 * or sending the request throws an IOException to the caller, while failures in reading or parsing
 * the reply are recorded on the handler. post runs the same steps on the API executor.
 */
package com.melvodor.libnakamap.net;

import android.net.Uri;

import com.melvodor.libnakamap.net.endpoint.Endpoint;
import com.melvodor.libnakamap.value.UserValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Builds, sends and reads the HTTP requests of API: form posts, multipart uploads and GETs, whose
 * JSON replies a mapper of APIRes turns into a result.
 */
public class APIUtil {

    private APIUtil() {}

    /**
     * Turns a reply's JSON into a result, or null when the JSON is not one.
     */
    public interface Mapper<J, T> {
        T map(J json) throws JSONException;
    }

    public static void setUserToken(Map<String, String> params, UserValue user) {
        // Stores the user's token under "token" and replaces any token already in the map.
        params.put("token", user.getToken());
    }

    public static Uri.Builder uriBuilderFactory(Endpoint endpoint, String path) {
        // encodedAuthority takes the endpoint's authority as it is, while path percent-encodes the
        // given path.
        return new Uri.Builder().scheme(endpoint.getScheme()).encodedAuthority(endpoint.getAuthority()).path(path);
    }

    public static Uri.Builder uriBuilderFactory(Endpoint endpoint, String path, Map<String, String> query) {
        Uri.Builder builder = uriBuilderFactory(endpoint, path);
        // A null query gives the bare endpoint and path. Each entry is appended as an encoded
        // query parameter, in the map's iteration order.
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return builder;
    }

    public static ApiHttpRequest requestFactory(Endpoint endpoint, String method, String url) throws IOException {
        ApiHttpRequest request = new ApiHttpRequest(url);
        // No params are set, so setHeaderValues adds no Content-Type and sendHttpRequest only
        // connects.
        request.setHeaderValues(endpoint, method, null);
        return request;
    }

    public static ApiHttpRequest requestFactory(Endpoint endpoint, String method, String url, Map<String, String> params) throws IOException {
        ApiHttpRequest request = new ApiHttpRequest(url);
        // Params must be set before setHeaderValues, because that method reads them to choose the
        // form Content-Type.
        request.setPostParams(params);
        request.setHeaderValues(endpoint, method, null);
        return request;
    }

    public static ApiHttpRequest requestFactory(Endpoint endpoint, String method, String url, Map<String, String> params, String fileKey, File file) throws IOException {
        return requestFactory(endpoint, method, url, params, fileKey, file, null);
    }

    /**
     * A multipart request: the params as text parts and the file as the part fileKey, sent with
     * mimeType (application/octet-stream when null).
     */
    public static ApiHttpRequest requestFactory(Endpoint endpoint, String method, String url, Map<String, String> params, String fileKey, File file, String mimeType) throws IOException {
        ApiHttpRequest request = new ApiHttpRequest(url);
        request.setPostParams(params);
        request.mFileKey = fileKey;
        request.mFile = file;
        request.mMimeType = mimeType == null ? "application/octet-stream" : mimeType;
        // A random UUID of 36 characters separates the parts. The same value goes into the
        // Content-Type header and into the body that sendHttpRequest writes.
        request.mBoundary = UUID.randomUUID().toString();
        request.setHeaderValues(endpoint, method, "multipart/form-data; boundary=" + request.mBoundary);
        return request;
    }

    /**
     * Sends the request and reads its reply into the handler. The result is the mapper's reading
     * of a 2xx reply; any other status, a body that is not JSON or JSON the mapper cannot read
     * gives null.
     */
    public static <J, T> T execute(ApiHttpRequest request, ResponseHandler<J> handler, Mapper<J, T> mapper) throws IOException {
        sendHttpRequest(request);
        handler.handle(request.getUrlConnection());
        J json = handler.getJSON();
        // json is null for a non-2xx status or for a body that failed to parse. For example, an
        // empty 2xx body makes parse throw, which leaves json null.
        if (json == null) {
            return null;
        }
        try {
            return mapper.map(json);
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Writes the request's body, if it has one, and so sends it.
     */
    public static void sendHttpRequest(ApiHttpRequest request) throws IOException {
        HttpURLConnection connection = request.getUrlConnection();
        // A file makes the body multipart even when params are also present. Params alone give a
        // form body, and neither gives a request with no body.
        if (request.mFile != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                String dash = "--" + request.mBoundary;
                StringBuilder head = new StringBuilder();
                if (request.mPostParams != null) {
                    for (Map.Entry<String, String> e : request.mPostParams.entrySet()) {
                        // Each param becomes one part: the boundary line, a Content-Disposition
                        // with its name, a blank line, the value, then CRLF.
                        head.append(dash).append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey())
                                .append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
                    }
                }
                // The file part comes last. It is named fileKey, carries the file's own name and
                // mime type, and is followed by the raw file bytes.
                head.append(dash).append("\r\nContent-Disposition: form-data; name=\"").append(request.mFileKey)
                        .append("\"; filename=\"").append(request.mFile.getName()).append("\"\r\nContent-Type: ")
                        .append(request.mMimeType).append("\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(request.mFile)) {
                    copy(in, out);
                }
                // The closing delimiter is the boundary followed by two dashes, which ends the
                // multipart body.
                out.write(("\r\n" + dash + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
        } else if (request.mPostParams != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formEncode(request.mPostParams).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            // Without a body, connect opens the connection. The handler later reads the status and
            // body from it.
            connection.connect();
        }
    }

    /**
     * Sends a POST to a full URL without waiting for or reading its result (a notification's hook).
     */
    public static void post(final String url, final Map<String, String> params, final ResponseHandler<?> handler) {
        API.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiHttpRequest request = new ApiHttpRequest(url);
                    // A null params map is replaced by an empty one, so the request takes the form
                    // branch and sends an empty body.
                    request.setPostParams(params == null ? new java.util.HashMap<String, String>() : params);
                    request.setHeaderValues(API.getEndpoint(), "POST", null);
                    // The reply is read into the given handler, or into a new
                    // JSONObjectResponseHandler, so the connection is drained and disconnected.
                    // Nothing is returned to the caller.
                    sendHttpRequest(request);
                    (handler == null ? new JSONObjectResponseHandler() : handler).handle(request.getUrlConnection());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static String formEncode(Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Pairs are joined with '&' in map order. URLEncoder uses form encoding, so {"a
            // b":"x&y"} gives a+b=x%26y, and a null value gives "a=".
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in chunks of 8192 bytes until read returns -1. Neither stream is closed here.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * One request: its URL, its form params or file part, and the connection that sends it.
     */
    public static class ApiHttpRequest {
        private final String mUrl;
        private Map<String, String> mPostParams;
        /**
         * mFileKey, mFile, mMimeType and mBoundary are set only by the multipart requestFactory.
         * sendHttpRequest checks whether mFile is non-null to choose the multipart body.
         */
        private String mFileKey;
        private File mFile;
        private String mMimeType;
        private String mBoundary;
        /**
         * Null until setHeaderValues opens the connection.
         */
        private HttpURLConnection mUrlConnection;

        public ApiHttpRequest(String url) {
            mUrl = url;
        }

        public void setPostParams(Map<String, String> params) {
            mPostParams = params;
        }

        /**
         * Opens the connection with the method and the endpoint's headers; contentType null means
         * a form for a request with params.
         */
        public void setHeaderValues(Endpoint endpoint, String method, String contentType) throws IOException {
            mUrlConnection = (HttpURLConnection) new URL(mUrl).openConnection();
            mUrlConnection.setRequestMethod(method);
            // Both timeouts are 30000 ms: 30 seconds to connect and 30 seconds for each read.
            mUrlConnection.setConnectTimeout(30000);
            mUrlConnection.setReadTimeout(30000);
            if (endpoint.getAcceptEncoding() != null) {
                mUrlConnection.setRequestProperty("Accept-Encoding", endpoint.getAcceptEncoding());
            }
            if (contentType != null) {
                mUrlConnection.setRequestProperty("Content-Type", contentType);
            } else if (mPostParams != null) {
                mUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            }
        }

        public HttpURLConnection getUrlConnection() {
            return mUrlConnection;
        }
    }

    /**
     * Reads a reply: its status, its body, and the JSON of a 2xx body; a failure to read or parse
     * is recorded as the throwable.
     */
    public abstract static class ResponseHandler<J> {
        private int mStatusCode;
        private String mResponseBody;
        private Throwable mThrowable;
        private J mJSON;

        void handle(HttpURLConnection connection) {
            try {
                mStatusCode = connection.getResponseCode();
                // Statuses of 400 and above are read from the error stream, which may be null.
                // Lower statuses are read from the input stream.
                InputStream in = mStatusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                // A reply with a gzip Content-Encoding is unwrapped before it is read. The header
                // is compared case-insensitively.
                if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        copy(stream, body);
                    }
                }
                // A missing stream leaves the body as an empty string, not null.
                mResponseBody = body.toString("UTF-8");
                // Only 2xx bodies are parsed. Other statuses keep mJSON null, so the caller relies
                // on the status and body.
                if (mStatusCode >= 200 && mStatusCode < 300) {
                    mJSON = parse(mResponseBody);
                }
            } catch (IOException | JSONException e) {
                mThrowable = e;
            } finally {
                // Disconnect runs on every path, so each connection can be handled only once.
                connection.disconnect();
            }
        }

        abstract J parse(String body) throws JSONException;

        J getJSON() {
            return mJSON;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getResponseBody() {
            return mResponseBody;
        }

        public Throwable getThrowable() {
            return mThrowable;
        }
    }

    public static class JSONObjectResponseHandler extends ResponseHandler<JSONObject> {
        @Override
        JSONObject parse(String body) throws JSONException {
            return new JSONObject(body);
        }
    }

    public static class JSONArrayResponseHandler extends ResponseHandler<JSONArray> {
        @Override
        JSONArray parse(String body) throws JSONException {
            return new JSONArray(body);
        }
    }
}
