// Stand-in for Firebase Realtime Database's DataSnapshot (not served by any registry here): the value at a location of the in-process store at one moment.
package com.google.firebase.database;

public class DataSnapshot {

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    /** The last key of the location (null for the root). */
    public String getKey() {
        return key;
    }

    /**
     * The value as plain Java: String, Long, Double, Boolean, Map&lt;String, Object&gt; or List
     * (for children keyed 0, 1, 2, ...), or null when there is nothing here.
     */
    public Object getValue() {
        return ValueMapper.toPlain(node);
    }

    /** The value as valueType: a String, number, Boolean, Map, List or a class with a no-argument constructor. */
    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.fromTree(node, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
