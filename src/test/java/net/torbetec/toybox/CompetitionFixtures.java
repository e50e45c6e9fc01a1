package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small saves and catalogues shared by the rankings, guild, war, ordinal and scout tests. */
final class CompetitionFixtures {
    static final long USER = 1001L;

    private CompetitionFixtures() {}

    /** A save with the tables and forge ledgers these rules read, on the given slot type. */
    static JSONObject save(String slotType) throws JSONException {
        JSONObject forge = new JSONObject().put("slotType", slotType)
                .put("timeline", new JSONObject().put("runKey", "run-1").put("elapsedRealDays", 0))
                .put("settings", new JSONObject().put("gemMultiplier", 1).put("rpgMode", "normal"))
                .put("claims", new JSONObject()).put("audit", new JSONArray())
                .put("rewardDeliveries", new JSONObject()).put("pendingRewards", new JSONObject())
                .put("nextRewardGiftId", 9_000_000_000_100L).put("integrity", new JSONObject())
                .put("daily", new JSONObject().put("bucket", JSONObject.NULL)).put("forgePoints", 0);
        JSONObject tables = new JSONObject()
                .put("info", new JSONArray().put(new JSONObject().put("userId", USER).put("name", "Player")
                        .put("activePartyId", 201).put("guildId", 0).put("profilePcId", 1)))
                .put("pc", new JSONArray().put(new JSONObject().put("pcId", 1).put("hp", 100).put("mp", 10)))
                .put("party", new JSONArray().put(new JSONObject().put("id", 201).put("slots",
                        new JSONArray().put(new JSONObject().put("slotNumber", 1).put("pcId", 1).put("assistingPcId", 0)))))
                .put("questSetting", new JSONArray().put(new JSONObject().put("partyId", 201).put("supporterUserId", 0)))
                .put("questStatus", new JSONArray().put(new JSONObject().put("continueCount", 0)))
                .put("questResult", new JSONArray().put(new JSONObject().put("rankingHighScoreRewardGroupIds", new JSONArray())));
        for (String name : new String[]{"gift", "item", "equipmentStock", "imaginationStock", "rankingScore",
                "rankingGroup", "eventFloorRankingStatus", "eventFloorRankingBattleResult",
                "eventQuestRankingBattleResult", "questProgress", "stageStatus", "tutorial", "guest", "follow",
                "follower", "guildNotification", "guildChat", "guild", "guildMember", "profileTracker",
                "supporterPcSlot", "systemFlag", "pvp", "pvpNpcParty", "eventLockStatus", "pcTowerStatus"})
            tables.put(name, new JSONArray());
        tables.put("towerEventStatus", new JSONArray().put(new JSONObject().put("eventId", 0)));
        return new JSONObject().put("forge", forge).put("tables", tables);
    }

    /**
     * A bot catalogue of 100 generic bots sharing one unit, with one ranking event per kind: a
     * score-quest event 500 and a two-floor event 600.
     */
    static JSONObject rankingContent() throws JSONException {
        JSONArray names = new JSONArray();
        JSONObject ids = new JSONObject();
        for (int i = 0; i < OfflineBots.ROSTER_LIMIT; i++) {
            names.put("Bot " + i);
            ids.put("generic." + i, 9_000_000_100_000L + i);
        }
        JSONObject unit = new JSONObject().put("id", 11).put("hp", 500).put("mp", 50).put("baseHp", 300)
                .put("baseMp", 30).put("totalExp", 1000).put("weaponType", 1).put("element", 1).put("rarity", 4);
        JSONArray ranks = new JSONArray();
        for (int i = 0; i < 9; i++) ranks.put(new JSONObject().put("threshold", i * 100).put("rank", i + 1));
        JSONArray brackets = new JSONArray().put(new JSONObject().put("first", 1).put("last", 1).put("group", 10))
                .put(new JSONObject().put("first", 2).put("last", 300).put("group", 11));
        JSONObject scoreEvent = new JSONObject().put("topScore", 1000).put("maxFloor", 0)
                .put("floors", new JSONArray()).put("brackets", brackets)
                .put("thresholds", new JSONArray().put(new JSONObject().put("score", 100).put("group", 20))
                        .put(new JSONObject().put("score", 1_000_000).put("group", 21)))
                .put("scoreQuests", new JSONArray().put(new JSONObject().put("questId", 50).put("level", 1)
                        .put("enemyRatio", 2).put("playerRatio", 10).put("clearBonus", 100).put("bonusRatio", 1000)
                        .put("bonusIds", new JSONArray("[1,2,3]"))));
        JSONObject floorEvent = new JSONObject().put("topScore", 1000).put("maxFloor", 2)
                .put("brackets", brackets).put("thresholds", new JSONArray())
                .put("floors", new JSONArray()
                        .put(new JSONObject().put("floor", 1).put("questId", 61).put("level", 1).put("questLevelId", 610))
                        .put(new JSONObject().put("floor", 2).put("questId", 62).put("level", 1).put("questLevelId", 620)));
        return new JSONObject().put("named", new JSONArray()).put("genericNames", names).put("botUserIds", ids)
                .put("units", new JSONObject().put("11", unit)).put("archiveObtainable", new JSONArray().put(11))
                .put("weapons", new JSONObject().put("31", new JSONObject().put("type", 1).put("rarity", 4).put("element", 1))
                        .put("32", new JSONObject().put("type", 1).put("rarity", 3).put("element", 1)))
                .put("weaponCaps", new JSONObject().put("3", new JSONObject().put("0", 10)).put("4", new JSONObject().put("0", 10)))
                .put("profileComments", new JSONObject().put("developer", "dev").put("named", "named")
                        .put("generic", new JSONArray().put("hello")))
                .put("legacyBotIds", new JSONObject())
                .put("ordinalRanks", new JSONObject().put("77", ranks))
                .put("startingProgress", 0.5).put("clearsToCeiling", 10)
                .put("events", new JSONObject().put("500", scoreEvent).put("600", floorEvent));
    }

    /** The economy around a catalogue: reward groups paid as ranking gifts and the bonus conditions. */
    static JSONObject economy(JSONObject rankingContent) throws JSONException {
        JSONObject groups = new JSONObject();
        for (int id : new int[]{10, 11, 20, 21, 30})
            groups.put(Integer.toString(id), new JSONArray().put(new JSONObject().put("type", 3).put("amount", id)));
        return new JSONObject().put("rankingContent", rankingContent).put("groups", groups)
                .put("bonusConditions", new JSONObject().put("1", new JSONObject().put("type", 12).put("target", 0))
                        .put("2", new JSONObject().put("type", 21).put("target", 0))
                        .put("3", new JSONObject().put("type", 4).put("target", 0)))
                .put("rewardGiftIdEnd", 9_000_000_009_999L).put("questGiftReason", 5);
    }

    static long amount(JSONArray rows, String key, long id, String field) throws JSONException {
        JSONObject row = OfflineEconomy.find(rows, key, id);
        return row == null ? 0 : row.getLong(field);
    }

    interface Call {
        void run() throws Exception;
    }

    /** Asserts that the call is refused with exactly this message. */
    static void refused(String message, Call call) throws Exception {
        try {
            call.run();
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
            return;
        }
        fail("accepted; expected: " + message);
    }
}
