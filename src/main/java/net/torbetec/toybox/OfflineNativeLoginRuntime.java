/*
 * Pushes a login plan's scope to a native Platform and tracks which presentation tokens the native
 * side owns for an account. prepare installs a scope only when the SHA-256 of its master data
 * differs from the last accepted one, and backs off three seconds after a failure. It then
 * registers the tokens that handles and acknowledgeShown consult; any failure clears all tokens
 * and reports an empty scope to an Observer platform. project and acknowledge merge plan user rows
 * into service data and allow only readState to differ from the plan row.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineNativeLoginRuntime {
    /**
     * nativeTokens maps "account|token" to the set ID string; installed is the key of the last
     * accepted scope, failed is the last rejected key so it is logged once, and retryAfter is a
     * System.nanoTime deadline, 0 when unset.
     */
    private static final Map nativeTokens = new HashMap(); private static Platform platform;
    private static String installed = "", failed = ""; private static long retryAfter = 0;
    private OfflineNativeLoginRuntime() { }

    public interface Observer {
        void presentations(String accountKey, JSONObject scope)
            throws IOException, JSONException;
    }

    public interface Platform {
        /** Returns whether the native side accepted the given generation. */
        boolean install(JSONObject scope);
    }

    public static synchronized boolean handles(String user, String token) { return nativeTokens.containsKey(user + "|" + token); }
    public static synchronized boolean hasPending() { return !nativeTokens.isEmpty(); }
    public static synchronized void configure(Platform value) { platform = value; }

    public static JSONObject project(JSONObject services, JSONObject projection) throws JSONException {
        // Without a loginBonus array, services is returned untouched; otherwise rows for set IDs
        // in the projection are replaced, other rows keep their order, and projection rows are
        // appended after them.
        JSONArray old = services.optJSONArray("loginBonus"); if (old == null) return services;
        Set handled = new HashSet(); JSONArray users = projection.getJSONArray("users");
        for (int index = 0; index < users.length(); index++) handled.add(users.getJSONObject(index).getLong("loginBonusId"));
        JSONArray preserved = new JSONArray();
        for (int index = 0; index < old.length(); index++) if (!handled.contains(old.getJSONObject(index).getLong("loginBonusId"))) preserved.put(old.get(index));
        for (int index = 0; index < users.length(); index++) preserved.put(users.get(index));
        return services.put("loginBonus", preserved);
    }

    public static boolean acknowledge(JSONObject forge, JSONObject state, JSONObject row) throws IOException, JSONException {
        JSONArray users = state.getJSONArray("users"); long setId = row.getLong("loginBonusId"); JSONObject old = null;
        for (int index = 0; index < users.length(); index++) if (users.getJSONObject(index).getLong("loginBonusId") == setId) old = users.getJSONObject(index);
        if (old == null) return false;
        // Every field but readState must exist in the stored row with the same string form, so the
        // caller can only change readState.
        for (Iterator<String> keys = row.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!key.equals("readState") && (!old.has(key) || !old.get(key).toString().equals(row.get(key).toString())))
                throw new IOException("Event login fields are server owned");
        }
        // A missing readState keeps the stored value; only 1, with a token for the set, forwards
        // an acknowledgement, and otherwise the call just returns true.
        int readState = row.optInt("readState", old.getInt("readState"));
        if (readState < 0 || readState > 1) throw new IOException("Invalid event login acknowledgement");
        String token = state.getJSONObject("tokens").optString(Long.toString(setId));
        if (readState == 1 && !token.isEmpty()) OfflineLiveEvents.acknowledge(forge.getJSONObject("forge"), token);
        return true;
    }

    public static synchronized boolean acknowledgeShown(String accountKey, String token, OfflineState portfolio) throws JSONException {
        // Only tokens registered by the last prepare for this account are acknowledged, each one
        // once, since its entry is then removed.
        if (!nativeTokens.containsKey(accountKey + "|" + token)) return false;
        portfolio.acknowledgeEvent(token); nativeTokens.remove(accountKey + "|" + token); OfflineEventInbox.remove(accountKey, token); return true;
    }

    /**
     * Clears the tokens of every account, not just accountKey, and reports an empty scope to an
     * Observer; observer errors are ignored.
     */
    private static void clearPresentations(String accountKey) { nativeTokens.clear(); if (platform instanceof Observer) try { ((Observer)platform).presentations(accountKey, new JSONObject().put("users", new JSONArray()).put("tokens", new JSONObject())); } catch (Exception exception) { } }

    /**
     * Hashes only master-data fields, with missing ones as empty arrays, so changes to users or
     * tokens never force a reinstall; the result is 64 lowercase hex digits.
     */
    private static String key(JSONObject scope) throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
        JSONObject material = new JSONObject();
        for (String field : new String[] { "sets", "days", "groups", "releases", "giftReasons" }) material.put(field, scope.opt(field) == null ? new JSONArray() : scope.get(field));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(material.toString().getBytes("UTF-8"));
        StringBuilder text = new StringBuilder();
        for (byte value : hash) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    public static synchronized boolean prepare(String accountKey, JSONObject scope, OfflineLiveEvents.Log log) {
        nativeTokens.clear();
        try {
            // Before any install has succeeded, an empty scope skips the platform entirely and
            // still returns true.
            if (installed.isEmpty() && scope.getJSONArray("sets").length() == 0 && (scope.optJSONArray("giftReasons") == null || scope.getJSONArray("giftReasons").length() == 0)) { nativeTokens.clear(); if (platform instanceof Observer) ((Observer)platform).presentations(accountKey, scope); return true; }
            String requested = key(scope);
            if (!requested.equals(installed)) {
                // Back off briefly after a failed install.
                if (platform == null || (retryAfter != 0 && System.nanoTime() - retryAfter < 0)) { clearPresentations(accountKey); return false; }
                if (!platform.install(scope)) {
                    clearPresentations(accountKey);
                    retryAfter = System.nanoTime() + 3000000000L;
                    // Logs once per distinct failed key, even across repeated retries.
                    if (!requested.equals(failed)) {
                        failed = requested;
                        log.note("Events: native login unavailable; Forge presentation fallback"); }
                    return false; }
                installed = requested;
                log.note("Events: native login generation installed (" + scope.getJSONArray("sets").length() + " sets)");
            }
            // Reached when the scope is already installed or has just been installed, so the
            // backoff is reset.
            failed = "";
            retryAfter = 0;
            nativeTokens.clear(); JSONObject tokens = scope.getJSONObject("tokens");
            // tokens maps set ID to token; here the map is inverted into "account|token" to set
            // ID.
            for (Iterator<String> keys = tokens.keys(); keys.hasNext();) { String setId = keys.next(); nativeTokens.put(accountKey + "|" + tokens.getString(setId), setId); }
            if (platform instanceof Observer) ((Observer)platform).presentations(accountKey, scope);
            return true;
        } catch (Exception exception) {
            clearPresentations(accountKey);
            retryAfter = System.nanoTime() + 3000000000L;
            log.note("Events: native login preparation failed; Forge presentation fallback (" + exception.getClass().getSimpleName() + ")");
            return false;
        }
    }
}
