/*
 * Keeps daily and weekly missions in the save's mission table in step with player actions. update
 * first hands the action to the event and permanent mission trackers. Then, for each recurring
 * definition in the content, it resets the matching mission row when its period rolls over and
 * adds the progress earned by the action. Last, it completes bundle missions once the other
 * missions of their kind are done. Periods, the login day and a high-water day are kept under
 * forge.recurringMissions, and claimKey adds the stored period so a recurring mission gets a fresh
 * claim key each period.
 */
package net.torbetec.toybox;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Recurring mission tracking for offline saves. */
public final class OfflineMissions {

    /**
     * For example, recurring id 7 with stored period 2900 gives "mission:7:2900", while a
     * non-recurring id 7 gives "mission:7". A recurring id with no stored state throws.
     */
    static String claimKey(JSONObject save, long id, JSONObject content) throws JSONException {
        JSONArray recurring = content.optJSONArray("recurringMissions");
        if (recurring != null) {
            for (int i = 0; i < recurring.length(); i++) {
                if (recurring.getJSONObject(i).getLong("id") == id) {
                    JSONObject mission = save.getJSONObject("forge").getJSONObject("recurringMissions")
                            .getJSONObject(Long.toString(id));
                    return "mission:" + id + ":" + mission.getLong("period");
                }
            }
        }
        return "mission:" + id;
    }

    // Days roll over at 06:00 UTC.
    static long day(long now) { return Math.floorDiv(now - 21_600L, 86_400L); }

    // Kind 5 resets weekly; other kinds reset daily.
    static long period(int interval, long now) {
        // Weeks start at day 4 (a Monday, because day 0 is Thursday 1 January 1970). Days 4 to 10
        // give period 0, day 11 gives 1, and day 3 gives -1.
        return interval == 5 ? Math.floorDiv(day(now) - 4L, 7L) : day(now);
    }

    /**
     * Callers clamp value to target, so a completed mission stores progress equal to target.
     */
    static void progress(JSONObject mission, long value, long target, long now) throws JSONException {
        mission.put("progress", value).put("progressUpdatedAt", now);
        if (value >= target) {
            mission.put("state", 3).put("completedAt", now)
                    .put("readState", 0).put("isNotifiable", true);
        }
    }

    /**
     * Puts the mission back into state 2, the only state in which update adds progress.
     */
    static void reset(JSONObject mission) throws JSONException {
        mission.put("progress", 0).put("state", 2).put("completedAt", 0)
                .put("progressUpdatedAt", 0).put("readState", 0)
                .put("isNotifiable", false);
    }

