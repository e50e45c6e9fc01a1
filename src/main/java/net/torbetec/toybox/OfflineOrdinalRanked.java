/*
 * Applies ranked Ordinal PvP on top of the practice battle flow. battle runs OfflineOrdinal.battle
 * with a config copy that turns off BP use, rank points and item awards, and then applies those
 * itself. A start refreshes and spends season BP and stores an active record holding the rank row
 * and the enemy ratio. The matching clear turns that record into a point change, per-BP battle
 * rewards and first-reach rank rewards, then removes it. The season row in tables.pvp, found by
 * config seasonId, holds points, BP and the BP recovery time, and refresh, spend and nextRefresh
 * keep that clock in step.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Ranked Ordinal PvP: BP, rank points and rewards layered over the practice battle flow. */
public final class OfflineOrdinalRanked {

  /** Handles the ranked PvP start and clear routes; returns false when nothing was applied. */
  static boolean battle(final JSONObject save, final String path,
      final JSONObject request, JSONObject config, final JSONObject catalog, final long now)
          throws IOException, NoSuchAlgorithmException, JSONException {
    final String id = request.getString("_offlineRequestId");
    // The key is the route plus the request id; if the practice state already holds a receipt
    // under it, the request returns false before anything changes.
    final String key = path + ':' + id;
    final JSONObject forge = save.getJSONObject("forge");
    final JSONObject practice = forge.optJSONObject("ordinalPractice");
    // A request already recorded by the practice flow is not applied again.
    if (practice != null && practice.getJSONObject("receipts").has(key)) return false;
    JSONObject ranked = forge.optJSONObject("ordinalRanked");
    final JSONObject season = season(save, config);
    final JSONObject policy = config.getJSONObject("rankedPolicy");
    if (ranked == null) {
      // Seed the historical maximum from the season row on first use.
      ranked = new JSONObject().put(
          "historicalMaxPoint", season.getLong("maxReachingPoint"));
      forge.put("ordinalRanked", ranked);
    }

    final JSONObject practicePolicy = new JSONObject();
    practicePolicy.put("consumeBp", false).put("awardRankPoints", false).put("awardItems", false);
    // The config is copied through a JSON string round-trip, so adding practicePolicy leaves the
    // caller's config as it was; BP, points and items are then handled in this method.
    final JSONObject practiceConfig = new JSONObject(config.toString())
        .put("practicePolicy", practicePolicy);
    if (path.equals("/api/pvp/start")) {
      // BP is recovered first, so BP accrued since the last update counts in the limit check
      // below.
      refresh(save, config, now);
      final int bp = request.getInt("consumingBp");
      if (bp < 1 || bp > policy.getInt("maxBpPerBattle") || bp > season.getInt("bp"))
        throw new IOException("Insufficient or invalid Ordinal BP");
      final JSONObject npc = OfflineEconomy.find(save.getJSONObject("tables")
          .getJSONArray("pvpNpcParty"), "partyIndex", request.getInt("npcPartyIndex"));
      if (npc == null) throw new IOException("Unknown Ordinal opponent");
      final JSONObject rank = rank(config, season.getLong("point"));
      // This is -1, 0 or 1 as the opponent's rank is below, equal to or above the player's, and
      // adding 1 picks enemyRatios[0..2]; for example, an npc of rank 5 against rank 4 gives 1 and
      // the ratio at index 2.
      final int actual = Integer.compare(npc.getInt("rank"), rank.getInt("rank"));
      // The practice start must succeed before the active record is written and BP is spent; on
      // false, no ranked state changes.
      if (!OfflineOrdinal.battle(save, path, request, practiceConfig, now)) return false;
      // The rank row is copied, so the clear uses the ratios and turn limits that applied at
      // start.
      ranked.put("active", new JSONObject().put("run", id).put("bp", bp)
          .put("rank", new JSONObject(rank.toString()))
          .put("enemyRatio", rank.getJSONArray("enemyRatios").getInt(actual + 1)));
      spend(season, bp, policy.getInt("bpCap"), now);
      OfflineMissions.update(save, catalog, "bp", bp, null, now);
      save.getJSONObject("tables").getJSONArray("pvpStatus").getJSONObject(0).put("consumingBp", bp);
      return true;
    }
    if (!path.equals("/api/pvp/clear")) throw new IOException("Unknown Ordinal route");
    // Without an active ranked run, a clear is a plain practice clear with no points or rewards.
    if (!ranked.has("active")) return OfflineOrdinal.battle(save, path, request, practiceConfig, now);
    final JSONObject active = ranked.getJSONObject("active");
    final JSONObject rank = active.getJSONObject("rank");
    // The active ranked run must be the practice run being cleared.
    if (practice == null || !active.getString("run").equals(practice.optString("activeRun")))
      throw new IOException("Ordinal run identity mismatch");
    // These are the points before the battle, used for the delta, the rank-up flag and the
    // first-reach check.
    final long before = season.getLong("point");
    final boolean win = request.getBoolean("winFlag");
    if (!OfflineOrdinal.battle(save, path, request, practiceConfig, now)) return false;
    final int bp = active.getInt("bp");
    final int elapsed = request.getInt("elapsedTurn");
    // turnIndex is the first of the three turn limits that the elapsed turn count fits under, or 3
    // when it is above all of them; with turns [5,10,15], 7 turns gives 1 and 20 gives 3, so
    // turnRatios needs four entries.
    int turnIndex = 3;
    for (int i = 0; i < 3; ++i)
      if (elapsed <= rank.getJSONArray("turns").getInt(i)) {
        turnIndex = i; break;
      }
    final int turnRatio = rank.getJSONArray("turnRatios").getInt(turnIndex);
    final int enemyRatio = active.getInt("enemyRatio");
    final int streakPoint = win && season.getInt("consecutiveWinCount") >= rank.getInt("streakThreshold")
        ? rank.getInt("streakBonus") : 0;
    final int rankPoint = win ? rank.getInt("winBase") : policy.getInt("lossPoints");
    // A win multiplies (base + streak bonus) by BP and by both ratios, then divides by
    // 100_000_000, so 10_000 in each ratio is a factor of 1: 100 points, 2 BP and ratios 12_000
    // and 10_000 give 100*2*12_000*10_000/100_000_000 = 240. A loss adds lossPoints once, not
    // scaled by BP. multiplyExact throws ArithmeticException on overflow.
    final long average = win
        ? Math.multiplyExact(Math.multiplyExact(
            Math.multiplyExact((long) rankPoint + streakPoint, (long) bp), (long) turnRatio),
            (long) enemyRatio)
            / 100_000_000L
        : rankPoint;
    final long after = Math.addExact(before, average);
    // Points are held as a long but bounded by the int range; a total above it throws.
    if (after > Integer.MAX_VALUE) throw new IOException("Ordinal point limit reached");
    season.put("point", after).put("maxReachingPoint",
        Math.max(season.getLong("maxReachingPoint"), after));

    final JSONObject result = save.getJSONObject("tables").getJSONArray("pvpResult").getJSONObject(0);
    // In the display fields, base and streak points are shown times BP, a loss shows the neutral
    // 10_000 for both ratios, and rankUp compares the rank rows for the totals before and after.
    result.put("rankPoint", rankPoint * bp).put("consecutiveWinBonus", streakPoint * bp)
        .put("turnBonus", win ? turnRatio : 10_000).put("enemyBonus", win ? enemyRatio : 10_000)
        .put("totalPoint", average).put("rankUp", rank(config, after).getInt("rank")
        > rank(config, before).getInt("rank"));
    // Unbound slots still get points but no item rewards.
    final boolean unbound = OfflineSlotPolicy.unbound(save);
    if (!unbound) {
      final long battleGroup = rank.getLong(win ? "winGroup" : "lossGroup");
      // One battle-group grant is made per spent BP, and the BP index in the key keeps each grant
      // distinct; only the first goes to rewardGroupIds, and the rest go to bpBonusRewardGroupIds.
      for (int i = 0; i < bp; ++i)
        grant(save, catalog, "ordinal:battle:" + rewardSeasonKey(config) + ':'
            + active.getString("run") + ':' + i, battleGroup,
            result.getJSONArray(i == 0 ? "rewardGroupIds" : "bpBonusRewardGroupIds"));
      // First-reach rewards for ranks above the previous historical maximum.
      final JSONArray ranks = policy.getJSONArray("ranks");
      // Ranks are walked in array order and the loop stops at the first threshold above the new
      // total, so this relies on ranks being sorted by threshold. A rank qualifies when no
      // historical maximum is set or its threshold exceeds that maximum, and OfflineRewards.has
      // prevents a second grant under the same season key.
      for (int i = 0; i < ranks.length(); ++i) {
        final JSONObject item = ranks.getJSONObject(i);
        if (item.getLong("threshold") > after) break;
        if (ranked.optLong("historicalMaxPoint") <= 0L
            || item.getLong("threshold") > ranked.getLong("historicalMaxPoint")) {
          final String rankKey = "ordinal:rank:" + rewardSeasonKey(config) + ':'
              + item.getInt("rank");
          if (!OfflineRewards.has(save, rankKey))
            grant(save, catalog, rankKey, item.getLong("firstGroup"),
                result.getJSONArray("firstRewardGroupIds"));
        }
      }
    }
    // This is the summary of the finished run; removing active afterwards makes a repeated clear
    // fall back to the practice path.
    ranked.put("lastResult", new JSONObject().put("run", active.getString("run"))
        .put("bp", bp).put("before", before).put("after", after).put("win", win)
        .put("turnRatio", turnRatio).put("enemyRatio", enemyRatio).put("at", now));
    ranked.remove("active");
    return true;
  }

