/*
 * Manages holiday Season Pass instances inside an offline game state held as JSON. prepare
 * attaches a holiday instance when a pass's date window opens: it saves the regular pass points
 * and reward rows, then zeroes them. When the instance expires or its season becomes the earning
 * one, prepare snapshots the holiday progress and restores the saved regular values. decorate,
 * highlighted and presentationOrder read the same windows and attached instances to report which
 * holiday seasons are shown, earning or claimable. Reward helpers scope tier and bundle keys to
 * the attached instance, halve repeat type 3 rewards and record first claims.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and cannot be instantiated.
 */
public final class OfflineHolidayPasses {
    private OfflineHolidayPasses() { }

    /**
     * Scans forge.seasonInstances in order and returns the first attached holiday row for the
     * season, or null when the array is missing or no row matches; detached rows are ignored, so a
     * season has a live instance only between prepare attaching it and detach clearing the flag.
     */
    static JSONObject attached(final JSONObject state, final long seasonId) throws JSONException {
        final JSONArray rows = state.getJSONObject("forge").optJSONArray("seasonInstances");
        if (rows == null) return null;
        for (int index = 0; index < rows.length(); index++) {
            final JSONObject row = rows.getJSONObject(index);
            if (row.optString("kind").equals("holiday") && row.getLong("seasonId") == seasonId && row.optBoolean("attached")) return row;
        }
        return null;
    }

    /**
     * Grants the one-off bundle for a holiday instance, keyed by the instance index, so each new
     * yearly instance can grant again. The themes grant uses a season-wide key, so it happens at
     * most once per season across all instances.
     */
    static void bundle(final JSONObject state, final JSONObject prepared, final JSONObject instance,
        final JSONObject definition) throws IOException, NoSuchAlgorithmException, JSONException {
        final String key = "season:instance:" + instance.getLong("index") + ":bundle";
        if (OfflineRewards.has(state, key)) return;
        // Extras are computed before the grant, so they reflect the bundle and themes state from
        // before this call.
        final JSONArray extras = bundleExtras(state, definition);
        final JSONObject granted = OfflineRewards.grant(state, key, "seasonPass", definition.getLong("seasonId"), extras, prepared);
        // Any deferred entry aborts with IOException, but only after the bundle grant has already
        // been recorded under the key.
        if (granted.getJSONArray("deferred").length() > 0) throw new IOException("Unmapped holiday bundle");
        if (!OfflineRewards.has(state, "season:themes:" + definition.getLong("seasonId"))) {
            OfflineRewards.grant(state, "season:themes:" + definition.getLong("seasonId"), "seasonPass",
                definition.getLong("seasonId"), new JSONArray(), prepared);
        }
    }

    /**
     * Because && binds tighter than ||, a row is kept when it is the type 1 point item or when the
     * all flag is set.
     */
    static JSONArray bundleExtras(final JSONObject state, final JSONObject definition)
        throws JSONException {
        final JSONArray filtered = new JSONArray();
        final JSONArray source = definition.getJSONArray("bundleExtras");
        // Every extra is granted only while neither the bundle nor the themes were granted before;
        // otherwise only the pass's point item is kept.
        final boolean all = !OfflineRewards.has(state, "season:bundle:" + definition.getLong("seasonId"))
            && !OfflineRewards.has(state, "season:themes:" + definition.getLong("seasonId"));
        for (int index = 0; index < source.length(); index++) {
            final JSONObject row = source.getJSONObject(index);
            if (row.getInt("type") == 1 && row.getLong("id") == definition.getLong("pointItemId") || all) filtered.put(row);
        }
        return filtered;
    }

