/*
 * Computes content versions for the tables in a response's table.replace object and removes the
 * tables whose version the client already reports. A version is a SHA-256 over a scope and key
 * prefix plus the serialized rows. filter compares it with the client's hash map, either directly
 * or through md5/raw alias pairs that remember stores per scope. When a snapshot is passed,
 * versions are cached until the snapshot or the scope changes. All shared static state is read and
 * written only under the class lock.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Computes table versions and leaves out tables the client already holds. */
public final class OfflineTableVersions {
    private OfflineTableVersions() {}
    /**
     * For each scope, maps a table key to an {md5, raw} pair. Both levels evict entries in
     * insertion order.
     */
    private static final LinkedHashMap<String, LinkedHashMap<String, String[]>> aliases =
            new LinkedHashMap<String, LinkedHashMap<String, String[]>>();
    private static final Map<String, String> rawHashes = new HashMap<String, String>();
    /**
     * These record which snapshot and scope the entries in rawHashes belong to, and they are
     * compared by reference.
     */
    private static Object lastSnapshot; private static String lastScope;

    static synchronized void clearAliases() { aliases.clear(); }

    static JSONObject filter(JSONObject response, JSONObject preferences, String scope) throws IOException,
            NoSuchAlgorithmException, JSONException { return filter(response, preferences, scope, null, null); }

    /** Drops replaced tables whose version matches the client's and records the versions of the rest. */
    static JSONObject filter(JSONObject response, JSONObject preferences, String scope, Object snapshot, JSONObject data)
            throws IOException, NoSuchAlgorithmException, JSONException {
        final JSONObject table = response.optJSONObject("table"),
                replace = table == null ? null : table.optJSONObject("replace");
        if (replace == null) return response;
        final JSONObject expected = preferences == null ? null : preferences.optJSONObject("hash"),
                old = response.optJSONObject("hash"), next = new JSONObject();
        // Versions go into the response's existing hash object in place. If there is none, a new
        // one is used and attached only when something was added to it.
        final JSONObject result = old == null ? new JSONObject() : old;
        for (Iterator<String> it = replace.keys(); it.hasNext(); ) {
            // A non-empty client hash map also works as a whitelist: tables it does not name are
            // dropped from the replacement and get no version.
            final String name = it.next(); if (expected != null && expected.length() > 0 && !expected.has(name)) continue;
            final JSONArray rows = replace.getJSONArray(name);
            // The cache is used only when rows is the same instance that
            // OfflineClaimLedger.inspectValue returns for this name, because cached versions are
            // keyed by name alone.
            final String version = snapshot != null && rows == OfflineClaimLedger.inspectValue(data, name)
                    ? rawVersion(snapshot, scope, name, rows) : version(scope, name, rows);
            // Without client hashes, every table is sent. Otherwise a table whose version matches
            // is dropped, and no new version is written for it.
            if (expected == null || !matches(scope, name, expected.opt(name), version)) { next.put(name, rows); result.put(name, version); }
        }
        // The replacement map is swapped for a new one rather than having keys removed from the
        // object that was being iterated.
        table.put("replace", next); if (result.length() > 0) response.put("hash", result);
        return response;
    }

    static synchronized boolean matches(String scope, String name, Object received, String raw) {
        if (raw.equals(received)) return true;
        // The client may send the md5 stored by remember. That counts as a match only if the
        // computed version equals the raw hash paired with it.
        final LinkedHashMap<String, String[]> names = aliases.get(scope); final String[] pair = names == null ? null : names.get(name);
        return pair != null && pair[0].equals(received) && pair[1].equals(raw);
    }

    /** Removes setting tables from a replacement according to the given flags. */
    static void preservePreferences(JSONObject response, boolean keepLocalFlag, boolean suppressBoost) {
        final JSONObject table = response.optJSONObject("table"),
                replace = table == null ? null : table.optJSONObject("replace");
        if (replace == null) return;
        // Without keepLocalFlag, the setting table and its version are dropped. questSetting is
        // also dropped unless suppressBoost is set. boostSetting is dropped whenever suppressBoost
        // is set.
        if (!keepLocalFlag && replace.has("setting")) {
            replace.remove("setting");
            final JSONObject hashes = response.optJSONObject("hash");
            if (hashes != null) hashes.remove("setting");
        }
        if (!keepLocalFlag && !suppressBoost && replace.has("questSetting")) {
            replace.remove("questSetting");
            final JSONObject hashes = response.optJSONObject("hash");
            if (hashes != null) hashes.remove("questSetting");
        }
        if (suppressBoost) replace.remove("boostSetting");
    }

    private static synchronized String rawVersion(Object snapshot, String scope, String name, JSONArray table)
            throws IOException, NoSuchAlgorithmException {
        // Any change of snapshot identity or of scope discards all cached versions before the
        // lookup.
        if (snapshot != lastSnapshot || !scope.equals(lastScope)) {
            rawHashes.clear(); lastSnapshot = snapshot; lastScope = scope;
        }
        String result = rawHashes.get(name);
        if (result == null) { result = version(scope, name, table); rawHashes.put(name, result); }
        return result;
    }

    static synchronized void remember(String scope, String tableKey, String md5, String raw) {
        // Only a non-empty scope, a 32-digit lowercase hex md5 and a 64-digit lowercase hex raw
        // hash are stored. Any other input is ignored without an error.
        if (scope == null || scope.length() == 0 || !md5.matches("[0-9a-f]{32}") || !raw.matches("[0-9a-f]{64}")) return;
        LinkedHashMap<String, String[]> names = aliases.get(scope);
        if (names == null) { names = new LinkedHashMap<String, String[]>(); aliases.put(scope, names); }
        // Putting an existing key again keeps its original position, so eviction removes the
        // earliest-inserted entries first. It trims each scope to 128 tables, then trims the map
        // to 8 scopes.
        names.put(tableKey, new String[] {md5, raw});
        while (names.size() > 128) names.remove(names.keySet().iterator().next());
        while (aliases.size() > 8) aliases.remove(aliases.keySet().iterator().next());
    }

    /** SHA-256 over a prefix of scope and table key followed by the serialized table, as lowercase hex. */
    static String version(String namespace, String key, JSONArray value)
            throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(("forge-table-v1\n" + namespace + '\n' + key + '\n').getBytes("UTF-8"));
        // The rows are serialized only into the digest, and DiscardingOutputStream drops the bytes
        // themselves.
        OfflineJsonIO.writeValue(value, new DigestOutputStream(new DiscardingOutputStream(), digest));
        final char[] hex = "0123456789abcdef".toCharArray(); final StringBuilder chars = new StringBuilder(64);
        // Each byte becomes two hex digits, high nibble first, so 0xAB gives "ab". The result
        // always has 64 characters.
        for (byte octet : digest.digest()) { chars.append(hex[(octet & 0xff) >>> 4]).append(hex[octet & 0x0f]); }
        return chars.toString();
    }
}
