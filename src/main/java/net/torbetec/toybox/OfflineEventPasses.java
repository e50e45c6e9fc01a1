/*
 * Claims one Season Pass reward of an event against the player's saved tables. claim checks the
 * reward definition, the claim limit and the point balance, and grants the reward's items through
 * OfflineRewards.grant. It then creates or updates the reward's seasonReward row with the new
 * claim count and time.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Claims event Season Pass rewards. */
public final class OfflineEventPasses {
    static void claim(
            JSONObject access,
            JSONObject event,
            long seasonRewardId
    ) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject rewards = event.optJSONObject("eventPassRewards");
        JSONObject reward = rewards == null ? null
                : rewards.optJSONObject(Long.toString(seasonRewardId));
        if (reward == null) throw new IOException("Unknown native Season Pass reward");

        JSONObject tables = access.getJSONObject("tables");
        JSONObject pointItem = OfflineEconomy.find(
                tables.getJSONArray("item"), "itemId", reward.getLong("pointItemId"));
        long points = pointItem == null ? 0 : pointItem.optLong("amount");
        long pointCost = reward.getLong("points");

        JSONArray seasonRewards = tables.getJSONArray("seasonReward");
        JSONObject state = OfflineEconomy.find(
                seasonRewards, "seasonRewardId", seasonRewardId);
        int claims = state == null ? 0 : state.optInt("acquiredCount");
        int limit = reward.getInt("acquisitionLimit");
        int repeatCost = reward.getInt("repeatPointStep");
        if (claims < 0) throw new IOException("Invalid event pass count");
        // Reaching the limit returns without change or error, so any claim after the last allowed
        // one does nothing.
        if (claims >= limit) return;
        if (claims > 0 && repeatCost <= 0) {
            throw new IOException("Invalid event pass repeat");
        }
        if (points == 0) {
            OfflineCalendarAccess.require(access, "eventIds", reward.getLong("eventId"));
        }
        // Each earlier claim raises the price by repeatPointStep: with a cost of 100, a step of 50
        // and two claims already made, 200 points are needed.
        long required = pointCost + (long) claims * repeatCost;
        if (points < required) throw new IOException("Event Pass points insufficient");

        // Refuse rewards that cannot all be applied here.
        if (OfflineRewards.grant(
                access,
                "event-pass:" + seasonRewardId + ":" + (claims + 1),
                "seasonPass",
                reward.getLong("seasonId"),
                reward.getJSONArray("grants"),
                event).getJSONArray("deferred").length() > 0) {
            // Thrown after grant returns with any grant deferred; the key passed includes claims +
            // 1, so each repeat of the same reward uses its own key.
            throw new IOException("Unmapped event pass reward");
        }
        if (state == null) {
            state = new JSONObject()
                    .put("userId", tables.getJSONArray("info").getJSONObject(0).get("userId"))
                    .put("seasonRewardId", seasonRewardId);
            seasonRewards.put(state);
        }
        // lastAcquiredAt is stored in epoch seconds.
        state.put("acquiredCount", claims + 1)
                .put("lastAcquiredAt", System.currentTimeMillis() / 1000);
    }
}
