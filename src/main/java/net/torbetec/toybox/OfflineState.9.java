package net.torbetec.toybox;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineState {
    private JSONObject liveEvents;
    JSONObject state;

    public JSONObject questSkip(JSONObject request, JSONObject quest, JSONObject master, JSONObject skipConfig)
            throws IOException, NoSuchAlgorithmException, JSONException {
        String requestId = request.getString("_offlineRequestId");
        if (requestId.length() == 0) {
            throw new IOException("Missing skip operation identity");
        }
        long skipCountValue;
        if (request.has("_forgeSkipCount")) {
            skipCountValue = request.getLong("_forgeSkipCount");
        } else {
            skipCountValue = 1L;
        }
        // The batch size must be an exact integral number
        if (request.has("_forgeSkipCount")
                && (!(request.get("_forgeSkipCount") instanceof Number)
                || request.getDouble("_forgeSkipCount") != skipCountValue)) {
            throw new IOException("Invalid skip batch size");
        }
        if (skipCountValue < 1L || skipCountValue > 1000L) {
            throw new IOException("Invalid skip batch size");
        }
        int skipCount = (int) skipCountValue;
        String batchIdentity = skipIdentity(request, skipCount);
        String receiptKey = "quest:skip:" + requestId;
        // A retried request replays the stored result instead of spending again
        if (OfflineRewards.has(state, receiptKey)) {
            JSONObject receipt = OfflineRewards.receipt(state, receiptKey);
            if (receipt.getLong("questId") != request.getLong("questId")
                    || receipt.getInt("level") != request.getInt("level")
                    || receipt.getLong("eventId") != request.optLong("eventId")) {
                throw new IOException("Skip retry identity mismatch");
            }
            if (receipt.has("batchIdentity") ? !batchIdentity.equals(receipt.getString("batchIdentity"))
                    : skipCount != 1) {
                throw new IOException("Skip retry batch mismatch");
            }
            if (receipt.optBoolean("archivedResult")) {
                throw new IOException("This skip already completed; its rewards are saved and its old result details were cleared.");
            }
            return questSkipResponse(receipt.getJSONObject("result"));
        }
        if (slotChangeReadOnly()) {
            throw new IOException("Finish the active battle before skipping");
        }
        if (!OfflineForge.eligible(quest, master)) {
            throw new IOException("This quest does not support offline skipping");
        }
        long questId = request.getLong("questId");
        long eventId = request.optLong("eventId");
        long questLevelId = quest.getLong("questLevelId");
        int level = request.getInt("level");
        int partyId = request.getInt("partyId");
        if (questId != quest.getLong("questId") || level != quest.getInt("level")
                || eventId != quest.optLong("eventId")) {
            throw new IOException("Skip quest mismatch");
        }
        JSONObject next = copyObject(state);
        JSONObject tables = next.getJSONObject("tables");
        if (OfflineEconomy.find(tables.getJSONArray("party"), "id", partyId) == null) {
            throw new IOException("Unknown skip party");
        }
        JSONObject definition = copyObject(quest)
                .put("forgeMissionBaseline", OfflinePermanentMissions.snapshot(next, master));
        JSONObject progress = OfflineEconomy.find(tables.getJSONArray("questProgress"), "questLevelId", questLevelId);
        if (progress == null || progress.optInt("clearCount") <= 0) {
            throw new IOException("Clear this quest before skipping");
        }
        JSONArray bonusMission = progress.getJSONArray("bonusMission");
        JSONArray requiredBonus = master.getJSONObject("questBonus").getJSONArray(Long.toString(questLevelId));
        for (int index = 0; index < requiredBonus.length(); index++) {
            if (requiredBonus.getLong(index) != 0L && bonusMission.optInt(index) == 0) {
                throw new IOException("Complete all quest objectives before skipping");
            }
        }
        JSONArray boosts = OfflineQuestBoosts.selection(request, true);
        JSONArray consumed = new JSONArray()
                .put(new JSONObject().put("type", 1).put("id", skipConfig.getLong("ticketId")).put("amount", skipCount));
        HashSet<Long> seenBoosts = new HashSet<>();
        int expBoostCount;
        int itemBoostCount;
        int goldBoostCount;
        int eventBoostCount;
        if (boosts != null) {
            expBoostCount = 0;
            goldBoostCount = 0;
            itemBoostCount = 0;
            eventBoostCount = 0;
            for (int index = 0; index < boosts.length(); index++) {
                long boostId = boosts.getLong(index);
                if (!seenBoosts.add(boostId)) {
                    throw new IOException("Duplicate skip boost");
                }
                if (boostId != skipConfig.getLong("ticketId")) {
                    if (boostId < 249000001L || boostId > 249000004L) {
                        throw new IOException("Unsupported skip boost type");
                    }
                    JSONObject owned = OfflineEconomy.find(tables.getJSONArray("item"), "itemId", boostId);
                    long ownedAmount;
                    if (owned == null) {
                        ownedAmount = 0L;
                    } else {
                        ownedAmount = owned.optLong("amount");
                    }
                    if (ownedAmount <= 0L) {
                        throw new IOException("Insufficient skip boost");
                    }
                    // A boost covers as many runs as there are items, at most the whole batch
                    int applied = (int) Math.min(ownedAmount, skipCount);
                    if (boostId == 249000002L) {
                        expBoostCount = applied;
                    } else if (boostId == 249000001L) {
                        goldBoostCount = applied;
                    } else if (boostId == 249000003L) {
                        itemBoostCount = applied;
                    } else {
                        eventBoostCount = applied;
                    }
                    consumed.put(new JSONObject().put("type", 1).put("id", boostId).put("amount", applied));
                }
            }
        } else {
            expBoostCount = 0;
            goldBoostCount = 0;
            eventBoostCount = 0;
            itemBoostCount = 0;
        }
        OfflineAp.spend(next, definition, skipCount, System.currentTimeMillis() / 1000L);
        JSONObject spendReceipt = OfflineRewards.spend(next, receiptKey, "questSkip", questLevelId, consumed);
        OfflinePermanentMissions.usedBoosts(next, master, boosts, System.currentTimeMillis() / 1000L);
        JSONObject result = new JSONObject(tables.getJSONArray("questResult").getJSONObject(0).toString());
        result.put("questId", questId).put("level", level).put("eventId", eventId).put("readState", 0);
        String[] zeroKeys = {"gold", "friendPoint", "supporterUserId", "firstClearRewardGroupId", "seasonPoint",
                "seasonPointItemId", "seasonPointBoostRatio", "eventSeasonPoint", "eventSeasonPointItemId",
                "eventSeasonPointBoostRatio"};
        for (int index = 0; index < 10; index++) {
            result.put(zeroKeys[index], 0);
        }
        String[] emptyKeys = {"questRewardGroupIds", "eventQuestRewardGroupIds", "eventDropBonus",
                "rankingHighScoreRewardGroupIds", "rankingNeighborScore"};
        for (int index = 0; index < 5; index++) {
            result.put(emptyKeys[index], new JSONArray());
        }
        JSONObject info = tables.getJSONArray("info").getJSONObject(0);
        long beforeExp = info.getLong("totalExp");
        long expPerSkip = skipConfig.getJSONObject("quests").getJSONObject(Long.toString(questLevelId)).getLong("userExp");
        if (expPerSkip < 0L) {
            throw new IOException("Invalid skip experience");
        }
        long skipCountLong = skipCount;
        info.put("totalExp", Math.addExact(beforeExp, Math.multiplyExact(expPerSkip, skipCountLong)));
        OfflineAp.rankUp(next, beforeExp, System.currentTimeMillis() / 1000L);
        result.put("beforeParams",
                new JSONObject().put("userTotalExp", beforeExp).put("bonusMission", new JSONArray(bonusMission.toString())))
                .put("afterParams",
                new JSONObject().put("userTotalExp", info.getLong("totalExp"))
                .put("bonusMission", new JSONArray(bonusMission.toString())));
        tables.put("questResult", new JSONArray().put(result));
        Object participants = next.opt("offlineQuestParticipants");
        OfflineProgression.capture(next, partyId);
        JSONArray rewardGroups = new JSONArray();
        JSONArray eventRewardGroups = new JSONArray();
        long totalGold = 0L;
        // Each skipped run rolls drops and progression on its own key, then the results are summed
        for (int run = 0; run < skipCount; run++) {
            String runKey;
            if (skipCount == 1) {
                runKey = receiptKey;
            } else {
                runKey = new StringBuilder(String.valueOf(receiptKey)).append(":").append(run).toString();
            }
            result.put("gold", 0).put("questRewardGroupIds", new JSONArray())
                    .put("eventQuestRewardGroupIds", new JSONArray());
            OfflineDrops.apply(next, definition, result, master, runKey, run < itemBoostCount ? 2 : 1,
                    run < eventBoostCount ? 2 : 1);
            int expMultiplier;
            if (run < expBoostCount) {
                expMultiplier = 2;
            } else {
                expMultiplier = 1;
            }
            OfflineProgression.clear(next, definition, master, runKey, expMultiplier, run < goldBoostCount ? 2 : 1);
            JSONArray runGroups = result.getJSONArray("questRewardGroupIds");
            for (int index = 0; index < runGroups.length(); index++) {
                rewardGroups.put(runGroups.get(index));
            }
            JSONArray runEventGroups = result.getJSONArray("eventQuestRewardGroupIds");
            for (int index = 0; index < runEventGroups.length(); index++) {
                eventRewardGroups.put(runEventGroups.get(index));
            }
            totalGold = Math.addExact(totalGold, result.getLong("gold"));
        }
        result.put("gold", totalGold).put("questRewardGroupIds", rewardGroups)
                .put("eventQuestRewardGroupIds", eventRewardGroups);
        progress.put("playCount", Math.addExact(progress.optInt("playCount"), skipCount))
                .put("clearCount", Math.addExact(progress.optInt("clearCount"), skipCount))
                .put("playCountOfDay", Math.addExact(progress.optInt("playCountOfDay"), skipCount))
                .put("lastPlayedAt", System.currentTimeMillis() / 1000L).put("readState", 0);
        if (eventId != 0L) {
            JSONObject eventProgress = OfflineEconomy.find(tables.getJSONArray("eventProgress"), "eventId", eventId);
            if (eventProgress != null) {
                eventProgress.put("playCount", Math.addExact(eventProgress.optInt("playCount"), skipCount))
                        .put("lastPlayedAt", System.currentTimeMillis() / 1000L);
            }
        }
        OfflineEventMissions.update(next, master, "skip", definition, System.currentTimeMillis() / 1000L);
        OfflineMissions.update(next, master, "skip", skipCountLong, definition, System.currentTimeMillis() / 1000L);
        // Restore the participants that were recorded before the skip
        if (participants == null) {
            next.remove("offlineQuestParticipants");
        } else {
            next.put("offlineQuestParticipants", participants);
        }
        if (master.has("progressionPolicy")) {
            OfflineProgression.storyProgress(next, master.getJSONObject("progressionPolicy"));
        }
        spendReceipt.put("questId", questId).put("level", level).put("eventId", eventId)
                .put("userExp", Math.multiplyExact(expPerSkip, skipCountLong))
                .put("batchIdentity", batchIdentity).put("skipCount", skipCount).put("expBoostCount", expBoostCount)
                .put("goldBoostCount", goldBoostCount).put("itemBoostCount", itemBoostCount)
                .put("eventBoostCount", eventBoostCount).put("result", copyObject(result));
        next.put("revision", revision() + 1L);
        validate(tables);
        write(next);
        state = next;
        return questSkipResponse(result);
    }

    public JSONObject questStart(JSONObject request, JSONObject stages) throws IOException, NoSuchAlgorithmException,
            ParseException, JSONException {
        return questStart(request, stages, null);
    }

    public JSONObject questStart(JSONObject request, JSONObject stages, JSONObject questDefinition) throws IOException,
            NoSuchAlgorithmException, ParseException, JSONException {
        return questStart(request, stages, questDefinition, null);
    }

    public JSONObject questStart(JSONObject request, JSONObject stages, JSONObject questDefinition, JSONObject master)
            throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        String requestId = request.optString("_offlineRequestId");
        String selectionIdentity = OfflineQuestBoosts.identity(request);
        // A retried start with the same selection just returns the current state
        if (requestId.length() > 0 && OfflineRewards.has(state, "quest:start:" + requestId)) {
            if (!selectionIdentity.equals(OfflineRewards.receipt(state, "quest:start:" + requestId)
                    .optString("identity"))) {
                throw new IOException("Quest start retry changed selection");
            }
            return pull();
        }
        long questId = request.getLong("questId");
        int level = request.getInt("level");
        int partyId = request.getInt("partyId");
        if (questId <= 0L || level < 0 || partyId <= 0) {
            throw new IOException("Invalid quest selection");
        }
        long eventId = request.optLong("eventId");
        if (eventId != (questDefinition == null ? 0L : questDefinition.optLong("eventId"))) {
            throw new IOException("Event quest association mismatch");
        }
        JSONArray questStages = stages.getJSONArray(Long.toString(questId));
        if (questStages.length() == 0) {
            throw new IOException("Missing quest stages");
        }
        if (questDefinition != null
                && (questDefinition.getLong("questId") != questId || questDefinition.getInt("level") != level)) {
            throw new IOException("Quest definition mismatch");
        }
        JSONObject next = copyObject(state);
        JSONObject tables = next.getJSONObject("tables");
        JSONArray parties = tables.getJSONArray("party");
        boolean partyFound = false;
        for (int index = 0; index < parties.length(); index++) {
            if (parties.getJSONObject(index).getInt("id") == partyId) {
                partyFound = true;
            }
        }
        if (!partyFound) {
            throw new IOException("Selected party missing");
        }
        OfflineAp.spend(next, questDefinition, 1, System.currentTimeMillis() / 1000L);
        String runId = UUID.randomUUID().toString();
        JSONObject definition = OfflineCombatPolicy.definition(next,
                OfflineQuestBoosts.prepare(next, request,
                OfflineEnemyTuning.apply(next, questDefinition, liveEvents, System.currentTimeMillis() / 1000L), runId));
        if (definition != null) {
            definition.put("forgeMissionBaseline", OfflinePermanentMissions.snapshot(next, master));
        }
        OfflinePermanentMissions.usedBoosts(next, master, OfflineQuestBoosts.selection(request),
                System.currentTimeMillis() / 1000L);
        JSONObject questSetting = tables.getJSONArray("questSetting").getJSONObject(0);
        questSetting.put("boostItemIds", OfflineQuestBoosts.selection(request));
        String[] settingKeys = {"questId", "level", "partyId", "eventId", "supporterUserId", "supporterPcId",
                "supporterPcSlotId", "boostItemIds"};
        for (int index = 0; index < 8; index++) {
            String key = settingKeys[index];
            if (request.has(key)) {
                questSetting.put(key, request.get(key));
            }
        }
        if (definition != null && definition.has("beginnerLesson")) {
            OfflineBeginnerLessons.prepare(tables, definition.getJSONObject("beginnerLesson"));
        } else {
            OfflineGuestUpdates.prepareSupport(tables, next.getJSONObject("forge").optJSONObject("botProfiles"));
        }
        long firstStageId = questStages.getJSONObject(0).getLong("stageId");
        JSONObject questStatus = tables.getJSONArray("questStatus").getJSONObject(0);
        questSetting.put("eventId", eventId);
        questStatus.put("questId", questId).put("eventId", eventId).put("level", level).put("type", 1)
                .put("elapsedTime", 0).put("stageId", firstStageId).put("continueCount", 0).put("battleCount", 0)
                .put("startTime", System.currentTimeMillis() / 1000L).put("activeLinkCount", 0);
        JSONArray stageStatuses = tables.getJSONArray("stageStatus");
        JSONObject stageTemplate = stageStatuses.length() == 0
                ? new JSONObject().put("userId", tables.getJSONArray("info").getJSONObject(0).getLong("userId"))
                : stageStatuses.getJSONObject(0);
        JSONArray stageRows = new JSONArray();
        for (int index = 0; index < questStages.length(); index++) {
            JSONObject stage = new JSONObject(stageTemplate.toString());
            stage.put("stageId", questStages.getJSONObject(index).getLong("stageId")).put("questId", questId)
                    .put("eventId", eventId).put("level", level).put("encountCount", 0).put("clear", false)
                    .put("elapsedTime", 0).put("filterType", stageFilter(definition, eventId));
            String[] emptyKeys = {"treasureStatus", "encountStatus", "bossEncountStatus", "areaEnemyEncountStatus"};
            for (int keyIndex = 0; keyIndex < 4; keyIndex++) {
                stage.put(emptyKeys[keyIndex], new JSONArray());
            }
            stageRows.put(stage);
        }
        tables.put("stageStatus", stageRows);
        if (definition != null) {
            // Every boss stage of the definition must be part of the route
            JSONArray bossStages = definition.getJSONArray("bossStages");
            for (int index = 0; index < bossStages.length(); index++) {
                JSONObject bossStage = bossStages.getJSONObject(index);
                boolean found = false;
                for (int stageIndex = 0; stageIndex < stageRows.length(); stageIndex++) {
                    JSONObject stage = stageRows.getJSONObject(stageIndex);
                    if (stage.getLong("stageId") == bossStage.getLong("stageId")) {
                        stage.put("bossEncountStatus",
                                new JSONArray(bossStage.getJSONArray("bossEncountStatus").toString()));
                        found = true;
                    }
                }
                if (!found) {
                    throw new IOException("Boss stage absent from route");
                }
            }
            OfflineQuestRewards.initializeTreasures(stageRows, definition);
            JSONObject activeDefinition = new JSONObject(definition.toString());
            long definitionEventId = activeDefinition.optLong("eventId");
            String rankingScope = OfflineRankings.scope(next, definitionEventId);
            JSONObject rankingMeta;
            if (rankingScope.equals("normal")) {
                rankingMeta = new JSONObject();
            } else {
                rankingMeta = OfflineRankings.meta(next, definitionEventId, rankingScope);
            }
            activeDefinition.put("rankingScope",
                    rankingMeta.has("holidayYear")
                    && next.getJSONObject("forge").optLong("holidayDay") >= rankingMeta.getLong("endDay") ? "normal"
                    : rankingScope);
            next.put("activeQuestDefinition", activeDefinition);
        } else {
            next.remove("activeQuestDefinition");
        }
        towerStatus(next, definition, 1);
        boolean tower;
        if (definition != null && definition.optLong("towerEventQuestId") != 0L) {
            tower = true;
        } else {
            tower = false;
        }
        if (tower) {
            ensureTowerCharacters(next);
        }
        if (!OfflineSaveModes.rpg(next)) {
            JSONArray anotherForce = tables.optJSONArray("anotherForce");
            if (anotherForce != null && anotherForce.length() > 0) {
                anotherForce.getJSONObject(0).put("gauge", 0);
            }
        }
        OfflineProgression.capture(next, partyId);
        OfflineCathedralHealth.begin(next, definition, runId);
        next.remove("encounterVersion");
        next.remove("offlineLastClear");
        next.getJSONObject("forge").put("activeQuestRun", runId);
        if (requestId.length() > 0) {
            OfflineRewards.spend(next, "quest:start:" + requestId, "questStart", questId, new JSONArray())
                    .put("identity", selectionIdentity).put("run", runId);
        }
        next.put("revision", revision() + 1L);
        validate(tables);
        write(next);
        state = next;
        JSONObject replace = new JSONObject();
        String[] responseKeys = {"info", "questSetting", "questStatus", "stageStatus", "questSupporterSlot",
                "anotherForce", "item", "mission"};
        for (int index = 0; index < 8; index++) {
            String key = responseKeys[index];
            replace.put(key, tables.getJSONArray(key));
        }
        if (tower) {
            replace.put("pcTowerStatus", tables.getJSONArray("pcTowerStatus"));
        }
        return new JSONObject().put("code", 0).put("table", new JSONObject().put("replace", replace));
    }

    public JSONObject ranking(JSONObject request, JSONObject master, boolean refresh, long now) throws IOException,
            NoSuchAlgorithmException, ParseException, JSONException {
        JSONObject next = copyObject(state);
        JSONObject response = OfflineRankings.response(next, master, request, refresh, now);
        // Only persist when building the response changed the state
        if (!sameJson(next, state)) {
            next.put("revision", revision() + 1L);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        }
        return response;
    }

    public JSONObject rankingContext(JSONObject request, long now) throws IOException, NoSuchAlgorithmException,
            ParseException, JSONException {
        return OfflineRankingSync.context(state, request, now);
    }
}
