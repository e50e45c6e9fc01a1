/*
 * A JSONObject whose values start out shared with another object and become private copies on
 * first access. takeOwnership and fork fill a ledger through putOwned, which marks entries as
 * shared. opt, and through it get, remove and accumulate, copies a shared value with
 * OfflineState.copyJson before returning it and records the key in observed. put stores a caller's
 * value as already private, while peek and the static helpers read without copying.
 */
package net.torbetec.toybox;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class OfflineClaimLedger extends JSONObject {
    /**
     * Keys whose stored value belongs to this ledger alone; any other key may still hold a value
     * shared with its source.
     */
    private final Set<String> observed = new HashSet<String>();

    /**
     * Returns null for a missing or non-object value; a ledger's value comes back uncopied, so
     * changing it changes every object sharing it.
     */
    static JSONObject inspect(JSONObject body, String key) {
        Object value = inspectValue(body, key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    static JSONObject inspectObject(JSONObject body, String key) throws JSONException {
        JSONObject value = inspect(body, key);
        if (value == null)
            throw new JSONException("Missing object: " + key);
        return value;
    }

    // Reads a value without detaching it from a ledger.
    static Object inspectValue(JSONObject body, String key) {
        return body instanceof OfflineClaimLedger
                ? ((OfflineClaimLedger) body).peek(key) : body.opt(key);
    }

    /**
     * Ledger values are read through peek, so comparing two ledgers copies nothing and leaves both
     * untouched.
     */
    static boolean same(JSONObject left, JSONObject right) throws JSONException {
        if (left.length() != right.length())
            return false;
        Iterator<String> keys = left.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!right.has(key))
                return false;
            Object a = left instanceof OfflineClaimLedger
                    ? ((OfflineClaimLedger) left).peek(key) : left.get(key);
            Object b = right instanceof OfflineClaimLedger
                    ? ((OfflineClaimLedger) right).peek(key) : right.get(key);
            if (!OfflineState.sameJson(a, b))
                return false;
        }
        return true;
    }

    static OfflineClaimLedger takeOwnership(JSONObject source) throws JSONException {
        OfflineClaimLedger copy = new OfflineClaimLedger();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            copy.putOwned(key, source.get(key));
        }
        return copy;
    }

    // Detaches the existing value before accumulating onto it.
    @Override public JSONObject accumulate(String key, Object value) throws JSONException {
        // Without this read, accumulate could append to a JSONArray still shared with the source.
        opt(key);
        observed.add(key);
        return super.accumulate(key, value);
    }

    // Copies the ledger: values already detached here are deep-copied, untouched ones stay shared.
    OfflineClaimLedger fork() throws JSONException {
        OfflineClaimLedger copy = new OfflineClaimLedger();
        Iterator<String> keys = keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // super.opt avoids detaching values here, and every key reaches the copy through
            // putOwned, so the copy detaches again on its own first read.
            Object value = super.opt(key);
            if (observed.contains(key))
                value = OfflineState.copyJson(value);
            copy.putOwned(key, value);
        }
        return copy;
    }

    @Override public Object get(String key) throws JSONException {
        Object value = opt(key);
        if (value == null)
            throw new JSONException("Missing receipt: " + key);
        return value;
    }

    // The first read of a shared value replaces it with a private copy.
    @Override public Object opt(String key) {
        Object value = super.opt(key);
        if (value == null || observed.contains(key))
            return value;
        try {
            value = OfflineState.copyJson(value);
            super.put(key, value);
            observed.add(key);
            return value;
        }
        catch (Exception e) {
            // opt cannot declare checked exceptions, so a failed copy is rethrown unchecked.
            throw new IllegalStateException("Cannot detach receipt", e);
        }
    }

    Object peek(String key) {
        return super.opt(key);
    }

    @Override public JSONObject put(String key, Object value) throws JSONException {
        observed.add(key);
        return super.put(key, value);
    }

    void putOwned(String key, Object value) throws JSONException {
        super.put(key, value);
        observed.remove(key);
    }

    @Override public Object remove(String key) {
        // Reading through opt first means the returned value is a private copy, never the shared
        // one.
        Object value = opt(key);
        super.remove(key);
        observed.remove(key);
        return value;
    }
}
