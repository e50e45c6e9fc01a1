/*
 * Advances permanent mission rows in the save using catalog definitions. `snapshot` collects, per
 * character family, the best progress of condition-1301 missions, and treats completed or rewarded
 * ones as reaching their target. `update` raises only rows in state 2: from that snapshot,
 * optionally bumped by a sidebar baseline plus a boss count after a clear or skip; from the best
 * PvP points (3101); and from linked quest clears (1002, 1003). It then hands the result to
 * `OfflineMissions.progress`. `usedBoosts` completes item missions once the inventory holds the
 * item. Every entry returns empty or false when the catalog has no
 * `permanentMissions.definitions`.
 */
package net.torbetec.toybox;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflinePermanentMissions {
    static JSONObject catalog(JSONObject catalog) {
        return catalog == null ? null : catalog.optJSONObject("permanentMissions");
    }

    static JSONObject definitions(JSONObject catalog) {
        JSONObject permanent = catalog(catalog);
        return permanent == null ? null : permanent.optJSONObject("definitions");
    }

    /**
     * Once the current state is 3 or higher, only `readState` is taken from the supplied object.
     * Otherwise every supplied field is copied, then progress, state and `progressUpdatedAt` are
     * restored to the larger of the old and new values, so they can never go down. Example:
     * current progress 5 and state 2 merged with supplied progress 3 and state 1 keep 5 and 2.
     */
    static void mergeAcknowledgement(JSONObject current, JSONObject supplied)
            throws JSONException {
        int state = current.optInt("state");
        long progress = current.optLong("progress");
        long updated = current.optLong("progressUpdatedAt");
        if (state >= 3) {
            if (supplied.has("readState")) current.put("readState", supplied.get("readState"));
            return;
        }
        Iterator<String> fields = supplied.keys();
        while (fields.hasNext()) {
            String field = fields.next();
            current.put(field, supplied.get(field));
        }
        current.put("progress", Math.max(progress, current.optLong("progress")))
                .put("state", Math.max(state, current.optInt("state")))
                .put("progressUpdatedAt", Math.max(updated,
                        current.optLong("progressUpdatedAt")));
    }

    /**
     * Indexes rows by the given key; when two rows share a key, the later one wins.
     */
    static Map<Long, JSONObject> rows(JSONArray array, String keyName)
            throws JSONException {
        Map<Long, JSONObject> result = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.getJSONObject(i);
            result.put(row.getLong(keyName), row);
        }
        return result;
    }

    static JSONObject snapshot(JSONObject save, JSONObject catalog) throws JSONException {
        JSONObject definitions = definitions(catalog);
        JSONObject result = new JSONObject();
        if (definitions == null) return result;
        Map<Long, JSONObject> missions = rows(save.getJSONObject("tables").getJSONArray("mission"),
                "missionId");
        Iterator<String> ids = definitions.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject definition = definitions.getJSONObject(id);
            // Only family-progress missions (condition 1301) feed the snapshot.
            if (definition.getInt("condition") != 1301) continue;
            JSONObject row = missions.get(Long.parseLong(id));
            long progress = row == null ? 0 : row.optLong("progress");
            // A finished row (state 3 or higher) or a recorded "mission:" reward counts as at
            // least the target, even when the stored progress is lower.
            if ((row != null && row.optInt("state") >= 3)
                    || OfflineRewards.has(save, "mission:" + id))
                progress = Math.max(progress, definition.getLong("target"));
            String family = Long.toString(definition.getLong("family"));
            // Definitions of the same family keep the highest value. Example: progress 4 and a
            // completed target of 10 give 10.
            result.put(family, Math.max(result.optLong(family), progress));
        }
        return result;
    }

    static boolean update(JSONObject save, JSONObject catalog, String kind, long boss,
            JSONObject sidebar, long now) throws JSONException {
        JSONObject definitions = definitions(catalog);
        if (definitions == null) return false;
        JSONObject tables = save.getJSONObject("tables");
        Map<Long, JSONObject> quests = rows(tables.getJSONArray("questProgress"), "questLevelId");
        JSONObject snapshot = snapshot(save, catalog);
        JSONObject baseline = sidebar == null ? null : sidebar.optJSONObject("forgeMissionBaseline");
        // The boss bump applies only to "clear" or "skip" with a positive boss count and a
        // baseline present in the sidebar.
        if (baseline != null && (kind.equals("clear") || kind.equals("skip")) && boss > 0) {
            Set<Long> families = new HashSet<>();
            JSONArray team = save.optJSONArray("offlineQuestParticipants");
            JSONObject characters = catalog(catalog).getJSONObject("characters");
            for (int i = 0; team != null && i < team.length(); i++) {
                // Each participant id maps to its family through the catalog. An unknown id gives
                // 0 and is skipped, and the set adds each family once even when several
                // participants share it.
                long family = characters.optLong(Long.toString(team.getLong(i)));
                if (family > 0) families.add(family);
            }
            for (long family : families) {
                String key = Long.toString(family);
                // Example: baseline 12 and boss 3 raise the family to 15 unless the snapshot is
                // already higher. `addExact` throws on overflow.
                snapshot.put(key, Math.max(snapshot.optLong(key),
                        Math.addExact(baseline.optLong(key), boss)));
            }
        }
        JSONArray pvpRows = tables.optJSONArray("pvp");
        // The points used are the highest of every PvP row's `maxReachingPoint` and the ranked
        // `historicalMaxPoint`.
        long points = 0;
        for (int i = 0; pvpRows != null && i < pvpRows.length(); i++)
            points = Math.max(points, pvpRows.getJSONObject(i).optLong("maxReachingPoint"));
        JSONObject ordinal = save.getJSONObject("forge").optJSONObject("ordinalRanked");
        if (ordinal != null)
            points = Math.max(points, ordinal.optLong("historicalMaxPoint"));
        JSONArray missions = tables.getJSONArray("mission");
        boolean changed = false;
        for (int i = 0; i < missions.length(); i++) {
            JSONObject mission = missions.getJSONObject(i);
            JSONObject definition = definitions.optJSONObject(Long.toString(mission.getLong("missionId")));
            if (definition == null || mission.optInt("state") != 2) continue;
            long target = definition.getLong("target");
            long progress = mission.optLong("progress");
            int condition = definition.getInt("condition");
            if (condition == 1301)
                progress = Math.max(progress, snapshot.optLong(Long.toString(definition.getLong("family"))));
            else if (condition == 3101) {
                // A points mission jumps straight to its target once the points reach the
                // definition's threshold.
                if (points >= definition.getLong("points")) progress = target;
            } else if (condition == 1002 || condition == 1003) {
                JSONArray linked = definition.getJSONArray("quests");
                long count = 0;
                for (int j = 0; j < linked.length(); j++) {
                    JSONObject link = linked.getJSONObject(j);
                    JSONObject quest = quests.get(link.getLong("id"));
                    if (quest == null || quest.optLong("clearCount") <= 0) continue;
                    if (condition == 1003) {
                        int rank = quest.optInt("bossClearRank");
                        // A 1003 mission counts a linked quest only if it was cleared with a boss
                        // rank between 1 and the definition's rank.
                        if (rank > 0 && rank <= definition.getInt("rank")) count++;
                    } else {
                        // A 1002 mission counts a quest only when every required index has a
                        // positive value in its `bonusMission` array, so an empty required list
                        // never matches.
                        JSONArray required = link.getJSONArray("required");
                        JSONArray bonus = quest.optJSONArray("bonusMission");
                        boolean matched = required.length() > 0;
                        for (int k = 0; k < required.length(); k++)
                            if (bonus == null || bonus.optInt(required.getInt(k)) <= 0)
                                matched = false;
                        if (matched) count++;
                    }
                }
                progress = Math.max(progress, count);
            }
            progress = Math.min(target, progress);
            // Progress is capped at the target. A row is written when progress rises or has
            // reached the target, so a state-2 row already at its target is passed to
            // `OfflineMissions.progress` again on each call.
            if (progress > mission.optLong("progress") || progress >= target) {
                OfflineMissions.progress(mission, progress, target, now);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Only definitions with an item, on rows still in state 2, are checked. When the inventory
     * holds that item, the mission is set straight to its target.
     */
    static boolean usedBoosts(JSONObject save, JSONObject catalog, JSONArray inventory,
            long now) throws JSONException {
        JSONObject definitions = definitions(catalog);
        if (definitions == null) return false;
        JSONArray missions = save.getJSONObject("tables").getJSONArray("mission");
        boolean changed = false;
        for (int i = 0; i < missions.length(); i++) {
            JSONObject mission = missions.getJSONObject(i);
            JSONObject definition = definitions.optJSONObject(Long.toString(mission.getLong("missionId")));
            if (definition == null || !definition.has("item")
                    || mission.optInt("state") != 2) continue;
            if (OfflineQuestBoosts.has(inventory, definition.getLong("item"))) {
                OfflineMissions.progress(mission, definition.getLong("target"),
                        definition.getLong("target"), now);
                changed = true;
            }
        }
        return changed;
    }
}
