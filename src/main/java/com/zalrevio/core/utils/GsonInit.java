/*
 * Converts between org.json values and beans by going through JSON text with one shared Gson
 * instance.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns plugin arguments into beans and beans into plugin results, through one Gson.
 */
public class GsonInit {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(JSONObject json, Class<T> cls) {
        return GSON.fromJson(json.toString(), cls);
    }

    public static <T> List<T> toList(JSONArray array, Class<T> cls) {
        // The parameterized TypeToken tells Gson the element class; without it the elements would
        // be read as maps.
        return GSON.fromJson(array.toString(), TypeToken.getParameterized(List.class, cls).getType());
    }

    public static JSONObject toJSONObject(Object bean) throws JSONException {
        return new JSONObject(GSON.toJson(bean));
    }

    /**
     * Throws JSONException when the bean does not serialize to a JSON array.
     */
    public static JSONArray toJSONArray(Object bean) throws JSONException {
        return new JSONArray(GSON.toJson(bean));
    }
}
