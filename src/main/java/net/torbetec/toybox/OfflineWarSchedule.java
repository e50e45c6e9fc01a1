/*
 * Holds a schedule of 18 volumes of 14 days each, repeating in loops of 18 cycles, and turns a
 * count of elapsed days into run descriptions. advance keeps that count in the save's forge
 * section, adding each new day bucket once and skipping buckets covered by the integrity or daily
 * floors. run maps a cycle and day to its battle, exchange and result windows. view gathers the
 * current run, the previous run during its exchange week, and the active event ids. bonus checks
 * whether a moment falls in a volume's bonus time.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineWarSchedule {
  private final JSONObject config;

  public OfflineWarSchedule(JSONObject config) throws IOException, JSONException {
    this.config = config;
    // The config must be schema 3 with exactly 18 volumes. Each volume must have vol i+1,
    // firstRunDay i*14 and a distinct eventId.
    if (config.getInt("schema") != 3 || config.getJSONArray("vols").length() != 18) throw new IOException("Unsupported WoU schedule");
    Set<Long> events = new HashSet<>();
    for (int i = 0; i < 18; i = i + 1) {
      JSONObject volume = this.config.getJSONArray("vols").getJSONObject(i);
      if (volume.getInt("vol") != i + 1 || volume.getLong("firstRunDay") != i * 14L || !events.add(volume.getLong("eventId"))) throw new IOException("Invalid WoU order");
    }
  }

  /**
   * A bucket is a day starting 21600 seconds after UTC midnight. floorDiv keeps earlier times
   * negative: now 86400 gives 0, and now 21599 gives -1.
   */
  static long bucket(long now) {
    return Math.floorDiv(now - 21_600L, 86_400L);
  }

  public boolean advance(JSONObject state, long now) throws IOException, JSONException {
    JSONObject forge = state.getJSONObject("forge"), clock = forge.optJSONObject("wouSchedule");
    long bucket = bucket(now), timelineFloor = forge.getJSONObject("integrity").optLong("resetSuppressedThroughBucket", Long.MIN_VALUE);
    JSONObject timeline = forge.getJSONObject("timeline");
    long daily = forge.getJSONObject("daily").isNull("bucket") ? Long.MIN_VALUE : forge.getJSONObject("daily").getLong("bucket");
    // The first call seeds the clock from the timeline's elapsedRealDays, with negatives clamped
    // to 0. It sets lastBucket to the latest of the current bucket and both floors, and returns
    // true because the state changed.
    if (clock == null) {
      long elapsed = Math.max(0, timeline.optLong("elapsedRealDays"));
      forge.put("wouSchedule", new JSONObject().put("schema", 1).put("elapsedDays", elapsed).put("runKey", timeline.getString("runKey"))
        .put("lastBucket", Math.max(bucket, Math.max(timelineFloor, daily))));
      return true;
    }
    if (clock.getInt("schema") != 1 || !clock.getString("runKey").equals(timeline.getString("runKey"))) throw new IOException("WoU clock belongs to another run");
    long last = clock.getLong("lastBucket");
    // A bucket at or before the last one, including a clock set back, leaves the state untouched.
    if (bucket <= last) return false;
    // Only days past floor are counted. With last 100, bucket 105, daily 103 and timelineFloor
    // 102, floor is 102, so three days are added and lastBucket becomes 105. The daily bucket
    // matters only when it lies ahead of the current bucket; then no days are added and lastBucket
    // moves to it. addExact throws on overflow.
    long floor = Math.max(last, Math.max(timelineFloor, daily <= bucket ? last : daily));
    if (bucket > floor) clock.put("elapsedDays", Math.addExact(clock.getLong("elapsedDays"), bucket - floor));
    clock.put("lastBucket", Math.max(bucket, floor));
    return true;
  }

  public boolean bonus(int volume, long day, long now, TimeZone zone) throws JSONException {
    // Only battle days of a real volume can earn a bonus.
    if (volume < 1 || volume > 18 || day < 0 || day >= 14) return false;
    JSONObject event = config.getJSONArray("vols").getJSONObject(volume - 1);
    Calendar clock = Calendar.getInstance(zone, Locale.ROOT);
    // now is in seconds; multiplyExact throws instead of wrapping.
    clock.setTimeInMillis(Math.multiplyExact(now, 1_000L));
    // Friday-bonus volumes ignore bonusHours and count the whole Friday in the given zone.
    if (event.optBoolean("fridayBonus")) return clock.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
    int hour = clock.get(Calendar.HOUR_OF_DAY);
    // Local hours 12-15, 17-19 and 21-23 qualify.
    return event.optBoolean("bonusHours") && (hour >= 12 && hour < 16 || hour >= 17 && hour < 20 || hour >= 21);
  }

  public JSONObject run(long cycle, long elapsed) throws IOException, JSONException {
    if (cycle < 0 || elapsed < 0) throw new IOException("Negative WoU position");
    // For cycle 20 and elapsed day 285, start is 280, day is 5, loop is 2 and the slot is index 2.
    // Later cycles give a negative day.
    long start = Math.multiplyExact(cycle, 14L), day = elapsed - start, loop = 1 + cycle / 18;
    JSONObject volume = config.getJSONArray("vols").getJSONObject((int) (cycle % 18));
    boolean battle = day >= 0 && day < 14, exchange = day >= 0 && day < 21, ranking = volume.getBoolean("ranking");
    JSONObject world = volume.optJSONObject("worldBoss");
    int stage = -1;
    // Splits the days from startDay to 13 into segments. With startDay 8, 3 segments and day 11,
    // the stage is 3*3/6 = 1, capped at segments-1. The stage stays -1 outside the battle, before
    // the boss starts, or without a boss.
    if (battle && world != null && day >= world.getInt("startDay"))
      stage = (int) Math.min(world.getInt("segments") - 1, (day - world.getInt("startDay")) * world.getInt("segments") / (14 - world.getInt("startDay")));
    // Results cover days 14-20 of ranking volumes, and bracket rewards apply only in the first
    // loop.
    return new JSONObject().put("cycle", cycle).put("loop", loop).put("volume", volume.getInt("vol"))
      .put("eventId", volume.getLong("eventId")).put("startDay", start).put("battleEndExclusive", start + 14)
      .put("exchangeEndExclusive", start + 21).put("day", day).put("battle", battle).put("exchange", exchange)
      .put("results", ranking && day >= 14 && day < 21).put("ranking", ranking).put("bracketRewards", ranking && loop == 1)
      .put("worldBossStage", stage).put("guildGroupSize", ranking ? volume.getInt("guildGroupSize") : 0)
      .put("scoreLadderTop", ranking ? volume.getLong("scoreLadderTop") : 0);
  }

  public JSONObject view(JSONObject state) throws IOException, JSONException {
    JSONObject clock = state.getJSONObject("forge").getJSONObject("wouSchedule");
    long elapsed = clock.getLong("elapsedDays"), cycle = elapsed / 14;
    JSONArray runs = new JSONArray().put(run(cycle, elapsed));
    // During the first 7 days of a cycle, the previous run is still in its exchange week, so it is
    // listed too.
    if (cycle > 0 && elapsed % 14 < 7) runs.put(run(cycle - 1, elapsed));
    boolean archive = OfflineWarRuns.archive(state);
    JSONArray events = new JSONArray();
    // An archive save exposes all 18 event ids; otherwise only the current cycle's id is exposed.
    if (archive) for (int i = 0; i < 18; i = i + 1) events.put(config.getJSONArray("vols").getJSONObject(i).getLong("eventId")); else events.put(run(cycle, elapsed).getLong("eventId"));
    return new JSONObject().put("runs", runs).put("eventIds", events).put("archive", archive)
      .put("rankingsEnabled", !archive).put("runKey", clock.getString("runKey")).put("elapsedDays", elapsed);
  }
}
