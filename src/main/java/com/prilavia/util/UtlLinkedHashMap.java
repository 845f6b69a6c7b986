package com.prilavia.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

/**
 * A linked hash map that also offers a list iterator over its entries.
 * 
 * @param <K> The type of the keys.
 * @param <V> The type of the values.
 */
public final class UtlLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    /**
     * An iterator over the entries of the map, in insertion order.
     */
    public final class FastIterator {

        /**
         * Positions the iterator before the first entry.
         * 
         * @return A list iterator over the entries, from the first.
         */
        public final ListIterator<Map.Entry<K, V>> toFirst() {
            // Lists a copy of the entry set: later puts and removes on the map are not seen, and
            // adding or removing through the list iterator changes only the copy.
            return new ArrayList<Map.Entry<K, V>>(entrySet()).listIterator();
        }
    }

    /**
     * Creates an instance of the class.
     */
    public UtlLinkedHashMap() {
        super();
    }

    /**
     * Creates an instance of the class.
     * 
     * @param initialCapacity The initial capacity.
     */
    public UtlLinkedHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Gets an iterator over the entries of the map.
     * 
     * @return The iterator.
     */
    public final FastIterator fastIterator() {
        // Cheap: the copy is made only when toFirst is called.
        return new FastIterator();
    }
}
