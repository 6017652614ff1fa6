package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's application cache, as a distributed cache holds values: as
 * JSON text, read back into the type asked for, so an object put into a Set comes back as a map.
 */
public class HRAppCache {
    private static final Map<String, Map<String, String>> CACHES = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String name) {
        Map<String, String> cache = CACHES.computeIfAbsent(name, key -> new ConcurrentHashMap<>());
        return new IHRAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                String text = cache.get(key);
                return text == null ? null : JSON.parseObject(text, type);
            }

            @Override
            public void put(String key, Object value) {
                cache.put(key, JSON.toJSONString(value));
            }
        };
    }
}
