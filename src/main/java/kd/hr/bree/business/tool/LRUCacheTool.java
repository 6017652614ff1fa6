/*
 * Fixed-capacity least-recently-used cache. A linked list holds the entries with the most recent
 * first, and a hash map finds the node for each key. Both put and get move the entry they touch to
 * the front of the list. Inserting a new key when the cache is full evicts the last entry in the
 * list.
 */
package kd.hr.bree.business.tool;

import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.Map;

/**
* @Description:
*
*   LRU: Least Recently Used 缓存
 */
public class LRUCacheTool<K, V> {

    private int capacity;

    private LinkedList<LRUNode<K, V>> nodeList = new LinkedList<>();

    private Map<K, LRUNode<K, V>> nodeMap;

    public LRUCacheTool(int capacity) {
        this.capacity = capacity;
        this.nodeMap = Maps.newHashMapWithExpectedSize(capacity);
    }

    public void put(K key, V value) {
        LRUNode<K, V> node = new LRUNode<>(key, value);
        if (nodeMap.containsKey(key)) {
            LRUNode<K, V> nodeOld = nodeMap.get(key);
            // Replacing an existing key removes its old node by searching the list, so no eviction
            // happens in that case.
            nodeList.remove(nodeOld);
        } else if (nodeList.size() >= capacity) {
            LRUNode<K, V> nodeLast = nodeList.removeLast();
            nodeMap.remove(nodeLast.getKey());
        }
        nodeList.addFirst(node);
        nodeMap.put(key, node);
    }

    public V get(K key) {
        if (nodeMap.containsKey(key)) {
            LRUNode<K, V> node = nodeMap.get(key);
            // Removing the node from the list means a linear search, so each get costs time
            // proportional to the cache size.
            nodeList.remove(node);
            nodeList.addFirst(node);
            return node.getValue();
        }
        return null;
    }

}
