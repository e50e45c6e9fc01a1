/*
 * Runs raid-boss battles inside a JSON save, checked against a catalog of boss levels and areas.
 * The calls depend on each other in order: prepare creates the event row and WP state, spawn adds
 * a boss tied to a run, start records one active battle and spends WP, and settlement derives
 * damage from live stage HP, which acknowledge then commits once. Shared state sits in
 * forge.wouBattles, which meta creates on first use. It holds the boss id sequence, the
 * boss-to-run and event-to-WP-run maps, receipts keyed by attempt, and the active battle. Lookups
 * through find and required reject duplicate ids and non-integer fields.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the catalog. Every method reads and writes the save object passed in, so battle state
 * travels with the save rather than with this instance.
 */
public final class OfflineWarBattles {
  /**
   * prepare creates these as empty arrays when they are absent. The other methods call
   * getJSONArray on them directly, which throws if they are missing.
   */
  private static final String[] TABLES = {
    "raidEvent", "raidEventArea", "raidEventBossSharedStatus",
    "raidEventBossStatus", "raidEventBossResult",
  };
  /**
   * Read-only catalog whose bossLevels and areas maps are keyed by decimal id strings.
   */
  private final JSONObject catalog;

  public OfflineWarBattles(JSONObject catalog) throws IOException, JSONException {
    this.catalog = catalog;
    // Only schema 1 is accepted, so an unknown catalog fails here rather than later in some
    // lookup.
    if (catalog.getInt("schema") != 1) {
      throw new IOException("Unsupported raid battle catalog");
    }
  }

  /**
   * Returns the shared status row for a boss after checking three things: it is the single row
   * with that bossId, it belongs to the given event, and bossRuns says the given run spawned it. A
   * boss from another run throws even when the event matches.
   */
  private JSONObject boss(
    JSONObject save,
    String run,
    long event,
    long boss
  ) throws IOException, JSONException {
    JSONObject shared = required(save.getJSONObject("tables")
      .getJSONArray("raidEventBossSharedStatus"), "bossId", boss);
    if (shared.getLong("eventId") != event
      || !run.equals(meta(save).getJSONObject("bossRuns").optString(Long.toString(boss)))) {
      throw new IOException("Raid boss belongs to another run");
    }
    return shared;
  }

