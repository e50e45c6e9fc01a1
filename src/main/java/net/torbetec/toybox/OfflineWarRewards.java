/*
 * Pays out pending war rewards. OfflineWarRuns.pendingRewards lists them, and every reward group
 * is checked before any grant is made. Each payout is then granted through OfflineRewards.grant or
 * matched against its existing receipt, and acknowledged back to the runs. Returns whether
 * anything was pending. Ranking payouts are on unless the config turns them off.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineWarRewards {
  private OfflineWarRewards() {
  }

  public static boolean settle(JSONObject state, OfflineWarRuns runs, JSONObject config) throws IOException, NoSuchAlgorithmException, JSONException {
    boolean rankings = config.optBoolean("rankingPayoutsEnabled", true);
    JSONArray payouts = runs.pendingRewards(state, rankings);
    // Validating every group first means a bad group throws before any payout is granted.
    for (int i = 0; i < payouts.length(); i++) validate(config, payouts.getJSONObject(i).getLong("group"));
    for (int i = 0; i < payouts.length(); i++) {
      JSONObject payout = payouts.getJSONObject(i);
      String claim = payout.getString("claim");
      long group = payout.getLong("group");
      // A claim that already has a receipt is not paid again. Its receipt must carry the same
      // group and the source kind "wou" plus the payout kind, or the settle throws.
      if (OfflineRewards.has(state, claim)) {
        JSONObject receipt = OfflineRewards.receipt(state, claim);
        if (receipt.optLong("rewardGroupId") != group || !receipt.optString("sourceKind").equals("wou" + payout.getString("kind"))) throw new IOException("WoU economy receipt differs");
      } else {
        JSONObject receipt = OfflineRewards.grant(state, claim, "wou" + payout.getString("kind"), payout.getLong("eventId"),
          config.getJSONObject("groups").getJSONArray(Long.toString(group)), config);
        // A grant that deferred any item aborts the settle before this payout is acknowledged.
        if (receipt.getJSONArray("deferred").length() != 0) throw new IOException("WoU reward was deferred");
        // Stamps the receipt so the comparison in the already-granted branch can match it on a
        // later settle.
        receipt.put("rewardGroupId", group).put("rank", payout.getInt("rank")).put("wouRun", payout.getString("run"));
      }
      runs.acknowledgeReward(state, payout, rankings);
    }
    return payouts.length() > 0;
  }

  /**
   * Each entry needs an amount from 1 to Integer.MAX_VALUE and a type of 1, 2, 3 or 7. Every type
   * except 3 needs a positive id. Type 7 ids must also be keys of the config's imaginations
   * object. A missing or empty group throws.
   */
  static void validate(JSONObject config, long group) throws IOException, JSONException {
    JSONArray groupRewards = config.getJSONObject("groups").optJSONArray(Long.toString(group));
    if (groupRewards == null || groupRewards.length() == 0) throw new IOException("Missing WoU reward group");
    for (int j = 0; j < groupRewards.length(); j++) {
      JSONObject reward = groupRewards.getJSONObject(j);
      int type = reward.getInt("type");
      long id = reward.optLong("id"), amount = reward.getLong("amount");
      if (amount < 1 || amount > Integer.MAX_VALUE) throw new IOException("Invalid WoU reward amount");
      if (type != 1 && type != 2 && type != 3 && type != 7) throw new IOException("Unsupported WoU reward type");
      if (type != 3 && id <= 0) throw new IOException("Invalid WoU reward identity");
      if (type == 7 && (config.optJSONObject("imaginations") == null || !config.getJSONObject("imaginations").has(Long.toString(id))))
        throw new IOException("Missing WoU Imaginarium contract");
    }
  }
}
