/*
 * Reads and enforces the game mode stored at forge.settings.rpgMode, whose accepted values are
 * off, standard, hardcore and deathgame. configureNew sets the mode only on a new save at revision
 * 0. checkChange passes a detached copy of the current settings to OfflineForge.changeSettings.
 * enforceWeekly pins deathgame saves to the fast pace and uses weeklyClock to queue that pace on a
 * schema-2 timeline and its event and banner lanes. The other helpers read the mode, build its
 * badge, block codes in locked modes and decide whether RPG features apply.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineSaveModes {
    public static final String CODE_MESSAGE = "Codes can't be used in Classic / DEATH GAME";

    private OfflineSaveModes() {
    }

    /**
     * Only hardcore and deathgame get a label and a color; any other mode gets empty strings for
     * both.
     */
    static JSONObject badge(JSONObject settings) throws JSONException {
        String mode = settings.getString("rpgMode");
        return new JSONObject()
                .put("mode", mode)
                .put("label", mode.equals("hardcore") ? "Classic" :
                        mode.equals("deathgame") ? "DEATH GAME" : "")
                .put("color", mode.equals("hardcore") ? "#E5484D" :
                        mode.equals("deathgame") ? "#A970FF" : "");
    }

    static void checkChange(
            JSONObject save, JSONObject request, boolean ps, JSONObject gameState
    ) throws IOException, JSONException {
        // Round-tripping the settings through toString gives changeSettings an independent copy,
        // so its edits cannot reach the stored save.
        OfflineForge.changeSettings(new JSONObject().put("forge", new JSONObject()
                .put("settings", new JSONObject(save.getJSONObject("forge")
                        .getJSONObject("settings").toString()))), request, ps, gameState);
    }

    static void configureNew(
            JSONObject save, JSONObject request, boolean ps, JSONObject gameState
    ) throws IOException, JSONException {
        if (request == null) return;
        JSONObject forge = save.getJSONObject("forge");
        // The mode is fixed at creation, so the save must still be flagged newAdventure and never
        // written; a missing revision reads as 0 through optLong.
        if (!forge.optBoolean("newAdventure") || save.optLong("revision") != 0) {
            throw new IOException("Choose the mode when starting a new save");
        }
        String mode = request.getString("rpgMode");
        if (!Arrays.asList("off", "standard", "hardcore", "deathgame").contains(mode)) {
            throw new IOException("Unknown save mode");
        }
        forge.put("settings", OfflineForge.newSettings(
                mode, request.getInt("gemMultiplier"), request.getString("pace"),
                ps, gameState));
    }

    static boolean enforceWeekly(JSONObject save) throws JSONException {
        JSONObject forge = save.getJSONObject("forge");
        JSONObject settings = forge.getJSONObject("settings");
        if (!settings.getString("rpgMode").equals("deathgame")) return false;
        // True only if the pace held some value other than fast; a save already at fast reports no
        // change.
        boolean changed = !settings.getString("pace").equals("fast");
        settings.put("pace", "fast");
        JSONObject timeline = forge.optJSONObject("timeline");
        if (timeline == null || timeline.optInt("timelineSchema") != 2) return changed;
        // weeklyClock is placed before the || so it always runs and updates pendingPace, even when
        // changed is already true.
        changed = weeklyClock(timeline) || changed;
        JSONObject lanes = timeline.optJSONObject("contentLanes");
        if (lanes == null) return changed;
        for (String lane : new String[]{"event", "banner"}) {
            if (lanes.has(lane)) changed = weeklyClock(lanes.getJSONObject(lane)) || changed;
        }
        return changed;
    }

    static String mode(JSONObject save) throws JSONException {
        return save.getJSONObject("forge").getJSONObject("settings").getString("rpgMode");
    }

    static void requireCodes(JSONObject save) throws IOException, JSONException {
        if (OfflineForge.locked(mode(save))) throw new IOException(CODE_MESSAGE);
    }

    static boolean rpg(JSONObject save) throws JSONException {
        return rpgSettings(save.getJSONObject("forge").getJSONObject("settings"));
    }

    static boolean rpgSettings(JSONObject settings) {
        try {
            String mode = settings.getString("rpgMode");
            // Hardcore counts as RPG only with hardcoreRpg set, and every other mode except off
            // counts. For example, standard gives true and hardcore without the flag gives false.
            return mode.equals("hardcore") ? settings.optBoolean("hardcoreRpg", false) : !mode.equals("off");
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    // Queues a switch to the fast pace unless already fast; reports whether the pending value changed.
    static boolean weeklyClock(JSONObject state) throws JSONException {
        String pace = state.optString("pace");
        // If pace is already fast and pendingPace is absent, opt returns null, and
        // JSONObject.NULL.equals(null) is true, so no change is reported.
        Object pending = pace.equals("fast") ? JSONObject.NULL : "fast";
        boolean changed = !pending.equals(state.opt("pendingPace"));
        state.put("pendingPace", pending);
        return changed;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
