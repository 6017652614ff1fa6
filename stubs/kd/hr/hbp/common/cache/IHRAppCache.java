package kd.hr.hbp.common.cache;

/**
 * Stand-in for the host platform's application cache.
 */
public interface IHRAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
