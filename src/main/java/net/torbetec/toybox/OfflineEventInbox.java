/*
 * Holds one owner's list of pending event receipts in static state shared by all callers, with
 * each operation synchronized on the class. publish replaces both the owner and the list, and
 * first and remove act only when the given user is that owner.
 */
package net.torbetec.toybox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pending event receipts of one owner, addressed by token. */
public final class OfflineEventInbox {
    private static String owner;
    private static JSONArray pending = new JSONArray();
    private OfflineEventInbox() {}
    public static synchronized boolean hasPending() { return pending.length() > 0; }
    public static synchronized JSONObject first(String user) throws JSONException {
        // Returns a copy parsed from the entry's text, so callers cannot change the stored
        // receipt.
        return user.equals(owner) && pending.length() > 0
            ? new JSONObject(pending.getJSONObject(0).toString()) : null; }
    public static synchronized void publish(String user, JSONArray next) {
        owner = user; pending = next; }
    public static synchronized void remove(String user, String token) throws JSONException {
        if (!user.equals(owner)) return;
        JSONArray kept = new JSONArray();
        for (int i = 0; i < pending.length(); i++)
            if (!token.equals(pending.getJSONObject(i).getString("token"))) kept.put(pending.get(i));
        pending = kept;
    }
}
