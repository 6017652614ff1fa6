package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * Stand-in for the host platform's JSON serialization helper, handing on to fastjson.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    @SuppressWarnings("rawtypes")
    public static List fromJsonStringToList(String json, Class<?> type) {
        return JSON.parseArray(json, type);
    }
}
