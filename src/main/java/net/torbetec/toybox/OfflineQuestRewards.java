/*
 * Evaluates offline quest bonus missions, rolls treasure contents and grants story-scene rewards
 * by reading and changing a JSON save tree against master data. apply gathers rewarded encounters
 * from tables.stageStatus, tests the condition of each of three bonus slots, grants matched slots
 * through OfflineRewards.grant, and writes before and after bonusMission arrays into payload and
 * execution. initializeTreasures writes the per-stage treasureStatus lists that treasuresOpened
 * later inspects. recoverStoryScenes walks questProgress and either calls storyScene or records a
 * claim with no grant.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineQuestRewards {
    /**
     * Returns true only when the list is non-empty and every entry has the field with a value from
     * 0 to threshold, and also not 0 when requirePlayed is set; e.g. threshold 2 with
     * requirePlayed passes [1, 2] but fails [0, 1].
     */
    private static boolean allAtMost(JSONArray entries, String field, int threshold, boolean requirePlayed) throws JSONException {
        // An empty list fails, so a quest with no rewarded bosses never meets a boss-based
        // condition.
        if (entries.length() == 0) {
            return false;
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // A missing field fails the check instead of counting as zero.
            if (!entry.has(field)) {
                return false;
            }
            int value = entry.getInt(field);
            if (value < 0 || value > threshold || (requirePlayed && value == 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs at least one questStatus row, three encounter arrays on every stage, and at least
     * three ids in master.questBonus under the quest's questLevelId; otherwise a JSONException
     * escapes before payload is touched.
     */
    public static void apply(JSONObject root, JSONObject quest, JSONObject payload, JSONObject execution, JSONObject master) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject tables = root.getJSONObject("tables");
        JSONObject status = tables.getJSONArray("questStatus").getJSONObject(0);
        JSONArray stages = tables.getJSONArray("stageStatus");
        JSONArray entries = new JSONArray();
        JSONArray bosses = new JSONArray();
        // Collects rewarded entries of all three encounter kinds into entries and the boss ones
        // also into bosses; both lists hold the same objects, not copies.
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stage = stages.getJSONObject(i);
            for (String key : new String[]{"bossEncountStatus", "encountStatus", "areaEnemyEncountStatus"}) {
                JSONArray source = stage.getJSONArray(key);
                for (int j = 0; j < source.length(); j++) {
                    JSONObject entry = source.getJSONObject(j);
                    if (entry.optBoolean("isRewarded")) {
                        entries.put(entry);
                        if (key.equals("bossEncountStatus")) {
                            bosses.put(entry);
                        }
                    }
                }
            }
        }
        // Every battle counts as rewarded when the rewarded count equals questStatus battleCount
        // (defaulting to -1 so a missing count never matches) or when the fixed boss encounters
        // account for all of them; e.g. 5 rewarded entries with battleCount 5 passes.
        boolean allRewarded = entries.length() > 0 && (entries.length() == status.optInt("battleCount", -1)
                || fixedEncountersComplete(quest, stages, entries.length()));
        // The string round trip makes before a separate copy, so marking slots in after leaves the
        // recorded before state unchanged.
        JSONArray before = new JSONArray(payload.getJSONArray("bonusMission").toString());
        JSONArray after = new JSONArray(before.toString());
        JSONArray bonus = master.getJSONObject("questBonus").getJSONArray(Long.toString(quest.getLong("questLevelId")));
        for (int slot = 0; slot < 3; slot++) {
            long bonusId = bonus.getLong(slot);
            boolean matched = false;
            // A zero bonus id marks an empty slot, and a slot already nonzero in before is skipped
            // so it is not granted twice.
            if (bonusId != 0 && before.getInt(slot) == 0) {
                JSONObject condition = master.getJSONObject("bonusConditions").getJSONObject(Long.toString(bonusId));
                int type = condition.getInt("type");
                int target = condition.getInt("target");
                // Types not listed here, and types gated on allRewarded when it is false, leave
                // matched false; types 19 and 20 also need a target from 1 to 4.
                if (type == 0) {
                    matched = partyHpAtLeast(root, quest.optJSONObject("nativeMaxHp"), target);
                } else if (type == 22) {
                    matched = treasuresOpened(quest, stages, tables.optJSONArray("stage"));
                } else if (type == 12) {
                    matched = status.getInt("continueCount") == 0;
                } else if (type == 21) {
                    matched = tables.getJSONArray("questSetting").getJSONObject(0).getLong("supporterUserId") == 0;
                } else if (type == 19 && target >= 1 && target <= 4) {
                    matched = allAtMost(bosses, "battleWinRank", target, true);
                } else if (type == 20 && allRewarded && target >= 1 && target <= 4) {
                    matched = allAtMost(entries, "battleWinRank", target, true);
                } else if (type == 18) {
                    // Unlike types 19 and 20, target has no range check here; every boss needs a
                    // turnCount from 1 to target.
                    matched = allAtMost(bosses, "turnCount", target, true);
                } else if (type == 103) {
                    matched = allAtMost(bosses, "healCount", 0, false);
                } else if (type == 4 && allRewarded) {
                    matched = allAtMost(entries, "deathCount", 0, false);
                } else if (type == 104 && allRewarded) {
                    matched = allAtMost(entries, "healCount", 0, false);
                } else if (type == 14 && allRewarded) {
                    // Sums incarnateCount over all rewarded entries, and any entry lacking the
                    // field fails the slot; e.g. counts 2, 1 and 0 against target 3 give 3, which
                    // matches.
                    long incarnations = 0;
                    boolean counted = true;
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        counted &= entry.has("incarnateCount");
                        incarnations += entry.optInt("incarnateCount");
                    }
                    matched = counted && incarnations >= target;
                }
                if (matched) {
                    long group = condition.getLong("group");
                    // The claim key joins quest and slot, e.g. quest 100 slot 2 gives
                    // "quest:bonus:100:2", and the rewards come from master.groups under the
                    // condition's group.
                    JSONObject receipt = OfflineRewards.grant(root,
                            "quest:bonus:" + quest.getLong("questLevelId") + ':' + slot, "quest", bonusId,
                            master.getJSONObject("groups").getJSONArray(Long.toString(group)), master);
                    // For the HP condition the receipt also keeps a copy of the max-HP map and the
                    // threshold in basis points.
                    if (type == 0) {
                        receipt.put("nativeMaxHp", new JSONObject(quest.getJSONObject("nativeMaxHp").toString()))
                                .put("hpThresholdBasisPoints", target);
                    }
                    // The slot is marked only after grant returns; if grant throws, the method
                    // exits and after is never written back.
                    after.put(slot, 1);
                }
            }
        }
        // afterParams gets its own copy so the payload and execution arrays do not share one
        // object.
        payload.put("bonusMission", after);
        execution.getJSONObject("beforeParams").put("bonusMission", before);
        execution.getJSONObject("afterParams").put("bonusMission", new JSONArray(after.toString()));
    }

    /**
     * Requires an empty pendingRandomStages list and a bossStages list; each listed encounter must
     * be found by encountIndex in its stage, rewarded, with the same enemyPartyId, and their count
     * must equal all rewarded entries. E.g. stages with 1 and 2 encounters give 3, so any extra
     * rewarded non-boss entry makes the counts differ and the check fail.
     */
    static boolean fixedEncountersComplete(JSONObject quest, JSONArray status, int rewarded) throws JSONException {
        JSONArray pending = quest.optJSONArray("pendingRandomStages");
        JSONArray expected = quest.optJSONArray("bossStages");
        if (pending == null || pending.length() != 0 || expected == null) {
            return false;
        }
        int rewardedFixed = 0;
        for (int i = 0; i < expected.length(); i++) {
            JSONObject compiledStage = expected.getJSONObject(i);
            JSONObject stage = OfflineEconomy.find(status, "stageId", compiledStage.getLong("stageId"));
            if (stage == null) {
                return false;
            }
            JSONArray compiledEncounters = compiledStage.getJSONArray("bossEncountStatus");
            JSONArray acceptedEncounters = stage.getJSONArray("bossEncountStatus");
            for (int j = 0; j < compiledEncounters.length(); j++) {
                JSONObject compiledEncounter = compiledEncounters.getJSONObject(j);
                JSONObject accepted = OfflineEconomy.find(acceptedEncounters, "encountIndex",
                    compiledEncounter.getLong("encountIndex"));
                if (accepted == null || !accepted.optBoolean("isRewarded")
                        || accepted.optLong("enemyPartyId") != compiledEncounter.getLong("enemyPartyId")) {
                    return false;
                }
                rewardedFixed++;
            }
        }
        return rewardedFixed > 0 && rewardedFixed == rewarded;
    }

    /**
     * Does nothing when the quest has no treasureStages; a listed stage that cannot be found in
     * stages raises an IOException.
     */
    public static void initializeTreasures(JSONArray stages, JSONObject quest) throws IOException, JSONException {
        JSONArray compiled = quest.optJSONArray("treasureStages");
        if (compiled == null) {
            return;
        }
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < compiled.length(); i++) {
            JSONObject source = compiled.getJSONObject(i);
            JSONObject stage = OfflineEconomy.find(stages, "stageId", source.getLong("stageId"));
            if (stage == null) {
                throw new IOException("Treasure stage missing");
            }
            JSONArray treasures = new JSONArray();
            JSONArray entries = source.getJSONArray("entries");
            for (int j = 0; j < entries.length(); j++) {
                JSONObject entry = entries.getJSONObject(j);
                JSONObject selected = null;
                JSONArray choices = entry.getJSONArray("choices");
                int total = 0;
                for (int k = 0; k < choices.length(); k++) {
                    total += choices.getJSONObject(k).getInt("weight");
                }
                // Weights must total exactly 10,000; this also ensures the loop below always
                // selects a choice, since the roll is below the total.
                if (total != 10_000) {
                    throw new IOException("Unsupported treasure pool");
                }
                // Subtracts each weight from the roll until it goes negative; e.g. weights 7000
                // and 3000 with roll 8200 leave 1200 and then -1800, picking the second, while
                // roll 6999 picks the first.
                int threshold = random.nextInt(total);
                for (int k = 0; k < choices.length(); k++) {
                    JSONObject choice = choices.getJSONObject(k);
                    threshold -= choice.getInt("weight");
                    if (threshold < 0) {
                        selected = choice;
                        break;
                    }
                }
                // Each rolled entry starts undropped with getAt 0, and its reward group ids are
                // copied from the choice.
                treasures.put(new JSONObject()
                        .put("position", entry.getInt("position"))
                        .put("treasureId", selected.getLong("treasureId"))
                        .put("rewardGroupIds", new JSONArray(selected.getJSONArray("rewardGroupIds").toString()))
                        .put("dropped", false)
                        .put("getAt", 0));
            }
            // Replaces any treasureStatus already on the stage.
            stage.put("treasureStatus", treasures);
        }
    }

    /**
     * Threshold is in basis points from 0 to 10,000; fails on a missing map or empty list, a
     * non-positive or repeated id, a missing pc row or hp, a maximum outside 1 to
     * Integer.MAX_VALUE, or hp outside 0 to maximum.
     */
    static boolean partyHpAtLeast(JSONObject root, JSONObject maxHp, int threshold) throws JSONException {
        JSONArray participants = root.optJSONArray("offlineQuestParticipants");
        if (maxHp == null || participants == null || participants.length() == 0 || threshold < 0 || threshold > 10_000) {
            return false;
        }
        HashSet<Long> seen = new HashSet<>();
        long current = 0;
        long total = 0;
        for (int i = 0; i < participants.length(); i++) {
            long pcId = participants.getLong(i);
            if (pcId <= 0 || !seen.add(pcId)) {
                return false;
            }
            JSONObject character = OfflineEconomy.find(root.getJSONObject("tables").getJSONArray("pc"), "pcId", pcId);
            long maximum = maxHp.optLong(Long.toString(pcId));
            if (character == null || !character.has("hp") || maximum <= 0 || maximum > Integer.MAX_VALUE) {
                return false;
            }
            long health = character.getLong("hp");
            if (health < 0 || health > maximum) {
                return false;
            }
            // addExact and multiplyExact throw ArithmeticException on overflow instead of
            // wrapping.
            current = Math.addExact(current, health);
            total = Math.addExact(total, maximum);
        }
        // Compares without division; e.g. hp 600 of 1000 and 300 of 500 give 900 of 1500, and
        // 9,000,000 meets 1500 × 6000 at threshold 6000.
        return Math.multiplyExact(current, 10_000L) >= Math.multiplyExact(total, (long) threshold);
    }

    /**
     * Only rows cleared at least once, set in storySceneRewards, already holding a first-clear
     * claim and lacking a story claim are handled; returns whether any claim was added.
     */
    public static boolean recoverStoryScenes(JSONObject root, JSONObject master) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject policy = master.optJSONObject("progressionPolicy");
        JSONObject scenes = policy == null ? null : policy.optJSONObject("storySceneRewards");
        if (scenes == null || OfflineSlotPolicy.unbound(root)) {
            return false;
        }
        JSONArray progress = root.getJSONObject("tables").getJSONArray("questProgress");
        boolean changed = false;
        for (int i = 0; i < progress.length(); i++) {
            JSONObject row = progress.getJSONObject(i);
            long questId = row.getLong("questLevelId");
            String clear = "quest:first:" + questId;
            String story = "quest:story-reward:" + questId;
            if (row.optInt("clearCount") <= 0 || !scenes.has(Long.toString(questId)) || OfflineRewards.has(root, story) || !OfflineRewards.has(root, clear)) {
                continue;
            }
            JSONObject firstClear = OfflineRewards.receipt(root, clear);
            // A grant is made only when the first-clear receipt is quest-sourced, not migrated,
            // and has rewards and deferred arrays that are present and empty.
            boolean eligible = firstClear.optString("sourceKind").equals("quest")
                    && !firstClear.optBoolean("migrated") && firstClear.optJSONArray("rewards") != null
                    && firstClear.getJSONArray("rewards").length() == 0
                    && firstClear.optJSONArray("deferred") != null && firstClear.getJSONArray("deferred").length() == 0;
            // For this one quest, a migrated first clear followed by later play is eligible only
            // when that item row is absent or holds zero.
            if (questId == 8_110_110_031L && firstClear.optBoolean("migrated") && row.optLong("lastPlayedAt") > firstClear.optLong("at")) {
                JSONObject item = OfflineEconomy.find(root.getJSONObject("tables").getJSONArray("item"), "itemId", 243_000_001L);
                eligible = item == null || item.optLong("amount") == 0;
            }
            if (eligible) {
                // storyScene is called before the || so it runs even when changed is already true.
                changed = storyScene(root, questId, master, null) || changed;
            } else {
                // Ineligible quests get a migrated claim under the story key with the current time
                // in Unix seconds, and no rewards are granted.
                root.getJSONObject("forge").getJSONObject("claims").put(story, new JSONObject()
                        .put("at", System.currentTimeMillis() / 1_000L)
                        .put("sourceKind", "storyRewardHistory")
                        .put("sourceId", questId)
                        .put("migrated", true)
                        .put("note", "Existing reward history preserved; no grant inferred"));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Grants the story reward once per quest; returns false when no policy exists, the quest is
     * not set in storySceneRewards, the key is already recorded, or the slot is unbound. When
     * rewards is non-null it also receives the group id.
     */
    public static boolean storyScene(JSONObject root, long questId, JSONObject master, JSONObject rewards) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject policy = master.optJSONObject("progressionPolicy");
        JSONObject scenes = policy == null ? null : policy.optJSONObject("storySceneRewards");
        String id = Long.toString(questId);
        String key = "quest:story-reward:" + id;
        if (scenes == null || !scenes.has(id) || OfflineRewards.has(root, key) || OfflineSlotPolicy.unbound(root)) {
            return false;
        }
        long groupId = scenes.getLong(id);
        JSONArray groups = master.getJSONObject("groups").getJSONArray(Long.toString(groupId));
        OfflineRewards.grant(root, key, "quest", questId, groups, master)
                .put("storyRewardGroupId", groupId)
                .put("sourceField", "quest.root3.f20; story type 3");
        if (rewards != null) {
            rewards.put("firstClearRewardGroupId", groupId);
        }
        return true;
    }

    /**
     * Without stage level data only treasureStatus entries can show a treasure as opened.
     */
    static boolean treasuresOpened(JSONObject quest, JSONArray stages) throws JSONException {
        return treasuresOpened(quest, stages, null);
    }

    // Every offered treasure except type 515000002 must be opened, either per the
    // stage level's field record or per a dropped treasureStatus entry.
    static boolean treasuresOpened(JSONObject quest, JSONArray stages, JSONArray levels) throws JSONException {
        JSONArray compiled = quest.optJSONArray("treasureStages");
        // chestCoverageComplete wins when present, otherwise treasureCoverageComplete is used,
        // defaulting to false; a missing or empty treasureStages list also fails.
        if (!quest.optBoolean("chestCoverageComplete",
                quest.optBoolean("treasureCoverageComplete"))
                || compiled == null || compiled.length() == 0) return false;
        int total = 0;
        for (int i = 0; i < compiled.length(); i++) {
            JSONObject compiledStage = compiled.getJSONObject(i);
            JSONObject stage = OfflineEconomy.find(stages, "stageId", compiledStage.getLong("stageId"));
            JSONArray entries = compiledStage.getJSONArray("entries");
            JSONArray status = stage == null ? null : stage.optJSONArray("treasureStatus");
            // The stage level is looked up only when levels are given and the compiled stage names
            // a stageLevelId.
            JSONObject stageLevel = levels == null || !compiledStage.has("stageLevelId") ? null
                    : OfflineEconomy.find(levels, "stageLevelId", compiledStage.getLong("stageLevelId"));
            JSONArray fieldTreasures = stageLevel == null ? null : stageLevel.optJSONArray("treasure");
            for (int j = 0; j < entries.length(); j++) {
                JSONObject entry = entries.getJSONObject(j);
                if (entry.optLong("treasureTypeId") == 515_000_002L) {
                    continue;
                }
                JSONObject field = fieldTreasures == null ? null
                        : OfflineEconomy.find(fieldTreasures, "position", entry.getInt("position"));
                // A field record counts as opened when any of dropCount, lastGetAt or getAt is
                // positive.
                if (field != null && (field.optLong("dropCount") > 0 || field.optLong("lastGetAt") > 0
                        || field.optLong("getAt") > 0)) {
                    total++;
                    continue;
                }
                // Otherwise the stage needs a dropped treasureStatus entry at the same position
                // whose treasureId is one of the entry's choices.
                if (status == null) return false;
                JSONObject opened = OfflineEconomy.find(status, "position", entry.getInt("position"));
                if (opened == null || !opened.optBoolean("dropped")) return false;
                JSONArray choices = entry.getJSONArray("choices");
                boolean allowed = false;
                for (int k = 0; k < choices.length(); k++) {
                    allowed |= choices.getJSONObject(k).getLong("treasureId") == opened.optLong("treasureId");
                }
                if (!allowed) return false; total++;
            }
        }
        // A quest whose entries are all of the skipped type has a total of 0 and fails.
        return total > 0;
    }
}
