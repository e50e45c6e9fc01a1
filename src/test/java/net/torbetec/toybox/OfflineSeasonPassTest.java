package net.torbetec.toybox;

import static net.torbetec.toybox.EconomyFixtures.item;
import static net.torbetec.toybox.EconomyFixtures.refused;
import static net.torbetec.toybox.EconomyFixtures.reward;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OfflineSeasonPassTest {
    private static final long POINTS = 250000501L, SECOND_POINTS = 250000502L, PRIZE = 700001L, THEME = 700002L,
            EVENT_POINTS = 250000601L;

    private static JSONObject season(long seasonId, int number, long pointItemId) throws Exception {
        JSONArray tiers = new JSONArray()
                .put(new JSONObject().put("rowId", seasonId * 10 + 1).put("track", "free").put("tier", 1)
                        .put("points", 10).put("grants", new JSONArray().put(reward(1, PRIZE, 2))))
                .put(new JSONObject().put("rowId", seasonId * 10 + 2).put("track", "premium").put("tier", 1)
                        .put("points", 30).put("grants", new JSONArray().put(reward(3, 0, 100))));
        return new JSONObject().put("seasonId", seasonId).put("season", number).put("pointItemId", pointItemId)
                .put("ticketIds", new JSONArray()).put("tiers", tiers).put("maxPoints", 40)
                .put("pointsPerClear", new JSONObject().put("default", 10).put("fast", 5).put("daily", 2)
                        .put("original", 10))
                .put("bundleExtras", new JSONArray().put(reward(1, pointItemId, 5)).put(reward(1, THEME, 1)));
    }

    /** Season 2 is listed first to show that passes are ordered by season number. */
    private static JSONObject catalog() throws Exception {
        return new JSONObject().put("seasonPass", new JSONObject().put("seasons", new JSONArray()
                .put(season(502, 2, SECOND_POINTS)).put(season(501, 1, POINTS))));
    }

    private static JSONObject receive(long... ids) throws Exception {
        JSONArray list = new JSONArray();
        for (long id : ids) list.put(id);
        return new JSONObject().put("seasonRewardIds", list);
    }

    private static void clear(JSONObject save, JSONObject catalog) throws Exception {
        OfflineSeasonPass.clear(save, catalog, OfflinePassRuntime.policy(save, catalog),
                new JSONObject().put("questLevelId", 1).put("eventId", 0), "quest:clear:1");
    }

    @Test
    public void runSaveOpensEarnsAndClaimsTheCurrentPass() throws Exception {
        JSONObject save = EconomyFixtures.save("run"), catalog = catalog();
        // Week 1 of a run falls in season 1: its bundle opens once, with every extra.
        JSONObject policy = OfflinePassRuntime.policy(save, catalog);
        assertEquals(501, policy.getLong("earningSeasonId"));
        assertTrue(OfflineSeasonPass.bundlePending(save, catalog, policy));
        OfflineSeasonPass.open(save, catalog, policy);
        OfflineSeasonPass.open(save, catalog, policy);
        assertEquals(5, item(save, POINTS));
        assertEquals(1, item(save, THEME));
        assertFalse(OfflineSeasonPass.bundlePending(save, catalog, policy));

        clear(save, catalog);
        assertEquals(15, item(save, POINTS));
        assertEquals(0, item(save, SECOND_POINTS));
        JSONObject view = OfflineSeasonPass.view(save, catalog, policy).getJSONArray("seasons").getJSONObject(0);
        assertEquals(501, view.getLong("seasonId"));
        assertTrue(view.getJSONArray("tiers").getJSONObject(0).getBoolean("claimable"));
        assertFalse(view.getJSONArray("tiers").getJSONObject(1).getBoolean("claimable"));

        assertTrue(OfflineEconomy.apply(save, "/api/season-reward/receive", receive(5011), catalog));
        assertFalse(OfflineEconomy.apply(save, "/api/season-reward/receive", receive(5011), catalog));
        assertEquals(2, item(save, PRIZE));
        assertEquals(1, OfflineSeasonPass.acquired(save, 5011));
        refused("Season Pass points insufficient", () -> OfflineEconomy.apply(save, "/api/season-reward/receive",
                receive(5012), catalog));
        refused("Season Pass unavailable", () -> OfflineEconomy.apply(save, "/api/season-reward/receive",
                receive(5021), catalog));

        // Points stop at maxPoints; then the premium tier pays its cubes.
        for (int i = 0; i < 3; i++) clear(save, catalog);
        assertEquals(40, item(save, POINTS));
        assertTrue(OfflineEconomy.apply(save, "/api/season-reward/receive", receive(5012), catalog));
        assertEquals(100, EconomyFixtures.cubes(save));

        assertTrue(OfflineEconomy.apply(save, "/api/season-reward/unlock", new JSONObject().put("seasonId", 501), catalog));
        assertFalse(OfflineEconomy.apply(save, "/api/season-reward/unlock", new JSONObject().put("seasonId", 501), catalog));
        refused("Unknown Season Pass", () -> OfflineEconomy.apply(save, "/api/season-reward/unlock",
                new JSONObject().put("seasonId", 999), catalog));
    }

    @Test
    public void eventPassRewardsCostMoreEachCopyUpToTheirLimit() throws Exception {
        JSONObject save = EconomyFixtures.save("run"), catalog = catalog().put("eventPassRewards", new JSONObject()
                .put("9001", new JSONObject().put("seasonId", 601).put("eventId", 77).put("pointItemId", EVENT_POINTS)
                        .put("points", 10).put("acquisitionLimit", 2).put("repeatPointStep", 10)
                        .put("grants", new JSONArray().put(reward(1, PRIZE, 1)))));
        OfflineEconomy.item(save, EVENT_POINTS, 15);
        assertTrue(OfflineEconomy.apply(save, "/api/season-reward/receive", receive(9001), catalog));
        refused("Event Pass points insufficient", () -> OfflineEconomy.apply(save, "/api/season-reward/receive",
                receive(9001), catalog));
        OfflineEconomy.item(save, EVENT_POINTS, 10);
        assertTrue(OfflineEconomy.apply(save, "/api/season-reward/receive", receive(9001), catalog));
        assertFalse(OfflineEconomy.apply(save, "/api/season-reward/receive", receive(9001), catalog));
        assertEquals(2, item(save, PRIZE));
        assertEquals(2, OfflineSeasonPass.acquired(save, 9001));
    }

    @Test
    public void openForgeRefreshStartsANewGeneration() throws Exception {
        JSONObject save = EconomyFixtures.save("open"), catalog = catalog();
        // Open Forge earns on every pass at once.
        clear(save, catalog);
        assertEquals(10, item(save, POINTS));
        assertEquals(10, item(save, SECOND_POINTS));
        JSONObject policy = OfflinePassRuntime.policy(save, catalog);
        assertTrue(OfflineSeasonPass.claim(save, catalog, policy, 501, "free", 1));
        assertFalse(OfflineSeasonPass.claim(save, catalog, policy, 501, "free", 1));

        JSONObject request = new JSONObject().put("operation", "refresh-1");
        assertTrue(OfflineOpenPasses.refresh(save, request, catalog));
        assertFalse(OfflineOpenPasses.refresh(save, request, catalog));
        assertEquals(1, save.getJSONObject("forge").getLong("openPassGeneration"));
        assertEquals(0, item(save, POINTS));
        assertEquals(0, OfflineSeasonPass.acquired(save, 5011));

        // The claimed tier is open again in the new generation, once the points are earned again.
        refused("Season Pass points insufficient", () -> OfflineSeasonPass.claim(save, catalog, policy, 501, "free", 1));
        clear(save, catalog);
        assertTrue(OfflineSeasonPass.claim(save, catalog, policy, 501, "free", 1));
        assertEquals(4, item(save, PRIZE));

        refused("Only Open Forge can refresh Season Passes",
                () -> OfflineOpenPasses.refresh(EconomyFixtures.save("run"), request, catalog));
    }
}
