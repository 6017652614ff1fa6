/*
 * An immutable key and value pair: both fields are final, so each getter returns exactly what the
 * constructor received.
 */
package kd.hr.bree.business.tool;

/**
 * LRUCacheTool 的节点
 */
public class LRUNode<K, V> {

    private final K key;

    private final V value;

    public LRUNode(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
