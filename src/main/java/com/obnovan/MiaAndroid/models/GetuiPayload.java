/*
 * Base for push payloads. GetuiPayloadType lists the known kinds, with UNKNOWN as the fallback
 * that every lookup returns on a miss after logging an error. getPayloadType reads the "type"
 * string from a JSON object and resolves it by constant name, not by numeric code.
 */
package com.obnovan.MiaAndroid.models;

import com.obnovan.MiaAndroid.infrastructure.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetuiPayload {
    public enum GetuiPayloadType {
        UNKNOWN(0, "未知类型"),
        ORDER_EVENT(1, "订单状态变化");

        public int code;
        public String description;

        GetuiPayloadType(int code, String description) {
            this.code = code;
            this.description = description;
        }

        /**
         * Looks up by numeric code, e.g. 1 gives ORDER_EVENT; any other value is logged and mapped
         * to UNKNOWN, never null.
         */
        public static GetuiPayloadType fromInt(int code) {
            for (GetuiPayloadType e : values()) {
                if (e.code == code) {
                    return e;
                }
            }
            Logger.getLogger().e("未知个推 payload 类型: " + code);
            return UNKNOWN;
        }

        /*
         * @return UNKNOWN if name doesn't match any defined type.
         */
        public static GetuiPayloadType fromName(String name) {
            for (GetuiPayloadType e : values()) {
                if (e.name().equals(name)) {
                    return e;
                }
            }
            Logger.getLogger().e("未知个推 payload 类型: " + name);
            return UNKNOWN;
        }
    }

    GetuiPayloadType type;

    /**
     * Example: {"type":"ORDER_EVENT"} gives ORDER_EVENT, {"type":"1"} gives UNKNOWN because
     * matching is by name, and a missing "type" key raises JSONException, which is caught, logged
     * and also turned into UNKNOWN.
     */
    public static GetuiPayloadType getPayloadType(JSONObject payloadJson) {
        GetuiPayloadType result;
        try {
            String typeString = payloadJson.getString("type");
            result = GetuiPayloadType.fromName(typeString);
        } catch (JSONException e) {
            Logger.getLogger().e("getPayloadType error: " + payloadJson.toString());
            e.printStackTrace();
            result = GetuiPayloadType.UNKNOWN;
        }
        return result;
    }
}
