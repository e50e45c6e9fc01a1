/*
 * Keeps the social part of a save under forge.social: a ten-character friend code, best scores per
 * ranking board, a queue of friend add/remove requests, and public profile and score snapshots
 * built across save slots. meta creates the missing pieces and returns the live object, which
 * record and queueFriend then change in place. The read-only helpers code, friendQueue and scores
 * leave the save untouched and return empty values when social is absent. snapshot reads each
 * slot's save and combines its code, mode, profile() and scores() into one directory object.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineSocial {
  /**
   * Has 32 characters, with I, O, 0 and 1 left out; it is the same set that the validCode pattern
   * accepts, so a generated code always passes validCode.
   */
  static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private OfflineSocial() {}

  static String code(JSONObject save) throws JSONException {
    // Only forge is required; a missing social object or friendCode yields "", which validCode
    // rejects.
    JSONObject social = save.getJSONObject("forge").optJSONObject("social");
    return social == null ? "" : social.optString("friendCode");
  }
  /**
   * Goes through weapon, armor and badge in that fixed order and reads the stock id from the
   * "<label>EquipmentStockId" field. A slot is output only when its stock entry exists and its
   * equipmentId is a key in the given object's equipment map, so the result holds zero to three
   * entries. refiningLevel defaults to 1 when absent. profile passes the combat object here as the
   * third argument.
   */
  static JSONArray equipment(JSONObject tables, JSONObject pc, JSONObject save) throws JSONException {
    JSONArray out = new JSONArray();
    String[] labels = { "weapon", "armor", "badge" };
    for (int i = 0; i < labels.length; i++) {
      String label = labels[i];
      long stockId = pc.optLong(label + "EquipmentStockId");
      JSONObject stock = OfflineEconomy.find(tables.getJSONArray("equipmentStock"), "id", stockId);
      if (stock == null || !save.getJSONObject("equipment").has(Long.toString(stock.optLong("equipmentId")))) continue;
      JSONArray abilities = new JSONArray();
      JSONArray source = stock.optJSONArray("abilitySlots");
      for (int j = 0; source != null && j < source.length(); j++) {
        JSONObject ability = source.getJSONObject(j);
        abilities.put(new JSONObject().put("slot", ability.getInt("slot")).put("equipmentAbilityItemId", ability.getLong("equipmentAbilityItemId")));
      }
      out.put(new JSONObject().put("slot", label).put("id", stock.getLong("equipmentId")).put("level", stock.optInt("refiningLevel", 1)).put("limitBreakCount", stock.optInt("limitBreakCount")).put("abilities", abilities));
    }
    return out;
  }
  static JSONObject friendQueue(JSONObject save) throws JSONException {
    JSONObject social = save.getJSONObject("forge").optJSONObject("social");
    JSONObject queue = social == null ? null : social.optJSONObject("friendQueue");
    // Returns a copy, so callers can edit the queue without changing the save.
    return queue == null ? new JSONObject() : OfflineState.copyObject(queue);
  }
  // Slots 1 and 2 share one board key.
  static String key(long eventId, int slot, String mode, String run) {
    // For example, key(7, 2, "normal", "") gives "7:1-2:normal:" and slot 3 gives "7:3:normal:";
    // slot values of 0 or below also fall into "1-2".
    return eventId + ":" + (slot <= 2 ? "1-2" : Integer.toString(slot)) + ":" + mode + ":" + run;
  }
  /**
   * Changes the save: it creates forge.social when absent, replaces any friend code that fails
   * validCode with a new one, and adds empty bests and friends. The returned object is the one
   * stored in the save, not a copy.
   */
  static JSONObject meta(JSONObject save) throws JSONException {
    JSONObject forge = save.getJSONObject("forge");
    JSONObject social = forge.optJSONObject("social");
    if (social == null) {
      social = new JSONObject();
      forge.put("social", social);
    }
    if (!validCode(social.optString("friendCode"))) {
      SecureRandom random = new SecureRandom();
      StringBuilder code = new StringBuilder();
      // Ten draws from 32 symbols give 32^10 possible codes; SecureRandom keeps the draws from
      // being predictable.
      for (int i = 0; i < 10; i++) code.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
      social.put("friendCode", code.toString());
    }
    if (!social.has("bests")) social.put("bests", new JSONObject());
    if (!social.has("friends")) social.put("friends", new JSONArray());
    return social;
  }
  static String mode(JSONObject save) throws JSONException {
    String mode = save.getJSONObject("forge").getJSONObject("settings").optString("rpgMode");
    // Any other value, including a missing setting (optString gives ""), is treated as "normal".
    if (!mode.equals("hardcore") && !mode.equals("deathgame")) mode = "normal";
    return mode;
  }
  /**
   * Support entries come from supporterPcSlot, up to 8 of them. Each must name an owned PC that is
   * present in combat.characters and use an element from the allowed set that no earlier slot has
   * used. If none qualify, the first owned PC is used with element 0 and no equipment field. units
   * then holds one entry per distinct selected pcId, in the order first seen. A pcId repeated
   * under two elements gives two support entries but only one unit.
   */
  static JSONObject profile(JSONObject save, JSONObject combat) throws JSONException {
    JSONObject tables = save.getJSONObject("tables");
    JSONObject info = tables.getJSONArray("info").getJSONObject(0);
    JSONArray ownedPcs = tables.getJSONArray("pc");
    JSONArray slots = tables.optJSONArray("supporterPcSlot");
    JSONArray units = new JSONArray(), support = new JSONArray();
    LinkedHashMap<Long, JSONObject> selected = new LinkedHashMap<>();
    java.util.HashSet<Integer> elements = new java.util.HashSet<>();
    for (int i = 0; slots != null && i < slots.length() && support.length() < 8; i++) {
      JSONObject slot = slots.getJSONObject(i);
      long id = slot.optLong("pcId");
      int element = slot.optInt("elementType");
      JSONObject pc = OfflineEconomy.find(ownedPcs, "pcId", id);
      if (pc == null || !combat.getJSONObject("characters").has(Long.toString(id)) ||
        !Arrays.asList(0, 1, 2, 4, 8, 16, 32, 64).contains(element) || !elements.add(element)) continue;
      JSONArray slotEquipment = equipment(tables, slot, combat);
      // Equipment set on the slot comes first; the PC's own equipment is used only when the slot
      // resolves to nothing.
      if (slotEquipment.length() == 0) slotEquipment = equipment(tables, pc, combat);
      selected.put(id, pc);
      support.put(new JSONObject().put("id", id).put("element", element).put("equipment", slotEquipment));
    }
    if (selected.isEmpty() && ownedPcs.length() > 0) {
      JSONObject first = ownedPcs.getJSONObject(0);
      selected.put(first.getLong("pcId"), first);
      support.put(new JSONObject().put("id", first.getLong("pcId")).put("element", 0));
    }
    for (JSONObject pc : selected.values()) {
      long id = pc.getLong("pcId");
      JSONArray supportSkills = new JSONArray(), imaginations = new JSONArray(), skills = new JSONArray();
      JSONArray equipment = equipment(tables, pc, combat);
      JSONArray imaginationSlots = pc.optJSONArray("imaginationSlots");
      // At most four imaginations are kept; slot entries whose stock id has no match are skipped
      // and do not count toward the four.
      for (int j = 0; imaginationSlots != null && j < imaginationSlots.length() && imaginations.length() < 4; j++) {
        JSONObject owned = OfflineEconomy.find(tables.getJSONArray("imaginationStock"), "id", imaginationSlots.getJSONObject(j).optLong("imaginationStockId"));
        if (owned != null) imaginations.put(owned.getLong("imaginationId"));
      }
      JSONArray ownedSkills = pc.optJSONArray("slotSkills");
      for (int j = 0; ownedSkills != null && j < ownedSkills.length(); j++) {
        JSONObject owned = ownedSkills.getJSONObject(j);
        skills.put(new JSONObject().put("slot", owned.getInt("slot")).put("level", owned.getInt("level"))
          .put("pcSlotSkillId", owned.getLong("pcSlotSkillId")).put("isExtraSlot", owned.optBoolean("isExtraSlot")));
      }
      // hp and mp are clamped so that negative stored values become 0.
      units.put(new JSONObject().put("id", id).put("totalExp", pc.getLong("totalExp")).put("limitBreakCount", pc.optInt("limitBreakCount")).put("levelUpperCount", pc.optInt("levelUpperCount")).put("hp", Math.max(0L, pc.optLong("hp"))).put("mp", Math.max(0L, pc.optLong("mp")))
        .put("skills", skills).put("equipment", equipment).put("imaginations", imaginations));
    }
    JSONObject appearance = new JSONObject();
    for (String key : new String[] { "profileBackgroundId", "emblemId", "emblemId2", "emblemId3", "profilePcLimitBreakCount" }) appearance.put(key, info.optLong(key));
    for (String key : new String[] { "isProfilePcInvisible", "isProfilePcCardDisplayMode" }) appearance.put(key, info.optBoolean(key));
    JSONArray trackers = new JSONArray();
    JSONArray selectedTrackers = info.optJSONArray("profileTrackerIds");
    JSONArray ownedTrackers = tables.optJSONArray("profileTracker");
    // Up to three trackers, in the order the player chose them; ids with no owned tracker are
    // skipped.
    for (int i = 0; selectedTrackers != null && ownedTrackers != null && i < selectedTrackers.length() && trackers.length() < 3; i++) {
      JSONObject tracker = OfflineEconomy.find(ownedTrackers, "profileTrackerId", selectedTrackers.getLong(i));
      if (tracker != null) trackers.put(new JSONObject().put("id", tracker.getLong("profileTrackerId")).put("value", Math.max(0L, tracker.optLong("value"))));
    }
    appearance.put("trackers", trackers);
    long profilePc = info.optLong("profilePcId");
    // The name is cleaned and cut to 40 characters; when nothing remains, for example a name made
    // only of control characters, "Player" is used. The comment is limited to 120 characters.
    return new JSONObject().put("displayName", text(info.optString("name", "Player"), 40).isEmpty() ? "Player" : text(info.optString("name", "Player"), 40))
      .put("comment", text(info.optString("comment"), 120)).put("profilePcId", profilePc).put("appearance", appearance)
      .put("totalExp", info.optLong("totalExp")).put("units", units).put("support", support);
  }
  /**
   * Entries are keyed by code, so a later call for the same code replaces the earlier operation,
   * and each call gets a new random nonce. Going through meta means this can also create social
   * and a friend code.
   */
  static void queueFriend(JSONObject save, String code, boolean add) throws JSONException {
    JSONObject social = meta(save);
    JSONObject queue = social.optJSONObject("friendQueue");
    if (queue == null) {
      queue = new JSONObject();
      social.put("friendQueue", queue);
    }
    queue.put(code, new JSONObject().put("op", add ? "add" : "remove").put("nonce", UUID.randomUUID().toString()));
  }
  /**
   * Records the score with no showcase, so the stored titleId is 0.
   */
  static void record(JSONObject save, long eventId, long score, JSONObject proof, long timestamp, JSONObject live, boolean bestCapped) throws IOException, ParseException, JSONException {
    record(save, eventId, score, proof, timestamp, live, bestCapped, null);
  }
  static void record(JSONObject save, long eventId, long score, JSONObject proof, long timestamp, JSONObject live, boolean bestCapped, JSONObject showcase) throws IOException, ParseException, JSONException {
    // Non-positive scores, scores above 2^53−1 (the largest integer a double holds exactly) and
    // capped results are dropped with no change to the save.
    if (score <= 0 || score > 9007199254740991L || bestCapped) return;
    JSONObject social = meta(save), bests = social.getJSONObject("bests");
    String mode = mode(save);
    int slot = slot(save);
    // The boards to update are the all-time board (run ""), the annual run when one applies, and
    // each live event run whose window contains the timestamp and whose quests include this
    // eventId, written as "eventKey:runKey".
    ArrayList<String> runs = new ArrayList<>();
    runs.add("");
    String annualRun = OfflineRankingRuns.annual(eventId, timestamp);
    if (!annualRun.isEmpty()) runs.add(annualRun);
    if (live != null) {
      JSONArray events = live.optJSONArray("events");
      for (int i = 0; events != null && i < events.length(); i++) {
        JSONObject event = events.getJSONObject(i);
        OfflineLiveEvents.Run run = OfflineLiveEvents.run(event, timestamp);
        // The window bounds are inclusive at both ends.
        if (run == null || timestamp < run.start || timestamp > run.end) continue;
        boolean linked = false;
        JSONArray quests = event.optJSONArray("quests");
        for (int q = 0; quests != null && q < quests.length(); q++) if (quests.getJSONObject(q).optLong("eventId") == eventId) linked = true;
        if (linked) runs.add(event.getString("key") + ":" + run.key);
      }
    }
    // boardWindows records when each time-limited board ends; the all-time board gets no entry.
    JSONObject stored = social.optJSONObject("boardWindows");
    if (stored == null) {
      stored = new JSONObject();
      social.put("boardWindows", stored);
    }
    if (!annualRun.isEmpty()) stored.put(key(eventId, slot, mode, annualRun), OfflineRankingRuns.end(annualRun));
    if (live != null) {
      JSONArray events = live.optJSONArray("events");
      for (int i = 0; events != null && i < events.length(); i++) {
        JSONObject event = events.getJSONObject(i);
        OfflineLiveEvents.Run run = OfflineLiveEvents.run(event, timestamp);
        // The event runs are looked up again, and only those already added to runs above, and open
        // at the timestamp, get an end recorded.
        if (run != null && run.open(timestamp) && runs.contains(event.getString("key") + ":" + run.key)) {
          String run_key = event.getString("key") + ":" + run.key;
          stored.put(key(eventId, slot, mode, run_key), run.end);
        }
      }
    }
    JSONArray team = null;
    for (String run : runs) {
      String key = key(eventId, slot, mode, run);
      JSONObject previous = bests.optJSONObject(key);
      // Only a strictly higher score replaces a best: with a stored 500, a new 500 keeps the
      // earlier record, while 501 replaces it.
      if (previous == null || previous.optLong("score") < score) {
        // The team is captured lazily, at most once per call, and only when some board improves;
        // each board then gets its own copy through the toString round trip.
        if (team == null) team = OfflineRankingTeams.capture(showcase);
        bests.put(key, new JSONObject().put("eventId", eventId).put("score", score).put("slot", slot).put("mode", mode).put("run", run)
          .put("achievedAt", timestamp).put("proof", OfflineState.copyObject(proof)).put("team", new JSONArray(team.toString()))
          .put("leaderUnitId", OfflineRankingTeams.leader(team)).put("titleId", showcase == null ? 0L : showcase.getJSONObject("info").optLong("emblemId")));
      }
    }
  }

  /**
   * Keys are sorted as strings, so "10:…" comes before "7:…"; each returned entry is a copy.
   */
  static JSONArray scores(JSONObject save) throws JSONException {
    JSONArray out = new JSONArray();
    JSONObject social = save.getJSONObject("forge").optJSONObject("social");
    JSONObject bests = social == null ? null : social.optJSONObject("bests");
    if (bests == null) return out;
    java.util.TreeSet<String> keys = new java.util.TreeSet<>();
    java.util.Iterator<String> iterator = bests.keys();
    while (iterator.hasNext()) keys.add(iterator.next());
    for (String key : keys) out.put(OfflineState.copyObject(bests.getJSONObject(key)));
    return out;
  }
  static int slot(JSONObject save) throws JSONException {
    JSONObject forge = save.getJSONObject("forge");
    int slot = forge.optInt("socialSlot");
    // A stored socialSlot is used only when it is within 1–4; otherwise initialization.slot is
    // used, defaulting to 1, and that fallback is not range-checked.
    return slot >= 1 && slot <= 4 ? slot :
      (forge.optJSONObject("initialization") == null ? 1 : forge.getJSONObject("initialization").optInt("slot", 1));
  }
  /**
   * Slots with no file or no valid friend code are left out. Because code() never generates a
   * code, a save that has never gone through meta does not appear. activeCode stays "" when the
   * active slot was skipped. Each score is wrapped with the code of the save it came from.
   */
  static JSONObject snapshot(OfflineSlots slots, JSONObject combat) throws IOException, JSONException {
    JSONArray profiles = new JSONArray(), scores = new JSONArray();
    JSONArray list = slots.entries();
    String active = "";
    for (int i = 0; i < list.length(); i++) {
      JSONObject entry = list.getJSONObject(i);
      if (entry.isNull("file")) continue;
      int id = entry.getInt("id");
      JSONObject save = OfflineSaveScan.read(slots.slotFile(id), true);
      String code = code(save);
      if (!validCode(code)) continue;
      profiles.put(new JSONObject().put("code", code).put("slot", id).put("mode", mode(save)).put("profile", profile(save, combat)));
      if (id == slots.active()) active = code;
      JSONArray saveScores = scores(save);
      for (int j = 0; j < saveScores.length(); j++) scores.put(new JSONObject().put("code", code).put("score", saveScores.get(j)));
    }
    return new JSONObject().put("activeCode", active).put("profiles", profiles).put("scores", scores);
  }
  static String text(String value, int max) {
    // Control characters become spaces before the trim, so surrounding ones are removed and inner
    // ones become spaces; the cut counts UTF-16 units. value must not be null.
    value = value.replaceAll("[\\p{Cntrl}]", " ").trim();
    return value.substring(0, Math.min(max, value.length()));
  }
  static boolean validCode(String code) { return code != null && code.matches("[A-HJ-NP-Z2-9]{10}"); }
}
