package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Season Pass points, tiers and bundles. A pass is a catalogue season
 * {seasonId, season, pointItemId, tiers[{rowId, track, tier, points, grants[]}], pointsPerClear,
 * maxPoints, bundleExtras[]}; its points are the amount of its point item, and each tier row is
 * mirrored by a seasonReward row whose acquiredCount tells the native screen it was claimed. Both
 * tracks are always unlocked.
 */
public final class OfflineSeasonPass {
    private OfflineSeasonPass() {}

    /**
     * /api/season-reward/receive: claims the listed seasonRewardIds. Event pass rewards go to
     * OfflineEventPasses; pass tiers go through claim. Returns whether anything was granted.
     */
    static boolean receive(JSONObject save, JSONObject request, JSONObject catalog)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONArray ids = request.optJSONArray("seasonRewardIds");
        if (ids == null) ids = new JSONArray().put(request.getLong("seasonRewardId"));
        JSONObject policy = OfflinePassRuntime.policy(save, catalog);
        JSONObject events = catalog.optJSONObject("eventPassRewards");
        boolean changed = false;
        for (int index = 0; index < ids.length(); index++) {
            long id = ids.getLong(index);
            if (events != null && events.has(Long.toString(id))) {
                int before = acquired(save, id);
                OfflineEventPasses.claim(save, catalog, id);
                changed = acquired(save, id) != before || changed;
                continue;
            }
            JSONObject definition = null, tier = null;
            for (JSONObject season : OfflineSeasonPassSchedule.ordered(catalog)) {
                JSONArray tiers = season.getJSONArray("tiers");
                for (int row = 0; row < tiers.length(); row++) {
                    if (tiers.getJSONObject(row).getLong("rowId") == id) {
                        definition = season;
                        tier = tiers.getJSONObject(row);
                    }
                }
            }
            if (tier == null) throw new IOException("Unknown Season Pass reward");
            long seasonId = definition.getLong("seasonId");
            if (!policy.getBoolean("rewardsEnabled")
                    || !OfflineCalendarAccess.contains(policy.getJSONArray("claimableSeasonIds"), seasonId))
                throw new IOException("Season Pass unavailable");
            changed = claim(save, catalog, policy, seasonId, tier.getString("track"), tier.getInt("tier")) || changed;
        }
        return changed;
    }

    /**
     * /api/season-reward/unlock: both tracks are always open, so this only makes sure the season's
     * premiumPass row exists. Returns whether it had to be added.
     */
    static boolean unlock(JSONObject save, JSONObject request, JSONObject catalog)
            throws IOException, JSONException {
        long seasonId = request.getLong("seasonId");
        if (!OfflineSeasonPassSchedule.known(catalog, seasonId)) throw new IOException("Unknown Season Pass");
        return premium(save, seasonId);
    }

    /** Grants every bundle that open would grant now; see pending. */
    static void open(JSONObject save, JSONObject catalog, JSONObject policy)
            throws IOException, NoSuchAlgorithmException, JSONException {
        for (JSONObject definition : OfflineSeasonPassSchedule.ordered(catalog)) {
            long seasonId = definition.getLong("seasonId");
            JSONObject instance = OfflineHolidayPasses.attached(save, seasonId);
            if (!pending(save, policy, definition)) continue;
            if (instance != null) {
                OfflineHolidayPasses.bundle(save, catalog, instance, definition);
                continue;
            }
            // bundleExtras is read before the bundle key is written, so a first bundle carries every
            // extra unless the themes were granted before.
            JSONObject granted = OfflineRewards.grant(save, "season:bundle:" + seasonId, "seasonPass", seasonId,
                    OfflineHolidayPasses.bundleExtras(save, definition), catalog);
            if (granted.getJSONArray("deferred").length() > 0) throw new IOException("Unmapped Season Pass bundle");
            if (!OfflineRewards.has(save, "season:themes:" + seasonId)) {
                OfflineRewards.grant(save, "season:themes:" + seasonId, "seasonPass", seasonId, new JSONArray(), catalog);
            }
        }
    }

    static boolean bundlePending(JSONObject save, JSONObject catalog, JSONObject policy)
            throws IOException, JSONException {
        for (JSONObject definition : OfflineSeasonPassSchedule.ordered(catalog)) {
            if (pending(save, policy, definition)) return true;
        }
        return false;
    }

    /**
     * An attached holiday instance that earns owes its per-instance bundle; any other claimable
     * pass owes its season bundle once.
     */
    static boolean pending(JSONObject save, JSONObject policy, JSONObject definition) throws JSONException {
        long seasonId = definition.getLong("seasonId");
        JSONObject instance = OfflineHolidayPasses.attached(save, seasonId);
        if (instance != null) return OfflineHolidayPasses.earning(policy, seasonId)
                && !OfflineRewards.has(save, "season:instance:" + instance.getLong("index") + ":bundle");
        return OfflineCalendarAccess.contains(policy.getJSONArray("claimableSeasonIds"), seasonId)
                && !OfflineRewards.has(save, "season:bundle:" + seasonId);
    }

    /**
     * Adds the season, seasonReward and premiumPass rows the native screen needs for every
     * catalogue pass. Runs on a branch copy, so it grants nothing and touches no other table.
     */
    static void prepare(JSONObject save, JSONObject catalog) throws IOException, JSONException {
        JSONObject tables = save.getJSONObject("tables");
        Object userId = tables.getJSONArray("info").getJSONObject(0).get("userId");
        JSONArray seasons = tables.getJSONArray("season"), rewards = tables.getJSONArray("seasonReward");
        for (JSONObject definition : OfflineSeasonPassSchedule.ordered(catalog)) {
            long seasonId = definition.getLong("seasonId");
            if (OfflineEconomy.find(seasons, "seasonId", seasonId) == null) {
                seasons.put(new JSONObject().put("userId", userId).put("seasonId", seasonId).put("readState", 0)
                        .put("premiumPassPopupReadState1", 0).put("premiumPassPopupReadState2", 0));
            }
            for (long rowId : OfflineHolidayPasses.rewardIds(definition)) {
                if (OfflineEconomy.find(rewards, "seasonRewardId", rowId) == null) {
                    rewards.put(new JSONObject().put("userId", userId).put("seasonRewardId", rowId)
                            .put("acquiredCount", 0).put("lastAcquiredAt", 0));
                }
            }
            premium(save, seasonId);
        }
    }

    static boolean premium(JSONObject save, long seasonId) throws JSONException {
        JSONObject tables = save.getJSONObject("tables");
        JSONArray rows = tables.getJSONArray("premiumPass");
        if (OfflineEconomy.find(rows, "premiumPassId", seasonId) != null) return false;
        rows.put(new JSONObject().put("userId", tables.getJSONArray("info").getJSONObject(0).get("userId"))
                .put("premiumPassId", seasonId));
        return true;
    }

    /**
     * {seasons:[{seasonId, season, points, maxPoints, claimable, earning,
     * tiers:[{track, tier, points, claimed, claimable}]}]}, with seasons in display order and
     * tiers in catalogue order.
     */
    static JSONObject view(JSONObject save, JSONObject catalog, JSONObject policy)
            throws IOException, JSONException {
        JSONArray seasons = new JSONArray();
        for (JSONObject definition : OfflineSeasonPassSchedule.ordered(catalog)) {
            long seasonId = definition.getLong("seasonId");
            long points = OfflineHolidayPasses.rawPoints(save, definition);
            boolean open = policy.getBoolean("rewardsEnabled")
                    && OfflineCalendarAccess.contains(policy.getJSONArray("claimableSeasonIds"), seasonId);
            JSONArray tiers = new JSONArray(), source = definition.getJSONArray("tiers");
            for (int index = 0; index < source.length(); index++) {
                JSONObject tier = source.getJSONObject(index);
                boolean claimed = OfflineRewards.has(save, OfflineHolidayPasses.tierKey(save, seasonId,
                        tier.getString("track"), tier.getInt("tier")));
                tiers.put(new JSONObject().put("track", tier.getString("track")).put("tier", tier.getInt("tier"))
                        .put("points", tier.getLong("points")).put("claimed", claimed)
                        .put("claimable", open && !claimed && points >= tier.getLong("points")));
            }
            seasons.put(new JSONObject().put("seasonId", seasonId).put("season", definition.getInt("season"))
                    .put("points", points).put("maxPoints", definition.getLong("maxPoints")).put("claimable", open)
                    .put("earning", OfflineHolidayPasses.earning(policy, seasonId)).put("tiers", tiers));
        }
        return new JSONObject().put("seasons", seasons);
    }

    /**
     * Claims one tier once per tier key (per holiday instance and Open Forge generation). Returns
     * false when that key was already claimed; throws when the points do not reach the tier.
     */
    static boolean claim(JSONObject save, JSONObject catalog, JSONObject policy, long seasonId,
            String track, int tier) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject definition = OfflineHolidayPasses.definition(catalog, seasonId);
        JSONObject row = null;
        JSONArray tiers = definition.getJSONArray("tiers");
        for (int index = 0; index < tiers.length(); index++) {
            JSONObject candidate = tiers.getJSONObject(index);
            if (candidate.getString("track").equals(track) && candidate.getInt("tier") == tier) row = candidate;
        }
        if (row == null) throw new IOException("Unknown Season Pass tier");
        String key = OfflineHolidayPasses.tierKey(save, seasonId, track, tier);
        if (OfflineRewards.has(save, key)) return false;
        if (OfflineHolidayPasses.rawPoints(save, definition) < row.getLong("points"))
            throw new IOException("Season Pass points insufficient");
        // rewards is worked out before the first-claim mark below, so only repeats are halved.
        JSONObject granted = OfflineRewards.grant(save, key, "seasonPass", seasonId,
                OfflineHolidayPasses.rewards(save, seasonId, track, tier, row.getJSONArray("grants")), catalog);
        if (granted.getJSONArray("deferred").length() > 0) throw new IOException("Unmapped Season Pass reward");
        OfflineHolidayPasses.claimed(save, seasonId, track, tier);
        JSONObject tables = save.getJSONObject("tables");
        JSONObject reward = OfflineEconomy.find(tables.getJSONArray("seasonReward"), "seasonRewardId", row.getLong("rowId"));
        if (reward == null) {
            reward = new JSONObject().put("userId", tables.getJSONArray("info").getJSONObject(0).get("userId"))
                    .put("seasonRewardId", row.getLong("rowId"));
            tables.getJSONArray("seasonReward").put(reward);
        }
        reward.put("acquiredCount", reward.optInt("acquiredCount") + 1)
                .put("lastAcquiredAt", System.currentTimeMillis() / 1000);
        return true;
    }

    /**
     * Adds one clear's points to every earning pass, up to its maxPoints. Attached holiday
     * instances use their own rate; other passes use the pace rate ("default" on All-Data saves),
     * raised by the event's season ratio (10000 = 1x).
     */
    static void clear(JSONObject save, JSONObject catalog, JSONObject policy, JSONObject questLevel, String prefix)
            throws IOException, JSONException {
        long ratio = OfflineEventCharacterDrops.seasonRatio(save, questLevel, catalog);
        for (JSONObject definition : OfflineSeasonPassSchedule.ordered(catalog)) {
            long seasonId = definition.getLong("seasonId");
            if (!OfflineHolidayPasses.earning(policy, seasonId)) continue;
            JSONObject instance = OfflineHolidayPasses.attached(save, seasonId);
            long rate = instance != null ? instance.getLong("pointsPerClear")
                    : definition.getJSONObject("pointsPerClear").getLong(OfflineSlotPolicy.archive(save) ? "default"
                    : save.getJSONObject("forge").getJSONObject("settings").getString("pace"));
            long gain = Math.multiplyExact(rate, ratio) / 10000;
            long points = OfflineHolidayPasses.rawPoints(save, definition);
            long target = Math.max(points, Math.min(definition.getLong("maxPoints"), Math.addExact(points, gain)));
            if (target != points) OfflineHolidayPasses.setPoints(save, definition, target);
        }
    }

    /**
     * Keeps only the season rows of passes a run save may claim now (the calendar's claimable
     * passes and attached holiday instances), so the native screen shows the open passes. All-Data
     * saves, and run saves before their first calendar preparation, keep every row. Rewrites
     * tables.season in place and returns tables.
     */
    static JSONObject project(JSONObject save, JSONObject tables) throws JSONException {
        JSONArray rows = tables.optJSONArray("season");
        JSONObject access = OfflineCalendarAccess.policy(save);
        JSONObject stored = access == null ? null : access.optJSONObject("seasonPass");
        if (rows == null || OfflineSlotPolicy.archive(save) || stored == null) return tables;
        Set<Long> open = new HashSet<>(OfflineCalendar.ids(stored.getJSONArray("claimableSeasonIds")));
        JSONArray instances = save.getJSONObject("forge").optJSONArray("seasonInstances");
        long day = OfflineHolidayPasses.today(save);
        for (int index = 0; instances != null && index < instances.length(); index++) {
            JSONObject instance = instances.getJSONObject(index);
            // Attached instances stay claimable for seven days after they stop earning, as in
            // OfflineHolidayPasses.decorate.
            if (instance.optString("kind").equals("holiday") && instance.optBoolean("attached")
                    && day >= instance.getLong("startDay") && day < instance.getLong("endDay") + 7)
                open.add(instance.getLong("seasonId"));
        }
        JSONArray kept = new JSONArray();
        for (int index = 0; index < rows.length(); index++) {
            if (open.contains(rows.getJSONObject(index).getLong("seasonId"))) kept.put(rows.get(index));
        }
        return tables.put("season", kept);
    }

    static int acquired(JSONObject save, long seasonRewardId) throws JSONException {
        JSONObject row = OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("seasonReward"),
                "seasonRewardId", seasonRewardId);
        return row == null ? 0 : row.optInt("acquiredCount");
    }
}
