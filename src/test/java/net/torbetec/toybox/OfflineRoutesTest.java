package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's server calls (J10-J21) sent from the game stand-in through OfflineConnection, on the
 * catalogues shipped under src/main/assets/offline. Each test starts with a new player's first pull.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineRoutesTest {
    private static final long QUEST = 1001001, QUEST_LEVEL = 1001001001L;
    private AppActivity game;

    private JSONObject first;

    @Before
    public void newPlayer() throws Exception {
        ShadowLog.stream = System.out;
        game = Robolectric.buildActivity(AppActivity.class).get();
        Cocos2dxHelper.init(game);
        first = restart();
    }

    /** A new game process: the backend keeps its slot manifest in a static field. Returns the first pull. */
    private JSONObject restart() throws Exception {
        java.lang.reflect.Field slots = OfflineBackend.class.getDeclaredField("slots");
        slots.setAccessible(true);
        slots.set(null, null);
        JSONObject pull = call("/api/user/pull", "{}");
        assertEquals(0, pull.getInt("code"));
        return pull;
    }

    private String raw(String path, String body) throws Exception {
        return game.request("https://api.game.test" + path, body);
    }

    private JSONObject call(String path, String body) throws Exception {
        return new JSONObject(raw(path, body));
    }

    private JSONObject call(String path, JSONObject body) throws Exception {
        return call(path, body.toString());
    }

    private static JSONObject row(JSONArray rows, String key, long value) throws Exception {
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).optLong(key) == value) return rows.getJSONObject(i);
        return null;
    }

    private JSONObject tables() throws Exception {
        return call("/api/user/pull", "{}").getJSONObject("table").getJSONObject("replace");
    }

    private JSONObject forge(JSONObject command) throws Exception {
        return OfflineBackend.forge(game, command);
    }

    private JSONObject receiveGifts() throws Exception {
        JSONArray gifts = tables().getJSONArray("gift"), ids = new JSONArray();
        for (int i = 0; i < gifts.length(); i++)
            if (gifts.getJSONObject(i).getInt("state") == 0) ids.put(gifts.getJSONObject(i).getLong("id"));
        JSONObject received = call("/api/gift/receive", new JSONObject().put("giftIds", ids));
        assertEquals(0, received.getInt("code"));
        return received;
    }

    @Test
    public void j10FixedAnswers() throws Exception {
        assertEquals("{\"valid\":false}", raw("/v1/maintenance.json", null));
        assertEquals("placeholder\n", raw("/v1.0/moderate/keywordlist", null));
        assertEquals(0, call("/api/start", (String) null).getInt("code"));
    }

    @Test
    public void j11NewPlayerPullLoginAndEvent() throws Exception {
        JSONObject tables = first.getJSONObject("table").getJSONObject("replace");
        assertEquals(117, tables.length());
        assertEquals("New Adventure", tables.getJSONArray("info").getJSONObject(0).getString("name"));
        assertEquals(0, call("/api/login", "{}").getInt("code"));
        JSONObject event = call("/api/event", "{}");
        assertEquals(0, event.getInt("code"));
    }

    @Test
    public void j13QuestStartClearRetireContinueSkipSupporter() throws Exception {
        // The compiled-in AP master holds no quest costs yet, so AP costs are switched off first.
        assertTrue(forge(new JSONObject().put("action", "apSetting").put("enabled", false))
                .getBoolean("restartRequired"));
        restart();
        JSONObject supporters = call("/api/quest/supporter", "{}");
        assertEquals(0, supporters.getInt("code"));
        JSONObject start = new JSONObject().put("questId", QUEST).put("level", 1).put("partyId", 1);
        assertEquals(0, call("/api/quest/start", start).getInt("code"));
        // A continue costs cubes: refused with none, paid once the starter gift is received.
        assertEquals(1, call("/api/quest/continue", "{}").getInt("code"));
        receiveGifts();
        assertEquals(0, call("/api/quest/continue", "{}").getInt("code"));
        // The game reports the battles through push: both stages cleared, the boss beaten, the run
        // standing on the last stage.
        JSONObject tables = tables();
        JSONArray stages = tables.getJSONArray("stageStatus");
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stage = stages.getJSONObject(i).put("clear", true);
            JSONArray bosses = stage.getJSONArray("bossEncountStatus");
            for (int j = 0; j < bosses.length(); j++) {
                JSONObject boss = bosses.getJSONObject(j).put("isRewarded", true).put("turnCount", 3)
                        .put("battleWinRank", 1);
                boss.getJSONArray("enemyStatus").getJSONObject(0).put("hp", 0);
            }
        }
        JSONObject status = tables.getJSONArray("questStatus").getJSONObject(0).put("stageId", 100100102);
        JSONObject battles = new JSONObject().put("table", new JSONArray().put(new JSONObject()
                .put("put", new JSONObject().put("stageStatus", stages)
                        .put("questStatus", new JSONArray().put(status)))
                .put("delete", new JSONObject())));
        assertEquals(0, call("/api/user/push", battles).getInt("code"));
        JSONObject clear = call("/api/quest/clear", new JSONObject().put("questId", QUEST).put("level", 1));
        assertEquals(0, clear.getInt("code"));
        assertEquals(0, call("/api/quest/start", start).getInt("code"));
        assertEquals(0, call("/api/quest/retire", new JSONObject().put("questId", QUEST).put("level", 1)
                .put("isUserRetire", true)).getInt("code"));
        // The first clear sent one skip ticket to the present box; the skip spends it.
        receiveGifts();
        assertEquals(1, row(tables().getJSONArray("item"), "itemId", 252000001).getLong("amount"));
        JSONObject skip = call("/api/quest/skip", new JSONObject().put("questId", QUEST).put("level", 1)
                .put("partyId", 1));
        assertEquals(0, skip.getInt("code"));
        assertEquals(0, row(tables().getJSONArray("item"), "itemId", 252000001).getLong("amount"));
    }

    @Test
    public void j12PushValidAndInvalidWrites() throws Exception {
        JSONObject valid = new JSONObject().put("table", new JSONArray().put(new JSONObject()
                .put("put", new JSONObject().put("homeSetting", new JSONArray().put(new JSONObject()
                        .put("userId", 100000001).put("backgroundId", 7))))
                .put("delete", new JSONObject())));
        assertEquals(0, call("/api/user/push", valid).getInt("code"));
        assertEquals(7, tables().getJSONArray("homeSetting").getJSONObject(0).getInt("backgroundId"));
        JSONObject twoRows = new JSONObject().put("table", new JSONArray().put(new JSONObject()
                .put("put", new JSONObject().put("homeSetting", new JSONArray()
                        .put(new JSONObject().put("userId", 100000001)).put(new JSONObject().put("userId", 100000001))))
                .put("delete", new JSONObject())));
        assertEquals(1, call("/api/user/push", twoRows).getInt("code"));
        assertEquals(7, tables().getJSONArray("homeSetting").getJSONObject(0).getInt("backgroundId"));
    }

    @Test
    public void j20BalanceShopCatalogAndPurchase() throws Exception {
        JSONObject balance = new JSONObject(OfflineBackend.balance());
        assertEquals("OK", balance.getString("result"));
        JSONObject catalog = new JSONObject(OfflineBackend.shopCatalog(game));
        System.out.println("SHOP " + catalog);
        assertEquals(20, catalog.getLong("forgePoints"));
        forge(new JSONObject().put("action", "shopPurchase").put("product", "skip_ticket")
                .put("operation", "purchase-0001"));
        assertTrue(OfflineBackend.shopCommitted(game, "purchase-0001"));
        assertEquals(0, new JSONObject(OfflineBackend.shopCatalog(game)).getLong("forgePoints"));
        assertEquals(1, row(tables().getJSONArray("item"), "itemId", 252000001).getLong("amount"));
    }

    @Test
    public void j21Codes() throws Exception {
        JSONObject first = OfflineBackend.codeAction(game, "WELCOME-2026\nNOT-A-CODE\nFRG-AAAAA-BBBBB-CCCCC-DDDDD");
        System.out.println("CODES " + first);
        JSONArray results = first.getJSONArray("results");
        assertEquals("redeemed", results.getJSONObject(0).getString("status"));
        assertEquals("failed", results.getJSONObject(1).getString("status"));
        assertEquals("failed", results.getJSONObject(2).getString("status"));
        JSONObject again = OfflineBackend.codeAction(game, "welcome2026");
        assertEquals("alreadyRedeemed", again.getJSONArray("results").getJSONObject(0).getString("status"));
        JSONArray gifts = tables().getJSONArray("gift");
        System.out.println("GIFTS " + gifts);
    }
}
