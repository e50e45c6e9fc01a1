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

    @Before
    public void firstPull() throws Exception {
        ShadowLog.stream = System.out;
        // Each test is a new install: the backend keeps its slot manifest in a static field.
        java.lang.reflect.Field slots = OfflineBackend.class.getDeclaredField("slots");
        slots.setAccessible(true);
        slots.set(null, null);
        game = Robolectric.buildActivity(AppActivity.class).get();
        Cocos2dxHelper.init(game);
        JSONObject pull = call("/api/user/pull", "{}");
        assertEquals(0, pull.getInt("code"));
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

    @Test
    public void j10FixedAnswers() throws Exception {
        assertEquals("{\"valid\":false}", raw("/v1/maintenance.json", null));
        assertEquals("placeholder\n", raw("/v1.0/moderate/keywordlist", null));
        assertEquals(0, call("/api/start", (String) null).getInt("code"));
    }

    @Test
    public void j11NewPlayerPullLoginAndEvent() throws Exception {
        JSONObject tables = tables();
        assertEquals(117, tables.length());
        assertEquals("New Adventure", tables.getJSONArray("info").getJSONObject(0).getString("name"));
        assertEquals(0, call("/api/login", "{}").getInt("code"));
        JSONObject event = call("/api/event", "{}");
        assertEquals(0, event.getInt("code"));
    }

    @Test
    public void j13QuestStartClearRetireContinueSkipSupporter() throws Exception {
        // The compiled-in AP master holds no quest costs yet, so AP costs are switched off first.
        forge(new JSONObject().put("action", "apSetting").put("enabled", false));
        JSONObject supporters = call("/api/quest/supporter", "{}");
        assertEquals(0, supporters.getInt("code"));
        JSONObject start = new JSONObject().put("questId", QUEST).put("level", 1).put("partyId", 1);
        assertEquals(0, call("/api/quest/start", start).getInt("code"));
        assertEquals(0, call("/api/quest/continue", "{}").getInt("code"));
        JSONObject clear = call("/api/quest/clear", new JSONObject().put("questId", QUEST).put("level", 1));
        assertEquals(0, clear.getInt("code"));
        assertEquals(0, call("/api/quest/start", start).getInt("code"));
        assertEquals(0, call("/api/quest/retire", new JSONObject().put("questId", QUEST)).getInt("code"));
        JSONObject skip = call("/api/quest/skip", new JSONObject().put("questId", QUEST).put("level", 1)
                .put("skipCount", 1));
        System.out.println("SKIP " + skip);
    }

    @Test
    public void j20BalanceShopCatalogAndPurchase() throws Exception {
        JSONObject balance = new JSONObject(OfflineBackend.balance());
        assertEquals("OK", balance.getString("result"));
        JSONObject catalog = new JSONObject(OfflineBackend.shopCatalog(game));
        System.out.println("SHOP " + catalog);
        JSONObject bought = forge(new JSONObject().put("action", "shopPurchase").put("product", "cube_bundle")
                .put("operation", "purchase-0001"));
        System.out.println("BOUGHT " + bought);
        assertTrue(OfflineBackend.shopCommitted(game, "purchase-0001"));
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
