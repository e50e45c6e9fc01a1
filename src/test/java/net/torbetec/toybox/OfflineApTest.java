package net.torbetec.toybox;

import static net.torbetec.toybox.EconomyFixtures.NOW;
import static net.torbetec.toybox.EconomyFixtures.item;
import static net.torbetec.toybox.EconomyFixtures.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OfflineApTest {
    private static final long QUEST = OfflineApMaster.QUESTS[0];
    private static final int COST = OfflineApMaster.COSTS[0];

    private static long ap(JSONObject save) throws Exception {
        return OfflineAp.info(save).getLong("baseAp");
    }

    @Test
    public void questStartsSpendAndRegenerate() throws Exception {
        JSONObject save = EconomyFixtures.save("run");
        JSONObject quest = new JSONObject().put("questLevelId", QUEST);
        OfflineAp.spend(save, quest, 1, NOW);
        assertEquals(10 - COST, ap(save));
        // One AP per 180 s, up to the rank's capacity.
        assertEquals(10 - COST + 3, OfflineAp.current(save, NOW + 3 * OfflineAp.INTERVAL));
        assertEquals(OfflineApMaster.CAPACITY[0], OfflineAp.current(save, NOW + 1_000_000));
        refused("Not enough AP. Open Forge menu > AP > Recover AP, or wait for recovery.",
                () -> OfflineAp.spend(save, quest, 1000, NOW));
        refused("Unknown quest AP cost", () -> OfflineAp.spend(save, new JSONObject().put("questLevelId", 42), 1, NOW));
        // An event copy of a quest pays its donor's cost.
        OfflineAp.spend(save, new JSONObject().put("questLevelId", 8100000000001L)
                .put("forgeApDonorQuestLevelId", QUEST), 1, NOW + 1_000_000);
        assertEquals(OfflineApMaster.CAPACITY[0] - COST, ap(save));

        // With AP costs off nothing is spent, not even for an unknown quest, and replies show 999.
        save.getJSONObject("forge").put("apCosts", false);
        OfflineAp.spend(save, new JSONObject().put("questLevelId", 42), 1, NOW + 1_000_000);
        assertEquals(OfflineApMaster.CAPACITY[0] - COST, ap(save));
        JSONObject reply = new JSONObject().put("code", 0).put("table", new JSONObject().put("replace",
                new JSONObject().put("info", new JSONArray().put(new JSONObject(OfflineAp.info(save).toString())))));
        OfflineAp.project(save, reply);
        assertEquals(OfflineAp.LIMIT, reply.getJSONObject("table").getJSONObject("replace").getJSONArray("info")
                .getJSONObject(0).getLong("baseAp"));
        refused("AP costs are off; no recovery item is needed",
                () -> OfflineAp.recover(save, OfflineAp.SMALL, "op-1", NOW));
    }

    @Test
    public void breadRecoversOncePerOperation() throws Exception {
        JSONObject save = EconomyFixtures.save("run");
        OfflineEconomy.item(save, OfflineAp.SMALL, 3);
        OfflineAp.recover(save, OfflineAp.SMALL, "op-1", NOW);
        assertEquals(60, ap(save));
        // A retried operation is not paid twice, and may not switch the item.
        OfflineAp.recover(save, OfflineAp.SMALL, "op-1", NOW);
        assertEquals(60, ap(save));
        assertEquals(2, item(save, OfflineAp.SMALL));
        refused("AP retry changed item", () -> OfflineAp.recover(save, OfflineAp.FULL, "op-1", NOW));
        refused("Invalid item balance", () -> OfflineAp.recover(save, OfflineAp.FULL, "op-2", NOW));
        refused("Not an AP recovery item", () -> OfflineAp.recover(save, 3, "op-3", NOW));
        // Above the capacity AP does not regenerate.
        assertEquals(60, OfflineAp.current(save, NOW + 10_000));

        // Native bread use: one small bread consumed must raise AP by exactly 50.
        JSONObject put = new JSONObject()
                .put("item", new JSONArray().put(new JSONObject().put("itemId", OfflineAp.SMALL).put("amount", 1)))
                .put("info", new JSONArray().put(new JSONObject().put("baseAp", 100).put("baseApUpdatedAt", NOW)));
        refused("AP recovery does not match the bread used", () -> OfflineAp.nativeRecovery(save, put, NOW));
        put.getJSONArray("info").getJSONObject(0).put("baseAp", 110);
        assertTrue(OfflineAp.nativeRecovery(save, put, NOW));
        assertEquals(110, ap(save));
        assertFalse(OfflineAp.nativeRecovery(save, new JSONObject().put("item", new JSONArray()), NOW));
    }
}
