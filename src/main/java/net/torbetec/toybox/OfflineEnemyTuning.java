/*
 * Applies live-event enemy tuning to a quest definition and passes tuning rules to native code.
 * apply picks the tuning of one open event run listed in state and validates it. It then scales
 * the hp of matching boss enemies on a copy of the quest and records the rules it applied under
 * "forgeEnemyTuning" in that copy. configure reads a "forgeEnemyTuning" array from its argument,
 * packs it into a direct buffer and hands it to configureNative on the Cocos2d-x GL thread. It
 * remembers the encoded JSON so an unchanged rule set is not sent twice.
 */
package net.torbetec.toybox;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineEnemyTuning {
    static final String[] STATS = {
        "hp", "mp", "atk", "matk", "def", "mdef", "spd", "crit"
    };
    /**
     * Holds the JSON text of the last rule set the native side accepted. Because it starts empty,
     * the first configure call is sent even with no rules ("[]").
     */
    static String configured = "";

    private OfflineEnemyTuning() {
    }

    static JSONObject apply(JSONObject data, JSONObject quest, JSONObject state,
            long timestampMs) throws IOException, ParseException, JSONException {
        // A missing quest or state returns quest as it is, which may be null.
        if (quest == null || state == null) return quest;
        // Whether a run is open is judged at the time OfflineLiveEvents.visibilityTime derives
        // from forge and timestampMs.
        long now = OfflineLiveEvents.visibilityTime(data.getJSONObject("forge"), timestampMs);
        JSONArray events = state.optJSONArray("events");
        JSONArray selected = null;
        long order = Long.MIN_VALUE;
        String token = "";
        for (int eventIndex = 0; events != null && eventIndex < events.length(); eventIndex++) {
            JSONObject event = events.getJSONObject(eventIndex);
            OfflineLiveEvents.Run run = OfflineLiveEvents.run(event, now);
            if (run == null || !run.open(now)) continue;
            JSONArray tuning = null;
            JSONArray quests = event.optJSONArray("quests");
            for (int questIndex = 0; quests != null && questIndex < quests.length(); questIndex++) {
                JSONObject value = quests.getJSONObject(questIndex);
                // Quest entries match on eventId, and only the first entry with enemyTuning counts
                // for each event. optLong yields 0 for a missing eventId, so two entries that both
                // lack one match each other.
                if (value.optLong("eventId") == quest.optLong("eventId")
                        && value.has("enemyTuning")) {
                    tuning = value.getJSONArray("enemyTuning");
                    break;
                }
            }
            if (tuning == null) continue;
            // The latest-starting open run wins; ties go to the larger run token.
            String candidate = event.getString("key") + ":" + run.key;
            // Example: two runs starting at the same time with tokens "a:1" and "b:1" resolve to
            // "b:1", because its compareTo result is positive.
            if (run.start > order
                    || (run.start == order && candidate.compareTo(token) > 0)) {
                selected = tuning;
                order = run.start;
                token = candidate;
            }
        }
        // With no tuning, or an empty array, the original object is returned rather than a copy.
        if (selected == null || selected.length() == 0) return quest;
        // validate throws before anything is copied or changed.
        validate(selected);
        // The quest is copied through its JSON text, so the caller's object is not modified.
        JSONObject result = new JSONObject(quest.toString());
        JSONArray overrides = new JSONArray();
        for (int index = 0; index < selected.length(); index++) {
            JSONObject rule = selected.getJSONObject(index);
            // Rules for a different quest id or level are skipped.
            if (rule.getLong("questId") != result.getLong("questId")
                    || rule.getInt("level") != result.getInt("level")) {
                continue;
            }
            boolean matched = false;
            JSONArray stages = result.getJSONArray("bossStages");
            for (int stage = 0; stage < stages.length(); stage++) {
                JSONArray battles = stages.getJSONObject(stage).getJSONArray("bossEncountStatus");
                for (int battle = 0; battle < battles.length(); battle++) {
                    JSONArray enemies = battles.getJSONObject(battle).getJSONArray("enemyStatus");
                    for (int enemy = 0; enemy < enemies.length(); enemy++) {
                        JSONObject status = enemies.getJSONObject(enemy);
                        if (status.getLong("enemyBaseId") != rule.getLong("baseId")
                                || status.getInt("level") != rule.getInt("enemyLevel")) {
                            continue;
                        }
                        // Example: hp 5000 with an hp stat of 150 gives 7500, and an absent hp
                        // stat defaults to 100, which leaves hp unchanged. Integer division
                        // truncates, so hp 3 at 50 gives 1.
                        long initial = status.getLong("hp");
                        // hp is scaled by a percentage and clamped to [1, Integer.MAX_VALUE].
                        status.put("hp", Math.max(1, Math.min(2147483647L,
                                initial * rule.getJSONObject("stats").optInt("hp", 100) / 100)));
                        matched = true;
                    }
                }
            }
            // A rule is recorded only if it hit at least one enemy, and it is copied through its
            // JSON text.
            if (matched) overrides.put(new JSONObject(rule.toString()));
        }
        if (overrides.length() > 0) {
            // The run token records which event run supplied the rules.
            result.put("forgeEnemyTuning", overrides).put("forgeEnemyTuningRun", token);
        }
        return result;
    }

    static synchronized void configure(JSONObject data) throws JSONException {
        JSONArray rules = data == null ? null : data.optJSONArray("forgeEnemyTuning");
        String encoded = rules == null ? "[]" : rules.toString();
        // Because configured changes only after native success, a failed set is sent again on the
        // next call.
        if (encoded.equals(configured)) return;
        // Layout: rule count, then per rule baseId, enemyLevel and one value per stat.
        ByteBuffer buffer = ByteBuffer
                .allocateDirect(8 + 80 * (rules == null ? 0 : rules.length()))
                .order(ByteOrder.nativeOrder());
        // Each rule takes 80 bytes, which is ten 8-byte longs: baseId, enemyLevel and eight stats,
        // with missing stats written as 100. Three rules need 8 + 240 = 248 bytes. Native byte
        // order lets native code read the longs directly.
        buffer.putLong(rules == null ? 0 : rules.length());
        for (int index = 0; rules != null && index < rules.length(); index++) {
            JSONObject rule = rules.getJSONObject(index);
            buffer.putLong(rule.getLong("baseId"))
                    .putLong(rule.getLong("enemyLevel"));
            for (String stat : STATS) {
                buffer.putLong(rule.getJSONObject("stats").optLong(stat, 100));
            }
        }
        // flip sets the limit to the bytes written and the position to 0 before native code reads
        // the buffer.
        buffer.flip();
        try {
            // The helper is looked up by reflection; if the class or method is missing, only a
            // warning is logged and configured stays unchanged.
            Class<?> helper = Class.forName("org.cocos2dx.lib.Cocos2dxHelper");
            helper.getMethod("runOnGLThread", Runnable.class).invoke(null, new Runnable() {
                @Override
                public void run() {
                    try {
                        // Loading the library inside the runnable means a load failure is caught
                        // as a Throwable and logged on the GL thread.
                        System.loadLibrary("forge_summons");
                        int value = configureNative(buffer);
                        // Only a return value of 1 marks the set as configured; any other value
                        // leaves it to be resent later.
                        if (value == 1) {
                            // The runnable runs on another thread, so it takes the same class lock
                            // that the synchronized configure holds.
                            synchronized (OfflineEnemyTuning.class) {
                                configured = encoded;
                            }
                        } else {
                            Log.w("ForgeEnemies", "Setup failed: " + value);
                        }
                    } catch (Throwable error) {
                        Log.w("ForgeEnemies", "Native tuning unavailable", error);
                    }
                }
            });
        } catch (ReflectiveOperationException error) {
            Log.w("ForgeEnemies", "GL thread unavailable");
        }
    }

    static native int configureNative(ByteBuffer rules);

    /**
     * Throws on the first key not in accepted, while absent keys pass this check.
     */
    static void fields(JSONObject value, String... accepted) throws IOException {
        Set<String> allowed = new HashSet<>(Arrays.asList(accepted));
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            if (!allowed.contains(keys.next())) {
                throw new IOException("Unknown enemy tuning field");
            }
        }
    }

    static void validate(JSONArray rules) throws IOException, JSONException {
        if (rules == null) return;
        // More than 100 rules are rejected outright.
        if (rules.length() > 100) throw new IOException("Enemy tuning limit");
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < rules.length(); index++) {
            JSONObject rule = rules.getJSONObject(index);
            fields(rule, "questId", "level", "baseId", "enemyLevel", "stats");
            String[] integers = {"questId", "level", "baseId", "enemyLevel"};
            for (String name : integers) {
                // Each id-like field must pass OfflineLiveEvents.integer between 1 and
                // 9007199254740991, the largest integer a double holds exactly.
                OfflineLiveEvents.integer(rule.get(name), 1, 9007199254740991L);
            }
            // The four ids form the uniqueness key, e.g. "7:2:100:30".
            if (!seen.add(rule.getLong("questId") + ":" + rule.getInt("level") + ":"
                    + rule.getLong("baseId") + ":" + rule.getInt("enemyLevel"))) {
                throw new IOException("Duplicate enemy tuning");
            }
            JSONObject stats = rule.getJSONObject("stats");
            // stats may hold only the known stat names, and each stat present must lie between 1
            // and 10000.
            fields(stats, STATS);
            for (String stat : STATS) {
                if (stats.has(stat)) OfflineLiveEvents.integer(stats.get(stat), 1, 10000);
            }
        }
    }
}
