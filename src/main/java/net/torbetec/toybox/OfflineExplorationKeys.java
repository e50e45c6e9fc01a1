/*
 * Delivers exploration keys once per save. due requires that the receipt is not yet recorded and
 * that the calendar lists EVENT. deliver counts keys already held or waiting as unclaimed gifts,
 * grants the shortfall up to eight, and records the receipt through OfflineRewards.grant even when
 * nothing is owed.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One-time delivery of exploration keys while the event is on the calendar.
public final class OfflineExplorationKeys {
    static final long EVENT = 601101000019L, ITEM = 247000010L;
    static final String RECEIPT = "exploration:snowy-road-keys:v1";

    private OfflineExplorationKeys() {}

    static boolean due(JSONObject state) throws JSONException {
        JSONObject access = state.getJSONObject("forge").optJSONObject("calendarAccess");
        return !OfflineRewards.has(state, RECEIPT) && access != null
                && OfflineCalendar.ids(access.optJSONArray("eventIds")).contains(EVENT);
    }

    static boolean deliver(JSONObject state, JSONObject exchange)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (!due(state)) return false;
        long keys = 0;
        JSONArray inventory = state.getJSONObject("tables").getJSONArray("item");
        for (int index = 0; index < inventory.length(); index++) {
            JSONObject item = inventory.getJSONObject(index);
            // addExact throws ArithmeticException on overflow instead of wrapping.
            if (item.optLong("itemId") == ITEM) keys = Math.addExact(keys, item.optLong("amount"));
        }
        JSONArray gifts = state.getJSONObject("tables").getJSONArray("gift");
        for (int index = 0; index < gifts.length(); index++) {
            JSONObject gift = gifts.getJSONObject(index);
            // Unclaimed item gifts of the key count as owned.
            if (gift.optInt("state") == 0 && gift.optInt("rewardType") == 1
                    && gift.optLong("itemId") == ITEM) {
                keys = Math.addExact(keys, gift.optLong("amount"));
            }
        }
        JSONArray rewards = new JSONArray();
        // Example: 5 held plus 2 gifted gives 7, so 1 key is granted; 8 or more leaves the reward
        // list empty.
        if (keys < 8) rewards.put(new JSONObject().put("type", 1).put("id", ITEM)
                .put("amount", 8 - keys));
        // Tops the keys up to eight and records the receipt once.
        OfflineRewards.grant(state, RECEIPT, "explorationKeys", EVENT, rewards, exchange);
        return true;
    }
}
