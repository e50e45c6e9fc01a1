package net.torbetec.toybox;

import static net.torbetec.toybox.CompetitionFixtures.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OfflineRankingsTest {
    private static final long DAY = 86_400L;

    @Test
    public void scoreFormulaAndBonusConditions() throws Exception {
        JSONObject quest = new JSONObject().put("enemyRatio", 2).put("playerRatio", 10).put("clearBonus", 100)
                .put("bonusRatio", 1000);
        assertEquals(130, OfflineRankings.calculate(quest, 50_000, 1_000, 2));
        assertEquals(109, OfflineRankings.calculate(quest, 50_000, 1_000, 0));
        // A raw score below zero is floored at zero.
        assertEquals(0, OfflineRankings.calculate(quest.put("clearBonus", 0), 0, 1_000, 3));

        JSONObject save = CompetitionFixtures.save("run");
        JSONObject status = save.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0).put("battleCount", 2);
        JSONArray encounters = new JSONArray().put(new JSONObject().put("deathCount", 0).put("incarnateCount", 2))
                .put(new JSONObject().put("deathCount", 0).put("incarnateCount", 1));
        assertTrue(OfflineRankings.bonus(save, encounters, condition(12, 0)));
        status.put("continueCount", 1);
        assertFalse(OfflineRankings.bonus(save, encounters, condition(12, 0)));
        assertTrue(OfflineRankings.bonus(save, encounters, condition(21, 0)));
        save.getJSONObject("tables").getJSONArray("questSetting").getJSONObject(0).put("supporterUserId", 5);
        assertFalse(OfflineRankings.bonus(save, encounters, condition(21, 0)));
        assertTrue(OfflineRankings.bonus(save, encounters, condition(4, 0)));
        assertTrue(OfflineRankings.bonus(save, encounters, condition(14, 3)));
        assertFalse(OfflineRankings.bonus(save, encounters, condition(14, 4)));
        // A missing counter, a missing battle, an unknown type or no condition all fail.
        assertFalse(OfflineRankings.bonus(save, encounters, condition(104, 0)));
        assertFalse(OfflineRankings.bonus(save, new JSONArray().put(encounters.get(0)), condition(4, 0)));
        assertFalse(OfflineRankings.bonus(save, encounters, condition(99, 0)));
        assertFalse(OfflineRankings.bonus(save, encounters, null));
    }

    @Test
    public void scoreClearsGrantEachThresholdOncePerRun() throws Exception {
        JSONObject save = CompetitionFixtures.save("open");
        JSONObject economy = CompetitionFixtures.economy(CompetitionFixtures.rankingContent());
        JSONObject tables = save.getJSONObject("tables");
        tables.getJSONArray("questStatus").getJSONObject(0).put("battleCount", 1);
        tables.getJSONArray("stageStatus").put(new JSONObject().put("bossEncountStatus", new JSONArray()
                .put(new JSONObject().put("isRewarded", true).put("enemyDamagePoint", 50_000)
                        .put("playerDamagePoint", 1_000).put("deathCount", 0))));
        JSONObject request = new JSONObject().put("eventId", 500).put("questId", 50).put("level", 1);
        OfflineRankings.clear(save, request, economy, "attempt-1");
        JSONObject meta = save.getJSONObject("forge").getJSONObject("rankingBots").getJSONObject("500");
        // Three bonuses held (no continue, no supporter, no death): 109 + 3 * 10.9.
        assertEquals(141, meta.getLong("bestScore"));
        assertEquals("[1,1,1]", meta.getJSONArray("bonusMission").toString());
        assertTrue(OfflineRewards.has(save, "ranking:score:500:100"));
        assertFalse(OfflineRewards.has(save, "ranking:score:500:1000000"));
        assertEquals(141, tables.getJSONArray("questResult").getJSONObject(0)
                .getJSONObject("rankingCurrentScore").getLong("totalScore"));

        // A repeated receipt counts nothing; a new clear of the same run grants no threshold again.
        OfflineRankings.clear(save, request, economy, "attempt-1");
        assertEquals(1, meta.getLong("clears"));
        OfflineRankings.clear(save, request, economy, "attempt-2");
        assertEquals(2, meta.getLong("clears"));
        assertEquals("[20]", tables.getJSONArray("questResult").getJSONObject(0)
                .getJSONArray("rankingHighScoreRewardGroupIds").toString());
        assertEquals(1, tables.getJSONArray("gift").length());

        // Once settled, a full board request on an open slot starts a rerun that can earn it again.
        meta.put("settled", true).put("closed", true);
        OfflineRankings.response(save, economy.getJSONObject("rankingContent"), new JSONObject().put("eventId", 500),
                false, 1_800_000_000L);
        assertEquals(1, meta.getInt("rerunIndex"));
        assertEquals(0, meta.getLong("bestScore"));
        OfflineRankings.clear(save, request, economy, "attempt-3");
        assertTrue(OfflineRewards.has(save, "ranking:score:500:100:rerun:1"));
        assertEquals(2, tables.getJSONArray("gift").length());
    }

    @Test
    public void floorScoresUseTheFloorBandAndDeathsScoreTheFloorBelow() throws Exception {
        JSONObject save = CompetitionFixtures.save("run");
        JSONObject economy = CompetitionFixtures.economy(CompetitionFixtures.rankingContent());
        // A start time in the future clamps the elapsed seconds to 0.
        save.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0).put("startTime", Long.MAX_VALUE / 2);
        JSONObject floor2 = new JSONObject().put("eventId", 600).put("questId", 62).put("level", 1);
        OfflineRankings.clear(save, new JSONObject(floor2.toString()).put("rankingIncomplete", true)
                .put("rankingDamageRatio", 4_500), economy, "death");
        JSONObject meta = save.getJSONObject("forge").getJSONObject("rankingBots").getJSONObject("600");
        assertEquals(104_500, meta.getLong("bestScore"));
        assertEquals(1, meta.getInt("bestFloor"));
        OfflineRankings.clear(save, floor2, economy, "clear");
        assertEquals(200_000, meta.getLong("bestScore"));
        assertEquals(2, meta.getInt("bestFloor"));
        // A lower floor never lowers the best.
        OfflineRankings.clear(save, new JSONObject().put("eventId", 600).put("questId", 61).put("level", 1), economy, "low");
        assertEquals(200_000, meta.getLong("bestScore"));
        assertEquals(3, meta.getLong("clears"));
    }

    @Test
    public void openRunSettlesAfterSevenDaysAndPaysItsBracketOnce() throws Exception {
        JSONObject save = CompetitionFixtures.save("open");
        JSONObject economy = CompetitionFixtures.economy(CompetitionFixtures.rankingContent());
        long opened = 20_000L;
        JSONObject meta = new JSONObject().put("clears", 1).put("bestScore", 5_000).put("bestFloor", 0)
                .put("receipts", new JSONObject()).put("openedDay", opened).put("observedDay", opened).put("elapsedDays", 0);
        JSONObject low = new JSONObject(meta.toString()).put("bestScore", 0);
        save.getJSONObject("forge").put("rankingBots", new JSONObject().put("500", meta).put("600", low));
        assertTrue(OfflineRankingPayouts.prepare(save, economy, (opened + 6) * DAY + 21_600L));
        assertFalse(meta.optBoolean("settled"));
        assertTrue(OfflineRankingPayouts.prepare(save, economy, (opened + 7) * DAY + 21_600L));
        assertTrue(meta.getBoolean("settled"));
        assertEquals(1, meta.getInt("finalRank"));
        assertTrue(meta.getBoolean("bracketPaid"));
        // A zero score settles without a payout.
        assertTrue(low.getBoolean("settled"));
        assertFalse(low.getBoolean("bracketPaid"));
        JSONArray gifts = save.getJSONObject("tables").getJSONArray("gift");
        assertEquals(1, gifts.length());
        assertEquals(10, gifts.getJSONObject(0).getLong("amount"));
        assertFalse(OfflineRankingPayouts.prepare(save, economy, (opened + 9) * DAY + 21_600L));
        assertFalse(OfflineRankingPayouts.pay(save, economy, 500, 1, "rank:500:open"));
        assertEquals(1, gifts.length());
    }

    @Test
    public void payRefusesBadRanksIdentitiesAndBrackets() throws Exception {
        JSONObject save = CompetitionFixtures.save("run");
        JSONObject economy = CompetitionFixtures.economy(CompetitionFixtures.rankingContent());
        refused("Invalid local ranking position", () -> OfflineRankingPayouts.pay(save, economy, 500, 0, "rank:500:run"));
        refused("Invalid local ranking position", () -> OfflineRankingPayouts.pay(save, economy, 500, 301, "rank:500:run"));
        refused("Invalid ranking payout identity", () -> OfflineRankingPayouts.pay(save, economy, 500, 1, "rank:500:open"));
        JSONArray brackets = economy.getJSONObject("rankingContent").getJSONObject("events").getJSONObject("500")
                .getJSONArray("brackets");
        brackets.put(new JSONObject().put("first", 250).put("last", 260).put("group", 30));
        refused("Overlapping ranking payout brackets", () -> OfflineRankingPayouts.pay(save, economy, 500, 255, "rank:500:run"));
        brackets.remove(2);
        brackets.getJSONObject(1).put("last", 100);
        assertFalse(OfflineRankingPayouts.pay(save, economy, 500, 200, "rank:500:run"));
        economy.getJSONObject("groups").put("10", new JSONArray().put(new JSONObject().put("type", 5).put("id", 1).put("amount", 1)));
        refused("Unsupported ranking payout reward", () -> OfflineRankingPayouts.pay(save, economy, 500, 1, "rank:500:run"));
        assertFalse(OfflineRewards.has(save, "rank:500:run"));
        assertTrue(OfflineRankingPayouts.pay(save, economy, 500, 2, "rank:500:run"));
        assertEquals(100, save.getJSONObject("forge").getJSONObject("claims").getJSONObject("rank:500:run").getInt("bracketLast"));
        // Unbound slots are never paid.
        JSONObject unbound = CompetitionFixtures.save("unbound");
        assertFalse(OfflineRankingPayouts.pay(unbound, economy, 500, 2, "rank:500:run"));
    }

    private static JSONObject condition(int type, int target) throws Exception {
        return new JSONObject().put("type", type).put("target", target);
    }
}
