package com.lantanix.android.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An extension of {@link HashMap} which allows reverse lookups using the value
 * as a key using the getByValue method. The keys for each value are kept in a
 * CopyOnWriteArraySet.
 */
public class ReverseLookupMap<K,V> extends HashMap<K,V> {

    /**
     * Maps each value to the keys that hold it. A key sits in the set of its current value only,
     * and null values are indexed under a null key.
     */
    private HashMap<V, CopyOnWriteArraySet<K>> reverseMap;

    /**
     * Creates an ReverseLookupMap with default capacity
     */
    public ReverseLookupMap() {
        super();
        reverseMap = new HashMap<V, CopyOnWriteArraySet<K>>();
    }

    /**
     * Creates an ReverseLookupMap whose reverse map has the specified capacity
     */
    public ReverseLookupMap(int capacity) {
        // Only the reverse map gets this capacity; the forward map keeps the default.
        reverseMap = new HashMap<V, CopyOnWriteArraySet<K>>(capacity);
    }

    /**
     * Lookup the keys by their common value
     */
    public Set<K> getByValue(V value) {
        // Returns the internal set, which reflects later puts and removes for this value. An
        // unknown value yields an immutable empty set.
        Set<K> keys = reverseMap.get(value);
        if (keys == null)
            keys = Collections.emptySet();
        return keys;
    }

    public V put(K key, V value) {
        // drop the key from the reverse entry of the value it is replacing
        if (containsKey(key)) {
            CopyOnWriteArraySet<K> oldKeys = reverseMap.get(get(key));
            if (oldKeys != null) {
                oldKeys.remove(key);
            }
        }
        CopyOnWriteArraySet<K> keysForVal = reverseMap.get(value);
        if (keysForVal == null) {
            keysForVal = new CopyOnWriteArraySet<K>();
            reverseMap.put(value, keysForVal);
        }
        keysForVal.add(key);

        return super.put(key, value);
    }

    public void putAll(Map<? extends K,? extends V> map) {
        for (Entry<? extends K, ? extends V> each : map.entrySet()) {
            // Each entry goes through put so the reverse index stays in step.
            put(each.getKey(), each.getValue());
        }
    }

    public V remove(Object key) {
        V prevVal = super.remove(key);
        // An absent key and a key mapped to null both give null here. The lookup then only touches
        // the null-value set, which holds the key only in the second case.
        CopyOnWriteArraySet<K> keysForVal = reverseMap.get(prevVal);
        if (keysForVal != null) {
            keysForVal.remove(key);
        }
        return prevVal;
    }

    public void clear() {
        super.clear();
        reverseMap.clear();
    }
}
