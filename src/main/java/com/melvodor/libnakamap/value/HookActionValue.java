package com.melvodor.libnakamap.value;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An action that a notification runs when it is shown (display hook) or tapped (click hook).
 * Type "api_request" calls the URL of its params.
 */
public class HookActionValue implements Serializable {
    private final String type;
    private final Params params;

    public HookActionValue(JSONObject json) {
        type = json.optString("type", null);
        JSONObject paramsJson = json.optJSONObject("params");
        params = "api_request".equals(type) && paramsJson != null ? new APIRequestParams(paramsJson) : new Params();
    }

    public String getType() {
        return type;
    }

    public Params getParams() {
        return params;
    }

    public static class Params implements Serializable {
    }

    public static class APIRequestParams extends Params {
        private final String apiUrl;

        APIRequestParams(JSONObject json) {
            apiUrl = json.optString("api_url", null);
        }

        public String getApiUrl() {
            return apiUrl;
        }
    }
}
