/*
 * Stores save-mode flags in an extra exchanged-item entry identified by MARKER, and raises enemy
 * hp in boss data when the save's mode is deathgame. project appends that entry to an outgoing
 * body's exchangedItem list and builds its readState from OfflineSaveModes and OfflineAp.
 * acknowledge removes the entry from an incoming save again. definition and encounter return
 * bodies built with OfflineState.copyObject in which every enemy's hp is half again as large.
 * definition then sets forgeEnemyPercent to 150, which makes a later call return that body
 * untouched.
 */
package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCombatPolicy {
    static final long MARKER = 1999100102L;

    private OfflineCombatPolicy() {}

    /**
     * Rebuilds the list without marker entries. The save is changed only by the final put, so a
     * throw inside the loop leaves it unmodified. A save with no exchangedItem array is left as
     * is.
     */
    public static void acknowledge(JSONObject save) throws IOException, JSONException {
        JSONArray exchanged = save.optJSONArray("exchangedItem");
        if (exchanged == null) {
            return;
        }
        JSONArray kept = new JSONArray();
        for (int index = 0; index < exchanged.length(); index++) {
            JSONObject item = exchanged.getJSONObject(index);
            if (item.getLong("exchangeOutputItemId") != MARKER) {
                kept.put(item);
            } else if (item.optLong("count") != 0L || item.optLong("lastUpdatedAt") != 0L) {
                throw new IOException("Combat policy is not an exchange item");
            }
        }
        save.put("exchangedItem", kept);
    }

    static boolean death(JSONObject save) throws JSONException {
        return OfflineSaveModes.mode(save).equals("deathgame");
    }

    static JSONObject definition(JSONObject save, JSONObject body) throws IOException, JSONException {
        // Skipped bodies: null ones, saves not in deathgame mode, raid event bosses, and bodies
        // already marked with 150 by an earlier call.
        if (body == null || !death(save) || body.has("raidEventBossId")
                || body.optInt("forgeEnemyPercent") == 150) {
            return body;
        }
        JSONObject result = OfflineState.copyObject(body);
        JSONArray bosses = result.getJSONArray("bossStages");
        for (int index = 0; index < bosses.length(); index++) {
            JSONArray encounters = bosses.getJSONObject(index).getJSONArray("bossEncountStatus");
            for (int row = 0; row < encounters.length(); row++) {
                // Each encounter row in the result is overwritten in place with its raised
                // version.
                encounters.put(row, encounter(save, encounters.getJSONObject(row)));
            }
        }
        result.put("forgeEnemyPercent", 150);
        return result;
    }

    /**
     * Outside deathgame mode the body goes through copyObject and comes back with no stat changes.
     */
    static JSONObject encounter(JSONObject save, JSONObject body) throws IOException, JSONException {
        JSONObject result = OfflineState.copyObject(body);
        if (!death(save)) {
            return result;
        }
        JSONArray enemies = result.getJSONArray("enemyStatus");
        for (int index = 0; index < enemies.length(); index++) {
            JSONObject enemy = enemies.getJSONObject(index);
            // For example, an hp of 1000 becomes 1500.
            enemy.put("hp", increased(enemy.getLong("hp")));
        }
        return result;
    }

    // Raises a stat by half, capped at the int range.
    static long increased(long value) throws IOException {
        if (value < 0L || value > Integer.MAX_VALUE) {
            throw new IOException("Invalid enemy stat");
        }
        return Math.min(Integer.MAX_VALUE, value + (value / 2L));
    }

    /**
     * Changes body in place and returns it. Marker entries already in the list are removed first,
     * so exactly one remains afterwards. A body without exchangedItem comes back unchanged.
     */
    public static JSONObject project(JSONObject save, JSONObject body) throws JSONException {
        if (!body.has("exchangedItem")) {
            return body;
        }
        JSONArray all = body.getJSONArray("exchangedItem");
        JSONArray exchanged = new JSONArray();
        for (int index = 0; index < all.length(); index++) {
            if (all.getJSONObject(index).getLong("exchangeOutputItemId") != MARKER) {
                exchanged.put(all.getJSONObject(index));
            }
        }
        String mode = OfflineSaveModes.mode(save);
        // Save mode flags are encoded as bits in the marker item's readState.
        int readState = 16;
        if (OfflineSaveModes.rpg(save)) {
            readState |= 32;
        }
        if (mode.equals("hardcore") || mode.equals("deathgame")) {
            readState |= 128;
        }
        if (mode.equals("deathgame")) {
            readState |= 64;
        }
        if (OfflineAp.enabled(save)) {
            readState |= 8;
        }
        // The userId comes from the first row of tables.info. If that path is missing, a
        // JSONException is thrown before the body is changed.
        long userId = save.getJSONObject("tables").getJSONArray("info").getJSONObject(0).getLong("userId");
        exchanged.put(new JSONObject()
                .put("userId", userId)
                .put("exchangeOutputItemId", MARKER)
                .put("count", 0)
                .put("lastUpdatedAt", 0)
                .put("readState", readState));
        body.put("exchangedItem", exchanged);
        return body;
    }
}
