package com.google.firebase.database;

import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database's DataSnapshot (the service is not served here; see
 * FirebaseDatabase): an unchanging copy of the data at one path. Values are Long (any whole
 * number), Double, String, Boolean, or a Map of child key to value for a node with children.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;
    private final boolean childrenByValue;

    DataSnapshot(String key, Object value, boolean childrenByValue) {
        this.key = key;
        this.value = value;
        this.childrenByValue = childrenByValue;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    /** The stored value; a node with children gives a Map whose entries run in key order. */
    public Object getValue() {
        // A node whose keys run 0, 1, 2 and so on still comes back as a Map here, unlike Firebase,
        // which gives such a node as a List.
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (DataSnapshot child : children(false)) {
            map.put(child.key, child.getValue());
        }
        return map;
    }

    /** The stored value as the given type; a primitive type (boolean.class) means its wrapper. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        Object result = getValue();
        Class<?> type = MethodType.methodType(valueType).wrap().returnType();
        // Only a cast is tried, so a Long asked for as Integer or Double, or a Map asked for as a
        // custom class, throws here; Firebase converts numbers and fills custom classes from their
        // fields.
        if (result != null && !type.isInstance(result)) {
            throw new ClassCastException("Can't convert " + result.getClass().getName() + " to " + type.getName());
        }
        return (T) result;
    }

    /** The child nodes in key order, or in value order for a snapshot of orderByValue(). */
    public Iterable<DataSnapshot> getChildren() {
        return children(childrenByValue);
    }

    private List<DataSnapshot> children(boolean byValue) {
        List<DataSnapshot> list = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                list.add(new DataSnapshot((String) entry.getKey(), entry.getValue(), false));
            }
        }
        Comparator<DataSnapshot> byKey = (a, b) -> compareKeys(a.key, b.key);
        list.sort(byValue ? ((Comparator<DataSnapshot>) (a, b) -> compareValues(a.value, b.value)).thenComparing(byKey) : byKey);
        return list;
    }

    // Keys that read as 32-bit integers come first, in numeric order, then the rest as text.
    static int compareKeys(String a, String b) {
        Integer first = asInteger(a);
        Integer second = asInteger(b);
        if (first != null && second != null) {
            return first.compareTo(second);
        }
        if (first != null || second != null) {
            return first != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInteger(String key) {
        try {
            int number = Integer.parseInt(key);
            return String.valueOf(number).equals(key) ? number : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // false, then true, then numbers, then text, then nodes with children (equal among themselves).
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Number) {
            return 2;
        }
        return value instanceof String ? 3 : 4;
    }
}
