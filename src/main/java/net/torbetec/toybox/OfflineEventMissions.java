/*
 * Advances event mission progress from the saved quest tables. update reads mission definitions
 * from the active pass's eventMissions and, with a contract, narrows them to the missions listed
 * for that quest. It recomputes each open mission from clear counts, ranks, turns, the party
 * make-up or deathless combat, never lowers progress, and hands the new value to
 * OfflineMissions.progress. It returns whether any mission was written, and owns tells whether an
 * event defines a given mission.
 */
package net.torbetec.toybox;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Updates event mission progress from local quest state. */
public final class OfflineEventMissions {
    /**
     * True only when every rewarded encounter of every stage records deathCount 0 and their number
     * equals battleCount of the first questStatus row: three clean encounters with battleCount 3
     * pass, but with battleCount 4 they fail. A rewarded encounter without deathCount fails, and
     * so does a quest with no rewarded encounters.
     */
    static boolean noDeaths(JSONObject tableRoot) throws JSONException {
        JSONArray stages = tableRoot.getJSONArray("stageStatus");
        int combat = 0;
        for (int s = 0; s < stages.length(); s++) {
            for (String kind : new String[] {
                    "encountStatus", "bossEncountStatus", "areaEnemyEncountStatus" }) {
                JSONArray rows = stages.getJSONObject(s).optJSONArray(kind);
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (row.optBoolean("isRewarded")) {
                        if (!row.has("deathCount") || row.getInt("deathCount") != 0) return false;
                        combat++;
                    }
                }
            }
        }
        return combat > 0 && combat == tableRoot.getJSONArray("questStatus")
            .getJSONObject(0).optInt("battleCount");
    }

    static boolean owns(JSONObject event, long missionId) throws JSONException {
        JSONObject missions = event == null ? null
            : event.optJSONObject("eventMissions");
        return missions != null && missions.getJSONObject("definitions")
            .has(Long.toString(missionId));
    }

    static boolean update(
            JSONObject tables,
            JSONObject activePass,
            String phase,
            JSONObject contract,
            long nowSeconds
    ) throws JSONException {
        JSONObject event = activePass.optJSONObject("eventMissions");
        if (event == null || !(phase.equals("observe")
                || phase.equals("clear") || phase.equals("skip"))) return false;
        JSONObject tableRoot = tables.getJSONObject("tables");
        JSONObject definitions = event.getJSONObject("definitions");
        Map<Long, JSONObject> questProgress = new HashMap<>();
        JSONArray progress = tableRoot.getJSONArray("questProgress");
        for (int i = 0; i < progress.length(); i++)
            questProgress.put(progress.getJSONObject(i).getLong("questLevelId"), progress.getJSONObject(i));
        // With a contract, only mission ids listed under byQuest for its questLevelId are
        // considered; if none are listed, the call stops early and reports no change.
        Set<Long> restriction = null;
        if (contract != null) {
            restriction = new HashSet<>();
            JSONArray ids = event.getJSONObject("byQuest")
                .optJSONArray(Long.toString(contract.getLong("questLevelId")));
            for (int i = 0; ids != null && i < ids.length(); i++) restriction.add(ids.getLong(i));
            if (restriction.isEmpty()) return false;
        }
        JSONArray missions = tableRoot.getJSONArray("mission");
        boolean changed = false;
        for (int index = 0; index < missions.length(); index++) {
            JSONObject mission = missions.getJSONObject(index);
            long id = mission.getLong("missionId");
            // Only missions in state 2 are updated; && binds tighter than ||, so the restriction
            // applies only when there is a contract.
            if (mission.optInt("state") != 2 || restriction != null && !restriction.contains(id)) continue;
            JSONObject definition = definitions.optJSONObject(Long.toString(id));
            if (definition == null) continue;
            int condition = definition.getInt("condition"), argument = definition.getInt("argument");
            long old = mission.optLong("progress"), target = definition.getLong("target"), result = old;
            // Quest conditions are checked in every allowed phase: 1001 sums clearCount over the
            // listed quests, while 1003 and 1004 jump to target once any cleared quest has a rank
            // or turn from 1 to argument. With target 5 and clear counts 2 and 4, 1001 gives
            // min(5, 6) = 5, and max keeps progress from dropping.
            if (condition == 1001 || condition == 1003 || condition == 1004) {
                long aggregate = 0; JSONArray quests = definition.getJSONArray("quests");
                for (int q = 0; q < quests.length(); q++) {
                    JSONObject row = questProgress.get(quests.getLong(q));
                    if (row == null || row.optLong("clearCount") <= 0) continue;
                    if (condition == 1001) aggregate += row.optLong("clearCount");
                    else if (condition == 1003 && row.optInt("clearRank") > 0 && row.optInt("clearRank") <= argument) aggregate = target;
                    else if (condition == 1004 && row.optInt("clearTurn") > 0 && row.optInt("clearTurn") <= argument) aggregate = target;
                }
                result = Math.max(result, Math.min(target, aggregate));
            } else if (phase.equals("clear")) {
                if (condition == 1205 && noDeaths(tableRoot)) result = target;
                // Party conditions count distinct participants whose character row has weapon
                // (1101), character (1102) or gender (1104) equal to argument, and the mission
                // completes once that count reaches members.
                if (condition == 1101 || condition == 1102 || condition == 1104) {
                    JSONArray party = tables.optJSONArray("offlineQuestParticipants");
                    Set<Long> distinct = new HashSet<>();
                    int matches = 0;
                    for (int i = 0; party != null && i < party.length(); i++) {
                        long pcId = party.getLong(i);
                        if (!distinct.add(pcId)) continue;
                        JSONObject row = event.getJSONObject("characters").optJSONObject(Long.toString(pcId));
                        if (row != null && row.optInt(condition == 1101 ? "weapon"
                                : condition == 1102 ? "character" : "gender") == argument) matches++;
                    }
                    if (matches >= definition.getInt("members")) result = target;
                }
            }
            // A mission already at target is passed on again on each call, since result >= target
            // still holds, and the value passed is capped at target.
            if (result > old || result >= target) {
                OfflineMissions.progress(mission, Math.min(target, result), target, nowSeconds);
                changed = true;
            }
        }
        return changed;
    }
}
