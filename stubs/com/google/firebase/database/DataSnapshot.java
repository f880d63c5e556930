// Stand-in for the Realtime Database's DataSnapshot: an unchanging copy of one node of the
// FirebaseDatabase stand-in's tree, read as the app reads it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference reference;
    private final Object value;

    DataSnapshot(DatabaseReference reference, Object value) {
        this.reference = reference;
        this.value = value;
    }

    public String getKey() {
        return reference.getKey();
    }

    public DatabaseReference getRef() {
        return reference;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childReference = reference.child(path);
        List<String> relative = childReference.path.subList(reference.path.size(), childReference.path.size());
        return new DataSnapshot(childReference, FirebaseDatabase.getAt(value, relative));
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** Each iterator() call starts again at the first child. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object key : ((Map<?, ?>) value).keySet()) children.add(child(key.toString()));
        }
        return children;
    }

    /** Maps come back as HashMap, or as ArrayList when their keys are 0..n-1. */
    public Object getValue() {
        return plain(value);
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        boolean isList = true;
        int index = 0;
        for (Object key : map.keySet()) isList &= key.equals(String.valueOf(index++));
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (Object child : map.values()) list.add(plain(child));
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) result.put(entry.getKey().toString(), plain(entry.getValue()));
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        Object plain = getValue();
        if (plain == null) return null;
        if (Arrays.asList(Integer.class, int.class).contains(type)) return (T) (Integer) ((Number) plain).intValue();
        if (Arrays.asList(Long.class, long.class).contains(type)) return (T) (Long) ((Number) plain).longValue();
        if (Arrays.asList(Double.class, double.class).contains(type)) return (T) (Double) ((Number) plain).doubleValue();
        // Any value is turned to text and parsed here, so 1 gives false, unlike Firebase, which
        // throws unless the value is a Boolean.
        if (Arrays.asList(Boolean.class, boolean.class).contains(type)) return (T) Boolean.valueOf(plain.toString());
        // Numbers and booleans become text here, unlike Firebase, which throws DatabaseException
        // unless the value is a String.
        if (type == String.class && !(value instanceof Map)) return (T) plain.toString();
        if (type.isInstance(plain)) return type.cast(plain);
        // Other classes throw here, unlike Firebase, which fills a bean from the node's children.
        throw new DatabaseException("Can't convert " + plain.getClass().getName() + " to " + type.getName());
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
