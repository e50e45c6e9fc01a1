/*
 * Decides whether the new gift rows in a response are backed by chests that the same response
 * reports as newly opened. It first counts type 3 reward amounts from the reward groups of
 * treasures that go from not dropped locally to dropped in the response. Each unseen gift then
 * uses up one matching amount. Any unmatched gift, any stage from another quest, level or event,
 * or any missing reward group makes the result false.
 */
package net.torbetec.toybox;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineChestGifts {

    // Checks that every new gift in the response is a gold gift whose amount is covered by a gold
    // reward of a chest opened in this run. True only when at least one such gift is present.
    // master is the push catalogue; its reward groups are read from master.groups.
    static boolean verified(JSONObject save, JSONObject body, JSONObject master)
            throws JSONException {
        JSONObject groups = master == null ? null : master.optJSONObject("groups");
        JSONObject active = save.optJSONObject("activeQuestDefinition");
        JSONArray definitions = active == null ? null : active.optJSONArray("treasureStages");
        JSONArray stages = body.optJSONArray("stageStatus");
        JSONArray gifts = body.optJSONArray("gift");
        if (definitions == null || stages == null || gifts == null || groups == null)
            return false;
        // Number of gold rewards available per amount.
        Map<Long, Integer> budget = new HashMap<Long, Integer>();
        JSONObject tables = save.getJSONObject("tables");
        for (int s = 0; s < stages.length(); s++) {
            JSONObject verifiedStage = stages.getJSONObject(s);
            // The eventId check uses optLong on both sides, so a missing eventId counts as 0 and
            // matches another missing one.
            if (verifiedStage.optLong("questId") != active.getLong("questId")
                    || verifiedStage.optInt("level") != active.getInt("level")
                    || verifiedStage.optLong("eventId") != active.optLong("eventId"))
                return false;
            JSONObject definition = OfflineEconomy.find(
                    definitions, "stageId", verifiedStage.optLong("stageId"));
            if (definition == null)
                continue;
            JSONObject local = OfflineEconomy.find(tables.getJSONArray("stageStatus"),
                    "stageId", verifiedStage.optLong("stageId"));
            JSONArray treasures = verifiedStage.optJSONArray("treasureStatus");
            if (local == null || treasures == null)
                continue;
            for (int t = 0; t < treasures.length(); t++) {
                JSONObject observed = treasures.getJSONObject(t);
                JSONObject local_treasure = OfflineEconomy.find(local.getJSONArray("treasureStatus"),
                        "position", observed.optLong("position"));
                JSONObject fixed = OfflineEconomy.find(definition.getJSONArray("entries"),
                        "position", observed.optLong("position"));
                // Only a fixed entry of the listed treasure type counts, and only when the chest
                // is still closed locally, dropped in the response and carries the same
                // treasureId, so a chest opened earlier adds nothing.
                if (fixed == null
                        || fixed.optLong("treasureTypeId") != 515000001
                        || local_treasure == null
                        || local_treasure.optBoolean("dropped")
                        || !observed.optBoolean("dropped")
                        || observed.optLong("treasureId") != local_treasure.optLong("treasureId"))
                    continue;
                JSONObject choice = OfflineEconomy.find(fixed.getJSONArray("choices"),
                        "treasureId", observed.optLong("treasureId"));
                if (choice == null)
                    continue;
                JSONArray rewardGroups = choice.getJSONArray("rewardGroupIds");
                for (int i = 0; i < rewardGroups.length(); i++) {
                    // Group ids are looked up as string keys of master.groups, and a chosen group
                    // missing from the catalogue fails the whole check instead of being skipped.
                    JSONArray group = groups.optJSONArray(Long.toString(rewardGroups.getLong(i)));
                    if (group == null)
                        return false;
                    for (int j = 0; j < group.length(); j++) {
                        JSONObject gold = group.getJSONObject(j);
                        if (gold.optInt("type") != 3)
                            continue;
                        long amount = gold.getLong("amount");
                        Integer visible = budget.get(amount);
                        // Amounts are counted, not summed: a group with two type 3 entries of 100
                        // gives budget {100: 2}, which can back two gifts of 100 but none of 50.
                        budget.put(amount, visible == null ? 1 : visible.intValue() + 1);
                    }
                }
            }
        }
        int claimable = 0;
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject gift = gifts.getJSONObject(i);
            // Gifts whose id already exists in the local gift table are skipped, so old gifts
            // neither spend budget nor count toward the result.
            if (OfflineEconomy.find(tables.getJSONArray("gift"), "id", gift.optLong("id")) != null)
                continue;
            if (gift.optInt("rewardType") != 3 || gift.optInt("state") != 0
                    || gift.optLong("id") <= 0)
                return false;
            long amount = gift.optLong("amount");
            Integer available = budget.get(amount);
            // Each new gift uses up one unit: with budget {100: 1}, a first gift of 100 leaves 0
            // and a second returns false.
            if (available == null || available == 0)
                return false;
            budget.put(amount, available - 1);
            claimable++;
        }
        // A response whose gifts are all already known yields false even though no check failed.
        return claimable > 0;
    }
}
