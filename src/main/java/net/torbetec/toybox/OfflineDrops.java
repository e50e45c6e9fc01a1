/*
 * Rolls quest reward drops from the drop tables in data, grants them into the save once per
 * request id, and writes the chosen group ids into result. The overloads only add defaults, a
 * shared SecureRandom and multipliers of 1, before reaching the eight-argument apply. That method
 * checks the multipliers, decides whether the quest drops anything and replays a stored receipt
 * for a repeated request id. Otherwise it rolls the quest group and any event group through roll,
 * adds event character bonuses and grants everything through OfflineRewards with a receipt of
 * every roll.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Quest reward drop selection from the Forge drop tables. */
public final class OfflineDrops {
    /**
     * Used when no Random is passed; the package-private overloads accept any Random instead.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void apply(JSONObject save, JSONObject quest, JSONObject result, JSONObject data,
                             String requestId)
            throws IOException, NoSuchAlgorithmException, JSONException {
        apply(save, quest, result, data, requestId, RANDOM);
    }

    public static void apply(JSONObject save, JSONObject quest, JSONObject result, JSONObject data,
                             String requestId, int itemMultiplier)
            throws IOException, NoSuchAlgorithmException, JSONException {
        apply(save, quest, result, data, requestId, RANDOM, itemMultiplier);
    }

    public static void apply(JSONObject save, JSONObject quest, JSONObject result, JSONObject data,
                             String requestId, int itemMultiplier, int eventMultiplier)
            throws IOException, NoSuchAlgorithmException, JSONException {
        apply(save, quest, result, data, requestId, RANDOM, itemMultiplier, eventMultiplier);
    }

    static void apply(JSONObject save, JSONObject quest, JSONObject result, JSONObject data,
                      String requestId, Random random)
            throws IOException, NoSuchAlgorithmException, JSONException {
        apply(save, quest, result, data, requestId, random, 1);
    }

    static void apply(JSONObject save, JSONObject quest, JSONObject result, JSONObject data,
                      String requestId, Random random, int itemMultiplier)
            throws IOException, NoSuchAlgorithmException, JSONException {
        apply(save, quest, result, data, requestId, random, itemMultiplier, 1);
    }

    static void apply(JSONObject save, JSONObject quest, JSONObject result, JSONObject data,
                      String requestId, Random random, int itemMultiplier, int eventMultiplier)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // Each multiplier must be 1 or 2.
        if (itemMultiplier < 1 || itemMultiplier > 2) {
            throw new IOException("Unsupported item boost multiplier");
        }
        if (eventMultiplier < 1 || eventMultiplier > 2) {
            throw new IOException("Unsupported event boost multiplier");
        }
        // Data without forgeDrops grants nothing and leaves result untouched.
        if (!data.has("forgeDrops")) return;
        JSONObject drops = data.getJSONObject("forgeDrops");
        JSONObject policy = drops.getJSONObject("policy");
        // Table key "questId:level", e.g. quest 101 at level 3 gives "101:3"; the event key puts
        // eventId first, as in "7:101:3".
        String key = quest.getLong("questId") + ":" + quest.getInt("level");
        JSONObject eventDefinitions = drops.optJSONObject("eventDefinitions");
        // optLong gives 0 for a missing key, and 0 means no event drop group.
        long eventDropGroup = eventDefinitions == null ? 0 : eventDefinitions.optLong(
                quest.optLong("eventId") + ":" + key);
        JSONObject creator = drops.optJSONObject("creatorDefinitions");
        boolean creatorDrop = creator != null && creator.optBoolean(key);
        // The quest drops something if OfflineForge.eligible accepts it, it has an event group, or
        // creatorDefinitions marks its key true.
        if (!OfflineForge.eligible(quest, data) && eventDropGroup == 0 && !creatorDrop) return;
        String idempotencyKey = "quest:drops:" + requestId;
        // A repeated request id rebuilds result from the stored receipt with no new roll or grant;
        // the toString copies keep result from sharing arrays with the save.
        if (OfflineRewards.has(save, idempotencyKey)) {
            result.put("questRewardGroupIds", new JSONArray(OfflineRewards
                    .receipt(save, idempotencyKey).getJSONArray("dropGroups").toString()));
            JSONArray questEventDrops = OfflineRewards.receipt(save, idempotencyKey)
                    .optJSONArray("eventDropGroups");
            result.put("eventQuestRewardGroupIds", questEventDrops == null ? new JSONArray()
                    : new JSONArray(questEventDrops.toString()));
            JSONArray eventCharacterDrops = OfflineRewards.receipt(save, idempotencyKey)
                    .optJSONArray("eventCharacterBonus");
            result.put("eventDropBonus", eventCharacterDrops == null ? new JSONArray()
                    : new JSONArray(eventCharacterDrops.toString()));
            return;
        }
        int denominator = policy.getInt("denominator");
        // Anything other than denominator 10000 with version 1 stops before any roll.
        if (denominator != 10000 || policy.getInt("version") != 1) {
            throw new IOException("Unsupported Forge drop policy");
        }
        // A key with no definition becomes "0", which is still passed to roll.
        String dropGroup = Long.toString(drops.getJSONObject("definitions").optLong(key));
        JSONArray rewards = new JSONArray(), groups = new JSONArray();
        JSONArray eventDropGroups = new JSONArray();
        JSONArray rolls = new JSONArray();
        // Quest and event rolls share rewards and rolls but keep separate group lists, so result
        // reports the two sets apart.
        roll(drops, data, dropGroup, rewards, groups, rolls, random, itemMultiplier,
                denominator, "quest");
        if (eventDropGroup != 0) {
            // Event rolls use the larger multiplier, e.g. item 1 and event 2 give 2; quest rolls
            // use only itemMultiplier.
            int multiplier = Math.max(itemMultiplier, eventMultiplier);
            roll(drops, data, Long.toString(eventDropGroup), rewards, eventDropGroups, rolls,
                    random, multiplier, denominator, "event");
        }
        // Worked out from the rewards of both rolls and then appended to them, so the bonus is
        // granted in the same call.
        JSONArray eventCharacterBonus = OfflineEventCharacterDrops.calculate(
                save, quest, rewards, data);
        OfflineEventCharacterDrops.appendRewards(rewards, eventCharacterBonus);
        result.put("eventDropBonus", new JSONArray(eventCharacterBonus.toString()));
        // The returned receipt is extended with what the repeat-request path reads back, plus the
        // full roll log.
        JSONObject receipt = OfflineRewards.grant(
                save, idempotencyKey, "questDrop", quest.getLong("questLevelId"), rewards, data);
        receipt.put("eventCharacterBonus", new JSONArray(eventCharacterBonus.toString()))
                .put("policyVersion", policy.getInt("version"))
                .put("dropGroup", dropGroup)
                .put("dropGroups", groups)
                .put("eventDropGroup", eventDropGroup)
                .put("eventDropGroups", eventDropGroups)
                .put("rolls", rolls);
        // Each multiplier is recorded only when it differs from 1.
        if (itemMultiplier != 1) {
            receipt.put("itemMultiplier", itemMultiplier);
        }
        if (eventMultiplier != 1) {
            receipt.put("eventMultiplier", eventMultiplier);
        }
        // Copies keep later changes to the receipt arrays out of result.
        result.put("questRewardGroupIds", new JSONArray(groups.toString()))
                .put("eventQuestRewardGroupIds", new JSONArray(eventDropGroups.toString()));
    }

    /**
     * Each bucket gets one draw in [0, denominator) matched against cumulative weights. Example:
     * weights 2500 and 500, total 3000; selector 2700 picks the second row (cursor 2500, then
     * 3000), and a selector of 3000 or more gives group 0, no drop.
     */
    private static void roll(JSONObject drops, JSONObject data, String dropGroup,
                             JSONArray rewards, JSONArray groups, JSONArray rolls,
                             Random random, int itemMultiplier, int denominator, String source)
            throws IOException, JSONException {
        // Grindstone buckets, when present, replace drops.groups; either list then goes through
        // OfflineEquipmentDrops.buckets with the group id.
        JSONArray grindstoneBuckets =
                OfflineGrindstoneDrops.buckets(dropGroup);
        JSONArray buckets = OfflineEquipmentDrops.buckets(dropGroup, grindstoneBuckets == null
                ? drops.getJSONObject("groups").optJSONArray(dropGroup)
                : grindstoneBuckets);
        // With no bucket list, no roll is made or logged for this group.
        if (buckets == null) return;
        for (int bucketIndex = 0; bucketIndex < buckets.length(); bucketIndex++) {
            JSONObject bucket = buckets.getJSONObject(bucketIndex);
            JSONArray rows = bucket.getJSONArray("rows");
            int total = 0;
            for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++) {
                int weight = rows.getJSONObject(rowIndex).getInt("weight");
                // Weights must be positive; addExact throws on int overflow instead of wrapping.
                if (weight <= 0) throw new IOException("Invalid Forge drop weight");
                total = Math.addExact(total, weight);
            }
            // A total under denominator leaves the top range as a no-drop chance; a larger total
            // would leave rows past denominator unreachable.
            if (total > denominator) throw new IOException("Overweight Forge drop bucket");
            int selector = random.nextInt(denominator);
            int cursor = 0;
            long group = 0;
            for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++) {
                JSONObject row = rows.getJSONObject(rowIndex);
                cursor += row.getInt("weight");
                if (selector < cursor) {
                    group = row.getLong("group");
                    break;
                }
            }
            // Every draw is logged, including misses with group 0.
            rolls.put(new JSONObject().put("source", source)
                    .put("dropGroup", dropGroup)
                    .put("bucket", bucket.getInt("bucket"))
                    .put("roll", selector)
                    .put("group", group));
            if (group == 0) continue;
            // The group id is listed once per copy, e.g. twice at multiplier 2.
            for (int copy = 0; copy < itemMultiplier; copy++) groups.put(group);
            JSONArray items = data.getJSONObject("groups").getJSONArray(Long.toString(group));
            for (int row = 0; row < items.length(); row++) {
                JSONObject item = items.getJSONObject(row);
                int type = item.getInt("type");
                // Type 1 always passes, type 2 only with its id in equipment, type 8 only with its
                // id in ringAbilityItems; any other item fails the whole apply before granting.
                if (type != 1 && !(type == 2
                        && data.getJSONObject("equipment").has(Long.toString(item.getLong("id"))))
                        && !(type == 8 && data.optJSONObject("ringAbilityItems") != null
                        && data.getJSONObject("ringAbilityItems")
                                .has(Long.toString(item.getLong("id"))))) {
                    throw new IOException("Unsupported Forge drop reward");
                }
                // Copies the item row with its amount scaled; multiplyExact throws on long
                // overflow.
                rewards.put(new JSONObject(item.toString())
                        .put("amount", Math.multiplyExact(item.getLong("amount"), itemMultiplier)));
            }
        }
    }
}