  /**
   * Ranked play is on only when rankedPolicy exists and its enabled flag is true; a missing flag
   * counts as off.
   */
  static boolean enabled(final JSONObject config) {
    return config.optJSONObject("rankedPolicy") != null
        && config.optJSONObject("rankedPolicy").optBoolean("enabled");
  }

  /**
   * Grants the catalog group under key and appends groupId to ids for the response. A missing
   * group throws JSONException, and any deferred entry returned by OfflineRewards.grant throws
   * IOException.
   */
  static void grant(final JSONObject save, final JSONObject catalog, final String key,
      final long groupId, final JSONArray ids) throws IOException,
          NoSuchAlgorithmException, JSONException {
    final JSONArray group = catalog.getJSONObject("groups")
        .getJSONArray(Long.toString(groupId));
    if (OfflineRewards.grant(save, key, "ordinal", Long.valueOf(groupId), group, catalog)
        .getJSONArray("deferred").length() != 0) throw new IOException("Unsupported Ordinal reward");
    ids.put(groupId);
  }

  /** Time of the next BP recovery, or Long.MAX_VALUE when none is pending. */
  static long nextRefresh(final JSONObject save, final JSONObject config, final long now)
      throws IOException, JSONException {
    if (!enabled(config)) return Long.MAX_VALUE;
    final JSONObject season = season(save, config);
    final JSONObject policy = config.getJSONObject("rankedPolicy");
    if (season.getInt("bp") >= policy.getInt("bpCap")) return Long.MAX_VALUE;
    final long updated = season.getLong("bpUpdatedAt");
    final long reset = save.getJSONObject("forge").getJSONObject("integrity")
        .optLong("resetSuppressedThroughBucket", Long.MIN_VALUE);
    // Inside a suppressed reset day the next check is one second after the last update, because
    // refresh then only moves bpUpdatedAt forward without adding BP.
    final long interval = Math.floorDiv(now - 21_600L, 86_400L) <= reset
        ? 1L : policy.getLong("bpRecoverySeconds");
    return Math.addExact(updated, interval);
  }

