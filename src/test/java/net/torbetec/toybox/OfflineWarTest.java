package net.torbetec.toybox;

import static net.torbetec.toybox.CompetitionFixtures.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OfflineWarTest {
    private static final long NOW = 1_800_000_000L;
    private static final long EVENT = 900L, POINTS_ITEM = 801L, BOSS_ITEM = 802L;

    private final OfflineWarRuntime runtime;
    private final JSONObject economy;
    private final JSONObject bots;

    public OfflineWarTest() throws Exception {
        JSONArray vols = new JSONArray();
        for (int i = 0; i < 18; i++)
            vols.put(new JSONObject().put("vol", i + 1).put("firstRunDay", i * 14).put("eventId", EVENT + i).put("ranking", false));
        JSONObject masters = new JSONObject()
                .put("2", new JSONArray().put(new JSONObject().put("f1", EVENT).put("f2", 88).put("f3", 1)))
                .put("3", new JSONArray().put(new JSONObject().put("f1", 1).put("f2", 10_000).put("f3", 91).put("f5", 3)));
        for (String id : new String[]{"5", "7", "13", "14"}) masters.put(id, new JSONArray());
        JSONObject battles = new JSONObject().put("schema", 1)
                .put("areas", new JSONObject().put("1", new JSONObject().put("eventId", EVENT).put("questIds", new JSONArray().put(91))))
                .put("bossLevels", new JSONObject().put("5", new JSONObject().put("eventId", EVENT).put("groupId", 3).put("levelIndex", 1)
                        .put("quests", new JSONArray().put(new JSONObject().put("questId", 91).put("stageId", 910).put("questLevel", 2)))
                        .put("encounter", new JSONObject().put("enemyPartyId", 44).put("enemyStatus", new JSONArray()
                                .put(new JSONObject().put("enemyIndex", 1).put("enemyBaseId", 7).put("level", 10).put("hp", 1000))))
                        .put("originalFields", new JSONObject().put("f7", 500).put("f8", 20).put("f9", 10).put("f13", 3600))
                        .put("rewardGroupId", 30)));
        runtime = new OfflineWarRuntime(new JSONObject().put("schema", 1)
                .put("schedule", new JSONObject().put("schema", 3).put("vols", vols)).put("battles", battles)
                .put("masters", masters).put("guilds", new JSONArray())
                .put("wpItems", new JSONObject().put(Long.toString(POINTS_ITEM), 5)));
        economy = new JSONObject().put("groups", new JSONObject().put("30", new JSONArray()
                .put(new JSONObject().put("type", 1).put("id", BOSS_ITEM).put("amount", 1))));
        bots = CompetitionFixtures.rankingContent();
    }

    @Test
    public void wpResetsForEachRunAndTopsUpOncePerWave() throws Exception {
        JSONObject save = entered();
        JSONObject event = raidEvent(save);
        assertEquals(5, event.getLong("wp"));
        long wave = OfflineWarSchedule.bucket(NOW);
        event.put("wp", 2).put("defeatPoint", 40);
        runtime.battles.prepare(save, "0", EVENT, wave, NOW);
        runtime.battles.prepare(save, "0", EVENT, wave - 1, NOW);
        assertEquals(2, event.getLong("wp"));
        runtime.battles.prepare(save, "0", EVENT, wave + 1, NOW);
        assertEquals(5, event.getLong("wp"));
        event.put("wp", 9);
        runtime.battles.prepare(save, "0", EVENT, wave + 2, NOW);
        assertEquals(9, event.getLong("wp"));
        assertEquals(40, event.getLong("defeatPoint"));
        // Another run of the same event starts again from 5 WP and no points.
        JSONObject runs = save.getJSONObject("forge").getJSONObject("wouCompetition").getJSONObject("runs");
        runs.put("18", new JSONObject(runs.getJSONObject("0").toString()).put("key", "18"));
        runtime.battles.prepare(save, "18", EVENT, wave + 2, NOW);
        assertEquals(5, event.getLong("wp"));
        assertEquals(0, event.getLong("defeatPoint"));
        refused("Raid does not belong to this entered run", () -> runtime.battles.prepare(save, "7", EVENT, wave + 2, NOW));
    }

    @Test
    public void wpItemsTopUpWithinCapacityOncePerRequest() throws Exception {
        JSONObject save = entered();
        JSONArray items = save.getJSONObject("tables").getJSONArray("item");
        items.put(new JSONObject().put("itemId", POINTS_ITEM).put("amount", 3));
        JSONObject body = recover("w1", POINTS_ITEM, 2);
        runtime.action(save, "/api/raid/wp/item/recover", body, bots, NOW);
        assertEquals(15, raidEvent(save).getLong("wp"));
        assertEquals(1, CompetitionFixtures.amount(items, "itemId", POINTS_ITEM, "amount"));
        runtime.recoverWp(save, body, NOW);
        assertEquals(15, raidEvent(save).getLong("wp"));
        refused("WP retry changed", () -> runtime.recoverWp(save, recover("w1", POINTS_ITEM, 1), NOW));
        refused("Invalid WP recovery item", () -> runtime.recoverWp(save, recover("w2", 803, 1), NOW));
        refused("Invalid item balance", () -> runtime.recoverWp(save, recover("w3", POINTS_ITEM, 2), NOW));
        raidEvent(save).put("wp", 95);
        refused("WP recovery exceeds capacity", () -> runtime.recoverWp(save, recover("w4", POINTS_ITEM, 1), NOW));
        assertEquals(1, CompetitionFixtures.amount(items, "itemId", POINTS_ITEM, "amount"));
    }

    @Test
    public void battleStartChecksThenSettlesAndFinishesOnce() throws Exception {
        JSONObject save = entered();
        runtime.questSpawn(save, new JSONObject().put("questId", 88).put("eventId", EVENT), "spawn-1", bots, NOW);
        JSONObject area = save.getJSONObject("tables").getJSONArray("raidEventArea").getJSONObject(0);
        long boss = area.getJSONArray("bossIds").getLong(0);
        assertEquals(7_000_000_000_001L, boss);
        JSONObject tables = save.getJSONObject("tables");
        tables.getJSONArray("questStatus").getJSONObject(0).put("questId", 91).put("eventId", EVENT).put("level", 2);
        tables.getJSONArray("stageStatus").put(new JSONObject().put("stageId", 910));
        save.getJSONObject("forge").put("activeQuestRun", "attempt-1");

        refused("Insufficient WP", () -> runtime.battles.start(save, "0", start(boss, 6), NOW));
        refused("Invalid raid field: consumingWp", () -> runtime.battles.start(save, "0", start(boss, 100), NOW));
        refused("Raid boss is no longer available", () -> runtime.battles.start(save, "0", start(boss, 1).put("level", 3), NOW));
        refused("Raid boss is no longer available", () -> runtime.battles.start(save, "0", start(boss, 1), NOW + 3600));
        refused("Raid quest start context mismatch", () -> runtime.battles.start(save, "0", start(boss, 1).put("partyId", 202), NOW));
        assertEquals(5, raidEvent(save).getLong("wp"));
        runtime.battles.start(save, "0", start(boss, 3), NOW);
        runtime.battles.start(save, "0", start(boss, 3), NOW);
        assertEquals(2, raidEvent(save).getLong("wp"));
        refused("Finish the active raid battle first", () -> runtime.battles.start(save, "0", start(boss, 1), NOW));

        // Settlement reads the live stage: damage is what the enemies lost, and HP above the
        // catalogue is refused.
        JSONObject enemy = tables.getJSONArray("stageStatus").getJSONObject(0).getJSONArray("bossEncountStatus")
                .getJSONObject(0).getJSONArray("enemyStatus").getJSONObject(0);
        enemy.put("hp", 300);
        JSONObject partial = runtime.settlement(save, EVENT, boss, false);
        assertEquals(700, partial.getLong("damage"));
        assertFalse(partial.getBoolean("won"));
        enemy.put("hp", 1200);
        refused("Raid enemy identity/HP changed", () -> runtime.settlement(save, EVENT, boss, false));
        enemy.put("hp", 0);
        assertFalse(runtime.settlement(save, EVENT, boss, true).getBoolean("won"));
        JSONObject plan = runtime.settlement(save, EVENT, boss, false);
        assertTrue(plan.getBoolean("won"));
        assertEquals(30, plan.getLong("rewardGroupId"));
        refused("Raid settlement plan changed",
                () -> runtime.battles.acknowledge(save, new JSONObject(plan.toString()).put("damage", 5_000), NOW));
        runtime.battles.acknowledge(save, plan, NOW);
        runtime.battles.acknowledge(save, plan, NOW);
        JSONObject status = OfflineEconomy.find(tables.getJSONArray("raidEventBossStatus"), "bossId", boss);
        assertEquals(1000, status.getLong("damage"));

        JSONObject result = runtime.finish(save, plan, economy, bots, NOW);
        // f7 scaled by the whole HP dealt, plus the find and best-attack bonuses of a win.
        assertEquals(530, result.getLong("totalDefeatPoint"));
        JSONObject again = runtime.finish(save, plan, economy, bots, NOW);
        assertEquals(result.toString(), again.toString());
        JSONObject run = save.getJSONObject("forge").getJSONObject("wouCompetition").getJSONObject("runs").getJSONObject("0");
        assertEquals(530, run.getLong("points"));
        assertEquals(1, run.getLong("clears"));
        assertEquals(530, raidEvent(save).getLong("defeatPoint"));
        assertEquals(1, CompetitionFixtures.amount(tables.getJSONArray("item"), "itemId", BOSS_ITEM, "amount"));
        assertEquals(1, run.getJSONObject("bossDefeats").getInt("3"));
    }

    /** A save that has entered the raid of event 900 on day 2 of its first cycle. */
    private JSONObject entered() throws Exception {
        JSONObject save = CompetitionFixtures.save("run");
        save.getJSONObject("forge").getJSONObject("timeline").put("elapsedRealDays", 2);
        JSONObject tables = save.getJSONObject("tables");
        for (String name : OfflineWarRuntime.RAID) tables.put(name, new JSONArray());
        runtime.action(save, "/api/raid/info", new JSONObject().put("eventId", EVENT), bots, NOW);
        return save;
    }

    private static JSONObject raidEvent(JSONObject save) throws Exception {
        return OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("raidEvent"), "eventId", EVENT);
    }

    private static JSONObject recover(String id, long item, int amount) throws Exception {
        return new JSONObject().put("_offlineRequestId", id).put("eventId", EVENT)
                .put("items", new JSONArray().put(new JSONObject().put("itemId", item).put("amount", amount)));
    }

    private static JSONObject start(long boss, int wp) throws Exception {
        return new JSONObject().put("eventId", EVENT).put("bossId", boss).put("questId", 91).put("level", 2)
                .put("partyId", 201).put("consumingWp", wp);
    }
}
