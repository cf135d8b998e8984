/*
 * Reads typed values from a JSONObject, falling back to a default when the key is missing or its
 * value cannot be converted, instead of throwing JSONException. It also removes an element from a
 * JSONArray by reaching into its private "values" list through reflection.
 */
package com.peldavo.nplayer.utils;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * getString turns non-string values into text, so a number 5 is returned as "5" rather than
     * the default.
     */
    public static String getString(JSONObject obj, String key, String def) {
        String value = def;
        try {
            value = obj.getString(key);
        } catch (JSONException e) {
            return value;
        }
        return value;
    }

    public static double getDouble(JSONObject obj, String key, double def) {
        double value = def;
        try {
            value = obj.getDouble(key);
        } catch (JSONException e) {
            return value;
        }
        return value;
    }

    /**
     * A numeric string such as "12" converts to 12, and a double 3.7 is truncated to 3; text like
     * "abc" gives the default.
     */
    public static int getInt(JSONObject obj, String key, int def) {
        int value = def;
        try {
            value = obj.getInt(key);
        } catch (JSONException e) {
            return value;
        }
        return value;
    }

    public static boolean getBoolean(JSONObject obj, String key, boolean def) {
        boolean value = def;
        try {
            value = obj.getBoolean(key);
        } catch (JSONException e) {
            return value;
        }
        return value;
    }

    public static long getLong(JSONObject obj, String key, long def) {
        long value = def;
        try {
            value = obj.getLong(key);
        } catch (JSONException e) {
            return value;
        }
        return value;
    }

    /**
     * Returns null instead of a default when the key is missing or holds something other than an
     * array.
     */
    public static JSONArray getArray(JSONObject obj, String key) {
        JSONArray value = null;
        try {
            value = obj.getJSONArray(key);
        } catch (JSONException e) {
            return value;
        }
        return value;
    }

    /**
     * A negative or too-large index is ignored. The method relies on JSONArray holding a private
     * List field named "values"; if there is none, getDeclaredField throws and the exception
     * reaches the caller.
     */
    public static void JSONArray_remove(int index, JSONArray array) throws Exception {
        if(index < 0)
            return;
        Class clazz = JSONArray.class;
        Field valuesField = clazz.getDeclaredField("values");
        valuesField.setAccessible(true);
        List values = (List) valuesField.get(array);
        if(index >= values.size())
            return;
        values.remove(index);
    }
}
