/*
 * Pools values so that equal JSON content can share one instance: names, scalars and small
 * containers are looked up in bounded maps, and the first instance seen is returned for later
 * equal ones. Containers are compared one level deep, where child objects and arrays match only
 * when they are the same instance. Equal nested containers therefore match only after their
 * children already share instances.
 */
package net.torbetec.toybox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineReceiptPool {
    private final Map<String, String> names = new HashMap<>();
    private final Map<Object, Object> scalars = new HashMap<>();
    private final Map<Node, Object> nodes = new HashMap<>();

    /**
     * Objects and arrays are equal only by identity, while every other value uses equals.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (!(a instanceof JSONObject)
                && !(a instanceof JSONArray) && a.equals(b));
    }

    /**
     * Agrees with equal: containers hash by identity, other values by hashCode.
     */
    static int hash(Object v) {
        return v instanceof JSONObject || v instanceof JSONArray
                ? System.identityHashCode(v) : v.hashCode();
    }

    Object container(Object value) throws JSONException {
        int n = value instanceof JSONObject ? ((JSONObject) value).length()
                : ((JSONArray) value).length();
        // Containers with more than 64 entries are returned unpooled.
        if (n > 64) return value;
        Node node = new Node(value);
        Object canonical = nodes.get(node);
        if (canonical != null) return canonical;
        // Once 131072 containers are stored, new ones pass through unpooled, but existing ones
        // still match.
        if (nodes.size() < 131072) nodes.put(node, value);
        return value;
    }

    String name(String name) {
        // Names longer than 64 chars are not pooled, and at most 512 are stored.
        if (name.length() > 64) return name;
        String canonical = names.get(name);
        if (canonical != null) return canonical;
        if (names.size() < 512) names.put(name, name);
        return name;
    }

    Object scalar(Object value) {
        // null, JSON null, Booleans, strings over 128 chars and Longs above 10,000,000,000 in
        // magnitude are returned unpooled.
        if (value == null || value == JSONObject.NULL
                || value instanceof Boolean
                || value instanceof String && ((String) value).length() > 128
                || value instanceof Long && Math.abs((Long) value) > 10_000_000_000L) {
            return value;
        }
        // Keys compare with equals, so Integer 1 and Long 1 stay separate entries.
        Object canonical = scalars.get(value);
        if (canonical != null) return canonical;
        if (scalars.size() < 65_536) scalars.put(value, value);
        return value;
    }

    static final class Node {
        final Object value;
        final int hash;

        Node(Object value) throws JSONException {
            this.value = value;
            // Different seeds keep an empty object and an empty array from getting the same hash.
            int h = value instanceof JSONObject ? 17 : 31;
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                for (Iterator<String> i = object.keys(); i.hasNext(); ) {
                    String key = i.next();
                    // A sum over entries does not depend on key order, which matches equals
                    // ignoring key order, while arrays use an ordered polynomial.
                    h += key.hashCode() ^ hash(object.get(key));
                }
            } else {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) h = h * 31 + hash(array.get(i));
            }
            hash = h;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Node)) return false;
            Object b = ((Node) other).value;
            try {
                if (value instanceof JSONObject && b instanceof JSONObject) {
                    JSONObject x = (JSONObject) value;
                    JSONObject y = (JSONObject) b;
                    if (x.length() != y.length()) return false;
                    for (Iterator<String> i = x.keys(); i.hasNext(); ) {
                        String key = i.next();
                        if (!y.has(key) || !equal(x.get(key), y.get(key))) {
                            return false;
                        }
                    }
                    return true;
                }
                if (value instanceof JSONArray && b instanceof JSONArray) {
                    JSONArray x = (JSONArray) value;
                    JSONArray y = (JSONArray) b;
                    if (x.length() != y.length()) return false;
                    for (int i = 0; i < x.length(); i++) {
                        if (!equal(x.get(i), y.get(i))) return false;
                    }
                    return true;
                }
                return false;
            } catch (JSONException e) {
                // equals cannot throw a checked exception, so JSONException is wrapped.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
