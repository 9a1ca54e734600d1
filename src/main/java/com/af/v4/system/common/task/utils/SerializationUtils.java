/*
 * Wraps the value in a one-element JSON array, so any JSON value, not only an object, becomes
 * UTF-8 text and reads back. For example, 5 is stored as [5]. A JSONObject.NULL read back is
 * returned as Java null.
 */
package com.af.v4.system.common.task.utils;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * f_param是JSON的值，JSONObject不可Java序列化，统一按JSON文本存入redis
 */
public class SerializationUtils {
    public static byte[] serialize(Object object) {
        return new JSONArray().put(object).toString().getBytes(StandardCharsets.UTF_8);
    }

    public static Object deserialize(byte[] bytes) {
        Object object = new JSONArray(new String(bytes, StandardCharsets.UTF_8)).get(0);
        return JSONObject.NULL.equals(object) ? null : object;
    }
}
