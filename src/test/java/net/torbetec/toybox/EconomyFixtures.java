package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small saves shared by the economy, pass, code, calendar and AP tests. */
final class EconomyFixtures {
    static final long USER = 100000001L;
    static final long NOW = 1_800_000_000L;

    private EconomyFixtures() {}

    /** A save with the tables and forge ledgers the economy rules read, on the given slot type. */
    static JSONObject save(String slotType) throws JSONException {
        JSONObject forge = new JSONObject().put("slotType", slotType)
                .put("settings", new JSONObject().put("gemMultiplier", 1).put("pace", "default")
                        .put("rpgMode", "standard"))
                .put("timeline", new JSONObject().put("runKey", "run-1")
                        .put("weeks", new JSONArray().put(new JSONObject().put("week", 1))))
                .put("claims", new JSONObject()).put("audit", new JSONArray())
                .put("rewardDeliveries", new JSONObject()).put("pendingRewards", new JSONObject())
                .put("nextRewardGiftId", 9_000_000_000_100L).put("integrity", new JSONObject())
                .put("daily", new JSONObject()).put("forgePoints", 0);
        JSONObject tables = new JSONObject().put("info", new JSONArray().put(new JSONObject()
                .put("userId", USER).put("totalExp", 0).put("baseAp", 10).put("baseApUpdatedAt", NOW)))
                .put("questStatus", new JSONArray().put(new JSONObject().put("questId", 0)));
        for (String name : new String[] {"item", "gift", "pc", "exchangedItem", "profileTracker", "season",
                "seasonReward", "premiumPass", "stageStatus", "lotteryPrice", "lotteryInfo", "mission"})
            tables.put(name, new JSONArray());
        return new JSONObject().put("forge", forge).put("tables", tables)
                .put("offlineWallet", new JSONObject().put("free", 0));
    }

    static long item(JSONObject save, long id) throws JSONException {
        JSONObject row = OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("item"), "itemId", id);
        return row == null ? 0 : row.getLong("amount");
    }

    static long cubes(JSONObject save) throws JSONException {
        return save.getJSONObject("offlineWallet").getLong("free");
    }

    static JSONObject reward(int type, long id, long amount) throws JSONException {
        return new JSONObject().put("type", type).put("id", id).put("amount", amount);
    }

    interface Action { void run() throws Exception; }

    /** Runs the action and asserts that it is refused with exactly this message. */
    static void refused(String message, Action action) throws Exception {
        try {
            action.run();
            fail("expected: " + message);
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
