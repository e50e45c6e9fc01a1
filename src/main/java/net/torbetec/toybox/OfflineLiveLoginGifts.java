/*
 * Turns a list of live-event rewards into rows of the save's tables.gift array, and records a
 * delivery entry, a claim and an audit entry for each row. Each row gets the next id from
 * forge.nextRewardGiftId and a claim key built from the source id, reward index and segment
 * number. An existing key skips its segment, so repeating the same grant adds nothing twice.
 */
package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineLiveLoginGifts {

    private OfflineLiveLoginGifts() {
    }

    /**
     * Each reward needs an amount from 1 to Integer.MAX_VALUE and a type of 1, 2, 3, 4, 5, 7 or 8.
     * Type 3 ignores the given id and uses a fixed one.
     */
    public static void grant(JSONObject save, String sourceId, JSONArray rewards, JSONObject catalog) throws IOException, JSONException {
        JSONObject forge = save.getJSONObject("forge"); JSONObject tables = save.getJSONObject("tables");
        JSONArray gifts = tables.getJSONArray("gift");
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject source = rewards.getJSONObject(i); long remaining = source.getLong("amount"); int type = source.getInt("type");
            if (remaining < 1 || remaining > Integer.MAX_VALUE) throw new IOException("Invalid live login reward amount");
            if (!(type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 7 || type == 8)) throw new IOException("Unsupported live login gift");
            int segment = 0;
            while (remaining > 0) {
                // Only type 2 is split, into pieces of at most 1000. An amount of 2500 gives 1000,
                // 1000 and 500 under segments 0, 1 and 2, and other types use a single segment.
                long amount = type == 2 ? Math.min(1000, remaining) : remaining; String key = sourceId + ":" + i + ":" + segment++; remaining -= amount;
                // The segment counter has already advanced, so skipping a granted segment keeps
                // the keys of later segments unchanged.
                if (OfflineRewards.has(save, key)) continue;
                long id = forge.getLong("nextRewardGiftId");
                // The next id must lie between the fixed lower bound and the catalog's
                // rewardGiftIdEnd and must not already be used in tables.gift.
                if (id < 9000000000100L || id > catalog.getLong("rewardGiftIdEnd") || OfflineEconomy.find(gifts, "id", id) != null) throw new IOException("Live login gift ID unavailable");
                // createdAt and the claim time come from the system clock, not from a time passed
                // in.
                long seconds = System.currentTimeMillis() / 1000; gifts.put(new JSONObject().put("userId", tables.getJSONArray("info").getJSONObject(0).get("userId")).put("id", id).put("senderType", 0).put("senderId", 0).put("rewardType", type).put("itemId", type == 3 ? 205000006L : source.getLong("id")).put("level", source.optInt("level")).put("amount", amount).put("reasonId", catalog.getLong("loginGiftReason")).put("state", 0).put("startAt", 0).put("expireAt", 0).put("createdAt", seconds));
                // The counter moves on only after the row and its delivery entry are written.
                forge.getJSONObject("rewardDeliveries").put(Long.toString(id), new JSONObject().put("claimKey", key).put("amount", amount).put("sourceKind", "liveEvent")); forge.put("nextRewardGiftId", id + 1);
                JSONObject reward = new JSONObject(source.toString()).put("amount", amount);
                // Only type 3 records its amount as base and applied, and every other type records
                // zero.
                JSONObject claim = new JSONObject().put("at", seconds).put("sourceKind", "liveEvent").put("sourceId", sourceId).put("base", type == 3 ? amount : 0).put("applied", type==3?amount:0).put("walletApplied", 0).put("giftIds", new JSONArray().put(id)).put("rewards", new JSONArray().put(reward)).put("deferred", new JSONArray()).put("pointsBase", 0).put("pointsApplied", 0);
                forge.getJSONObject("claims").put(key, claim); OfflineRewards.audit(save, key, "grant", claim);
            }
        }
    }
}