    /**
     * Marks seasonId:lane:tier as claimed once, creating the forge.seasonFirstClaimed map on first
     * use; rewards later reads this same key to detect repeat claims.
     */
    static void claimed(final JSONObject state, final long seasonId, final String lane, final int tier) throws JSONException {
        final JSONObject forge = state.getJSONObject("forge");
        JSONObject claimed = forge.optJSONObject("seasonFirstClaimed");
        if (claimed == null) {
            claimed = new JSONObject();
            forge.put("seasonFirstClaimed", claimed);
        }
        claimed.put(seasonId + ":" + lane + ":" + tier, true);
    }

    /**
     * Fills two new lists and mutates the schedule's claimableSeasonIds array in place. When the
     * slot type is not run or the day is unknown, the two lists stay empty but are still written.
     */
    static JSONObject decorate(final JSONObject state, final JSONObject snapshot, final JSONObject schedule)
        throws JSONException {
        final JSONArray earning = new JSONArray();
        final JSONArray presented = new JSONArray();
        final JSONArray claimable = schedule.getJSONArray("claimableSeasonIds");
        final long day = today(state);
        if (OfflineSlotPolicy.type(state).equals("run") && day != Long.MIN_VALUE) {
            final JSONArray passes = definitions(snapshot);
            for (int index = 0; index < passes.length(); index++) {
                final JSONObject row = passes.getJSONObject(index);
                final long seasonId = row.getLong("seasonId");
                final long[] window = window(row, day);
                // A pass is presented whenever today lies in its half-open window, even if no
                // instance is attached.
                if (day >= window[0] && day < window[1]) presented.put(seasonId);
                final JSONObject instance = attached(state, seasonId);
                // Attached instances stay claimable for seven days after they stop earning.
                if (instance == null || day < instance.getLong("startDay") || day >= instance.getLong("endDay") + 7) continue;
                // The contains check stops a season that is already claimable from being appended
                // a second time.
                if (!OfflineCalendarAccess.contains(claimable, seasonId)) claimable.put(seasonId);
                // Between endDay and endDay plus seven, the season is claimable but no longer
                // earning.
                if (day < instance.getLong("endDay")) earning.put(seasonId);
            }
        }
        return schedule.put("holidayEarningSeasonIds", earning).put("holidaySeasonIds", presented);
    }

    /**
     * Despite the parameter name, prepare passes the snapshot here, so the lookup reads
     * seasonPass.seasons of whatever object is given; an unknown id throws IOException instead of
     * returning null.
     */
    static JSONObject definition(final JSONObject state, final long seasonId) throws IOException, JSONException {
        final JSONArray seasons = state.getJSONObject("seasonPass").getJSONArray("seasons");
        for (int index = 0; index < seasons.length(); index++) {
            if (seasons.getJSONObject(index).getLong("seasonId") == seasonId) return seasons.getJSONObject(index);
        }
        throw new IOException("Unknown holiday Season Pass");
    }

    /**
     * A missing holidayPasses array is treated as no holiday passes, so callers can loop without a
     * null check.
     */
    static JSONArray definitions(final JSONObject snapshot) throws JSONException {
        final JSONArray value = snapshot.getJSONObject("seasonPass").optJSONArray("holidayPasses");
        return value == null ? new JSONArray() : value;
    }

    /**
     * Points are restored before the flag is cleared. setPoints measures the current balance, so
     * it moves the point item back by the difference; for example, a holiday balance of 40 and
     * saved regular points of 15 give a change of -25.
     */
    static void detach(final JSONObject state, final JSONObject instance, final JSONObject definition)
        throws IOException, JSONException {
        setPoints(state, definition, instance.getLong("regularPoints"));
        replaceRows(state, definition, instance.getJSONArray("regularRewardRows"));
        instance.put("attached", false);
    }

    /**
     * Checks the schedule's single earning id first, then the open list, then the holiday list; a
     * missing list simply fails its check.
     */
    static boolean earning(final JSONObject state, final long seasonId) throws JSONException {
        if (seasonId == state.optLong("earningSeasonId")) return true;
        final JSONArray holiday = state.optJSONArray("holidayEarningSeasonIds");
        final JSONArray open = state.optJSONArray("openEarningSeasonIds");
        if (open != null && OfflineCalendarAccess.contains(open, seasonId)) return true;
        return holiday != null && OfflineCalendarAccess.contains(holiday, seasonId);
    }

