/*
 * Rotates the Ordinal PvP season weekly from a day counter kept in forge.ordinalSchedule. advance
 * moves the counter to the current 06:00 UTC day bucket and skips days covered by reset
 * suppression or a later daily bucket, or hands off to OfflineWeekClock when resetWeekday is set.
 * selection maps elapsed days onto the 38-entry season list. effective uses that selection to
 * switch or reset the tables.pvp row and builds a runtime config with that season's ranks and a
 * cycle:seasonId reward epoch. endLabel and visibleRows read the same state for display.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Weekly Ordinal season rotation driven by elapsed day buckets. */
public final class OfflineOrdinalSchedule {
  private OfflineOrdinalSchedule() {}

  /** Advances the Ordinal day clock to the bucket of {@code now}; returns true when it changed. */
  public static boolean advance(final JSONObject save, final JSONObject config, final long now)
      throws IOException, JSONException {
    validate(config);
    final JSONObject forge = save.getJSONObject("forge");
    final JSONObject schedule = forge.optJSONObject("ordinalSchedule");
    final long bucket = bucket(now);
    final long resetBucket = forge.getJSONObject("integrity")
        .optLong("resetSuppressedThroughBucket", Long.MIN_VALUE);
    final JSONObject daily = forge.getJSONObject("daily");
    final long dailyBucket = daily.isNull("bucket") ? Long.MIN_VALUE : daily.getLong("bucket");
    if (schedule == null) {
      final JSONObject fresh = new JSONObject().put("schema", 1).put("elapsedDays", 0)
          .put("lastBucket", Math.max(bucket, Math.max(resetBucket, dailyBucket)));
      forge.put("ordinalSchedule", fresh);
      if (config.has("resetWeekday"))
        OfflineWeekClock.advance(fresh, bucket, resetBucket, dailyBucket,
            config.getString("resetWeekday"));
      return true;
    }
    if (schedule.getInt("schema") != 1) throw new IOException("Unsupported Ordinal clock state");
    if (config.has("resetWeekday"))
      return OfflineWeekClock.advance(schedule, bucket, resetBucket, dailyBucket,
          config.getString("resetWeekday"));
    final long last = schedule.getLong("lastBucket");
    // A bucket equal to or earlier than the last one means no day has passed, so nothing changes.
    if (bucket <= last) return false;
    // Days up to a suppressed reset bucket or a later daily bucket are not counted.
    final long suppressedStart = Math.max(last, dailyBucket <= bucket ? last : dailyBucket);
    final long suppressed = Math.max(resetBucket, suppressedStart);
    if (bucket > suppressed) schedule.put("elapsedDays", Math.addExact(
        schedule.getLong("elapsedDays"), bucket - suppressed));
    schedule.put("lastBucket", Math.max(bucket, suppressed));
    return true;
  }

  /** Day index with days starting at 06:00 UTC. */
  static long bucket(final long now) {
    // Subtracting 21_600 s makes buckets start at 06:00 UTC, and floorDiv rounds earlier times
    // down to negative buckets; 86_400+21_599 is bucket 0 and 86_400+21_600 is bucket 1.
    return Math.floorDiv(now - 21_600L, 86_400L);
  }

