package net.torbetec.toybox;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineState {
    private JSONObject exchangeShops;
    JSONObject state;

    public JSONObject push(JSONObject body, JSONObject namespaceTable, JSONObject dataSchedule, JSONObject master)
            throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        JSONArray changes = body.getJSONArray("table");
        String receiptKey = null;
        String receiptsName = "offlineEquipmentPushReceipts";
        if (OfflineEquipmentEvolution.candidate(changes)) {
            receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
            receiptsName = "offlineEquipmentEvolutionPushReceipts";
        } else if (OfflineWeaponExchange.candidate(changes)) {
            receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
            receiptsName = "offlineWeaponExchangePushReceipts";
        } else if (OfflineEquipmentUpdates.crafting(state, changes)) {
            receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
            receiptsName = "offlineCraftingPushReceipts";
        }
        boolean apBatch = OfflineAp.nativeCandidate(body);
        String apReceipt = null;
        if (apBatch) {
            apReceipt = OfflineEquipmentUpdates.fingerprint(changes);
        }
        if (apBatch && state.getJSONObject("forge").optJSONObject("apPushReceipts") != null
                && state.getJSONObject("forge").getJSONObject("apPushReceipts").has(apReceipt)) {
            return pull();
        }
        boolean bpBatch = OfflineBpRecovery.candidate(body);
        String bpReceipt = null;
        if (bpBatch) {
            bpReceipt = OfflineEquipmentUpdates.fingerprint(changes);
        }
        if (bpBatch && state.optJSONObject("offlineBpRecoveryPushReceipts") != null
                && state.getJSONObject("offlineBpRecoveryPushReceipts").has(bpReceipt)) {
            return bpRecoveryResponse();
        }
        boolean natureMedicine = bpBatch && OfflineBpRecovery.changes(state, body);
        boolean lunchBatch = OfflineRecovery.nativeBatch(body);
        String lunchReceipt = null;
        if (lunchBatch) {
            lunchReceipt = OfflineEquipmentUpdates.fingerprint(changes);
        }
        if (lunchBatch && state.optJSONObject("offlineLunchPushReceipts") != null
                && state.getJSONObject("offlineLunchPushReceipts").has(lunchReceipt)) {
            return new JSONObject().put("code", 0);
        }
        for (int i = 0; i < changes.length(); i++) {
            if (changes.getJSONObject(i).getJSONObject("delete").length() > 0
                    && changes.getJSONObject(i).getJSONObject("delete").has("equipmentStock")) {
                if (receiptKey == null) {
                    receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
                }
                break;
            }
        }
        if (receiptKey == null) {
            for (int i = 0; i < changes.length(); i++) {
                if (changes.getJSONObject(i).getJSONObject("put").has("stage")) {
                    receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
                    receiptsName = "offlineChestPushReceipts";
                    break;
                }
            }
        }
        if (receiptKey == null) {
            for (int i = 0; i < changes.length(); i++) {
                if (changes.getJSONObject(i).getJSONObject("delete").has("eventQuestRankingBattleResult")
                        || changes.getJSONObject(i).getJSONObject("delete").has("eventFloorRankingBattleResult")) {
                    receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
                    receiptsName = "offlineRankingCleanupPushReceipts";
                    break;
                }
            }
        }
        if (receiptKey == null) {
            for (int i = 0; i < changes.length(); i++) {
                if (changes.getJSONObject(i).getJSONObject("delete").has("pcTowerStatus")) {
                    receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
                    receiptsName = "offlineCathedralPushReceipts";
                    break;
                }
            }
        }
        // A batch already recorded in its receipt table is acknowledged without being applied again.
        if (receiptKey != null && state.optJSONObject(receiptsName) != null
                && state.getJSONObject(receiptsName).has(receiptKey)) {
            return new JSONObject().put("code", 0);
        }
        JSONObject converted = copyObject(state);
        JSONObject currentTables = converted.getJSONObject("tables");
        JSONArray rows = body.getJSONArray("table");
        boolean recoveryTouched = false;
        boolean towerTouched = false;
        boolean bpRecoveryTouched = false;
        boolean apRecoveryTouched = false;
        boolean deathVitalsTouched = false;
        boolean questProgressTouched = false;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            JSONObject delete = row.getJSONObject("delete");
            JSONObject put = copyObject(row.getJSONObject("put"));
            boolean wouConsumed = OfflineWeaponExchange.apply(converted, put, delete, master);
            boolean evolutionConsumed = !wouConsumed && OfflineEquipmentEvolution.apply(converted, put, delete);
            if (!wouConsumed && !evolutionConsumed) {
                OfflineEquipmentUpdates.craft(converted, put, delete, master);
            }
            if (natureMedicine) {
                if (row.getJSONObject("delete").has("item") || row.getJSONObject("delete").has("pvp")) {
                    throw new IOException("BP recovery cannot delete inventory or seasons");
                }
                bpRecoveryTouched = OfflineBpRecovery.apply(converted, put, System.currentTimeMillis() / 1000L) || bpRecoveryTouched;
            }
            if (apBatch && delete.has("item")) {
                throw new IOException("AP recovery cannot delete inventory rows");
            }
            apRecoveryTouched = OfflineAp.nativeRecovery(converted, put, System.currentTimeMillis() / 1000L) || apRecoveryTouched;
            long recoveredPcId = OfflineRecovery.validateNative(converted, put, namespaceTable, dataSchedule);
            deathVitalsTouched = OfflineDeathVitals.protect(converted, put, recoveredPcId) || deathVitalsTouched;
            OfflineImaginationExchange.acknowledge(currentTables, put);
            OfflineWeaponExchange.acknowledge(put, exchangeShops);
            OfflineExchangeShops.acknowledge(currentTables, put, exchangeShops);
            delete = OfflineGuestUpdates.remove(currentTables, delete, put);
            if (converted.getJSONObject("forge").optBoolean("wouNativeEnabled")) {
                delete = OfflineWarRuntime.acknowledge(converted, put, delete);
            }
            delete = OfflineRankings.removeBattleResultCache(currentTables, delete);
            delete = OfflineCathedral.removeHealth(converted, delete, put);
            if (!wouConsumed && !evolutionConsumed) {
                OfflineEquipmentUpdates.consume(currentTables, delete, put);
            }
            OfflinePresentationAcks.ordinal(currentTables, put);
            Iterator<String> keys = put.keys();
            while (keys.hasNext()) {
                String tableName = keys.next();
                JSONArray incoming = put.getJSONArray(tableName);
                JSONArray current = currentTables.getJSONArray(tableName);
                if (Arrays.asList("anotherForce", "boostSetting", "battleLog", "homeSetting", "info",
                        "lotteryResult", "position", "pvpResult", "pvpStatus", "questResult", "questSetting",
                        "questStatus", "questSupporterSlot", "raidEventWorldBossDailyResult",
                        "raidEventWorldBossDefeatResult", "rushEventStatus", "setting", "towerEventStatus")
                        .contains(tableName)) {
                    if (incoming.length() != 1) {
                        throw new IOException("Invalid singleton update");
                    }
                    JSONObject replacement = new JSONObject(incoming.getJSONObject(0).toString());
                    if (tableName.equals("towerEventStatus") && converted.getJSONObject("forge").has("cathedralSchedule")) {
                        if (!OfflineCathedral.acceptSelection(converted, replacement)) {
                            continue;
                        }
                        replacement.put("userId", currentTables.getJSONArray("info").getJSONObject(0).getLong("userId"));
                    }
                    if (tableName.equals("towerEventStatus")) {
                        towerTouched = true;
                    }
                    if (tableName.equals("info") && converted.getJSONObject("forge").has("guildMembership")) {
                        replacement.remove("guildId");
                        replacement.remove("lastGuildJoinedAt");
                    }
                    if (tableName.equals("info")) {
                        replacement.remove("baseAp");
                        replacement.remove("baseApUpdatedAt");
                    }
                    merge(current.getJSONObject(0), replacement);
                    continue;
                }
                String[] key;
                if (tableName.equals("stageStatus")) {
                    key = new String[] { "stageId", "filterType" };
                } else if (tableName.equals("stage")) {
                    key = new String[] { "stageLevelId" };
                } else if (tableName.equals("gift")) {
                    key = new String[] { "id" };
                } else if (tableName.equals("guildChatLastRead")) {
                    key = new String[] { "guildId" };
                } else if (tableName.equals("questNovelFlag")) {
                    key = new String[] { "index" };
                } else if (tableName.equals("tutorial")) {
                    key = new String[] { "tutorialId" };
                } else if (tableName.equals("systemFlag")) {
                    key = new String[] { "systemFlagId" };
                } else if (tableName.equals("pcTowerStatus") || tableName.equals("pc")) {
                    key = new String[] { "pcId" };
                } else if (tableName.equals("equipmentStock")) {
                    key = new String[] { "id" };
                } else if (tableName.equals("equipmentSpecie")) {
                    key = new String[] { "equipmentSpecieId" };
                } else if (tableName.equals("equipmentExchange")) {
                    key = new String[] { "equipmentExchangeId" };
                } else if (tableName.equals("imaginationStock")) {
                    key = new String[] { "id" };
                } else if (tableName.equals("imaginationSpecie")) {
                    key = new String[] { "imaginationId" };
                } else if (tableName.equals("item")) {
                    key = new String[] { "itemId" };
                } else if (tableName.equals("party") || tableName.equals("supporterPcSlot")) {
                    key = new String[] { "id" };
                } else if (tableName.equals("area")) {
                    key = new String[] { "areaId" };
                } else if (tableName.equals("questProgress")) {
                    key = new String[] { "questLevelId", "level" };
                } else if (tableName.equals("enemySpecie")) {
                    key = new String[] { "enemySpecieId" };
                } else if (tableName.equals("playHistory")) {
                    key = new String[] { "historyType" };
                } else if (tableName.equals("profileTracker")) {
                    key = new String[] { "profileTrackerId" };
                } else if (tableName.equals("eventProgress")) {
                    key = new String[] { "eventId" };
                } else if (tableName.equals("eventQuestRankingBattleResult")
                        || tableName.equals("eventFloorRankingBattleResult")) {
                    key = new String[] { "userId", "eventId" };
                } else if (tableName.equals("eventLockStatus")) {
                    key = new String[] { "eventId" };
                } else if (tableName.equals("mission")) {
                    key = new String[] { "missionId" };
                } else if (tableName.equals("exchangedItem")) {
                    key = new String[] { "exchangeOutputItemId" };
                } else if (tableName.equals("loginBonus")) {
                    key = new String[] { "loginBonusId" };
                } else if (tableName.equals("lotteryInfo")) {
                    key = new String[] { "lotteryId" };
                } else if (tableName.equals("season")) {
                    key = new String[] { "seasonId" };
                } else if (tableName.equals("seasonReward")) {
                    key = new String[] { "seasonRewardId" };
                } else if (tableName.equals("premiumPass")) {
                    key = new String[] { "premiumPassId" };
                } else if (tableName.equals("gamelibProduct")) {
                    key = new String[] { "gamelibProductId" };
                } else if (tableName.equals("pvp")) {
                    key = new String[] { "pvpId" };
                } else if (tableName.equals("guest")) {
                    key = new String[] { "guestUserId" };
                } else if (tableName.equals("rankingScore")) {
                    key = new String[] { "userId", "eventId", "questId", "questLevel", "groupId" };
                } else {
                    throw new IOException("Unmapped update table");
                }
                for (int entryIndex = 0; entryIndex < incoming.length(); entryIndex++) {
                    JSONObject replacement = new JSONObject(incoming.getJSONObject(entryIndex).toString());
                    if (tableName.equals("tutorial") || tableName.equals("systemFlag") || tableName.equals("stage")
                            || tableName.equals("questNovelFlag") || tableName.equals("gift")) {
                        long ownerId = currentTables.getJSONArray("info").getJSONObject(0).getLong("userId");
                        long userId = replacement.optLong("userId", ownerId);
                        if (userId != 0 && userId != ownerId) {
                            throw new IOException("Tutorial acknowledgement owner mismatch");
                        }
                        replacement.put("userId", ownerId);
                    }
                    if (tableName.equals("eventQuestRankingBattleResult") || tableName.equals("eventFloorRankingBattleResult")) {
                        long ownerId = currentTables.getJSONArray("info").getJSONObject(0).getLong("userId");
                        long userId = replacement.getLong("userId");
                        long eventId = replacement.getLong("eventId");
                        JSONObject status = state.getJSONObject("tables")
                                .getJSONArray("questStatus").getJSONObject(0);
                        boolean self = userId == 0 || userId == ownerId;
                        boolean storedEvent = false;
                        if (!self) {
                            for (int cached = 0; cached < current.length(); cached++) {
                                JSONObject existing = current.getJSONObject(cached);
                                storedEvent = storedEvent
                                        || existing.optLong("userId") == userId
                                        && existing.optLong("eventId") == eventId;
                            }
                        }
                        if (eventId <= 0 || (self
                                ? status.optLong("eventId") != eventId || status.optLong("questId") <= 0
                                : !storedEvent)) {
                            throw new IOException("Ranking battle result identity mismatch");
                        }
                        for (String counter : new String[] {"score", "incarnateCount"}) {
                            long value = replacement.getLong(counter);
                            if (value < 0 || value > Integer.MAX_VALUE) {
                                throw new IOException("Invalid ranking battle result counter");
                            }
                        }
                        if (tableName.equals("eventFloorRankingBattleResult")) {
                            for (String counter : new String[] {"floor", "dealtDamageHpRatio"}) {
                                long value = replacement.getLong(counter);
                                if (value < 0 || value > Integer.MAX_VALUE) {
                                    throw new IOException("Invalid floor ranking result counter");
                                }
                            }
                        }
                        JSONArray slots = replacement.getJSONArray("slots");
                        if (slots.length() > 7) {
                            throw new IOException("Invalid ranking battle result slots");
                        }
                        for (int slot = 0; slot < slots.length(); slot++) {
                            slots.getJSONObject(slot);
                        }
                        replacement.put("userId", self ? ownerId : userId);
                    }
                    if (tableName.equals("supporterPcSlot")) {
                        long ownerId = currentTables.getJSONArray("info").getJSONObject(0).getLong("userId");
                        long userId = replacement.optLong("userId", ownerId);
                        long slotId = replacement.getLong("id");
                        if ((userId != 0 && userId != ownerId) || slotId <= 0 || slotId > Integer.MAX_VALUE) {
                            throw new IOException("Invalid support slot identity");
                        }
                        JSONObject base = OfflineEconomy.find(current, "id", slotId);
                        JSONObject normalized = base == null ? new JSONObject()
                                : new JSONObject(base.toString());
                        merge(normalized, replacement);
                        normalized.put("userId", ownerId);
                        long supportPcId = normalized.getLong("pcId");
                        int elementType = normalized.getInt("elementType");
                        if (supportPcId < 0
                                || supportPcId != 0 && OfflineEconomy.find(currentTables.getJSONArray("pc"), "pcId",
                                supportPcId) == null
                                || elementType < 0 || elementType > 64
                                || elementType != 0 && (elementType - 1 & elementType) != 0) {
                            throw new IOException("Invalid support character");
                        }
                        for (String equipmentId : new String[] {"weaponEquipmentStockId",
                                "armorEquipmentStockId", "badgeEquipmentStockId"}) {
                            long stockId = normalized.getLong(equipmentId);
                            if (stockId < 0 || stockId != 0 && OfflineEconomy.find(currentTables.getJSONArray("equipmentStock"),
                                    "id", stockId) == null) {
                                throw new IOException("Unknown support equipment");
                            }
                        }
                        replacement = normalized;
                    }
                    for (String keyName : key) {
                        replacement.get(keyName);
                    }
                    int match = -1;
                    for (int entry = 0; entry < current.length(); entry++) {
                        JSONObject existing = current.getJSONObject(entry);
                        boolean equal = true;
                        for (String keyName : key) {
                            if (!existing.get(keyName).toString().equals(replacement.get(keyName).toString())) {
                                equal = false;
                            }
                        }
                        if (equal) {
                            match = entry;
                            break;
                        }
                    }
                    if (tableName.equals("questProgress") && match >= 0) {
                        OfflineQuestProgress.preserve(current.getJSONObject(match), replacement);
                        questProgressTouched = true;
                    }
                    if (tableName.equals("rankingScore")) {
                        // Ranking scores are only acknowledged, never stored.
                        OfflinePresentationAcks.ranking(replacement);
                        continue;
                    }
                    else if (tableName.equals("lotteryInfo") && match >= 0 && replacement.has("readState")) {
                        int readState = replacement.getInt("readState");
                        if (readState < 0 || readState > 1) {
                            throw new IOException("Invalid scout acknowledgement");
                        }
                        replacement.put("readState", Math.max(readState, currentTables.getJSONArray("lotteryInfo")
                                .getJSONObject(match).optInt("readState")));
                    }
                    else if ((tableName.equals("season") || tableName.equals("seasonReward")
                            || tableName.equals("premiumPass")) && match >= 0) {
                        JSONObject normalized = current.getJSONObject(match);
                        JSONObject info = currentTables.getJSONArray("info").getJSONObject(0);
                        long ownerId = info.getLong("userId");
                        if (replacement.optLong("userId", ownerId) != ownerId) {
                            throw new IOException("Season acknowledgement owner mismatch");
                        }
                        if (tableName.equals("season")) {
                            JSONObject seasonState = new JSONObject(normalized.toString());
                            for (String flag : new String[] {"readState", "premiumPassPopupReadState1",
                                    "premiumPassPopupReadState2"}) {
                                if (replacement.has(flag)) {
                                    seasonState.put(flag, replacement.getInt(flag) & 1);
                                }
                            }
                            replacement = seasonState;
                        } else {
                            replacement = new JSONObject(normalized.toString());
                        }
                    } else if ((tableName.equals("season") || tableName.equals("seasonReward")
                            || tableName.equals("premiumPass")) && match < 0) {
                        throw new IOException("Unknown season acknowledgement");
                    }
                    if (tableName.equals("gift")) {
                        if (match < 0) {
                            if (!put.has("stage") || put.getJSONArray("stage").length() == 0) {
                                if (!OfflineChestGifts.verified(state, put, master)) {
                                    throw new IOException("Invalid native chest gift");
                                }
                            }
                            if (!put.has("stageStatus") || put.getJSONArray("stageStatus").length() == 0
                                    || currentTables.getJSONArray("questStatus")
                                    .getJSONObject(0).optLong("questId") == 0
                                    || replacement.getLong("id") <= 0
                                    || replacement.getLong("amount") <= 0
                                    || replacement.getLong("amount") > Integer.MAX_VALUE
                                    || replacement.getInt("rewardType") != 3
                                    || replacement.getInt("state") != 0) {
                                throw new IOException("Invalid native chest gift");
                            }
                            current.put(replacement);
                        } else {
                            JSONObject known = current.getJSONObject(match);
                            for (String identityKey : new String[] {"rewardType", "itemId", "amount",
                                    "reasonId", "senderType", "senderId"}) {
                                if (!known.get(identityKey).toString().equals(replacement.get(identityKey).toString())) {
                                    throw new IOException("Chest gift identity changed");
                                }
                            }
                            if (known.optInt("state") == 2) {
                                replacement.put("state", 2);
                            } else if (converted.optJSONObject("offlineClaimedGifts") != null
                                    && converted.getJSONObject("offlineClaimedGifts")
                                    .has(Long.toString(replacement.getLong("id")))) {
                                replacement.put("state", 2);
                            }
                            merge(known, replacement);
                        }
                        continue;
                    }
                    if (tableName.equals("guest")) {
                        long ownerId = currentTables.getJSONArray("info").getJSONObject(0).getLong("userId");
                        long guestId = replacement.getLong("guestUserId");
                        long userId = replacement.optLong("userId", ownerId);
                        if (guestId <= 0 || userId != 0 && userId != ownerId
                                || replacement.has("info") && replacement.getJSONObject("info").getLong("userId") != guestId) {
                            throw new IOException("Mismatched public profile acknowledgement");
                        }
                        continue;
                    }
                    if (tableName.equals("mission")
                            && converted.getJSONObject("forge").optJSONObject("recurringMissions") != null
                            && converted.getJSONObject("forge").getJSONObject("recurringMissions")
                            .has(Long.toString(replacement.getLong("missionId")))) {
                        if (match < 0) {
                            throw new IOException("Unknown recurring mission acknowledgement");
                        }
                        JSONObject known = current.getJSONObject(match);
                        if (replacement.getLong("missionId") / 10000 == 1500001) {
                            merge(known, replacement);
                        } else if (replacement.has("readState")) {
                            known.put("readState", replacement.get("readState"));
                        }
                        continue;
                    }
                    if (tableName.equals("mission") && match >= 0
                            && OfflineEventMissions.owns(master, replacement.getLong("missionId"))) {
                        JSONObject known = current.getJSONObject(match);
                        if (replacement.has("readState")) {
                            known.put("readState", replacement.get("readState"));
                        }
                        continue;
                    }
                    if (tableName.equals("mission") && match >= 0 && current.getJSONObject(match).optInt("state") == 3) {
                        JSONObject known = current.getJSONObject(match);
                        if (replacement.has("readState")) {
                            known.put("readState", replacement.get("readState"));
                        }
                        continue;
                    }
                    if (tableName.equals("mission") && match >= 0 && current.getJSONObject(match).optInt("state") == 4) {
                        JSONObject known = current.getJSONObject(match);
                        if (replacement.has("readState")) {
                            known.put("readState", replacement.get("readState"));
                        }
                        continue;
                    }
                    if (tableName.equals("mission") && match >= 0) {
                        OfflinePermanentMissions.mergeAcknowledgement(current.getJSONObject(match), replacement);
                        continue;
                    }
                    if (tableName.equals("equipmentStock")) {
                        JSONObject normalized;
                        if (match < 0) {
                            throw new IOException("Unknown equipment stock update");
                        }
                        normalized = current.getJSONObject(match);
                        if (replacement.has("equipmentId")
                                && replacement.getLong("equipmentId") != normalized.getLong("equipmentId")) {
                            throw new IOException("Equipment identity changed");
                        }
                        long ownerId = currentTables.getJSONArray("info").getJSONObject(0).getLong("userId");
                        if (normalized.getLong("userId") != ownerId || replacement.has("userId")
                                && replacement.getLong("userId") != 0 && replacement.getLong("userId") != ownerId) {
                            throw new IOException("Equipment owner changed");
                        }
                        replacement.put("userId", ownerId);
                        if (replacement.optInt("refiningLevel", normalized.optInt("refiningLevel")) < 1
                                || replacement.optInt("limitBreakCount", normalized.optInt("limitBreakCount")) < 0) {
                            throw new IOException("Invalid equipment progression");
                        }
                    } else if (tableName.equals("pvp")) {
                        if (match < 0) {
                            throw new IOException("Unknown Ordinal season acknowledgement");
                        }
                        JSONObject knownSeason = current.getJSONObject(match);
                        Iterator<String> fields = replacement.keys();
                        while (fields.hasNext()) {
                            String field = fields.next();
                            if (!field.equals("activePartyId") && (!knownSeason.has(field)
                                    || !knownSeason.get(field).toString().equals(replacement.get(field).toString()))) {
                                throw new IOException("Ordinal progression is server owned");
                            }
                        }
                        if (replacement.has("activePartyId")) {
                            int partyNumber = replacement.getInt("activePartyId");
                            if (partyNumber < 201 || partyNumber > 203) {
                                throw new IOException("Invalid Ordinal party");
                            }
                            knownSeason.put("activePartyId", partyNumber);
                        }
                        continue;
                    } else if (tableName.equals("loginBonus")) {
                        if (nativeLoginAcknowledge(converted, replacement)) {
                            continue;
                        }
                        if (match < 0) {
                            throw new IOException("Unknown login bonus acknowledgement");
                        }
                        JSONObject knownLogin = current.getJSONObject(match);
                        Iterator<String> fields = replacement.keys();
                        while (fields.hasNext()) {
                            String field = fields.next();
                            if (!field.equals("readState") && (!knownLogin.has(field)
                                    || !knownLogin.get(field).toString().equals(replacement.get(field).toString()))) {
                                throw new IOException("Login reward fields are server owned");
                            }
                        }
                        if (replacement.has("readState")) {
                            int readState = replacement.getInt("readState");
                            if (readState < 0 || readState > 1) {
                                throw new IOException("Invalid login acknowledgement");
                            }
                            knownLogin.put("readState", readState);
                        }
                        continue;
                    }
                    if (match < 0) {
                        current.put(replacement);
                    } else {
                        merge(current.getJSONObject(match), replacement);
                    }
                }
            }
            OfflineCathedralHealth.observe(converted, put);
            if (recoveredPcId != 0) {
                JSONObject finalPc = OfflineEconomy.find(currentTables.getJSONArray("pc"), "pcId", recoveredPcId);
                OfflineProgression.restoreHealth(converted, new JSONArray().put(recoveredPcId),
                        new JSONObject().put(Long.toString(recoveredPcId), finalPc.getLong("hp")),
                        new JSONObject().put(Long.toString(recoveredPcId), finalPc.getLong("mp")));
                recoveryTouched = true;
            }
        }
        boolean towerCharactersAdded = towerTouched && ensureTowerCharacters(converted);
        validate(currentTables);
        if (natureMedicine) {
            if (!bpRecoveryTouched) {
                throw new IOException("BP medicine and recovery must be in one transaction");
            }
            JSONObject receipts = converted.optJSONObject("offlineBpRecoveryPushReceipts");
            if (receipts == null) {
                receipts = new JSONObject();
                converted.put("offlineBpRecoveryPushReceipts", receipts);
            }
            receipts.put(bpReceipt, new JSONObject().put("revision", revision() + 1L)
                    .put("kind", "ordinal-bp-medicine"));
        }
        if (apRecoveryTouched) {
            JSONObject receipts = converted.getJSONObject("forge").optJSONObject("apPushReceipts");
            if (receipts == null) {
                receipts = new JSONObject();
                converted.getJSONObject("forge").put("apPushReceipts", receipts);
            }
            receipts.put(apReceipt, revision() + 1L);
        }
        if (recoveryTouched) {
            JSONObject receipts = converted.optJSONObject("offlineLunchPushReceipts");
            if (receipts == null) {
                receipts = new JSONObject();
                converted.put("offlineLunchPushReceipts", receipts);
            }
            receipts.put(lunchReceipt, new JSONObject().put("revision", revision() + 1L)
                    .put("kind", "single-character-lunch-recovery"));
        }
        if (receiptKey != null) {
            JSONObject receipts = converted.optJSONObject(receiptsName);
            if (receipts == null) {
                receipts = new JSONObject();
                converted.put(receiptsName, receipts);
            }
            receipts.put(receiptKey, new JSONObject().put("revision", revision() + 1L)
                    .put("kind", receiptsName.equals("offlineChestPushReceipts") ? "field-chest-native-update"
                            : receiptsName.equals("offlineRankingCleanupPushReceipts") ? "ranking-cache-native-update"
                            : "equipment-native-update"));
        }
        converted.put("revision", revision() + 1L);
        write(converted);
        state = converted;
        if (!towerCharactersAdded && !bpRecoveryTouched && !recoveryTouched && !deathVitalsTouched && !questProgressTouched) {
            JSONArray changedTables = body.getJSONArray("table");
            boolean supporterChanged = false;
            for (int index = 0; index < changedTables.length(); index++) {
                JSONObject put = changedTables.getJSONObject(index).optJSONObject("put");
                supporterChanged = supporterChanged || put != null && put.has("supporterPcSlot");
            }
            if (supporterChanged) {
                return new JSONObject().put("code", 0).put("table", new JSONObject().put("replace",
                        new JSONObject().put("supporterPcSlot", copyJson(currentTables.getJSONArray("supporterPcSlot")))));
            }
            return new JSONObject().put("code", 0);
        }
        JSONObject replace = new JSONObject();
        if (questProgressTouched) {
            replace.put("questProgress", copyJson(currentTables.getJSONArray("questProgress")));
        }
        if (towerCharactersAdded) {
            replace.put("towerEventStatus", copyJson(currentTables.getJSONArray("towerEventStatus")))
                    .put("pcTowerStatus", copyJson(currentTables.getJSONArray("pcTowerStatus")));
        }
        if (bpRecoveryTouched) {
            replace.put("pvp", OfflineOrdinalSchedule.visibleRows(state))
                    .put("item", copyJson(currentTables.getJSONArray("item")));
        }
        if (recoveryTouched || deathVitalsTouched) {
            replace.put("pc", copyJson(currentTables.getJSONArray("pc")))
                    .put("party", copyJson(currentTables.getJSONArray("party")));
        }
        return new JSONObject().put("code", 0).put("table", new JSONObject().put("replace", replace));
    }

}