    /**
     * Uses the unbound slot check, whereas decorate and prepare require the run type, so the two
     * can disagree for other slot types.
     */
    static boolean highlighted(final JSONObject state, final JSONObject snapshot, final long seasonId)
        throws JSONException {
        if (OfflineSlotPolicy.unbound(state) || today(state) == Long.MIN_VALUE) return false;
        final JSONArray passes = definitions(snapshot);
        final long day = today(state);
        for (int index = 0; index < passes.length(); index++) {
            final JSONObject row = passes.getJSONObject(index);
            final long[] window = window(row, day);
            if (row.getLong("seasonId") == seasonId && day >= window[0] && day < window[1]) return true;
        }
        return false;
    }

    static void prepare(final JSONObject state, final JSONObject snapshot, final JSONObject schedule)
        throws IOException, JSONException {
        // Only run slots with a known day take part; nothing is created or detached otherwise.
        if (!OfflineSlotPolicy.type(state).equals("run") || today(state) == Long.MIN_VALUE) return;
        final JSONArray passes = definitions(snapshot);
        if (passes.length() == 0) return;
        final JSONObject forge = state.getJSONObject("forge");
        JSONArray instances = forge.optJSONArray("seasonInstances");
        if (instances == null) {
            instances = new JSONArray();
            forge.put("seasonInstances", instances);
        }
        final long day = today(state);
        final long earning = schedule.optLong("earningSeasonId");
        // The next index is one past the highest index of any instance, holiday or not, so new
        // instance keys never reuse an old index.
        long nextIndex = 0;
        for (int index = 0; index < instances.length(); index++) {
            nextIndex = Math.max(nextIndex, instances.getJSONObject(index).getLong("index") + 1);
        }
        // Restore the regular pass progress once a holiday instance has expired or its season became the earning one.
        for (int index = 0; index < instances.length(); index++) {
            final JSONObject instance = instances.getJSONObject(index);
            if (!instance.optString("kind").equals("holiday") || !instance.optBoolean("attached")) continue;
            final JSONObject definition = definition(snapshot, instance.getLong("seasonId"));
            if (day >= instance.getLong("endDay") + 7 || earning == instance.getLong("seasonId")) {
                // Holiday progress is saved into the instance before detach overwrites the point
                // item and reward rows with the regular values.
                snapshot(state, instance, definition);
                detach(state, instance, definition);
            }
        }
        for (int index = 0; index < passes.length(); index++) {
            final JSONObject snapshot_def = passes.getJSONObject(index);
            final long seasonId = snapshot_def.getLong("seasonId");
            final long[] window = window(snapshot_def, day);
            // Passes outside their window, and the season that is currently earning, get no
            // holiday instance.
            if (day < window[0] || day >= window[1] || seasonId == earning) continue;
            JSONObject current = null;
            // Any holiday instance for the same season and year blocks creation, including a
            // detached one, so each window produces at most one instance per year.
            for (int cursor = 0; cursor < instances.length(); cursor++) {
                final JSONObject instance = instances.getJSONObject(cursor);
                if (instance.optString("kind").equals("holiday") && instance.getLong("seasonId") == seasonId
                    && instance.getInt("year") == window[2]) current = instance;
            }
            if (current != null) continue;
            final JSONObject definition = definition(snapshot, seasonId);
            // This is always at least 1 because day is below window[1]. For example, maxPoints
            // 1000 and 10 days left give (2000 + 210 - 1) / 210 = 10 points per clear.
            final long length = window[1] - day;
            // Ceiling of twice the maximum points spread over 21 clears per remaining day.
            final long pointsPerClear = (Math.multiplyExact(definition.getLong("maxPoints"), 2) + 21 * length - 1)
                / (21 * length);
            // regularPoints and regularRewardRows are captured here, before the point item and
            // reward rows are reset below, so detach can later restore them.
            instances.put(new JSONObject().put("index", nextIndex++).put("season", definition.getInt("season"))
                .put("seasonId", seasonId).put("kind", "holiday").put("holidayKey", snapshot_def.getString("holidayKey"))
                .put("year", window[2]).put("startDay", day).put("windowStartDay", window[0]).put("endDay", window[1])
                .put("lengthDays", length).put("pointsPerClear", pointsPerClear).put("points", 0).put("attached", true)
                .put("regularPoints", rawPoints(state, definition)).put("regularRewardRows", rewardRows(state, definition)));
            setPoints(state, definition, 0);
            // An empty source makes replaceRows write a zeroed row for every tier id.
            replaceRows(state, definition, new JSONArray());
        }
    }

