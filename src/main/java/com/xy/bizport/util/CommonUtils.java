/*
 * Small helpers for checking digit strings, building cache keys and filtering JSON arrays.
 */
package com.xy.bizport.util;

import cn.com.xy.sms.sdk.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtils {
    public static boolean isValidNumber(String s) {
        // "+10086" passes, while "+", "" and "10 086" fail.
        return s != null && s.matches("\\+?\\d+");
    }

    public static String buildCacheKey(String phone, String sign, String areaCode) {
        // Plain concatenation, so a null sign becomes "null", for example "10086", null, "010"
        // gives "10086null010"; a blank phone gives "".
        return StringUtils.isNull(phone) ? "" : phone + sign + areaCode;
    }

    /**
     * A new array of the given array's JSONObject entries, in order.
     */
    public static JSONArray formatPublicData(JSONArray data) {
        JSONArray result = new JSONArray();
        // A null input gives an empty array, and entries that are not objects are dropped.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item != null) {
                result.put(item);
            }
        }
        return result;
    }
}
