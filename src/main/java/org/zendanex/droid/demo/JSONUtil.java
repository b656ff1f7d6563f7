/*
 * Puts one key and value into a JSONObject, printing any JSONException instead of throwing it.
 */
package org.zendanex.droid.demo;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    public static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