    /**
     * Stable split: highlighted passes come first, then the rest, each group in the schedule's own
     * order.
     */
    static List<JSONObject> presentationOrder(final JSONObject state, final JSONObject snapshot)
        throws IOException, JSONException {
        final List<JSONObject> ordered = OfflineSeasonPassSchedule.ordered(snapshot);
        final List<JSONObject> result = new ArrayList<JSONObject>();
        for (final JSONObject row : ordered) if (highlighted(state, snapshot, row.getLong("seasonId"))) result.add(row);
        for (final JSONObject row : ordered) if (!highlighted(state, snapshot, row.getLong("seasonId"))) result.add(row);
        return result;
    }

    /**
     * Reads the amount of the pass's point item from tables.item; a missing item counts as 0.
     */
    static long rawPoints(final JSONObject state, final JSONObject definition) throws JSONException {
        final JSONObject item = OfflineEconomy.find(state.getJSONObject("tables").getJSONArray("item"), "itemId",
            definition.getLong("pointItemId"));
        return item == null ? 0 : item.optLong("amount");
    }

    /**
     * Drops every seasonReward row that belongs to the pass's tiers and then appends one row per
     * tier id. A row found in the source is copied through a string round trip, so later edits do
     * not touch the source array. A missing row is replaced by a zero row carrying the first info
     * row's userId. The appended rows follow HashSet order.
     */
    static void replaceRows(final JSONObject state, final JSONObject definition, final JSONArray rows)
        throws JSONException {
        final Set<Long> ids = rewardIds(definition);
        final JSONArray filtered = new JSONArray();
        final JSONArray original = state.getJSONObject("tables").getJSONArray("seasonReward");
        for (int index = 0; index < original.length(); index++) {
            if (!ids.contains(original.getJSONObject(index).getLong("seasonRewardId"))) filtered.put(original.getJSONObject(index));
        }
        for (final long id : ids) {
            final JSONObject row = OfflineEconomy.find(rows, "seasonRewardId", id);
            filtered.put(row == null ? new JSONObject().put("userId", state.getJSONObject("tables").getJSONArray("info")
                    .getJSONObject(0).get("userId"))
                .put("seasonRewardId", id).put("acquiredCount", 0).put("lastAcquiredAt", 0) : new JSONObject(row.toString()));
        }
        state.getJSONObject("tables").put("seasonReward", filtered);
    }

    /**
     * Repeated rowIds collapse into a single entry.
     */
    static Set<Long> rewardIds(final JSONObject definition) throws JSONException {
        final Set<Long> ids = new HashSet<Long>();
        final JSONArray tiers = definition.getJSONArray("tiers");
        for (int index = 0; index < tiers.length(); index++) ids.add(tiers.getJSONObject(index).getLong("rowId"));
        return ids;
    }

