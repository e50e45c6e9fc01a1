/*
 * Runs local Ordinal practice matches against the save's tables as a small state machine on the
 * first pvpStatus row. prepare ensures a pvp row exists for the configured season. matching builds
 * the opponent parties and sets status 1. The start route of battle moves status from 1 to 2 and
 * remembers the run. The clear route moves it from 2 to 3 and writes a zeroed result. Each battle
 * request is applied at most once, keyed by route and request id. Every entry point first passes
 * through selectedSeason, which only accepts a fixed preview configuration.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineOrdinal {
    static boolean battle(JSONObject save, String route, JSONObject request,
            JSONObject config, long now) throws IOException, JSONException {
        long selectedSeason = selectedSeason(config);
        // Requests for any season other than the configured one are rejected before the save is
        // read.
        if (request.getLong("pvpId") != selectedSeason)
            throw new IOException("Inactive Ordinal season");
        JSONObject practicePolicy = config.getJSONObject("practicePolicy");
        // If any ranked effect is switched on, the call fails, so only pure practice matches pass;
        // BP, rank points and items are never changed here.
        if (practicePolicy.getBoolean("consumeBp")
                || practicePolicy.getBoolean("awardRankPoints")
                || practicePolicy.getBoolean("awardItems"))
            throw new IOException("Ranked Ordinal rules are not installed");
        String requestId = request.getString("_offlineRequestId");
        if (requestId.isEmpty()) throw new IOException("Missing Ordinal operation ID");
        JSONObject forge = save.getJSONObject("forge");
        JSONObject ordinalPractice = forge.optJSONObject("ordinalPractice");
        // The practice state is created lazily with an empty receipts map on the first battle
        // call.
        if (ordinalPractice == null) {
         ordinalPractice = new JSONObject().put("receipts", new JSONObject());
            forge.put("ordinalPractice", ordinalPractice);
        }
        JSONObject receipts = ordinalPractice.getJSONObject("receipts");
        // For example, route "/api/pvp/start" with id "r1" gives "/api/pvp/start:r1". The receipt
        // is stored only after the route succeeds, so a request that threw can be retried.
        String receiptKey = route + ":" + requestId;
        if (receipts.has(receiptKey)) return false;
        JSONObject tables = save.getJSONObject("tables");
        JSONObject pvpStatus = tables.getJSONArray("pvpStatus").getJSONObject(0);
        // The status row must already point at this season, which matching sets; otherwise no
        // opponents have been chosen yet.
        if (pvpStatus.getLong("pvpId") != selectedSeason)
            throw new IOException("No Ordinal opponents selected");
        boolean isStart = route.equals("/api/pvp/start");
        if (isStart) {
         // Status 1 is written by matching once opponents are in pvpNpcParty.
         if (pvpStatus.getInt("status") != 1)
                throw new IOException("Ordinal match is not ready");
            int npcPartyIndex = request.getInt("npcPartyIndex");
            int activePartyId = request.getInt("activePartyId");
            JSONArray npcParty = tables.getJSONArray("pvpNpcParty");
            boolean npcFound = false;
            // The loop does not break; the flag only records whether any opponent has this
            // partyIndex.
            for (int i = 0; i < npcParty.length(); i++)
                if (npcParty.getJSONObject(i).getInt("partyIndex") == npcPartyIndex)
                    npcFound = true;
            if (!npcFound) throw new IOException("Unknown Ordinal opponent");
            JSONArray parties = tables.getJSONArray("party");
            boolean partyFound = false;
            // The party must exist in the party table and its id must be within 201–203.
            for (int i = 0; i < parties.length(); i++)
                if (parties.getJSONObject(i).getInt("id") == activePartyId
                        && activePartyId >= 201 && activePartyId <= 203)
                    partyFound = true;
            if (!partyFound) throw new IOException("Unknown Ordinal party");
            // Outside RPG saves, the gauge on the first anotherForce row is reset when a match
            // starts, if that row exists.
            if (!OfflineSaveModes.rpg(save)) {
                JSONArray anotherForce = tables.optJSONArray("anotherForce");
                if (anotherForce != null && anotherForce.length() > 0)
                    anotherForce.getJSONObject(0).put("gauge", 0);
            }
            JSONObject encounter = emptyEncounter();
            encounter.put("encountTime", now);
            // Status 2 marks a running battle; matching refuses to rebuild opponents while it
            // holds.
            pvpStatus.put("status", 2).put("npcPartyIndex", npcPartyIndex)
                    .put("consumingBp", 0).put("encountStatus", encounter);
            JSONArray pvpRows = tables.getJSONArray("pvp");
            for (int i = 0; i < pvpRows.length(); i++)
                if (pvpRows.getJSONObject(i).getLong("pvpId") == selectedSeason)
                    pvpRows.getJSONObject(i).put("activePartyId", activePartyId);
            // The start request id is kept as the active run, and the clear route requires it.
            ordinalPractice.put("activeRun", requestId);
        } else if (route.equals("/api/pvp/clear")) {
            // Clearing needs both status 2 and a recorded run, so a clear without a successful
            // start fails.
            if (pvpStatus.getInt("status") != 2 || !ordinalPractice.has("activeRun"))
                throw new IOException("No active Ordinal practice battle");
            boolean win = request.getBoolean("winFlag");
            int turns = request.getInt("elapsedTurn");
            // Turn counts outside 0–10000 are rejected before any state changes.
            if (turns < 0 || turns > 10000)
                throw new IOException("Invalid Ordinal turn count");
            // The toString round trip deep-copies the first stored result row, so resetting its
            // values does not modify the template inside the tables. Arrays are emptied and
            // booleans and numbers are zeroed; strings and nested objects keep their stored
            // values.
            JSONObject result = new JSONObject(tables.getJSONArray("pvpResult")
                    .getJSONObject(0).toString());
            Iterator<String> iterator = result.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = result.get(key);
                if (value instanceof JSONArray) result.put(key, new JSONArray());
                else if (value instanceof Boolean) result.put(key, false);
                else if (value instanceof Number) result.put(key, 0);
            }
            result.put("userId", tables.getJSONArray("info").getJSONObject(0).get("userId"));
            JSONArray pvpRows = tables.getJSONArray("pvp");
            for (int i = 0; i < pvpRows.length(); i++) {
                JSONObject pvpRow = pvpRows.getJSONObject(i);
                // A win extends the streak and a loss resets it; a streak of 3 becomes 4 on a win
                // and 0 on a loss.
                if (pvpRow.getLong("pvpId") == selectedSeason)
                    pvpRow.put("consecutiveWinCount",
                            win ? pvpRow.getInt("consecutiveWinCount") + 1 : 0);
            }
            tables.put("pvpResult", new JSONArray().put(result));
            // Status 3 ends the match; matching may run again because it only blocks status 2.
            pvpStatus.put("status", 3);
            ordinalPractice.put("lastResult", new JSONObject()
                    .put("run", ordinalPractice.getString("activeRun"))
                    .put("win", win).put("turns", turns).put("at", now));
            // Dropping the active run makes a second clear fail, even one with a new request id.
            ordinalPractice.remove("activeRun");
        } else throw new IOException("Unknown Ordinal practice route");
        receipts.put(receiptKey, new JSONObject().put("seasonId", selectedSeason).put("at", now));
        return true;
    }

    /**
     * Builds a fresh encounter with every counter at zero on each call, so callers can set fields
     * such as encountTime without sharing state.
     */
    static JSONObject emptyEncounter() throws JSONException {
     return new JSONObject("{\"encountIndex\":0,\"encountMove\":0,"
                + "\"encountStatusType\":0,\"enemyPartyId\":0,"
                + "\"enemyStatus\":[],\"turnCount\":0,\"healCount\":0,"
                + "\"deathCount\":0,\"battleWinRank\":0,\"incarnateCount\":0,"
                + "\"continueCount\":0,\"bossLastAttackPcId\":0,"
                + "\"encountTime\":0,\"isRewarded\":false,"
                + "\"frontPcSlotNumbers\":[],\"pastTotalTurnCount\":0,"
                + "\"enemyDamagePoint\":0,\"playerDamagePoint\":0,"
                + "\"localTurnCount\":0}");
    }

    static void matching(JSONObject save, JSONObject request, JSONObject config,
                         JSONObject catalog, long now) throws IOException, JSONException {
        long selectedSeason = selectedSeason(config);
        if (request.getLong("pvpId") != selectedSeason)
            throw new IOException("Inactive Ordinal season");
        JSONObject tables = save.getJSONObject("tables");
        JSONObject status = tables.getJSONArray("pvpStatus").getJSONObject(0);
        // Re-matching during a running battle would replace the opponent list that battle is
        // checking against.
        if (status.optInt("status") == 2)
            throw new IOException("Ordinal battle already active");
        long userId = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
        JSONArray opponents = config.getJSONArray("opponents");
        JSONArray opponentParties = new JSONArray();
        for (int i = 0; i < opponents.length(); i++) {
            JSONObject opponent = opponents.getJSONObject(i);
            long opponentUserId = opponent.getLong("userId");
            long pcId = opponent.getLong("pcId");
            // An opponent may not reuse the player's userId, which would blur the two sides of the
            // match.
            if (opponentUserId == userId)
                throw new IOException("Ordinal NPC identity collision");
            // The character catalog is keyed by the decimal pcId string; getJSONObject throws if
            // the character is absent.
            JSONObject character = catalog.getJSONObject("characters")
                    .getJSONObject(Long.toString(pcId));
            JSONObject info = new JSONObject()
                    .put("userId", opponentUserId)
                    .put("name", opponent.getString("name"))
                    .put("comment", "FORGE local practice opponent")
                    .put("guildId", 0).put("profilePcId", pcId)
                    .put("totalExp", 0).put("rankPoint", 0)
                    .put("registeredAt", now).put("lastLoginedAt", now)
                    .put("profileTrackerIds", new JSONArray())
                    .put("isVisibleUserId", false)
                    .put("isProfilePcInvisible", false)
                    .put("isProfilePcCardDisplayMode", false);
            JSONObject pc = new JSONObject()
                    .put("userId", opponentUserId).put("pcId", pcId)
                    .put("totalExp", 0).put("hp", character.getInt("hp"))
                    .put("mp", character.getInt("mp"))
                    .put("weaponEquipmentStockId", 0)
                    .put("armorEquipmentStockId", 0)
                    .put("badgeEquipmentStockId", 0)
                    .put("slotSkills", new JSONArray())
                    .put("joiningState", 1).put("limitBreakCount", 0)
                    .put("partyEmblemId", 0)
                    .put("pvpPassiveSkillIds", new JSONArray())
                    .put("imaginationSlots", new JSONArray())
                    .put("lastImaginationUnlockCount", 0)
                    .put("levelUpperCount", 0);
            JSONArray slots = new JSONArray();
            // Six slots are built, but only slot 1 carries the opponent character and its base HP
            // and MP; the rest are zero.
            for (int slotNumber = 1; slotNumber <= 6; slotNumber++)
                slots.put(new JSONObject().put("slotNumber", slotNumber)
                        .put("pcId", slotNumber == 1 ? pcId : 0)
                        .put("assistingPcId", 0)
                        .put("hp", slotNumber == 1 ? character.getInt("hp") : 0)
                        .put("mp", slotNumber == 1 ? character.getInt("mp") : 0));
            JSONObject party = new JSONObject().put("userId", opponentUserId).put("id", 201)
                    .put("name", "Forge Practice").put("emblemId", 0)
                    .put("partyIconType", 0).put("slots", slots);
            // partyIndex is the position in the config list, which is the value a start request
            // must send as npcPartyIndex.
            opponentParties.put(new JSONObject()
                    .put("userId", userId).put("partyIndex", i)
                    .put("enemyUserId", opponentUserId).put("rank", 1).put("point", 0)
                    .put("info", info).put("party", party)
                    .put("pc", new JSONArray().put(pc))
                    .put("equipmentStock", new JSONArray())
                    .put("imaginationStock", new JSONArray()));
        }
        // When the catalog has ranking content, the list built above is discarded for OfflineBots
        // output, but the config opponents were still validated.
        if (catalog.has("rankingContent"))
            opponentParties = OfflineBots.opponents(save, catalog.getJSONObject("rankingContent"),
                    selectedSeason, now);
        OfflineOrdinalRanked.refresh(save, config, now);
        tables.put("pvpNpcParty", opponentParties);
        // A new match resets the chosen opponent to index 0 and clears the encounter.
        status.put("userId", userId).put("pvpId", selectedSeason)
                .put("status", 1).put("matchingUpdatedAt", now)
                .put("npcPartyIndex", 0).put("consumingBp", 0)
                .put("encountStatus", emptyEncounter());
    }

    /**
     * Returns the ranked refresh result when the season's pvp row exists; otherwise it appends a
     * new row and returns true without that refresh.
     */
    static boolean prepare(JSONObject save, JSONObject config, long now)
            throws IOException, JSONException {
        long selectedSeason = selectedSeason(config);
        JSONObject tables = save.getJSONObject("tables");
        JSONArray pvp = tables.getJSONArray("pvp");
        for (int i = 0; i < pvp.length(); i++)
            if (pvp.getJSONObject(i).getLong("pvpId") == selectedSeason)
                return OfflineOrdinalRanked.refresh(save, config, now);
        long userId = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
        // The new row starts on party 201 with zero points and the configured initial BP.
        pvp.put(new JSONObject().put("userId", userId).put("pvpId", selectedSeason)
                .put("activePartyId", 201).put("point", 0)
                .put("maxReachingPoint", 0).put("bp", config.getInt("initialBp"))
                .put("rewardReceivedAt", 0).put("bpUpdatedAt", now)
                .put("consecutiveWinCount", 0));
        return true;
    }

    /**
     * The season is accepted only when scheduling is off or absent, availability is
     * "fixed-preview" and seasonId is positive.
     */
    static long selectedSeason(JSONObject config) throws IOException, JSONException {
        if (config.optBoolean("scheduleEnabled") || !config.getString("availability")
                .equals("fixed-preview"))
            throw new IOException("Ordinal schedule is not installed");
        long seasonId = config.getLong("seasonId");
        if (seasonId <= 0) throw new IOException("Invalid Ordinal season");
        return seasonId;
    }

}
