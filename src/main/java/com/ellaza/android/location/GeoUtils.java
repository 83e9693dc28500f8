/*
 * Formats fixed-point coordinates as decimal text and turns a search response body into android
 * Address objects. Both parse entry points share one loop and differ only in the feature name:
 * nearby results reuse the address line, and named results take "name".
 */
package com.ellaza.android.location;

import android.location.Address;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 地址搜索的坐标文本与结果解析
 * <p>
 * With format=true the body is a JSON object whose "pois" array holds the results; each result has
 * "address", "lat" and "lon" (decimal degrees) and, for keyword results, "name".
 */
final class GeoUtils {

    /**
     * @param value 以1e-5度为单位的坐标
     * @return 十进制度数文本，如 3990000 -> "39.90000"
     */
    static String formatDegrees(int value) {
        // Scale 5 puts the decimal point five digits from the right, so -12345 gives -0.12345;
        // toPlainString keeps exponent notation out.
        return BigDecimal.valueOf(value, 5).toPlainString();
    }

    /** 周边搜索结果：每条为一个地址 */
    static List<Address> parseNearby(Locale locale, String body) {
        return parse(locale, body, false);
    }

    /** 关键字及范围搜索结果：每条为一个有名称的地点 */
    static List<Address> parseNamed(Locale locale, String body) {
        return parse(locale, body, true);
    }

    private static List<Address> parse(Locale locale, String body, boolean named) {
        try {
            // A body without a pois array yields an empty list, not null.
            JSONArray pois = new JSONObject(body).optJSONArray("pois");
            List<Address> list = new ArrayList<Address>();
            for (int i = 0; pois != null && i < pois.length(); i++) {
                JSONObject poi = pois.getJSONObject(i);
                Address address = new Address(locale);
                String line = poi.optString("address", "");
                address.setAddressLine(0, line);
                // A named result without "name" falls back to its address line.
                address.setFeatureName(named ? poi.optString("name", line) : line);
                // getDouble throws on a missing or non-numeric lat or lon, so one bad result drops
                // the whole list.
                address.setLatitude(poi.getDouble("lat"));
                address.setLongitude(poi.getDouble("lon"));
                list.add(address);
            }
            return list;
        } catch (JSONException e) {
            if (Log2.enabled) {
                Log2.debug("bad result: " + e.getMessage());
            }
            // null means the body could not be parsed, which callers can tell apart from an empty
            // result list.
            return null;
        }
    }
}