    /**
     * Returns string round-trip copies, so the instance keeps values that later changes to the
     * live table do not alter.
     */
    static JSONArray rewardRows(final JSONObject state, final JSONObject definition) throws JSONException {
        final Set<Long> ids = rewardIds(definition);
        final JSONArray result = new JSONArray();
        final JSONArray rows = state.getJSONObject("tables").getJSONArray("seasonReward");
        for (int index = 0; index < rows.length(); index++) {
            if (ids.contains(rows.getJSONObject(index).getLong("seasonRewardId"))) result.put(new JSONObject(rows.getJSONObject(index).toString()));
        }
        return result;
    }

    /**
     * Works on a copy of decoded, so the caller's array is never altered. Open slots never count
     * as duplicates; other slots do when the first-claim flag or the season:tier grant for the key
     * exists.
     */
    static JSONArray rewards(final JSONObject state, final long seasonId, final String lane,
        final int tier, final JSONArray decoded) throws JSONException {
        final JSONArray rewards = new JSONArray(decoded.toString());
        final JSONObject first = state.getJSONObject("forge").optJSONObject("seasonFirstClaimed");
        final String key = seasonId + ":" + lane + ":" + tier;
        final boolean duplicate = OfflineSlotPolicy.type(state).equals("open") ? false
            : ((first != null && first.optBoolean(key)) || OfflineRewards.has(state, "season:tier:" + key));
        if (!duplicate) return rewards;
        // Repeated claims only give half of the type 3 rewards.
        for (int index = 0; index < rewards.length(); index++) {
            final JSONObject reward = rewards.getJSONObject(index);
            // Integer division rounds down, so an amount of 5 becomes 2 and an amount of 1 becomes
            // 0.
            if (reward.getInt("type") == 3) reward.put("amount", reward.getLong("amount") / 2);
        }
        return rewards;
    }

    /**
     * Sets the balance to an absolute value by granting the difference from the current amount;
     * subtractExact throws ArithmeticException on overflow.
     */
    static void setPoints(final JSONObject state, final JSONObject definition, final long points) throws IOException, JSONException {
        OfflineEconomy.item(state, definition.getLong("pointItemId"), Math.subtractExact(points, rawPoints(state, definition)));
    }

    static void snapshot(final JSONObject state, final JSONObject instance, final JSONObject definition)
        throws JSONException {
        instance.put("points", rawPoints(state, definition)).put("rewardRows", rewardRows(state, definition));
    }

    /**
     * An attached instance gets a key that includes its index, so claims from one holiday year do
     * not block the next; otherwise the plain season key goes through the open-pass rule.
     */
    static String tierKey(final JSONObject state, final long seasonId, final String lane, final int tier)
        throws IOException, JSONException {
        final JSONObject instance = attached(state, seasonId);
        return instance == null ? OfflineOpenPasses.tierKey(state, "season:tier:" + seasonId + ":" + lane + ":" + tier)
            : "season:instance:" + instance.getLong("index") + ":tier:" + seasonId + ":" + lane + ":" + tier;
    }

    /**
     * Long.MIN_VALUE marks an unknown day, and every caller checks for it before comparing dates.
     */
    static long today(final JSONObject state) throws JSONException {
        return state.getJSONObject("forge").optLong("holidayDay", Long.MIN_VALUE);
    }

    /**
     * Formats month and day as zero-padded MM-DD with Locale.ROOT, so the digits do not depend on
     * the default locale. Callers use elements 0 and 1 as a half-open day range and element 2 as
     * the instance year.
     */
    static long[] window(final JSONObject definition, final long day) throws JSONException {
        final JSONObject start = definition.getJSONObject("start");
        final JSONObject end = definition.getJSONObject("end");
        return OfflineHolidays.window(new JSONObject()
            .put("start", String.format(Locale.ROOT, "%02d-%02d", start.getInt("month"), start.getInt("day")))
            .put("end", String.format(Locale.ROOT, "%02d-%02d", end.getInt("month"), end.getInt("day"))), day);
    }
}