  /**
   * Returns config unchanged unless weeklySchedule is enabled. Otherwise it advances the clock
   * with the weekly config, resolves the season, replaces the row on a new occurrence, and returns
   * a copy of config fixed to that season.
   */
  public static JSONObject effective(final JSONObject save, final JSONObject config, final long now)
      throws IOException, JSONException {
    final JSONObject weekly = config.optJSONObject("weeklySchedule");
    if (weekly == null || !weekly.optBoolean("enabled")) return config;
    advance(save, weekly, now);
    final JSONObject forge = save.getJSONObject("forge");
    final JSONObject schedule = forge.getJSONObject("ordinalSchedule");
    final JSONObject selected = selection(save, weekly);
    final JSONObject tables = save.getJSONObject("tables");
    final JSONObject status = tables.getJSONArray("pvpStatus").getJSONObject(0);
    String occurrence = selected.getString("occurrence");
    long seasonId = selected.getLong("seasonId");
    if (status.optInt("status") == 2) {
      // While the status is 2, the season recorded in pvpStatus is kept.
      seasonId = status.getLong("pvpId");
      // Without a stored occurrence, this falls back to cycle 0 of the pinned season id.
      occurrence = schedule.optString("activeOccurrence", "0:" + seasonId);
    }
    JSONObject definition = null;
    final JSONArray definitions = weekly.getJSONArray("seasons");
    // If several definitions match, the last one wins; validate already requires unique ids.
    for (int i = 0; i < definitions.length(); ++i)
      if (definitions.getJSONObject(i).getLong("seasonId") == seasonId)
        definition = definitions.getJSONObject(i);
    if (definition == null) throw new IOException("Unknown scheduled Ordinal season");

    // The block below runs only when the occurrence differs from the stored one.
    if (!occurrence.equals(schedule.optString("activeOccurrence"))) {
      final JSONArray rows = tables.getJSONArray("pvp");
      JSONObject row = null;
      for (int i = 0; i < rows.length(); ++i)
        if (rows.getJSONObject(i).getLong("pvpId") == seasonId) row = rows.getJSONObject(i);
      final boolean firstSchedule = !schedule.has("activeOccurrence");
      if (firstSchedule && row != null) {
        // The first scheduled season keeps an existing row as it is.
      } else {
        if (row != null) {
          JSONObject previous = schedule.optJSONObject("previousRows");
          if (previous == null) {
            previous = new JSONObject();
            schedule.put("previousRows", previous);
          }
          // The old row is backed up under its season id, replacing any earlier backup of the same
          // season.
          previous.put(Long.toString(seasonId), new JSONObject(row.toString()));
        } else {
          row = new JSONObject();
          rows.put(row);
        }
        // The row reset sets points, maximum and win streak to zero, BP to initialBp and the
        // recovery clock to now.
        row.put("userId", tables.getJSONArray("info").getJSONObject(0).getLong("userId"))
            .put("pvpId", seasonId).put("activePartyId", 201).put("point", 0)
            .put("maxReachingPoint", 0)
            .put("bp", weekly.getInt("initialBp")).put("rewardReceivedAt", 0)
            .put("bpUpdatedAt", now).put("consecutiveWinCount", 0);
      }
      schedule.put("activeOccurrence", occurrence).put("activeSeasonId", seasonId);
      final JSONObject ranked = forge.optJSONObject("ordinalRanked");
      // Zeroing historicalMaxPoint makes every rank's first-reach reward eligible again in
      // OfflineOrdinalRanked.battle, where OfflineRewards.has checks keys built from the new
      // reward epoch.
      if (ranked != null && !firstSchedule) ranked.put("historicalMaxPoint", 0);
      // While status is 2, pvpStatus is left as it is; otherwise the status and matching time
      // reset and the npc party list is emptied.
      if (status.optInt("status") != 2) {
        status.put("pvpId", seasonId).put("status", 0).put("matchingUpdatedAt", 0);
        tables.put("pvpNpcParty", new JSONArray());
      }
    }
    // The returned config carries the chosen season id, the occurrence as rewardEpoch for
    // rewardSeasonKey, and the definition's ranks in rankedPolicy.
    final JSONObject runtime = OfflineState.copyObject(config)
        .put("seasonId", seasonId).put("availability", "fixed-preview")
        .put("scheduleEnabled", false).put("rewardEpoch", occurrence);
    runtime.getJSONObject("rankedPolicy")
        .put("ranks", OfflineState.copyJson(definition.getJSONArray("ranks")));
    return runtime;
  }

