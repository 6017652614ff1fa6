/*
 * Checks that LRUCacheTool evicts the least recently used entry once the capacity is exceeded.
 */
package kd.hr.bree.business.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LRUCacheToolTest {

    @Test
    void theLeastRecentlyUsedEntryIsEvictedPastCapacity() {
        LRUCacheTool<String, Integer> cache = new LRUCacheTool<>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading "a" makes "b" the least recently used entry, so putting "c" into the two-entry
        // cache evicts "b".
        cache.get("a");
        cache.put("c", 3);

        assertNull(cache.get("b"));
        assertEquals(1, cache.get("a"));
        assertEquals(3, cache.get("c"));
    }
}
