/*
 * Tracks world-boss progress for offline war runs kept in JSON save data. metadata creates a run's
 * worldProgress object once, seeding player victories from settled battles, and victory adds one
 * per won world-boss fight. settle raises a seeded bot-defeat count toward the event's largest
 * milestone threshold, grants each reached milestone reward once, and records a dailyResult plus
 * the raidEvent row's counters; settleAll applies it to every run. project copies the daily and
 * defeat results into the save's tables, and acknowledge marks matching results as read.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineWarWorlds {

  /** Sum of the recorded boss defeats, raised to at least the largest of the f7..f10 values. */
  static long communityRaidDefeats(JSONObject world, JSONObject bossDefeats) throws JSONException {
    JSONObject defeats = world.optJSONObject("bossDefeats");
    long total = 0;
    if (defeats != null) {
      for (Iterator<String> it = defeats.keys(); it.hasNext(); ) {
        // Math.addExact throws ArithmeticException on overflow instead of wrapping to a negative
        // total.
        total = Math.addExact(total, defeats.getLong(it.next()));
      }
    }
    // These values only act as a floor; a missing key reads as 0 through optLong and changes
    // nothing.
    for (String key : new String[] {"f7", "f8", "f9", "f10"}) {
      total = Math.max(total, bossDefeats.optLong(key));
    }
    return total;
  }

  /**
   * Linear search of master table 13 on f1; returns null when no row matches.
   */
  static JSONObject definition(OfflineWarRuntime runtime, long bossId) throws JSONException {
    JSONArray masters = runtime.master(13);
    for (int i = 0; i < masters.length(); i++) {
      if (masters.getJSONObject(i).getLong("f1") == bossId) {
        return masters.getJSONObject(i);
      }
    }
    return null;
  }

  /**
   * Same search over master table 14, but matched on f5; null when absent.
   */
  static JSONObject level(OfflineWarRuntime runtime, long levelId) throws JSONException {
    JSONArray masters = runtime.master(14);
    for (int i = 0; i < masters.length(); i++) {
      if (masters.getJSONObject(i).getLong("f5") == levelId) {
        return masters.getJSONObject(i);
      }
    }
    return null;
  }

  static JSONObject metadata(JSONObject path, JSONObject world) throws JSONException {
    JSONObject existing = world.optJSONObject("worldProgress");
    // Returning the stored object means the seeding below runs only the first time a run is
    // touched.
    if (existing != null) {
      return existing;
    }
    int players = 0;
    JSONObject battles = world.optJSONObject("settledBattles");
    JSONObject bosses = world.optJSONObject("worldBossIds");
    if (battles != null && bosses != null) {
      for (Iterator<String> it = battles.keys(); it.hasNext(); ) {
        JSONObject battle = battles.getJSONObject(it.next());
        // Counts settled battles with bossResultState 1 whose bossId appears as a key of
        // worldBossIds.
        if (battle.optInt("bossResultState") == 1 && bosses.has(Long.toString(battle.optLong("bossId")))) {
          players++;
        }
      }
    }
    // totalDefeats starts equal to playerVictories because botDefeats is 0; firstObservedDay
    // becomes the start day for archived runs in settle.
    JSONObject progress = new JSONObject().put("policy", 1).put("playerVictories", players)
        .put("botDefeats", 0).put("totalDefeats", players)
        .put("firstObservedDay",
            path.getJSONObject("forge").getJSONObject("wouSchedule").getLong("elapsedDays"))
        .put("rewardReceipts", new JSONObject());
    world.put("worldProgress", progress);
    return progress;
  }

  static void project(JSONObject save, JSONObject world) throws JSONException {
    JSONObject progress = world.optJSONObject("worldProgress");
    JSONObject tables = OfflineWarRuntime.tables(save);
    for (String kind : new String[] {"Daily", "Defeat"}) {
      // "Daily" becomes "dailyResult"; each table is replaced by an empty array or a one-element
      // copy of the result.
      JSONObject result = progress == null ? null : progress.optJSONObject(kind.toLowerCase() + "Result");
      tables.put("raidEventWorldBoss" + kind + "Result",
          result == null ? new JSONArray() : new JSONArray().put(OfflineState.copyObject(result)));
    }
  }

  static void acknowledge(JSONObject save, String table, JSONObject old, JSONObject row)
      throws JSONException {
    String field = table.equals("raidEventWorldBossDailyResult") ? "dailyResult"
        : table.equals("raidEventWorldBossDefeatResult") ? "defeatResult" : null;
    // Only the two world-boss result tables map to a field, and only rows now marked read
    // (readState 1) are propagated.
    if (field == null || row.optInt("readState") != 1) {
      return;
    }
    JSONObject runs = save.getJSONObject("forge").getJSONObject("wouCompetition")
        .getJSONObject("runs");
    for (Iterator<String> it = runs.keys(); it.hasNext(); ) {
      JSONObject progress = runs.getJSONObject(it.next()).optJSONObject("worldProgress");
      JSONObject result = progress == null ? null : progress.optJSONObject(field);
      if (result == null) {
        continue;
      }
      String id = field.equals("dailyResult") ? "eventId" : "raidEventWorldBossLevelId";
      // A result counts as the same one when id, receivedAt and defeatCount agree; daily results
      // carry no defeatCount, so both sides default to 0.
      if (result.optLong(id) == old.optLong(id)
          && result.optLong("receivedAt") == old.optLong("receivedAt")
          && result.optInt("defeatCount") == old.optInt("defeatCount")) {
        result.put("readState", 1);
      }
    }
  }

  static void settle(OfflineWarRuntime runtime, JSONObject path, JSONObject world,
      JSONObject master, long now) throws IOException, NoSuchAlgorithmException, JSONException {
    JSONObject bossSpec = runtime.spec(world.getLong("eventId")).optJSONObject("worldBoss");
    // Events whose spec has no worldBoss entry are left untouched.
    if (bossSpec == null) {
      return;
    }
    JSONObject progress = metadata(path, world);
    long day = path.getJSONObject("forge").getJSONObject("wouSchedule").getLong("elapsedDays");
    // Archived runs measure from the first observed day; others from the run's startDay offset by
    // the spec's startDay.
    long start = world.optBoolean("archive") ? progress.getLong("firstObservedDay")
        : world.getLong("startDay") + bossSpec.getInt("startDay");
    // Progress across a window of 13 minus the spec's startDay days; e.g. startDay 3 and 5 days
    // elapsed gives 5/10 = 0.5, clamped to [0, 1].
    double clamped = Math.max(0, Math.min(1, (double) (day - start) / (14 - bossSpec.getInt("startDay") - 1)));
    double fraction = OfflineSlotPolicy.unbound(path) ? 1 : clamped;
    JSONArray rewards = runtime.master(15);
    // maximum is the largest f2 threshold among table-15 rows for this event, 0 if none.
    int maximum = 0;
    for (int i = 0; i < rewards.length(); i++) {
      if (rewards.getJSONObject(i).getLong("f1") == world.getLong("eventId")) {
        maximum = Math.max(maximum, rewards.getJSONObject(i).getInt("f2"));
      }
    }
    // Seeding from the run key gives the same exponent on every call, in [0.9, 1.1); e.g. maximum
    // 1000, fraction 0.5, exponent 1.0 yields 500 bots.
    Random random = new Random(OfflineWarCompetition.seed(world.getString("runKey") + ":world-progress"));
    int bots = (int) Math.floor(maximum * Math.pow(fraction, 0.9d + random.nextDouble() * 0.2d));
    // Bot defeats never decrease, so a smaller recomputed value is ignored.
    progress.put("botDefeats", Math.max(progress.getInt("botDefeats"), bots));
    int total = Math.addExact(progress.getInt("playerVictories"), progress.getInt("botDefeats"));
    int oldTotal = progress.getInt("totalDefeats");
    progress.put("totalDefeats", Math.max(oldTotal, total));
    // Milestones are granted only after the player has at least one world-boss victory.
    if (progress.getInt("playerVictories") == 0) {
      return;
    }
    JSONArray claimed = new JSONArray();
    JSONObject receipts = progress.getJSONObject("rewardReceipts");
    for (int i = 0; i < rewards.length(); i++) {
      JSONObject row = rewards.getJSONObject(i);
      String id = Long.toString(row.getLong("f0"));
      if (row.getLong("f1") == world.getLong("eventId") && row.getInt("f2") <= total
          && !receipts.has(id)) {
        long group = row.getLong("f4");
        OfflineWarRewards.validate(master, group);
        OfflineRewards.grant(path, "wou:world:" + id + ":" + world.getString("runKey"),
            "wouWorldMilestone", world.getLong("eventId"),
            master.getJSONObject("groups").getJSONArray(Long.toString(group)), master);
        // Storing the receipt keyed by f0 stops the same milestone from being granted on later
        // calls.
        receipts.put(id, group);
        claimed.put(row.getLong("f0"));
      }
    }
    if (claimed.length() == 0) {
      return;
    }
    JSONObject old = progress.optJSONObject("dailyResult");
    // An unread previous daily result is merged: its preDefeatCount is kept and its reward ids are
    // appended, so one result covers both settlements.
    if (old != null && old.optInt("readState") == 0) {
      oldTotal = old.getInt("preDefeatCount");
      JSONArray previous = old.getJSONArray("raidEventWorldDefeatRewardIds");
      for (int i = 0; i < previous.length(); i++) {
        claimed.put(previous.getLong(i));
      }
    }
    progress.put("dailyResult", new JSONObject().put("userId", OfflineWarRuntime.owner(path))
        .put("eventId", world.getLong("eventId")).put("receivedAt", now)
        .put("preDefeatCount", oldTotal).put("totalDefeatCount", total)
        .put("raidEventWorldDefeatRewardIds", claimed).put("readState", 0));
    JSONObject event = OfflineWarRuntime.find(OfflineWarRuntime.tables(path).getJSONArray("raidEvent"),
        "eventId", world.getLong("eventId"));
    if (event != null) {
      // Raised to the largest claimed id, including ids carried over from the unread result.
      long max = event.optLong("maxReceivedWorldDefeatRewardId");
      for (int i = 0; i < claimed.length(); i++) {
        max = Math.max(max, claimed.getLong(i));
      }
      event.put("maxReceivedWorldDefeatRewardId", max).put("lastWorldBossDailyResultReceivedAt", now);
    }
  }

  static void settleAll(OfflineWarRuntime runtime, JSONObject path, JSONObject master, long now)
      throws IOException, NoSuchAlgorithmException, JSONException {
    JSONObject runs = path.getJSONObject("forge").getJSONObject("wouCompetition").getJSONObject("runs");
    for (Iterator<String> it = runs.keys(); it.hasNext(); ) {
      // Each run in the competition is settled with the same path, master and timestamp.
      settle(runtime, path, runs.getJSONObject(it.next()), master, now);
    }
  }

  static void victory(OfflineWarRuntime runtime, JSONObject save, JSONObject run,
      JSONObject result, long now) throws JSONException {
    JSONObject bosses = run.optJSONObject("worldBossIds");
    // Only won fights against a boss listed in the run's worldBossIds are counted.
    if (!result.getBoolean("won") || bosses == null
        || !bosses.has(Long.toString(result.getLong("bossId")))) {
      return;
    }
    JSONObject world = metadata(save, run);
    world.put("playerVictories", Math.addExact(world.getInt("playerVictories"), 1));
    JSONObject level = level(runtime, result.getLong("bossLevelId"));
    // defeatResult is replaced on every counted win, carrying the level's f0 and the running
    // victory count.
    world.put("defeatResult", new JSONObject().put("userId", OfflineWarRuntime.owner(save))
        .put("raidEventWorldBossLevelId", level.getLong("f0")).put("readState", 0)
        .put("defeatCount", world.getInt("playerVictories")));
  }
}
