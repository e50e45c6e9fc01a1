/*
 * Refreshes the Open Forge season pass at most once per operation id. For every scheduled pass
 * point it zeroes the point item amounts and resets the matching season reward counters. It then
 * bumps forge.openPassGeneration and records the operation through OfflineRewards.grant. tierKey
 * folds that generation into tier keys, so keys from one generation never collide with those of
 * the next.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Open Forge season-pass refresh; the pass generation is kept in the save's forge state. */
public final class OfflineOpenPasses {
    private OfflineOpenPasses() {}

    static boolean refresh(JSONObject save, JSONObject request, JSONObject season)
            throws IOException, NoSuchAlgorithmException, JSONException {
     if (!OfflineSlotPolicy.type(save).equals("open"))
      throw new IOException("Only Open Forge can refresh Season Passes");
        String operation = request.getString("operation");
        // The operation id becomes part of the receipt key, so it is limited to 1–80 letters,
        // digits, underscores or hyphens.
        if (!operation.matches("[A-Za-z0-9_-]{1,80}"))
            throw new IOException("Invalid pass refresh identity");
        String refreshKey = "season:refresh:" + operation;
        // A repeated operation id returns false before any table is touched, so a replayed request
        // changes nothing.
        if (OfflineRewards.has(save, refreshKey)) return false;
        OfflineSeasonPass.open(save, season, OfflinePassRuntime.policy(save, season));
        JSONObject forge = save.getJSONObject("forge");
        // optLong yields 0 when the field is absent, so a save that has never been refreshed
        // starts at generation 0.
        long generation = forge.optLong("openPassGeneration");
        if (generation < 0) throw new IOException("Invalid pass refresh generation");
        Set<Long> pointItemIds = new HashSet<>(), rewardIds = new HashSet<>();
        for (JSONObject point : OfflineSeasonPassSchedule.ordered(season)) {
            pointItemIds.add(point.getLong("pointItemId"));
            rewardIds.addAll(OfflineHolidayPasses.rewardIds(point));
        }
        JSONArray items = save.getJSONObject("tables").getJSONArray("item");
        JSONArray seasonRewards = save.getJSONObject("tables").getJSONArray("seasonReward");
        for (int i = 0; i < items.length(); i++) {
            JSONObject row = items.getJSONObject(i);
            if (pointItemIds.contains(row.getLong("itemId"))) row.put("amount", 0);
        }
        for (int i = 0; i < seasonRewards.length(); i++) {
            JSONObject row = seasonRewards.getJSONObject(i);
            if (rewardIds.contains(row.getLong("seasonRewardId")))
                row.put("acquiredCount", 0).put("lastAcquiredAt", 0);
        }
        // addExact throws instead of wrapping past Long.MAX_VALUE, which keeps the generation from
        // turning negative.
        forge.put("openPassGeneration", Math.addExact(generation, 1L));
        OfflineRewards.grant(save, refreshKey, "seasonPassRefresh", generation + 1, new JSONArray(), season);
        OfflineSeasonPass.prepare(save, season);
        return true;
    }

    static String tierKey(JSONObject save, String tier) throws IOException, JSONException {
     if (!OfflineSlotPolicy.type(save).equals("open")) return tier;
        long generation = save.getJSONObject("forge").optLong("openPassGeneration");
        if (generation < 0) throw new IOException("Invalid pass refresh generation");
        // Generation 0 returns the bare tier, so keys written before any refresh still match; for
        // example, generation 2 with tier "premium" gives "season:open:2:premium".
        return generation == 0 ? tier : "season:open:" + generation + ":" + tier;
    }
}
