/*
 * Picks the highest-priced ad for a unit from an ad server response. It keeps the original JSON
 * text narrowed to that one ad, plus the ad's price and size. parse filters the "ads" array, sorts
 * what is left by price, and rewrites a copy of the response, so all other top-level fields stay.
 */
package jp.lorlevik.fluctsdk.internal.bidlift;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Creative {
    public static final String tag = "a";

    /**
     * Built from the chosen ad's "height" and "width" fields; the constructor takes height first.
     */
    public static class Size {
        public final int height;
        public final int width;

        public Size(int height, int width) {
            this.height = height;
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * The whole response, serialized again with "ads" cut down to the chosen ad.
     */
    public final String json;
    public final int price;
    public final Size size;

    public Creative(String json, int price, Size size) {
        this.json = json;
        this.price = price;
        this.size = size;
    }

    public String getJson() {
        return json;
    }

    public int getPrice() {
        return price;
    }

    public Size getSize() {
        return size;
    }

    /**
     * Returns null when no ad has this unit_id and a non-null price. A missing "ads" array or
     * "unit_id" field throws JSONException instead.
     */
    public static Creative parse(JSONObject json, String unitId) throws JSONException {
        JSONArray ads = json.getJSONArray("ads");
        ArrayList<JSONObject> adJsonList = new ArrayList<>();

        for (int i = 0, s = ads.length(); i < s; i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (!ad.getString("unit_id").equals(unitId)) continue;
            if (ad.isNull("price")) continue;

            adJsonList.add(ad);
        }

        if (adJsonList.size() == 0) {
            LorlevikInternalLog.d(tag, "no creatives");
            return null;
        }

        // Highest price first
        if (adJsonList.size() > 1) {
            // Sorts by price, highest first: matching prices 80, 150 and 120 put 150 first.
            // Collections.sort is stable, so ads with equal prices keep their response order and
            // the earliest one wins.
            Collections.sort(adJsonList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        return o2.getInt("price") - o1.getInt("price");
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
        }

        // The copy is made by parsing the text again, so swapping out "ads" leaves the caller's
        // JSONObject as it was.
        JSONObject newJson = new JSONObject(json.toString());

        JSONObject ad = adJsonList.get(0);
        newJson.remove("ads");

        JSONArray newAds = new JSONArray();
        newAds.put(ad);
        newJson.put("ads", newAds);

        Size size = new Size(ad.getInt("height"), ad.getInt("width"));
        int price = ad.getInt("price");
        LorlevikInternalLog.d(tag, "success parse creative with price: %s", price);

        return new Creative(newJson.toString(), price, size);
    }
}
