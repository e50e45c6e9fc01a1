package net.torbetec.toybox;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The light mission catalogue used by OfflineBackend.missionContent instead of the whole economy:
 * {recurringMissions[], eventMissions{definitions, byQuest, characters}, permanentMissions,
 * progressionPolicy?}, the sections OfflineMissions, OfflineEventMissions, OfflinePermanentMissions
 * and OfflineProgression.storyProgress read.
 */
public final class OfflineMissionContent {
    private OfflineMissionContent() {}

    /**
     * mission-definitions.json holds the recurring and event mission sections (and optionally the
     * progression policy) under their economy names; mission-permanent.json is the permanent
     * mission catalogue. A missing required section throws JSONException. The scout, event,
     * schedule and calendar-rule documents add nothing to these sections.
     */
    static JSONObject build(JSONObject definitions, JSONObject permanent, JSONObject scoutContent,
            JSONObject eventContent, JSONObject bannerSchedule, JSONObject calendarRules) throws JSONException {
        JSONObject content = new JSONObject()
                .put("recurringMissions", definitions.getJSONArray("recurringMissions"))
                .put("eventMissions", definitions.getJSONObject("eventMissions"))
                .put("permanentMissions", permanent);
        // prepareMissions and questSkip run storyProgress only when the policy is present.
        if (definitions.has("progressionPolicy"))
            content.put("progressionPolicy", definitions.getJSONObject("progressionPolicy"));
        return content;
    }
}
