/*
 * Turns a JSON ad response into an AdResponse. parse reads the two flags and the creatives array,
 * and parseCreatives builds a Creative for each allowed element through CreativeParser with the
 * processor list. Unless the response says to ignore local settings, only creatives whose class
 * name the settings mark active are kept. A bad element is skipped and reported to the listener
 * rather than failing the whole response.
 */
package jp.lorlevik.fluctsdk.internal.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;

import jp.lorlevik.fluctsdk.internal.response.creative.Creative;
import jp.lorlevik.fluctsdk.internal.response.creative.CreativeParser;
import jp.lorlevik.fluctsdk.internal.response.creative.ResponseProcessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * レスポンスはこのフォーマットでやってくる
 * <p/>
 * <pre><code>
 * {
 * "ignore_local_settings": true,
 * "opportunity_based" : false,
 * "creatives": [
 * {
 * "class_name": "...",
 * ...
 * }
 * ]
 * }
 * </code></pre>
 */
public class AdResponseParser {

    public final FullscreenVideoSettings settings;
    public final CreativeParser creativeParser;
    public final Set<String> allowedClassNames;
    public final List<ResponseProcessor> creatives;
    public ParseListener listener;

    public AdResponseParser(FullscreenVideoSettings settings, List<ResponseProcessor> creatives, Set<String> allowedClassNames) {
        creativeParser = new CreativeParser();
        this.settings = settings;
        this.creatives = creatives;
        this.allowedClassNames = allowedClassNames;
    }

    public AdResponse parse(String response) throws JSONException {
        // Unlike errors inside single elements, a missing or mistyped top-level key throws
        // JSONException to the caller.
        JSONObject data = new JSONObject(response);

        boolean ignoreLocalSettings = data.getBoolean("ignore_local_settings");
        boolean opportunityBased = data.getBoolean("opportunity_based");
        JSONArray creatives = data.getJSONArray("creatives");

        return parseCreatives(ignoreLocalSettings, opportunityBased, creatives);
    }

    public final AdResponse parseCreatives(boolean ignoreLocalSettings, boolean opportunityBased, JSONArray field) {
        List<Creative> parseResult = new ArrayList<>();

        final int length = field.length();
        for (int i = 0; i < length; ++i) {
            // Declared outside the try so that the listener receives the element, which is still
            // null if the element itself is not an object.
            JSONObject creative = null;
            try {
                creative = field.getJSONObject(i);

                String className = creative.getString("class_name");
                // A class name outside the allowed set is turned into a JSONException so that it
                // takes the same skip-and-report path as malformed JSON.
                if (!this.allowedClassNames.contains(className)) {
                    throw new JSONException("invalid class_name");
                }

                // ここで実際にparse処理
                Creative creativeObject = this.creativeParser.parse(creative, this.creatives);
                parseResult.add(creativeObject);
            } catch (JSONException e) {
                // Without a listener, element errors are dropped without notice.
                if (this.listener != null) {
                    this.listener.onParseError(creative, e);
                }
            }
        }

        List<Creative> result = parseResult;
        // ignore時は不要なので省略。
        if (!ignoreLocalSettings) {
            // ターゲットを除外
            List<Creative> creatives = new ArrayList<>();
            for (Creative ad : parseResult) {
                if (settings.isActive(ad.getClassName())) {
                    creatives.add(ad);
                }
            }
            result = creatives;
        }

        return new AdResponse(ignoreLocalSettings, opportunityBased, result);
    }

    public void setListener(ParseListener listener) {
        this.listener = listener;
    }

    public interface ParseListener {
        void onParseError(JSONObject target, Exception exception);
    }
}
