/*
 * Checks gift recipient lists against a strict format and tests them against the ids known to the
 * social cache. accept stores a validated copy of a response's list in the save, or removes the
 * key when the list is absent or empty. matches is false unless rankings are authenticated and a
 * known list exists.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validates and matches gift recipient identifiers. */
final class OfflineGiftRecipients {
    private OfflineGiftRecipients() {}

    static void accept(JSONObject save, JSONObject response) throws IOException, JSONException {
        JSONArray ids = response.optJSONArray("giftRecipients");
        if (ids == null || ids.length() == 0) {
            save.remove("giftRecipients");
            return;
        }
        // A malformed list throws before the save is touched, so the save keeps its previous
        // value.
        validate(ids);
        // Re-parsing the text gives the save its own array, detached from the response.
        save.put("giftRecipients", new JSONArray(ids.toString()));
    }

    static boolean matches(JSONArray giftRecipients) throws IOException, JSONException {
        return matches(giftRecipients, OfflineSocialCache.giftRecipients(),
                OfflineRankingCache.authenticated());
    }

    static boolean matches(
            JSONArray giftRecipients,
            JSONArray knownRecipients,
            boolean rankingsAuthenticated) throws IOException, JSONException {
        if (!rankingsAuthenticated || knownRecipients == null) {
            return false;
        }
        // Only the gift list is validated. Known ids are read with optString, and the first equal
        // pair returns true.
        validate(giftRecipients);
        for (int giftIndex = 0; giftIndex < giftRecipients.length(); giftIndex++) {
            for (int knownIndex = 0; knownIndex < knownRecipients.length(); knownIndex++) {
                if (giftRecipients.getString(giftIndex).equals(knownRecipients.optString(knownIndex))) {
                    return true;
                }
            }
        }
        return false;
    }

    static void validate(JSONArray ids) throws IOException, JSONException {
        // Allows 1 to 100 entries. Each entry must be a String that matches exactly 64 lowercase
        // hex characters, and no entry may repeat.
        if (ids.length() < 1 || ids.length() > 100) {
            throw new IOException("Invalid gift recipient count");
        }
        HashSet<String> seen = new HashSet<>();
        for (int index = 0; index < ids.length(); index++) {
            Object value = ids.get(index);
            if (!(value instanceof String) || !((String) value).matches("[a-f0-9]{64}")
                    || !seen.add((String) value)) {
                throw new IOException("Invalid gift recipient");
            }
        }
    }
}