  /**
   * Picks the last rank, in array order, whose threshold is at or below point, and falls back to
   * the first rank; thresholds [0,100,300] with 150 points give the second row.
   */
  static JSONObject rank(final JSONObject config, final long point) throws JSONException {
    final JSONArray ranks = config.getJSONObject("rankedPolicy").getJSONArray("ranks");
    JSONObject selected = ranks.getJSONObject(0);
    for (int i = 0; i < ranks.length(); ++i)
      if (point >= ranks.getJSONObject(i).getLong("threshold")) selected = ranks.getJSONObject(i);
    return selected;
  }

  /** Recovers BP for each full interval elapsed; returns true when the season row changed. */
  static boolean refresh(final JSONObject save, final JSONObject config, final long now)
      throws IOException, JSONException {
    if (!enabled(config)) return false;
    final JSONObject season = season(save, config);
    final JSONObject policy = config.getJSONObject("rankedPolicy");
    final long updated = season.getLong("bpUpdatedAt");
    final int amount = season.getInt("bp");
    final int cap = policy.getInt("bpCap");
    // Nothing changes when the clock is not behind or when BP is already at cap.
    if (now <= updated || amount >= cap) return false;
    final long reset = save.getJSONObject("forge").getJSONObject("integrity")
        .optLong("resetSuppressedThroughBucket", Long.MIN_VALUE);
    // During a suppressed reset day no BP is earned; the timestamp just moves to now, and the
    // elapsed time is discarded.
    if (Math.floorDiv(now - 21_600L, 86_400L) <= reset) {
      season.put("bpUpdatedAt", now);
      return true;
    }
    // Keep the remainder after each complete interval.
    final long interval = policy.getLong("bpRecoverySeconds");
    final long earned = (now - updated) / interval;
    if (earned == 0L) return false;
    // For example, updated 1000, interval 300, now 1750 and BP 3 of 10 give earned 2, BP 5 and
    // bpUpdatedAt 1600, which keeps the 150 spare seconds; reaching the cap sets bpUpdatedAt to
    // now instead.
    final int granted = (int) Math.min(cap - amount, earned);
    final int next = amount + granted;
    season.put("bp", next).put("bpUpdatedAt",
        next == cap ? now : granted * interval + updated);
    return true;
  }

