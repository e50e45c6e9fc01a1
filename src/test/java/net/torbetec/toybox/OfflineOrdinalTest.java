package net.torbetec.toybox;

import static net.torbetec.toybox.CompetitionFixtures.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OfflineOrdinalTest {
    private static final long NOW = 1_800_000_000L;
    private static final long SEASON = 77L;

    private final JSONObject config;
    private final JSONObject catalog;

    public OfflineOrdinalTest() throws Exception {
        JSONObject rank1 = new JSONObject().put("threshold", 0).put("rank", 1).put("enemyRatios", new JSONArray("[8000,10000,12000]"))
                .put("turns", new JSONArray("[5,10,15]")).put("turnRatios", new JSONArray("[15000,12000,10000,8000]"))
                .put("streakThreshold", 2).put("streakBonus", 20).put("winBase", 100)
                .put("winGroup", 40).put("lossGroup", 41).put("firstGroup", 42);
        JSONObject rank2 = new JSONObject(rank1.toString()).put("threshold", 400).put("rank", 2).put("firstGroup", 43);
        config = new JSONObject().put("availability", "fixed-preview").put("scheduleEnabled", false).put("seasonId", SEASON)
                .put("initialBp", 5)
                .put("practicePolicy", new JSONObject().put("consumeBp", false).put("awardRankPoints", false).put("awardItems", false))
                .put("opponents", new JSONArray().put(new JSONObject().put("userId", 5).put("pcId", 11).put("name", "Npc")))
                .put("rankedPolicy", new JSONObject().put("enabled", true).put("maxBpPerBattle", 3).put("bpCap", 10)
                        .put("bpRecoverySeconds", 600).put("lossPoints", 5).put("ranks", new JSONArray().put(rank1).put(rank2)));
        JSONObject groups = new JSONObject();
        for (int id = 40; id <= 43; id++)
            groups.put(Integer.toString(id), new JSONArray().put(new JSONObject().put("type", 1).put("id", 700 + id).put("amount", 1)));
        catalog = new JSONObject().put("rankingContent", CompetitionFixtures.rankingContent()).put("groups", groups)
                .put("characters", new JSONObject().put("11", new JSONObject().put("hp", 500).put("mp", 50)));
    }

    @Test
    public void matchingAvoidsTheBotsOfTheLastFiveOffers() throws Exception {
        JSONObject save = ordinalSave();
        // Earlier offers hold 97 of the 100 bots, so only the other three may be offered.
        JSONArray used = new JSONArray();
        for (int i = 0; i < 97; i++) used.put("generic." + i);
        JSONObject offer = new JSONObject().put("count", 0).put("recent", new JSONArray().put(used));
        save.getJSONObject("forge").put("botOffers", new JSONObject().put(Long.toString(SEASON), offer));
        Set<Long> offered = match(save);
        assertEquals(new HashSet<>(Arrays.asList(9_000_000_100_097L, 9_000_000_100_098L, 9_000_000_100_099L)), offered);
        // With fewer than three bots left unused, every bot in range may be offered again.
        assertEquals(3, match(save).size());
        for (int round = 0; round < 4; round++) match(save);
        assertEquals(5, offer.getJSONArray("recent").length());
        assertEquals(3, offer.getJSONArray("recent").getJSONArray(0).length());
        assertEquals(6, offer.getLong("count"));
        assertEquals(1, status(save).getInt("status"));
        refused("Inactive Ordinal season", () -> OfflineOrdinal.matching(save, new JSONObject().put("pvpId", 78), config, catalog, NOW));
        status(save).put("status", 2);
        refused("Ordinal battle already active", () -> match(save));
    }

    private Set<Long> match(JSONObject save) throws Exception {
        OfflineOrdinal.matching(save, new JSONObject().put("pvpId", SEASON), config, catalog, NOW);
        JSONArray parties = save.getJSONObject("tables").getJSONArray("pvpNpcParty");
        Set<Long> enemies = new HashSet<>();
        for (int i = 0; i < parties.length(); i++) {
            assertEquals(CompetitionFixtures.USER, parties.getJSONObject(i).getLong("userId"));
            enemies.add(parties.getJSONObject(i).getLong("enemyUserId"));
        }
        return enemies;
    }

    @Test
    public void rankedBattlesSpendRecoverAndScoreBp() throws Exception {
        JSONObject save = ordinalSave();
        JSONObject season = OfflineOrdinalRanked.season(save, config);
        assertEquals(5, season.getInt("bp"));
        // BP comes back one per full interval, keeping the remainder; reaching the cap stamps now.
        season.put("bp", 3).put("bpUpdatedAt", 1_000);
        assertTrue(OfflineOrdinalRanked.refresh(save, config, 2_500));
        assertEquals(5, season.getInt("bp"));
        assertEquals(2_200, season.getLong("bpUpdatedAt"));
        assertFalse(OfflineOrdinalRanked.refresh(save, config, 2_700));
        assertTrue(OfflineOrdinalRanked.refresh(save, config, 9_000));
        assertEquals(10, season.getInt("bp"));
        assertEquals(9_000, season.getLong("bpUpdatedAt"));
        season.put("bp", 1).put("bpUpdatedAt", NOW);

        OfflineOrdinal.matching(save, new JSONObject().put("pvpId", SEASON), config, catalog, NOW);
        refused("Insufficient or invalid Ordinal BP", () -> OfflineOrdinalRanked.battle(save, "/api/pvp/start", start("s0", 4), config, catalog, NOW));
        refused("Insufficient or invalid Ordinal BP", () -> OfflineOrdinalRanked.battle(save, "/api/pvp/start", start("s0", 2), config, catalog, NOW));
        season.put("bp", 10).put("bpUpdatedAt", NOW - 5_000);
        assertTrue(OfflineOrdinalRanked.battle(save, "/api/pvp/start", start("s1", 2), config, catalog, NOW));
        assertEquals(8, season.getInt("bp"));
        // Leaving the cap restarts the recovery clock from now.
        assertEquals(NOW, season.getLong("bpUpdatedAt"));
        assertFalse(OfflineOrdinalRanked.battle(save, "/api/pvp/start", start("s1", 2), config, catalog, NOW));
        assertEquals(8, season.getInt("bp"));

        // A win in 7 turns against an equal rank: 100 * 2 BP * 1.2 * 1.0.
        JSONObject clear = new JSONObject().put("_offlineRequestId", "c1").put("pvpId", SEASON).put("winFlag", true)
                .put("elapsedTurn", 7);
        assertTrue(OfflineOrdinalRanked.battle(save, "/api/pvp/clear", clear, config, catalog, NOW));
        assertEquals(240, season.getLong("point"));
        JSONObject result = save.getJSONObject("tables").getJSONArray("pvpResult").getJSONObject(0);
        assertEquals("[40]", result.getJSONArray("rewardGroupIds").toString());
        assertEquals("[40]", result.getJSONArray("bpBonusRewardGroupIds").toString());
        assertEquals("[42]", result.getJSONArray("firstRewardGroupIds").toString());
        JSONArray items = save.getJSONObject("tables").getJSONArray("item");
        assertEquals(2, CompetitionFixtures.amount(items, "itemId", 740, "amount"));
        assertFalse(OfflineOrdinalRanked.battle(save, "/api/pvp/clear", clear, config, catalog, NOW));
        assertEquals(240, season.getLong("point"));
        assertEquals(1, CompetitionFixtures.amount(items, "itemId", 742, "amount"));
    }

    private JSONObject ordinalSave() throws Exception {
        JSONObject save = CompetitionFixtures.save("open");
        JSONObject tables = save.getJSONObject("tables");
        tables.put("pvpStatus", new JSONArray().put(new JSONObject().put("status", 0)));
        tables.put("pvpResult", new JSONArray().put(new JSONObject().put("rewardGroupIds", new JSONArray())
                .put("bpBonusRewardGroupIds", new JSONArray()).put("firstRewardGroupIds", new JSONArray())
                .put("rankPoint", 0).put("rankUp", false)));
        tables.put("mission", new JSONArray());
        assertTrue(OfflineOrdinal.prepare(save, config, NOW));
        return save;
    }

    private static JSONObject status(JSONObject save) throws Exception {
        return save.getJSONObject("tables").getJSONArray("pvpStatus").getJSONObject(0);
    }

    private static JSONObject start(String id, int bp) throws Exception {
        return new JSONObject().put("_offlineRequestId", id).put("pvpId", SEASON).put("npcPartyIndex", 0)
                .put("activePartyId", 201).put("consumingBp", bp);
    }
}