  /** End time of the selected season, or a placeholder while another occurrence is still active. */
  public static String endLabel(final JSONObject save, final JSONObject config)
      throws IOException, JSONException {
    final JSONObject schedule = save.getJSONObject("forge").optJSONObject("ordinalSchedule");
    if (schedule == null) return "";
    final JSONObject selected = selection(save, config);
    if (schedule.has("activeOccurrence")
        && !schedule.getString("activeOccurrence").equals(selected.getString("occurrence")))
      return "After current battle";
    // The end is the start of bucket lastBucket + daysRemaining, in seconds: lastBucket 100 with 3
    // days left gives 103*86_400+21_600, which is 06:00 UTC; Date takes milliseconds.
    final long end = Math.addExact(Math.multiplyExact(Math.addExact(
        schedule.getLong("lastBucket"), selected.getLong("daysRemaining")), 86_400L), 21_600L);
    final DateFormat format = new SimpleDateFormat(
        "MM/dd HH:mm 'UTC'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(Math.multiplyExact(end, 1_000L)));
  }

  static boolean sandbox(final JSONObject save) throws JSONException {
    return save.getJSONObject("forge").optString("slotKind").equals("sandbox");
  }

  public static JSONObject selection(final JSONObject save, final JSONObject config)
      throws IOException, JSONException {
    validate(config);
    // getJSONObject throws if advance has not yet created the clock.
    final long elapsed = save.getJSONObject("forge").getJSONObject("ordinalSchedule")
        .getLong("elapsedDays");
    if (elapsed < 0L) throw new IOException("Invalid Ordinal elapsed days");
    // Every 7 days moves on one season and every 38 weeks one cycle. Elapsed 275 gives week 39,
    // cycle 1, seasons[1], occurrence 1:id and daysRemaining 5; daysRemaining always falls between
    // 1 and 7.
    final long weeks = elapsed / 7L;
    final long cycle = weeks / 38L;
    final JSONObject season = config.getJSONArray("seasons")
        .getJSONObject((int) (weeks % 38L));
    return new JSONObject().put("seasonId", season.getLong("seasonId"))
        .put("cycle", cycle).put("occurrence", cycle + ":" + season.getLong("seasonId"))
        .put("daysRemaining", 7L - elapsed % 7L)
        .put("sandbox", sandbox(save));
  }

  static void validate(final JSONObject config) throws IOException, JSONException {
    if (config.getInt("schema") != 1 || config.getInt("daysPerSeason") != 7
        || !config.getBoolean("paceIndependent"))
      throw new IOException("Unsupported Ordinal schedule");
    final JSONArray seasons = config.getJSONArray("seasons");
    if (seasons.length() != 38) throw new IOException("Expected 38 Ordinal seasons");
    // Because previous starts at 0, ids must be positive and strictly rising.
    long previous = 0L;
    for (int i = 0; i < seasons.length(); ++i) {
      final long id = seasons.getJSONObject(i).getLong("seasonId");
      if (id <= previous) throw new IOException("Ordinal seasons must have unique ordered IDs");
      previous = id;
    }
  }

  /** Copies of the pvp rows, limited to the active scheduled season when one is set. */
  public static JSONArray visibleRows(final JSONObject save) throws IOException, JSONException {
    final JSONObject schedule = save.getJSONObject("forge").optJSONObject("ordinalSchedule");
    final JSONArray rows = save.getJSONObject("tables").getJSONArray("pvp");
    // Without an active season, all rows are returned, deep-copied by a string round-trip.
    if (schedule == null || !schedule.has("activeSeasonId")) return new JSONArray(rows.toString());
    final long activeId = schedule.getLong("activeSeasonId");
    final JSONArray visible = new JSONArray();
    for (int i = 0; i < rows.length(); ++i)
      if (rows.getJSONObject(i).getLong("pvpId") == activeId)
        visible.put(new JSONObject(rows.getJSONObject(i).toString()));
    // With an active season set, exactly one row must match.
    if (visible.length() != 1) throw new IOException("Scheduled Ordinal row missing or duplicated");
    return visible;
  }
}
