/*
 * Collects ordered key/value parameters for an API call and renders them either as an
 * ampersand-joined string or as a JSON object. Callers chain addParameter calls and then read
 * toString or toJsonObject. Neither rendering clears the list, so both can be read from the same
 * request.
 */
package com.obnovan.MiaAndroid.models.request;

import android.text.SpannableStringBuilder;

import com.google.gson.Gson;
import com.obnovan.MiaAndroid.infrastructure.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObnovanRequest {
    /**
     * Insertion order is kept, and duplicate keys are not rejected.
     */
    protected List<Parameter> parameters = new ArrayList<Parameter>();

    /**
     * Appends a ready-made Parameter and returns this for chaining.
     */
    public ObnovanRequest addParameter(final Parameter parameter) {
        parameters.add(parameter);
        return this;
    }

    public ObnovanRequest addParameter(final String key, final String value) {
        parameters.add(new Parameter(key, value));
        return this;
    }

    public ObnovanRequest addParameter(final String key, final Object object) {
        parameters.add(new Parameter(key, object));
        return this;
    }

    @Override
    public String toString() {
        String result = "";
        for (Parameter p : parameters) {
            result += p.toString() + "&";
        }
        // Drops the trailing separator, so two parameters give "a&b", where a and b are their own
        // toString forms; an empty list gives an empty string.
        return result.length() > 0 ? result.substring(0, result.length() - 1) : "";
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        // A duplicate key overwrites the earlier one here, whereas toString keeps both.
        for (Parameter p : parameters) {
            try {
                if (p.value instanceof String) {
                    jsonObject.put(p.key, p.value);
                } else if (p.value instanceof Number) {
                    jsonObject.put(p.key, p.value);
                } else if (p.value instanceof List<?>) {
                    // Gson serializes the list to JSON text, which is then reparsed, so its
                    // elements become JSON values inside a JSONArray.
                    jsonObject.put(p.key, new JSONArray(new Gson().toJson(p.value)));
                } else if (p.value instanceof Boolean) {
                    jsonObject.put(p.key, p.value);
                } else if (p.value instanceof SpannableStringBuilder) {
                    jsonObject.put(p.key, p.value.toString());
                } else {
                    // Unsupported types are logged and left out. A null value reaches getClass
                    // here and throws, and the handler below logs that key.
                    Logger.getLogger().e("未支持的 API 参数类型: " + p.value.getClass());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                Logger.getLogger().e("参数 " + p.key + " 为 null");
            }
        }
        return jsonObject;
    }
}
