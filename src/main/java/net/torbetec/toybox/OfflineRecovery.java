/*
 * Handles the item 243000001, which the error messages call a Lunch Box: it restores one
 * character's HP and MP by half their maximum, capped at the maximum. nativeBatch and nativeIds
 * inspect a payload's "table" list to detect a use and collect character ids. use performs a use
 * against a save and records it under an operation key, so a retry returns the stored receipt
 * instead of healing twice. validateNative checks an update against the current state, allowing
 * one unit of the item and exactly one matching health change.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineRecovery {
    /**
     * True only when some table's put block lists item 243000001 and also has a pc key; a null
     * save gives false, while a save without a table array throws JSONException.
     */
    public static boolean nativeBatch(final JSONObject save) throws JSONException {
        if (save == null) return false;
        final JSONArray tables = save.getJSONArray("table");
        for (int table = 0; table < tables.length(); ++table) {
            final JSONObject put = tables.getJSONObject(table).getJSONObject("put");
            final JSONArray items = put.optJSONArray("item");
            // Entries without an item array or without a pc key can't be a recovery batch, so they
            // are skipped rather than failing.
            if (items == null || put.has("pc") == false) continue;
            for (int item = 0; item < items.length(); ++item)
                if (items.getJSONObject(item).optLong("itemId") == 243000001L) return true;
        }
        return false;
    }

    /**
     * Collects each distinct pcId from every table's put.pc array in first-seen order, and returns
     * an empty array unless nativeBatch accepts the save; e.g. pc ids 7, 9, 7 across two tables
     * yield [7, 9].
     */
    public static JSONArray nativeIds(final JSONObject save) throws JSONException {
        final JSONArray ids = new JSONArray();
        if (nativeBatch(save) == false) return ids;
        final JSONArray tables = save.getJSONArray("table");
        final HashSet<Long> seen = new HashSet<Long>();
        for (int table = 0; table < tables.length(); ++table) {
            final JSONArray pc = tables.getJSONObject(table).getJSONObject("put").optJSONArray("pc");
            if (pc == null) continue;
            for (int i = 0; i < pc.length(); ++i) {
                final long id = pc.getJSONObject(i).getLong("pcId");
                if (seen.add(Long.valueOf(id))) ids.put(id);
            }
        }
        return ids;
    }

    /**
     * Order matters: validate the operation id, answer retries from the stored receipt, check the
     * character and limits, spend one item, write the new HP/MP, and finally add the before and
     * after values to the spend receipt.
     */
    public static JSONObject use(final JSONObject save, final long characterId,
            final String operationUuid, final JSONObject maxHpByCharacter,
            final JSONObject maxMpByCharacter) throws IOException, JSONException {
        // Accepts exactly 36 characters of lowercase hex digits and dashes; uppercase UUID text is
        // rejected.
        if (operationUuid.matches("[a-f0-9-]{36}") == false)
            throw new IOException("Invalid recovery operation");
        final String operation = "forge:lunch:" + operationUuid;
        // A receipt already stored under this operation means the same request ran before, so it
        // is returned without spending or healing again, but only for the same character.
        if (OfflineRewards.has(save, operation)) {
            final JSONObject receipt = OfflineRewards.receipt(save, operation);
            if (receipt.getLong("sourceId") != characterId)
                throw new IOException("Recovery retry target mismatch");
            return receipt;
        }
        final JSONObject character = OfflineEconomy.find(
                save.getJSONObject("tables").getJSONArray("pc"), "pcId", characterId);
        if (character == null) throw new IOException("Choose an owned character");
        // Missing maps or missing entries give 0, which the range check below rejects; limits
        // above Integer.MAX_VALUE are rejected too.
        final long maxHp = maxHpByCharacter == null ? 0L
                : maxHpByCharacter.optLong(Long.toString(characterId));
        final long maxMp = maxMpByCharacter == null ? 0L
                : maxMpByCharacter.optLong(Long.toString(characterId));
        if (maxHp <= 0L || maxHp > 2147483647L
                || maxMp <= 0L || maxMp > 2147483647L)
            throw new IOException("Maximum HP/MP unavailable; open the character roster and retry");
        final long beforeHp = character.getLong("hp");
        final long beforeMp = character.getLong("mp");
        // Adds half the maximum (at least 1) to the current value clamped at 0, then caps at the
        // maximum: with max 100, current 30 gives 80, current 90 gives 100 and current -5 gives
        // 50; with max 1, current 0 gives 1.
        final long afterHp = Math.min(maxHp,
                Math.max(0L, beforeHp) + Math.max(1L, maxHp / 2L));
        final long afterMp = Math.min(maxMp,
                Math.max(0L, beforeMp) + Math.max(1L, maxMp / 2L));
        // Rejected only when both values are already at or above their maximum; one full stat with
        // the other low still proceeds.
        if (beforeHp >= maxHp && beforeMp >= maxMp)
            throw new IOException("This character already has full HP and MP");
        // Spends one unit of type 1 item 243000001; the spend is recorded under the operation key,
        // which is what makes a later retry take the receipt branch.
        final JSONArray spend = new JSONArray().put(new JSONObject()
                .put("type", 1)
                .put("id", 243000001)
                .put("amount", 1));
        final JSONObject receipt = OfflineRewards.spend(save, operation, "forgeRecovery",
                characterId, spend);
        OfflineProgression.restoreHealth(save, new JSONArray().put(characterId),
                new JSONObject().put(Long.toString(characterId), afterHp),
                new JSONObject().put(Long.toString(characterId), afterMp));
        return receipt.put("beforeHp", beforeHp)
                .put("beforeMp", beforeMp)
                .put("afterHp", afterHp)
                .put("afterMp", afterMp)
                .put("maxHp", maxHp)
                .put("maxMp", maxMp);
    }

    /**
     * Returns the id of the restored character, or 0 when the update spends no item 243000001, and
     * throws when a use breaks a rule. The current state must contain a tables object even if the
     * update has no item changes.
     */
    public static long validateNative(final JSONObject current,
            final JSONObject update, final JSONObject maxHpByCharacter,
            final JSONObject maxMpByCharacter) throws IOException, JSONException {
        final JSONArray itemChanges = update.optJSONArray("item");
        final JSONObject tables = current.getJSONObject("tables");
        if (itemChanges == null) return 0L;
        boolean used = false;
        for (int i = 0; i < itemChanges.length(); ++i) {
            final JSONObject change = itemChanges.getJSONObject(i);
            // Only changes to item 243000001 that carry an amount matter; an increase or an
            // unchanged amount is not counted as a use.
            if (change.optLong("itemId") != 243000001L || change.has("amount") == false) continue;
            final JSONObject item = OfflineEconomy.find(
                    tables.getJSONArray("item"), "itemId", 243000001L);
            // An absent inventory row counts as amount 0, so no new amount can be a decrease.
            final long before = item == null ? 0L : item.getLong("amount");
            final long after = change.getLong("amount");
            if (after < before) {
                // Exactly one decrease of exactly one unit is allowed: before 3 and after 2
                // passes, while before 3 and after 1, or a second decreasing entry, throws.
                if (used || before - after != 1L || after < 0L)
                    throw new IOException("Use one Lunch Box per character recovery");
                used = true;
            }
        }
        if (used == false) return 0L;
        if (OfflineState.questInProgress(current))
            throw new IOException("Finish the quest before using a Lunch Box");
        long characterId = 0L;
        final JSONArray pcChanges = update.optJSONArray("pc");
        if (pcChanges != null) for (int i = 0; i < pcChanges.length(); ++i) {
            final JSONObject change = pcChanges.getJSONObject(i);
            final long id = change.getLong("pcId");
            final JSONObject before = OfflineEconomy.find(
                    tables.getJSONArray("pc"), "pcId", id);
            if (before == null) throw new IOException("Unknown recovery character");
            // A pc change that omits hp or mp keeps the current value for that stat; rows that
            // match the current values are ignored, though each listed pcId must still exist.
            final long afterHp = change.optLong("hp", before.getLong("hp"));
            final long afterMp = change.optLong("mp", before.getLong("mp"));
            if (afterHp == before.getLong("hp") && afterMp == before.getLong("mp"))
                continue;
            // characterId doubles as a flag: once one character's health has changed, a second
            // changed character is rejected.
            if (characterId != 0L)
                throw new IOException("A Lunch Box restores only one character");
            final long maxHp = maxHpByCharacter.optLong(Long.toString(id));
            final long maxMp = maxMpByCharacter.optLong(Long.toString(id));
            if (maxHp <= 0L || maxMp <= 0L
                    || maxHp > 2147483647L || maxMp > 2147483647L)
                throw new IOException("Maximum HP/MP unavailable; retry recovery");
            // Recomputes the same capped half-maximum result that use applies, so the update must
            // land on exactly that value: with max 200, hp 50 must become 150.
            if (afterHp != Math.min(maxHp, Math.max(0L, before.getLong("hp")) + Math.max(1L, maxHp / 2L))
                    || afterMp != Math.min(maxMp, Math.max(0L, before.getLong("mp")) + Math.max(1L, maxMp / 2L)))
                throw new IOException("Lunch Box health change did not match 50% recovery");
            characterId = id;
        }
        // Spending the item without any matching health change is rejected, and so is an update
        // that also carries pcTowerStatus.
        if (characterId == 0L)
            throw new IOException("Choose an injured character for the Lunch Box");
        if (update.has("pcTowerStatus"))
            throw new IOException("Lunch Boxes do not change Cathedral health");
        return characterId;
    }
}
