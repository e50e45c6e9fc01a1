package net.torbetec.toybox;

import static net.torbetec.toybox.EconomyFixtures.cubes;
import static net.torbetec.toybox.EconomyFixtures.item;
import static net.torbetec.toybox.EconomyFixtures.refused;
import static net.torbetec.toybox.EconomyFixtures.reward;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineEconomyTest {
    private static final long MATERIAL = 260000001L, PRIZE = 700010L, DRAWN = 700020L;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static JSONObject catalog() throws Exception {
        return new JSONObject()
                .put("exchanges", new JSONObject().put("3001", new JSONObject().put("supported", true)
                        .put("group", 11).put("inputGroup", 21).put("limit", 2)))
                .put("exchangeInputs", new JSONObject().put("21", new JSONArray()
                        .put(new JSONObject().put("id", MATERIAL).put("amount", 20).put("cubes", false))))
                .put("groups", new JSONObject().put("11", new JSONArray().put(reward(1, PRIZE, 1))))
                .put("prices", new JSONObject().put("601", new JSONObject().put("bannerId", 1601)
                        .put("drawType", 1).put("cost", 50).put("currency", 1).put("limit", 0))
                        .put("602", new JSONObject().put("bannerId", 1601).put("drawType", 2).put("cost", 500)
                                .put("currency", 1).put("limit", 3)))
                .put("modifiers", new JSONObject())
                .put("banners", new JSONObject().put("1601", new JSONObject().put("name", "Test banner")
                        .put("rates", new JSONArray().put(new JSONObject().put("group", 1).put("weight", 1)))
                        .put("pools", new JSONObject().put("1", new JSONArray().put(new JSONObject()
                                .put("rowId", 1).put("type", 1).put("id", DRAWN).put("amount", 1).put("weight", 1))))));
    }

    private static JSONObject exchange(String requestId, long count, long inputGroup) throws Exception {
        return new JSONObject().put("_offlineRequestId", requestId).put("exchangeOutputItemList", new JSONArray()
                .put(new JSONObject().put("id", 3001).put("count", count).put("inputGroupItemId", inputGroup)));
    }

    private static JSONObject draw(String requestId, long gems) throws Exception {
        return new JSONObject().put("_offlineRequestId", requestId).put("lotteryPriceId", 601)
                .put("ticketAmount", 0).put("gemAmount", gems);
    }

    @Test
    public void exchangesAndMissionsPayOnce() throws Exception {
        JSONObject save = EconomyFixtures.save("run"), catalog = catalog();
        OfflineEconomy.item(save, MATERIAL, 100);
        assertTrue(OfflineEconomy.apply(save, "/api/item/exchange", exchange("ex-1", 1, 21), catalog));
        assertEquals(80, item(save, MATERIAL));
        assertEquals(1, item(save, PRIZE));
        // A replayed request id changes nothing.
        assertFalse(OfflineEconomy.apply(save, "/api/item/exchange", exchange("ex-1", 1, 21), catalog));
        assertEquals(80, item(save, MATERIAL));
        refused("Exchange limit reached",
                () -> OfflineEconomy.apply(save, "/api/item/exchange", exchange("ex-2", 2, 21), catalog));
        refused("Exchange cost group mismatch",
                () -> OfflineEconomy.apply(save, "/api/item/exchange", exchange("ex-3", 1, 99), catalog));
        assertTrue(OfflineEconomy.apply(save, "/api/item/exchange", exchange("ex-4", 1, 21), catalog));
        assertEquals(2, OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("exchangedItem"),
                "exchangeOutputItemId", 3001).getLong("count"));
        assertEquals(60, item(save, MATERIAL));
        assertEquals(2, item(save, PRIZE));

        // A finished mission sends its reward group to the Present Box once; an unfinished one is
        // refused.
        catalog.put("missions", new JSONObject().put("15", 11).put("16", 11)).put("rewardGiftIdEnd", 9_000_000_009_999L);
        save.getJSONObject("tables").getJSONArray("mission").put(new JSONObject().put("missionId", 15).put("state", 3))
                .put(new JSONObject().put("missionId", 16).put("state", 2));
        JSONObject finished = new JSONObject().put("missionIds", new JSONArray().put(15));
        assertTrue(OfflineEconomy.apply(save, "/api/mission/receive", finished, catalog));
        assertFalse(OfflineEconomy.apply(save, "/api/mission/receive", finished, catalog));
        JSONArray gifts = save.getJSONObject("tables").getJSONArray("gift");
        assertEquals(1, gifts.length());
        assertEquals(PRIZE, gifts.getJSONObject(0).getLong("itemId"));
        refused("Mission incomplete", () -> OfflineEconomy.apply(save, "/api/mission/receive",
                new JSONObject().put("missionIds", new JSONArray().put(16)), catalog));
    }

    @Test
    public void gemDrawPaysOnceAndItsHistorySurvivesReload() throws Exception {
        JSONObject save = EconomyFixtures.save("run"), catalog = catalog();
        OfflineEconomy.cubes(save, 120);
        assertTrue(OfflineEconomy.apply(save, "/api/lottery/draw", draw("d-1", 50), catalog));
        assertFalse(OfflineEconomy.apply(save, "/api/lottery/draw", draw("d-1", 50), catalog));
        assertEquals(70, cubes(save));
        assertEquals(1, item(save, DRAWN));
        refused("Scout cost mismatch", () -> OfflineEconomy.apply(save, "/api/lottery/draw", draw("d-2", 40), catalog));
        assertTrue(OfflineEconomy.apply(save, "/api/lottery/draw", draw("d-3", 50), catalog));
        refused("Insufficient cubes", () -> OfflineEconomy.apply(save, "/api/lottery/draw", draw("d-4", 50), catalog));

        // Loading a save compacts its receipts; the summon history page must still list both pulls.
        File file = new File(folder.getRoot(), "save-v1.json");
        OfflineSlots.atomic(file, save);
        JSONArray pulls = OfflineSummonHistory.view(OfflineSaveCache.read(file)).getJSONArray("pulls");
        assertEquals(2, pulls.length());
        assertEquals("Test banner", pulls.getJSONObject(0).getString("banner"));
        assertEquals(DRAWN, pulls.getJSONObject(0).getLong("itemId"));
    }

    @Test
    public void multiSummonsPayEveryMultiUpToTheLimit() throws Exception {
        JSONObject save = EconomyFixtures.save("run"), catalog = catalog();
        OfflineEconomy.cubes(save, 2000);
        JSONObject request = new JSONObject().put("_offlineRequestId", "m-1").put("lotteryPriceId", 602)
                .put("forgeMultiCount", 2).put("gemAmount", 1000);
        refused("Scout cost mismatch", () -> OfflineEconomy.apply(save, "/api/lottery/draw",
                new JSONObject(request.toString()).put("gemAmount", 500), catalog));
        assertTrue(OfflineEconomy.apply(save, "/api/lottery/draw", request, catalog));
        assertFalse(OfflineEconomy.apply(save, "/api/lottery/draw", request, catalog));
        assertEquals(1000, cubes(save));
        assertEquals(22, item(save, DRAWN));
        JSONObject view = OfflineMultiSummons.view(save);
        assertEquals(1000, view.getLong("spent"));
        assertEquals(22, view.getJSONArray("rows").length());
        // The price allows three multis in all, so a second batch of two is refused.
        refused("Scout limit reached", () -> OfflineEconomy.apply(save, "/api/lottery/draw",
                new JSONObject(request.toString()).put("_offlineRequestId", "m-2"), catalog));
    }

    @Test
    public void chestGoldGiftsMustMatchTheOpenedChest() throws Exception {
        JSONObject save = EconomyFixtures.save("run");
        save.put("activeQuestDefinition", new JSONObject().put("questId", 1001001).put("level", 1)
                .put("treasureStages", new JSONArray().put(new JSONObject().put("stageId", 100100101)
                        .put("entries", new JSONArray().put(new JSONObject().put("position", 1)
                                .put("treasureTypeId", 515000001).put("choices", new JSONArray().put(new JSONObject()
                                        .put("treasureId", 77).put("rewardGroupIds", new JSONArray().put(31)))))))));
        save.getJSONObject("tables").getJSONArray("stageStatus").put(new JSONObject().put("stageId", 100100101)
                .put("treasureStatus", new JSONArray().put(new JSONObject().put("position", 1).put("treasureId", 77)
                        .put("dropped", false))));
        JSONObject body = new JSONObject()
                .put("stageStatus", new JSONArray().put(new JSONObject().put("questId", 1001001).put("level", 1)
                        .put("stageId", 100100101).put("treasureStatus", new JSONArray().put(new JSONObject()
                                .put("position", 1).put("treasureId", 77).put("dropped", true)))))
                .put("gift", new JSONArray().put(new JSONObject().put("id", 9_000_000_005_000L).put("rewardType", 3)
                        .put("state", 0).put("amount", 100)));
        // The push master is the whole catalogue; the chest's group is read from its groups.
        JSONObject master = new JSONObject().put("groups", new JSONObject()
                .put("31", new JSONArray().put(reward(3, 0, 100))));
        assertTrue(OfflineChestGifts.verified(save, body, master));
        assertFalse(OfflineChestGifts.verified(save, body, new JSONObject().put("groups", new JSONObject())));
        body.getJSONArray("gift").put(new JSONObject().put("id", 9_000_000_005_001L).put("rewardType", 3)
                .put("state", 0).put("amount", 100));
        assertFalse(OfflineChestGifts.verified(save, body, master));
    }
}