  /**
   * Linear scan comparing each element as a long; getLong throws if an element is not numeric.
   */
  private static boolean contains(JSONArray array, long value) throws JSONException {
    for (int i = 0; i < array.length(); i++) {
      if (array.getLong(i) == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Deep copy through a string round trip, so later edits to the result do not reach the source
   * object and vice versa.
   */
  private static JSONObject copy(JSONObject value) throws JSONException {
    return new JSONObject(value.toString());
  }

  /**
   * Looks up a boss level by its id as a decimal key, for example 42 becomes "42". An absent level
   * throws instead of returning null.
   */
  private JSONObject definition(long levelId) throws IOException, JSONException {
    JSONObject level = catalog.getJSONObject("bossLevels").optJSONObject(Long.toString(levelId));
    if (level == null) {
      throw new IOException("Unknown raid boss level");
    }
    return level;
  }

  /**
   * Scans the whole array rather than stopping at the first hit, so a second row with the same id
   * throws. It returns null only when no row matches. Every row must carry the field as an
   * integer, because number rejects missing or non-integer values.
   */
  private static JSONObject find(JSONArray array, String field, long id)
      throws IOException, JSONException {
    JSONObject match = null;
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.getJSONObject(i);
      if (number(item, field) == id) {
        if (match != null) {
          throw new IOException("Duplicate raid identity");
        }
        match = item;
      }
    }
    return match;
  }

  /**
   * Sums enemy HP after checking that the encounter has at least one enemy, no negative HP, a
   * positive and unique enemyIndex, and a positive enemyBaseId and level. For enemies with hp 300
   * and 200 the result is 500. A repeated enemyIndex throws because HashSet.add returns false.
   */
  public static long hp(JSONObject encounter) throws IOException, JSONException {
    HashSet<Long> seen = new HashSet<>();
    JSONArray enemies = encounter.getJSONArray("enemyStatus");
    if (enemies.length() == 0) {
      throw new IOException("Empty raid encounter");
    }
    long total = 0;
    for (int i = 0; i < enemies.length(); i++) {
      JSONObject enemy = enemies.getJSONObject(i);
      long hp = number(enemy, "hp");
      if (hp < 0 || !seen.add(positive(enemy, "enemyIndex"))) {
        throw new IOException("Invalid enemy state");
      }
      // Called only to validate these fields; the returned values are discarded.
      positive(enemy, "enemyBaseId");
      positive(enemy, "level");
      // Math.addExact throws ArithmeticException on overflow instead of wrapping to a negative
      // total.
      total = Math.addExact(total, hp);
    }
    return total;
  }

  /**
   * The first row of the info table supplies the player's userId, guildId and activePartyId.
   */
  private static JSONObject info(JSONObject save) throws JSONException {
    return save.getJSONObject("tables").getJSONArray("info").getJSONObject(0);
  }

  /**
   * Returns the battle state in forge.wouBattles, creating it on first call with empty maps and a
   * sequence floor of 7_000_000_000_000 for boss ids. The stored runKey must equal the timeline
   * runKey, so state written under another run key throws instead of being reused.
   */
  private static JSONObject meta(JSONObject save) throws IOException, JSONException {
    JSONObject forge = save.getJSONObject("forge");
    JSONObject meta = forge.optJSONObject("wouBattles");
    if (meta == null) {
      meta = new JSONObject().put("schema", 1)
        .put("runKey", forge.getJSONObject("timeline").getString("runKey"))
        .put("sequence", 7_000_000_000_000L)
        .put("bossRuns", new JSONObject()).put("wpRuns", new JSONObject())
        .put("receipts", new JSONObject());
      // Stored in the save, so later calls and the other methods see and mutate this same object.
      forge.put("wouBattles", meta);
    }
    if (meta.getInt("schema") != 1
        || !meta.getString("runKey").equals(forge.getJSONObject("timeline").getString("runKey"))) {
      throw new IOException("Raid battle state belongs to another save");
    }
    return meta;
  }

  /**
   * Accepts only Integer or Long values. A Double such as 5.0 or a string "5" throws IOException,
   * and a missing field throws JSONException from get.
   */
  private static long number(JSONObject object, String field)
      throws IOException, JSONException {
    Object value = object.get(field);
    if (!(value instanceof Integer) && !(value instanceof Long)) {
      throw new IOException("Non-integer raid field: " + field);
    }
    return ((Number) value).longValue();
  }

  /**
   * Builds a self-contained copy of a party. It takes the party row, every pc that a slot
   * references as pcId or assistingPcId, and the equipment and imagination stock rows those pcs
   * point at.
   */
  static JSONObject partySnapshot(JSONObject save, long partyId)
      throws IOException, JSONException {
    JSONObject tables = save.getJSONObject("tables");
    JSONObject party = required(tables.getJSONArray("party"), "id", partyId);
    HashSet<Long> pcIds = new HashSet<>();
    HashSet<Long> equipmentIds = new HashSet<>();
    HashSet<Long> imaginationIds = new HashSet<>();
    JSONArray slots = party.getJSONArray("slots");
    for (int i = 0; i < slots.length(); i++) {
      pcIds.add(slots.getJSONObject(i).optLong("pcId"));
      pcIds.add(slots.getJSONObject(i).optLong("assistingPcId"));
    }
    // Id 0, which optLong returns for an absent field, is dropped from each id set.
    pcIds.remove(0L);
    JSONArray team = new JSONArray();
    JSONArray equipment = new JSONArray();
    JSONArray imaginations = new JSONArray();
    ArrayList<Long> orderedPcIds = new ArrayList<>(pcIds);
    // Sorting fixes the output order regardless of HashSet iteration, so the same save yields
    // identical arrays, which same compares position by position.
    Collections.sort(orderedPcIds);
    for (long pcId : orderedPcIds) {
      JSONObject pc = required(tables.getJSONArray("pc"), "pcId", pcId);
      team.put(copy(pc));
      String[] fields = {"weaponEquipmentStockId", "armorEquipmentStockId",
        "badgeEquipmentStockId"};
      for (String field : fields) {
        equipmentIds.add(pc.optLong(field));
      }
      JSONArray slots_ = pc.optJSONArray("imaginationSlots");
      if (slots_ != null) {
        for (int i = 0; i < slots_.length(); i++) {
          imaginationIds.add(slots_.getJSONObject(i).optLong("imaginationStockId"));
        }
      }
    }
    equipmentIds.remove(0L);
    imaginationIds.remove(0L);
    ArrayList<Long> orderedEquipmentIds = new ArrayList<>(equipmentIds);
    ArrayList<Long> orderedImaginationIds = new ArrayList<>(imaginationIds);
    Collections.sort(orderedEquipmentIds);
    Collections.sort(orderedImaginationIds);
    for (long id : orderedEquipmentIds) {
      equipment.put(copy(required(tables.getJSONArray("equipmentStock"), "id", id)));
    }
    for (long id : orderedImaginationIds) {
      imaginations.put(copy(required(tables.getJSONArray("imaginationStock"), "id", id)));
    }
    // partyIndex holds the party id, and defeatPoint starts at 0.
    return new JSONObject().put("userId", info(save).getLong("userId"))
      .put("partyIndex", partyId).put("defeatPoint", 0).put("info", copy(info(save)))
      .put("party", copy(party)).put("pc", team).put("equipmentStock", equipment)
      .put("imaginationStock", imaginations);
  }

  private static long positive(JSONObject object, String field)
      throws IOException, JSONException {
    long value = number(object, field);
    if (value <= 0) {
      throw new IOException("Invalid raid field: " + field);
    }
    return value;
  }

  private static JSONObject required(JSONArray array, String field, long id)
      throws IOException, JSONException {
    JSONObject match = find(array, field, id);
    if (match == null) {
      throw new IOException("Missing raid identity: " + field);
    }
    return match;
  }

  /**
   * Looks up the competition run and checks that it belongs to this event. With requireOpen on a
   * non-archived run, the run must also not be closed, and elapsedDays must lie in the range from
   * startDay up to but excluding battleEndExclusive. With startDay 3 and battleEndExclusive 10,
   * days 3 to 9 pass and day 10 throws.
   */
  private static JSONObject run(
    JSONObject save,
    String runId,
    long eventId,
    boolean requireOpen
  ) throws IOException, JSONException {
    JSONObject run = save.getJSONObject("forge").getJSONObject("wouCompetition")
      .getJSONObject("runs").optJSONObject(runId);
    if (run == null || run.getLong("eventId") != eventId) {
      throw new IOException("Raid does not belong to this entered run");
    }
    if (requireOpen && !run.optBoolean("archive")) {
      long today = save.getJSONObject("forge").getJSONObject("wouSchedule")
        .getLong("elapsedDays");
      if (run.optBoolean("closed") || today < run.getLong("startDay")
          || today >= run.getLong("battleEndExclusive")) {
        throw new IOException("Raid battle window ended");
      }
    }
    return run;
  }

  /**
   * Structural equality used for settlement results and selections. Objects match when their key
   * counts are equal and every left key is present on the right with an equal value, so key order
   * is ignored. Arrays must match element by element.
   */
  private static boolean same(Object left, Object right) throws JSONException {
    if (left == right) {
      return true;
    }
    if (left == null || right == null) {
      return false;
    }
    if (left instanceof JSONObject && right instanceof JSONObject) {
      JSONObject l = (JSONObject) left;
      JSONObject r = (JSONObject) right;
      if (l.length() != r.length()) {
        return false;
      }
      Iterator<String> keys = l.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (!r.has(key) || !same(l.get(key), r.get(key))) {
          return false;
        }
      }
      return true;
    }
    if (left instanceof JSONArray && right instanceof JSONArray) {
      JSONArray l = (JSONArray) left;
      JSONArray r = (JSONArray) right;
      if (l.length() != r.length()) {
        return false;
      }
      for (int i = 0; i < l.length(); i++) {
        if (!same(l.get(i), r.get(i))) {
          return false;
        }
      }
      return true;
    }
    // Numbers compare by their text, so Integer 5 equals Long 5, but 5 and 5.0 differ.
    if (left instanceof Number && right instanceof Number) {
      return left.toString().equals(right.toString());
    }
    return left.equals(right);
  }

  /**
   * Normalizes a battle request into a fresh object holding only the recognised fields. These are
   * five positive ids, consumingWp from 0 to 99, and supporter fields that default to 0 and reject
   * negatives. start stores this form and resume compares against it, so requests that differ only
   * in extra fields count as the same battle.
   */
  private static JSONObject selection(JSONObject request) throws IOException, JSONException {
    JSONObject out = new JSONObject();
    String[] required = {"eventId", "bossId", "questId", "level", "partyId"};
    for (String field : required) {
      out.put(field, positive(request, field));
    }
    long wp = number(request, "consumingWp");
    if (wp < 0 || wp > 99) {
      throw new IOException("Invalid raid field: consumingWp");
    }
    out.put("consumingWp", wp);
    String[] optional = {"supporterUserId", "supporterPcId", "supporterPcSlotId"};
    for (String field : optional) {
      long value = request.has(field) ? number(request, field) : 0;
      if (value < 0) {
        throw new IOException("Invalid supporter");
      }
      out.put(field, value);
    }
    // The array is copied through its text, so the stored selection shares no object with the
    // request.
    out.put("boostItemIds", new JSONArray(request.optJSONArray("boostItemIds") == null
      ? "[]" : request.getJSONArray("boostItemIds").toString()));
    return out;
  }

  /**
   * Finds the quest entry inside a boss level; an unknown questId throws.
   */
  private static JSONObject variant(JSONObject level, long questId)
      throws IOException, JSONException {
    return required(level.getJSONArray("quests"), "questId", questId);
  }

  /**
   * Commits a settlement result once per attempt. If the attempt already has a receipt, the result
   * must equal it exactly and nothing changes, so repeating the same call has no effect while a
   * changed retry throws. Otherwise settlement recomputes the result from the save, and it must
   * match, so the caller cannot supply its own damage or encounter.
   */
  public void acknowledge(JSONObject save, JSONObject result, long clientNow)
      throws IOException, JSONException {
    JSONObject meta = meta(save);
    JSONObject receipts = meta.getJSONObject("receipts");
    JSONObject old = receipts.optJSONObject(result.getString("attempt"));
    if (old != null) {
      if (!same(old, result)) {
        throw new IOException("Raid settlement retry changed");
      }
      return;
    }
    if (!same(settlement(save, result.getString("run"), result.getLong("eventId"),
          result.getLong("bossId"), result.getBoolean("retire")), result)) {
      throw new IOException("Raid settlement plan changed");
    }
    JSONObject shared = boss(save, result.getString("run"), result.getLong("eventId"),
      result.getLong("bossId"));
    JSONObject boss = required(save.getJSONObject("tables")
      .getJSONArray("raidEventBossStatus"), "bossId", result.getLong("bossId"));
    // Damage accumulates on the per-boss status, and bossBattleState returns to 0 after start had
    // set it to 1.
    long damage = result.getLong("damage");
    boss.put("damage", Math.addExact(boss.getLong("damage"), damage))
      .put("bossBattleState", 0);
    // The settled encounter, with its remaining HP, becomes the boss's current state, which the
    // next start copies.
    shared.put("encountStatus", copy(result.getJSONObject("encounter")))
      .put("attackerCount", 0);
    // The comparison is strictly greater, so a tie keeps the earlier best attacker and party.
    if (damage > shared.getLong("bestAttackDamage")) {
      shared.put("bestAttackDamage", damage)
        .put("bestAttackUserId", info(save).getLong("userId"))
        .put("bestAttackParty", copy(result.getJSONObject("party")));
    }
    // With the receipt recorded, later calls for this attempt take the retry path, and settlement
    // returns this stored copy.
    receipts.put(result.getString("attempt"), copy(result));
    // The active entry exists here because settlement required it. Marking it finished makes
    // resume return null, so a new start can proceed.
    meta.getJSONObject("active").put("finished", true).put("endedAt", clientNow);
  }

  /**
   * Readies a save for raid play on an event without requiring the battle window to be open. It
   * makes sure the raid tables exist, creates the event status row with 5 WP if missing, and
   * refills WP per wave.
   */
  public void prepare(JSONObject save, String runId, long eventId, long wave,
      long now) throws IOException, JSONException {
    run(save, runId, eventId, false);
    JSONObject tables = save.getJSONObject("tables");
    JSONObject meta = meta(save);
    for (String table : TABLES) {
      if (!tables.has(table)) {
        tables.put(table, new JSONArray());
      } else {
        // Called only for its type check: an existing entry that is not an array throws
        // JSONException.
        tables.getJSONArray(table);
      }
    }
    JSONObject status = find(tables.getJSONArray("raidEvent"), "eventId", eventId);
    if (status == null) {
      status = new JSONObject().put("userId", info(save).getLong("userId"))
        .put("eventId", eventId).put("defeatPoint", 0).put("guildDefeatPoint", 0)
        .put("wp", 5).put("wpUpdatedAt", now)
        .put("guildId", info(save).optLong("guildId"))
        .put("lastWorldBossDailyResultReceivedAt", 0)
        .put("maxReceivedWorldDefeatRewardId", 0)
        .put("lastAttackedRaidEventWorldBossLevelId", 0)
        .put("lastAttackedWorldBossId", 0)
        .put("lastResultShownWorldBossId", 0)
        .put("maxRaidEventGuildPointRewardId", 0);
      tables.getJSONArray("raidEvent").put(status);
    }
    JSONObject wpRuns = meta.getJSONObject("wpRuns");
    JSONObject wpRun = wpRuns.optJSONObject(Long.toString(eventId));
    // WP is tracked per event by the run that last prepared it. A missing or different run resets
    // WP to 5 and both defeat points to 0, and records the wave as bucket. A higher wave for the
    // same run raises WP to at least 5, so 2 becomes 5 while 8 stays 8. The same or a lower wave
    // changes nothing.
    if (wpRun == null || !wpRun.getString("run").equals(runId)) {
      wpRun = new JSONObject().put("run", runId).put("bucket", wave);
      wpRuns.put(Long.toString(eventId), wpRun);
      status.put("wp", 5).put("wpUpdatedAt", now).put("defeatPoint", 0)
        .put("guildDefeatPoint", 0);
    } else if (wave > wpRun.getLong("bucket")) {
      wpRun.put("bucket", wave);
      status.put("wp", Math.max(5, number(status, "wp"))).put("wpUpdatedAt", now);
    }
    // guildId is refreshed on every call from the run's playerGuildId, and is 0 when that field is
    // absent.
    status.put("guildId", run(save, runId, eventId, false).optLong("playerGuildId"));
    // Checks the balance left in the row, including a value already present in the save that the
    // steps above did not reset.
    if (number(status, "wp") < 0 || number(status, "wp") > 99) {
      throw new IOException("Invalid WP balance");
    }
  }

  /**
   * Turns the native quest payload into a raid payload for a boss this run spawned. The payload's
   * questId, level and eventId must equal the request, and the quest must exist in the boss's
   * level. The result is a copy with the boss and level ids added, a filter entry of 0 for this
   * event, and one boss stage holding a copy of the boss's current encounter. The battle window is
   * not checked.
   */
  public JSONObject questDefinition(JSONObject save, String runId, JSONObject request,
      JSONObject nativePayload) throws IOException, JSONException {
    JSONObject requested = selection(request);
    JSONObject boss = boss(save, runId, requested.getLong("eventId"),
      requested.getLong("bossId"));
    JSONObject level = definition(boss.getLong("raidEventBossLevelId"));
    JSONObject variant = variant(level, requested.getLong("questId"));
    if (nativePayload.getLong("questId") != requested.getLong("questId")
        || nativePayload.getLong("level") != requested.getLong("level")
        || nativePayload.getLong("eventId") != requested.getLong("eventId")) {
      throw new IOException("Raid quest definition mismatch");
    }
    JSONObject payload = copy(nativePayload)
      .put("raidEventBossId", requested.getLong("bossId"))
      .put("raidEventBossLevelId", boss.getLong("raidEventBossLevelId"));
    JSONObject filters = payload.optJSONObject("nativeStageFilterTypes");
    if (filters == null) {
      filters = new JSONObject();
      payload.put("nativeStageFilterTypes", filters);
    }
    filters.put(Long.toString(requested.getLong("eventId")), 0);
    payload.put("bossStages", new JSONArray().put(new JSONObject()
      .put("stageId", variant.getLong("stageId"))
      .put("bossEncountStatus", new JSONArray()
        .put(copy(boss.getJSONObject("encountStatus"))))));
    return payload;
  }

  /**
   * Returns a copy of the unfinished active battle, or null when there is none or it is finished.
   * An unfinished battle for another run or another normalized selection throws, so only one raid
   * battle can be in progress at a time.
   */
  public JSONObject resume(JSONObject save, String runId, JSONObject request)
      throws IOException, JSONException {
    JSONObject active = meta(save).optJSONObject("active");
    if (active == null || active.optBoolean("finished")) {
      return null;
    }
    if (!runId.equals(active.getString("run"))
        || !same(selection(request), active.getJSONObject("selection"))) {
      throw new IOException("Finish the active raid battle first");
    }
    return copy(active);
  }

  /**
   * Works out the result of the active battle for a boss this run owns. Once a receipt exists for
   * the attempt, that stored result is returned, so the plan stays fixed after acknowledge.
   * Otherwise each enemy of the encounter saved at start is matched by enemyIndex to the live
   * stage row and to the catalog encounter.
   */
  public JSONObject settlement(JSONObject save, String runId, long eventId, long bossId,
      boolean fullRetirement) throws IOException, JSONException {
    JSONObject meta = meta(save);
    JSONObject active = meta.optJSONObject("active");
    // Called before the active check, so a boss belonging to another run reports that error first.
    boss(save, runId, eventId, bossId);
    if (active == null || !active.getString("run").equals(runId)
        || active.getJSONObject("selection").getLong("bossId") != bossId) {
      throw new IOException("No matching active raid battle");
    }
    JSONObject stored = meta.getJSONObject("receipts").optJSONObject(active.getString("attempt"));
    if (stored != null) {
      return copy(stored);
    }
    JSONObject shared = boss(save, runId, eventId, bossId);
    JSONObject level = definition(shared.getLong("raidEventBossLevelId"));
    JSONObject stage = required(save.getJSONObject("tables")
      .getJSONArray("stageStatus"), "stageId", active.getLong("stageId"));
    JSONObject activeEncounter = active.getJSONObject("encounter");
    // The live encounter is found in the stage row by the enemyPartyId recorded at start, and hp
    // validates it before any comparison.
    JSONObject live = required(stage.getJSONArray("bossEncountStatus"), "enemyPartyId",
      activeEncounter.getLong("enemyPartyId"));
    hp(live);
    JSONArray activeEnemies = activeEncounter.getJSONArray("enemyStatus");
    JSONArray liveEnemies = live.getJSONArray("enemyStatus");
    // The catalog encounter, built by OfflineCombatPolicy.encounter from the level definition,
    // gives each enemy's maximum HP.
    JSONArray catalogEnemies = OfflineCombatPolicy.encounter(save,
      level.getJSONObject("encounter")).getJSONArray("enemyStatus");
    if (activeEnemies.length() != liveEnemies.length()) {
      throw new IOException("Raid enemy roster changed");
    }
    JSONObject encounter = copy(activeEncounter);
    JSONArray outEnemies = encounter.getJSONArray("enemyStatus");
    for (int i = 0; i < activeEnemies.length(); i++) {
      JSONObject activeEnemy = activeEnemies.getJSONObject(i);
      JSONObject liveEnemy = required(liveEnemies, "enemyIndex", activeEnemy.getLong("enemyIndex"));
      JSONObject catalogEnemy = required(catalogEnemies, "enemyIndex", activeEnemy.getLong("enemyIndex"));
      // Base id and level must be unchanged, and live HP may not exceed the catalog HP. The output
      // encounter is the start encounter with live HP substituted.
      if (number(liveEnemy, "enemyBaseId") != activeEnemy.getLong("enemyBaseId")
          || number(liveEnemy, "level") != activeEnemy.getLong("level")
          || number(liveEnemy, "hp") > catalogEnemy.getLong("hp")) {
        throw new IOException("Raid enemy identity/HP changed");
      }
      outEnemies.getJSONObject(i).put("hp", number(liveEnemy, "hp"));
    }
    // Example: a start encounter of 1000 HP with live HP 400 gives remaining 400 and damage 600.
    // max keeps damage at 0 if the live total were higher. The battle counts as won only when
    // remaining HP is 0 without full retirement, and only a win carries the level's rewardGroupId.
    long remaining = hp(encounter);
    long damage = Math.max(0, hp(activeEncounter) - remaining);
    boolean won = remaining == 0 && !fullRetirement;
    return new JSONObject().put("attempt", active.getString("attempt"))
      .put("run", runId).put("eventId", eventId).put("bossId", bossId)
      .put("damage", damage).put("won", won).put("retire", fullRetirement)
      .put("encounter", encounter).put("party", copy(active.getJSONObject("party")))
      .put("rewardGroupId", won ? level.optLong("rewardGroupId") : 0)
      .put("bossLevelId", shared.getLong("raidEventBossLevelId"));
  }

  /**
   * Adds a new boss for an open run. The level, the quest variant and the area must all belong to
   * the event, the area must list the quest, and the event status row from prepare must exist. It
   * writes a shared row, a per-user status row and the boss id in the area row, then records the
   * id in sequence and bossRuns, which boss checks later.
   */
  public JSONObject spawn(
    JSONObject save,
    String runId,
    long eventId,
    long areaId,
    long levelId,
    long questId,
    long now
  ) throws IOException, JSONException {
    run(save, runId, eventId, true);
    JSONObject level = definition(levelId);
    JSONObject variant = variant(level, questId);
    JSONObject area = catalog.getJSONObject("areas").optJSONObject(Long.toString(areaId));
    if (level.getLong("eventId") != eventId || area == null
        || area.getLong("eventId") != eventId
        || !contains(area.getJSONArray("questIds"), questId)) {
      throw new IOException("Raid area/quest mismatch");
    }
    JSONObject tables = save.getJSONObject("tables");
    JSONObject meta = meta(save);
    required(tables.getJSONArray("raidEvent"), "eventId", eventId);
    // New ids start above both the stored sequence and every existing bossId. With sequence
    // 7_000_000_000_000 and a highest bossId of 7_000_000_000_004, the new id is
    // 7_000_000_000_005.
    long bossId = meta.getLong("sequence");
    JSONArray shared = tables.getJSONArray("raidEventBossSharedStatus");
    for (int i = 0; i < shared.length(); i++) {
      bossId = Math.max(bossId, positive(shared.getJSONObject(i), "bossId"));
    }
    bossId = Math.addExact(bossId, 1);
    long userId = info(save).getLong("userId");
    // The lifetime is added to now to give expiredAt; zero or negative throws below.
    long lifetime = level.getJSONObject("originalFields").getLong("f13");
    if (bossId > 9_007_199_254_740_991L || lifetime <= 0) {
      throw new IOException("Invalid raid sequence or duration");
    }
    // The encounter is built from the catalog and validated by hp before any row is written; its
    // total becomes bossStartHp.
    JSONObject encounter = OfflineCombatPolicy.encounter(save, level.getJSONObject("encounter"));
    hp(encounter);
    JSONObject sharedStatus = new JSONObject().put("userId", userId)
      .put("bossId", bossId).put("eventId", eventId).put("questId", questId)
      .put("stageId", variant.getLong("stageId")).put("raidEventBossLevelId", levelId)
      .put("findUserId", userId).put("bestAttackUserId", 0).put("bestAttackDamage", 0)
      .put("comboCount", 0).put("comboUpdatedAt", now).put("attackerCount", 0)
      .put("rescueUserIds", new JSONArray()).put("encountStatus", encounter)
      .put("appearedAt", now).put("expiredAt", Math.addExact(now, lifetime))
      .put("timeupAt", 0).put("bestAttackParty",
        partySnapshot(save, info(save).getLong("activePartyId")))
      .put("bestChargerUserId", 0).put("bestChargerAmount", 0)
      .put("takeOverIncarnate", 0).put("rescueGuildIds", new JSONArray())
      .put("guildCombo", new JSONArray()).put("worldBossId", 0);
    JSONObject status = new JSONObject().put("userId", userId).put("bossId", bossId)
      .put("eventId", eventId).put("isFriendRescue", false).put("damage", 0)
      .put("playCount", 0).put("acquireBonusCharacterIds", new JSONArray())
      .put("escapeReadState", 1).put("appearWarning", false)
      .put("stageId", variant.getLong("stageId")).put("findUserId", userId)
      .put("bossBattleState", 0).put("bossStartHp", hp(encounter))
      .put("bossStartIncarnate", 0).put("chargeIncarnateAmount", 0)
      .put("isSentRescue", false).put("isGuildRescue", false).put("consumingWp", 0);
    // An existing area row is reused, so its bossIds collects every boss spawned in that area.
    JSONObject areaStatus = find(tables.getJSONArray("raidEventArea"),
      "raidEventAreaId", areaId);
    if (areaStatus == null) {
      areaStatus = new JSONObject().put("userId", userId).put("raidEventAreaId", areaId)
        .put("eventId", eventId).put("bossIds", new JSONArray());
      tables.getJSONArray("raidEventArea").put(areaStatus);
    }
    // These rows are appended only after the lookups and checks above have passed.
    shared.put(sharedStatus);
    tables.getJSONArray("raidEventBossStatus").put(status);
    areaStatus.getJSONArray("bossIds").put(bossId);
    meta.put("sequence", bossId);
    meta.getJSONObject("bossRuns").put(Long.toString(bossId), runId);
    return copy(sharedStatus);
  }

  /**
   * Begins a raid battle, or returns the unfinished one when the same run sends the same
   * normalized request again. A new battle needs an open window and a boss that this run spawned,
   * that has not expired, has no timeupAt and still has HP, and quest rows that match the request.
   * It spends WP, points the quest, setting and stage rows at the boss, and stores the active
   * battle for settlement.
   */
  public JSONObject start(JSONObject save, String runId, JSONObject request,
      long now) throws IOException, JSONException {
    JSONObject resumed = resume(save, runId, request);
    if (resumed != null) {
      return resumed;
    }
    JSONObject selected = selection(request);
    long eventId = selected.getLong("eventId");
    long bossId = selected.getLong("bossId");
    run(save, runId, eventId, true);
    JSONObject boss = boss(save, runId, eventId, bossId);
    JSONObject level = variant(definition(boss.getLong("raidEventBossLevelId")),
      selected.getLong("questId"));
    if (selected.getLong("questId") != boss.getLong("questId")
        || selected.getLong("level") != level.getLong("questLevel")
        || boss.getLong("expiredAt") <= now || boss.optLong("timeupAt") != 0
        || hp(boss.getJSONObject("encountStatus")) == 0) {
      throw new IOException("Raid boss is no longer available");
    }
    JSONObject tables = save.getJSONObject("tables");
    // Only the first questStatus and questSetting rows are consulted and edited.
    JSONObject quest = tables.getJSONArray("questStatus").getJSONObject(0);
    JSONObject setting = tables.getJSONArray("questSetting").getJSONObject(0);
    if (quest.getLong("questId") != selected.getLong("questId")
        || quest.getLong("eventId") != eventId
        || quest.getLong("level") != selected.getLong("level")
        || setting.getLong("partyId") != selected.getLong("partyId")) {
      throw new IOException("Raid quest start context mismatch");
    }
    JSONObject stage = required(tables.getJSONArray("stageStatus"), "stageId",
      level.getLong("stageId"));
    JSONObject party = partySnapshot(save, selected.getLong("partyId"));
    JSONObject raidEvent = required(tables.getJSONArray("raidEvent"), "eventId", eventId);
    // getJSONObject throws when prepare was never run for this event; a WP run from another run id
    // throws explicitly.
    JSONObject wpRun = meta(save).getJSONObject("wpRuns")
      .getJSONObject(Long.toString(eventId));
    if (!wpRun.getString("run").equals(runId)) {
      throw new IOException("Prepare the current raid WP first");
    }
    long consumingWp = selected.getLong("consumingWp");
    long wp = number(raidEvent, "wp");
    // WP must cover the cost, so 5 WP with consumingWp 3 leaves 2.
    if (wp < consumingWp || consumingWp > 99) {
      throw new IOException("Insufficient WP");
    }
    // The attempt id comes from forge.activeQuestRun and must be non-empty with no receipt yet, so
    // each quest run settles at most once.
    String attempt = save.getJSONObject("forge").getString("activeQuestRun");
    if (attempt.length() == 0 || meta(save).getJSONObject("receipts").has(attempt)) {
      throw new IOException("Reused raid attempt identity");
    }
    // Encounter and party are snapshots taken now; settlement measures damage against this
    // encounter.
    JSONObject activeBattle = new JSONObject().put("run", runId).put("attempt", attempt)
      .put("selection", selected).put("stageId", level.getLong("stageId"))
      .put("encounter", copy(boss.getJSONObject("encountStatus"))).put("party", party)
      .put("startedAt", now).put("finished", false);
    raidEvent.put("wp", wp - consumingWp).put("wpUpdatedAt", now);
    setting.put("raidEventBossId", bossId);
    quest.put("stageId", level.getLong("stageId"));
    // The stage's normal encounters are cleared and replaced by a copy of the boss encounter, and
    // settlement reads live HP from this bossEncountStatus.
    stage.put("encountCount", 0).put("encountStatus", new JSONArray())
      .put("bossEncountStatus", new JSONArray()
        .put(copy(boss.getJSONObject("encountStatus"))));
    JSONObject status = required(tables.getJSONArray("raidEventBossStatus"), "bossId",
      bossId);
    status.put("bossBattleState", 1).put("bossStartHp", hp(boss.getJSONObject("encountStatus")))
      .put("consumingWp", consumingWp)
      .put("playCount", Math.addExact(status.getLong("playCount"), 1));
    // acknowledge sets attackerCount back to 0 when the battle is settled.
    boss.put("attackerCount", 1);
    meta(save).put("active", activeBattle);
    return copy(activeBattle);
  }
}