    static boolean update(JSONObject save, JSONObject content, String action, long
            amount, JSONObject finish, long now) throws JSONException {
        // OfflinePermanentMissions is the left operand of the OR, so both trackers always run.
        boolean initialized = OfflineEventMissions.update(save, content, action, finish, now);
        boolean changed = OfflinePermanentMissions.update(
                save, content, action, amount, finish, now) || initialized;
        JSONArray rows = content.optJSONArray("recurringMissions");
        if (rows == null) return changed;
        JSONObject forge = save.getJSONObject("forge");
        // For example, now 21599 gives day -1 and now 21600 gives day 0.
        long day = day(now);
        JSONObject recurring = forge.optJSONObject("recurringMissions");
        if (recurring == null) { recurring = new JSONObject(); forge.put("recurringMissions", recurring); }
        // A clock that went back before the latest day seen changes nothing, so resets cannot be
        // replayed.
        if (day < recurring.optLong("highWaterDay", Long.MIN_VALUE)) return changed;
        // Needs forge.integrity, which exists from schema 4 on.
        if (day <= forge.getJSONObject("integrity").optLong("resetSuppressedThroughBucket",
                Long.MIN_VALUE)) return changed;
        // If several rows share a missionId, the first one is the row that gets updated.
        Map<Long, JSONObject> replace = new HashMap<>();
        JSONArray tableRows = save.getJSONObject("tables").getJSONArray("mission");
        for (int i = 0; i < tableRows.length(); i++) {
            JSONObject row = tableRows.getJSONObject(i);
            long key = row.getLong("missionId");
            if (!replace.containsKey(key)) replace.put(key, row);
        }
        // Collects each recurring mission's row once, in definition order. It is used only to
        // detect changes.
        JSONArray prefix = new JSONArray();
        Set<Long> seen = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            long id = rows.getJSONObject(i).getLong("id");
            if (replace.containsKey(id) && seen.add(id)) prefix.put(replace.get(id));
        }
        // Both snapshots are taken before any write and compared with sameJson at the end.
        JSONObject beforeState = OfflineState.copyObject(recurring);
        Object beforePrefix = OfflineState.copyJson(prefix);
        recurring.put("highWaterDay", day);
        // Fires at most once per day, on the first "observe" of that day.
        boolean onLogin = action.equals("observe") && day > recurring.optLong(
                "loginDay", Long.MIN_VALUE);
        if (onLogin) recurring.put("loginDay", day);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject definition = rows.getJSONObject(i);
            long id = definition.getLong("id");
            String key = Long.toString(id);
            JSONObject mission = replace.get(id);
            if (mission == null) continue;
            long next = period(definition.getInt("kind"), now);
            JSONObject state = recurring.optJSONObject(key);
            if (state == null) {
                recurring.put(key, new JSONObject().put("period", next));
                long updated = mission.optLong("progressUpdatedAt");
                // On first sight, progress is kept only if it was last updated in the current
                // period; otherwise the row is reset.
                if (updated == 0 || period(definition.getInt("kind"), updated) != next) reset(mission);
            } else if (next > state.getLong("period")) {
                reset(mission); state.put("period", next);
            }
            // Rows in any state other than 2 (completed ones, for example) get no progress.
            if (mission.optInt("state") != 2) continue;
            int condition = definition.getInt("condition");
            // Work out how far this action advances the mission's condition.
            long increment = 0;
            if (action.equals("clear") || action.equals("skip")) {
                long questId = finish.getLong("questId");
                boolean questCondition = condition == 9002 || condition == 8002;
                if (questCondition) increment = amount;
                // The quest family is the id divided by a million; for example, 8014000123 gives
                // 8014.
                if ((condition == 9005 || condition == 8003)
                        && questId / 1_000_000L == 8014L) {
                    increment = amount;
                }
                if ((condition == 9009 || condition == 8007)
                        && questId / 1_000_000L == 8013L) {
                    increment = amount;
                }
            }
            if (action.equals("bp") && (condition == 9007 || condition == 8004)) {
                increment = amount;
            }
            if (action.equals("scout") && (condition == 9008 || condition == 8006)) increment = amount;
            if (onLogin && condition == 8005) increment = 1;
            if (action.equals("observe") && condition == 9006) {
                // This is the plain UTC hour, without the 06:00 day shift. With start "12" and end
                // "14", hours 12 and 13 qualify.
                int hour = (int) Math.floorMod(now / 3600, 24L);
                int start = Integer.parseInt(definition.getString("start"));
                int end = Integer.parseInt(definition.getString("end"));
                if (hour >= start && hour < end) increment = 1;
            }
            if (increment > 0) {
                long target = definition.getLong("target");
                // For example, target 5, progress 4 and increment 3 store 5 and complete the
                // mission.
                progress(mission, Math.min(target, mission.optLong("progress") + increment),
                        target, now);
            }
        }
        // Runs after the progress loop, so missions completed by this same action count toward
        // bundles.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject definition = rows.getJSONObject(i);
            int condition = definition.getInt("condition");
            if (condition != 8001 && condition != 9001) continue;
            JSONObject bundle = replace.get(definition.getLong("id"));
            if (bundle == null || bundle.optInt("state") != 2) continue;
            boolean all = true;
            int dependencies = 0;
            for (int j = 0; j < rows.length(); j++) {
                JSONObject other = rows.getJSONObject(j);
                int term = other.getInt("condition");
                if (other.getInt("kind") != definition.getInt("kind")
                        || term == 8001 || term == 9001 || term == 9006) continue;
                JSONObject state = replace.get(other.getLong("id"));
                // Missing rows and rows below state 2 are left out, neither blocking nor counting.
                if (state == null || state.optInt("state") < 2) continue;
                dependencies++; all &= state.optInt("state") >= 3;
            }
            // Requires at least one counted mission, so a bundle with nothing to wait for never
            // completes.
            if (all && dependencies > 0) progress(bundle, 1, 1, now);
        }
        // The return is true if a sub-tracker reported a change, or if the period state or any
        // recurring mission row differs from its snapshot.
        return changed || !OfflineState.sameJson(beforeState, recurring)
                || !OfflineState.sameJson(beforePrefix, prefix);
    }
}
