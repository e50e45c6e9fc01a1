/*
 * Converts per-character duplicate counts from the save data into rewards, crediting only the
 * increase since the last conversion. Counts live in data's "offlineDuplicateCharacters" object,
 * keyed by character id as a decimal string. The amount already credited lives under forge
 * "duplicateCreditsV1", and the catalog's "duplicateRewards" gives each character's reward
 * definition. pending checks whether work remains without changing data, while reconcile passes
 * every history entry to reconcileCharacter, which grants through OfflineRewards.grant and only
 * then advances the credit mark.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineDuplicates {

    /**
     * Returns null when the catalog has no "duplicateRewards" section or no entry for the id, and
     * every caller then skips that character.
     */
    static JSONObject definition(JSONObject catalog, long characterId) {
        JSONObject rewards = catalog.optJSONObject("duplicateRewards");
        return rewards == null ? null : rewards.optJSONObject(Long.toString(characterId));
    }

    static boolean pending(JSONObject data, JSONObject catalog)
            throws IOException, JSONException {
        JSONObject history = data.optJSONObject("offlineDuplicateCharacters");
        if (history == null) return false;
        JSONObject credits = data.getJSONObject("forge")
                .optJSONObject("duplicateCreditsV1");
        boolean pending = false;
        Iterator<String> keys = history.keys();
        while (keys.hasNext()) {
            // A key that is not a decimal number makes Long.parseLong throw NumberFormatException.
            long characterId = Long.parseLong(keys.next());
            if (definition(catalog, characterId) == null) continue;
            String key = Long.toString(characterId);
            long count = history.optLong(key);
            long credited = credits == null ? 0 : credits.optLong(key);
            // A credit mark above the recorded count, or a negative count, means the save data is
            // inconsistent, so it fails instead of treating it as nothing to do.
            if (count < credited || count < 0) {
                throw new IOException("Duplicate history regressed");
            }
            // For example, count 5 with credited 3 marks work as pending, while 3 and 3 leaves the
            // flag as it was.
            pending |= count > credited;
        }
        return pending;
    }

    static boolean reconcile(JSONObject data, JSONObject catalog)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject history = data.optJSONObject("offlineDuplicateCharacters");
        if (history == null) return false;
        boolean changed = false;
        Iterator<String> keys = history.keys();
        while (keys.hasNext()) {
            // The |= keeps the loop going, so every character is reconciled even after an earlier
            // one reports a change.
            changed |= reconcileCharacter(data, Long.parseLong(keys.next()), catalog);
        }
        return changed;
    }

    static boolean reconcileCharacter(JSONObject data, long characterId, JSONObject catalog)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject definition = definition(catalog, characterId);
        if (definition == null) return false;
        JSONObject forge = data.getJSONObject("forge");
        JSONObject history = data.optJSONObject("offlineDuplicateCharacters");
        // A missing history object or key reads as 0, and a missing credits object also reads as
        // 0.
        long count = history == null ? 0 : history.optLong(Long.toString(characterId));
        JSONObject credits = forge.optJSONObject("duplicateCreditsV1");
        long credited = credits == null ? 0 : credits.optLong(Long.toString(characterId));
        if (count < credited || count < 0) {
            throw new IOException("Duplicate history regressed");
        }
        if (count == credited) return false;
        // Example: count 5, credited 2 and a definition amount of 10 give missingCount 3 and an
        // item reward of 30. multiplyExact throws ArithmeticException rather than wrapping on
        // overflow.
        long missingCount = count - credited;
        JSONArray rewards = new JSONArray().put(new JSONObject()
                .put("type", 1)
                .put("id", definition.getLong("itemId"))
                .put("amount", Math.multiplyExact(missingCount, definition.getLong("amount"))));
        long imaginationId = definition.getLong("imaginationId");
        // The second reward is added only for a positive imaginationId, with one unit per missing
        // duplicate.
        if (imaginationId > 0) {
            rewards.put(new JSONObject()
                    .put("type", 7)
                    .put("id", imaginationId)
                    .put("amount", missingCount));
        }
        // The grant key is built from the character id and the target count, e.g.
        // "duplicate.v1:42:5".
        JSONObject result = OfflineRewards.grant(data,
                "duplicate.v1:" + characterId + ":" + count,
                "characterDuplicate", characterId, rewards, catalog);
        // Any deferred reward counts as failure, and throwing here leaves the credit mark where it
        // was.
        if (result.getJSONArray("deferred").length() != 0) {
            throw new IOException("Incomplete duplicate conversion");
        }
        result.put("fromCount", credited).put("toCount", count);
        // The credits object is created lazily and attached to forge before it is written.
        if (credits == null) {
            credits = new JSONObject();
            forge.put("duplicateCreditsV1", credits);
        }
        // The mark advances to count only after the grant returned with nothing deferred.
        credits.put(Long.toString(characterId), count);
        return true;
    }
}
