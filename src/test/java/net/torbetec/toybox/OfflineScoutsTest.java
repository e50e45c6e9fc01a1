package net.torbetec.toybox;

import static net.torbetec.toybox.CompetitionFixtures.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OfflineScoutsTest {
    private static final long BANNER = 2001L, POINT = 700L, PRICE = 3001L;

    @Test
    public void pointsBuyATargetOncePerRequestAndOnlyWhenPaid() throws Exception {
        JSONObject config = config();
        JSONObject save = CompetitionFixtures.save("run");
        JSONArray items = save.getJSONObject("tables").getJSONArray("item");
        assertEquals(10, OfflineScouts.awardPoints(save, config, BANNER, 10, "draw-1"));
        OfflineScouts.awardPoints(save, config, BANNER, 10, "draw-1");
        assertEquals(10, CompetitionFixtures.amount(items, "itemId", POINT, "amount"));
        assertEquals(0, OfflineScouts.awardPoints(save, config, 2002, 10, "draw-2"));

        refused("Invalid item balance", () -> OfflineScouts.exchange(save, exchange("e1", PRICE, 9001), config));
        assertFalse(OfflineRewards.has(save, "spark:e1"));
        refused("Point exchange banner mismatch", () -> OfflineScouts.exchange(save, exchange("e1", 3002, 9001), config));
        OfflineScouts.awardPoints(save, config, BANNER, 140, "draw-3");
        assertTrue(OfflineScouts.exchange(save, exchange("e1", PRICE, 9001), config));
        assertFalse(OfflineScouts.exchange(save, exchange("e1", PRICE, 9001), config));
        assertEquals(50, CompetitionFixtures.amount(items, "itemId", POINT, "amount"));
        assertEquals(1, CompetitionFixtures.amount(items, "itemId", 850, "amount"));

        // A character already owned comes back as its duplicate reward.
        JSONObject tables = save.getJSONObject("tables");
        assertTrue(OfflineScouts.exchange(save, exchange("e2", PRICE, 9002), config));
        JSONObject first = tables.getJSONArray("lotteryResult").getJSONObject(0).getJSONArray("resultItems").getJSONObject(0);
        assertTrue(first.getBoolean("isNew"));
        assertTrue(OfflineEconomy.find(tables.getJSONArray("pc"), "pcId", 11) != null);
        OfflineScouts.awardPoints(save, config, BANNER, 50, "draw-4");
        assertTrue(OfflineScouts.exchange(save, exchange("e3", PRICE, 9002), config));
        JSONObject second = tables.getJSONArray("lotteryResult").getJSONObject(0).getJSONArray("resultItems").getJSONObject(0);
        assertFalse(second.getBoolean("isNew"));
        assertEquals(860, second.getLong("replaceItemId"));
        assertEquals(10, CompetitionFixtures.amount(items, "itemId", 860, "amount"));
        assertEquals(0, CompetitionFixtures.amount(items, "itemId", POINT, "amount"));
    }

    private static JSONObject config() throws Exception {
        JSONObject targets = new JSONObject()
                .put("9001", new JSONObject().put("type", 1).put("id", 850).put("amount", 1).put("cost", 100))
                .put("9002", new JSONObject().put("type", 5).put("id", 11).put("amount", 1).put("cost", 50));
        return new JSONObject()
                .put("scoutRules", new JSONObject()
                        .put("banners", new JSONObject().put(Long.toString(BANNER), new JSONObject().put("repeatStep", 10).put("pointId", POINT)))
                        .put("points", new JSONObject().put(Long.toString(POINT), new JSONObject().put("priceId", PRICE).put("targets", targets))))
                .put("characters", new JSONObject().put("11", new JSONObject().put("hp", 500).put("mp", 50)))
                .put("duplicateRewards", new JSONObject().put("11", new JSONObject().put("itemId", 860).put("amount", 10).put("imaginationId", 0)));
    }

    private static JSONObject exchange(String id, long price, long target) throws Exception {
        return new JSONObject().put("_offlineRequestId", id).put("upperLimitLotteryPointItemId", POINT)
                .put("lotteryPriceId", price).put("lotteryItemId", target);
    }
}