  /** The reward epoch, or the season id when the epoch is missing or a cycle-0 occurrence. */
  static String rewardSeasonKey(final JSONObject save) throws JSONException {
    // The callers here pass the runtime config, whose rewardEpoch is set by effective as
    // cycle:seasonId, so cycle-0 keys take the plain season-id form.
    final String epoch = save.optString("rewardEpoch");
    return epoch.isEmpty() || epoch.startsWith("0:")
        ? Long.toString(save.getLong("seasonId")) : epoch;
  }

  static JSONObject season(final JSONObject save, final JSONObject config)
      throws IOException, JSONException {
    // The season row is the tables.pvp entry whose pvpId equals config seasonId; a missing row
    // throws.
    final JSONObject row = OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("pvp"),
        "pvpId", config.getLong("seasonId"));
    if (row == null) throw new IOException("Missing Ordinal season");
    return row;
  }

  static void spend(final JSONObject season, final int amount, final int cap,
      final long now) throws JSONException {
    final int before = season.getInt("bp");
    final int after = before - amount;
    // refresh does nothing at or above cap, so bpUpdatedAt can be stale there. When a spend drops
    // BP below cap, the recovery clock restarts at now, or keeps a later stored value; for
    // example, cap 10, BP 10 and spend 3 give 7 with bpUpdatedAt = max(old, now).
    if (before >= cap && after < cap)
      season.put("bpUpdatedAt", Math.max(season.getLong("bpUpdatedAt"), now));
    season.put("bp", after);
  }
}
