/*
 * Checks and applies an offline change that spends BP medicine items to raise BP in the active
 * Ordinal season. candidate and changes test a raw change for a pvp row plus medicine, and for a
 * BP rise or a medicine drop against the save. apply checks the proposed item and season rows in
 * state against the save, sums what the spent items are worth through value, and writes only the
 * new bp and clock to the stored season row, throwing IOException on any mismatch.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineBpRecovery {
  private OfflineBpRecovery() {
  }

  static boolean apply(JSONObject save, JSONObject state, long now) throws IOException, JSONException {
    JSONArray activeSeasons = state.optJSONArray("pvp");
    JSONArray consumedItems = state.optJSONArray("item");
    if (activeSeasons == null || consumedItems == null) {
      return false;
    }
    JSONObject tables = save.getJSONObject("tables");
    JSONObject forge = save.getJSONObject("forge");
    long userId = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
    long restored = 0L;
    Set<Long> ids = new HashSet<>();
    for (int i = 0; i < consumedItems.length(); i++) {
      JSONObject item = consumedItems.getJSONObject(i);
      long itemId = item.getLong("itemId");
      int value = value(itemId);
      if (value == 0) {
        continue;
      }
      if (!ids.add(itemId)) {
        throw new IOException("Duplicate BP recovery item");
      }
      JSONObject current = OfflineEconomy.find(tables.getJSONArray("item"), "itemId", itemId);
      if (current == null || item.optLong("userId", userId) != userId) {
        throw new IOException("Unknown BP recovery item owner");
      }
      long consumed = item.getLong("amount");
      // remaining is the stored amount minus the row's amount, that is the units spent: stored 3
      // and row 1 of the value-5 item add 2 times 5, so 10, to restored.
      long remaining = current.getLong("amount") - consumed;
      // A row that raises the stock or edits reservedAmount is rejected; a row without
      // reservedAmount counts as unchanged.
      if (consumed < 0L || remaining < 0L || item.optLong("reservedAmount", current.optLong("reservedAmount")) != current.optLong("reservedAmount")) {
        throw new IOException("Invalid BP recovery item consumption");
      }
      // Overflow throws ArithmeticException instead of wrapping.
      restored = Math.addExact(restored, Math.multiplyExact(remaining, (long) value));
    }
    // A change without medicine rows is not a BP recovery and leaves the save untouched.
    if (ids.isEmpty()) {
      return false;
    }
    if (activeSeasons.length() != 1 || restored <= 0L || restored > Integer.MAX_VALUE) {
      throw new IOException("Invalid BP recovery batch");
    }
    if (tables.getJSONArray("pvpStatus").getJSONObject(0).optInt("status") == 2) {
      throw new IOException("Finish Ordinal before restoring BP");
    }
    JSONObject activeSeason = activeSeasons.getJSONObject(0);
    long activePvpId = activeSeason.getLong("pvpId");
    JSONObject schedule = forge.optJSONObject("ordinalSchedule");
    JSONObject expected = OfflineEconomy.find(tables.getJSONArray("pvp"), "pvpId", activePvpId);
    if (expected == null || schedule == null || activePvpId != schedule.getLong("activeSeasonId")
        || activeSeason.optLong("userId", userId) != userId) {
      throw new IOException("BP recovery season mismatch");
    }
    // Every other sent field must already exist and match the stored row in string form, so only
    // bp, bpUpdatedAt and activePartyId may differ.
    Iterator<String> fields = activeSeason.keys();
    while (fields.hasNext()) {
      String field = fields.next();
      if (field.equals("bp") || field.equals("bpUpdatedAt") || field.equals("activePartyId")) {
        continue;
      }
      if (!expected.has(field) || !expected.get(field).toString().equals(activeSeason.get(field).toString())) {
        throw new IOException("BP recovery cannot change Ordinal progression");
      }
    }
    long bp = expected.getLong("bp");
    long desiredBp = activeSeason.getLong("bp");
    long uncappedBp = Math.addExact(bp, restored);
    // desiredBp must rise and equal bp plus restored or that sum capped at 5: stored 2 with
    // restored 10 accepts only 12 or 5.
    if (bp < 0L || desiredBp <= bp || desiredBp > Integer.MAX_VALUE
        || (desiredBp != uncappedBp && desiredBp != Math.min(5L, uncappedBp))) {
      throw new IOException("BP recovery amount does not match medicine");
    }
    long desiredClock = activeSeason.optLong("bpUpdatedAt", expected.getLong("bpUpdatedAt"));
    // A row without a clock uses the stored one; more than 300 past now is rejected.
    if (desiredClock < 0L || desiredClock > now + 300L) {
      throw new IOException("Invalid BP recovery clock");
    }
    // The clock never moves back from the stored value and never passes now unless the stored
    // value already did; a bp of 5 or more pushes it to at least now.
    long appliedClock = Math.max(expected.getLong("bpUpdatedAt"), Math.min(desiredClock, now));
    if (desiredBp >= 5L) {
      appliedClock = Math.max(appliedClock, now);
    }
    // The request row gets the applied clock too, so both rows agree.
    expected.put("bp", desiredBp).put("bpUpdatedAt", appliedClock);
    activeSeason.put("bpUpdatedAt", appliedClock);
    return true;
  }

  /**
   * True when some put has a pvp key and some item has positive value, not necessarily in the same
   * row.
   */
  static boolean candidate(JSONObject change) throws JSONException {
    JSONArray rows = change.getJSONArray("table");
    boolean pvp = false;
    boolean medicine = false;
    for (int i = 0; i < rows.length(); i++) {
      JSONObject request = rows.getJSONObject(i).getJSONObject("put");
      pvp |= request.has("pvp");
      JSONArray items = request.optJSONArray("item");
      for (int j = 0; items != null && j < items.length(); j++) {
        medicine |= value(items.getJSONObject(j).optLong("itemId")) > 0;
      }
    }
    return pvp && medicine;
  }

  /**
   * True at the first pvp row raising stored bp or medicine row lowering a stored amount; a pvp
   * row without bp keeps the stored value, and rows with no stored match are skipped.
   */
  static boolean changes(JSONObject save, JSONObject change) throws JSONException {
    JSONObject tables = save.getJSONObject("tables");
    JSONArray rows = change.getJSONArray("table");
    for (int i = 0; i < rows.length(); i++) {
      JSONObject request = rows.getJSONObject(i).getJSONObject("put");
      for (String table : new String[] { "pvp", "item" }) {
        JSONArray values = request.optJSONArray(table);
        for (int j = 0; values != null && j < values.length(); j++) {
          JSONObject value = values.getJSONObject(j);
          String key = table.equals("pvp") ? "pvpId" : "itemId";
          long id = value.getLong(key);
          // Only BP medicine items are relevant among item rows.
          if (table.equals("item") && value(id) == 0) {
            continue;
          }
          JSONObject existing = OfflineEconomy.find(tables.getJSONArray(table), key, id);
          if (existing != null && (table.equals("pvp")
              ? value.optLong("bp", existing.getLong("bp")) > existing.getLong("bp")
              : value.getLong("amount") < existing.getLong("amount"))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * BP restored per unit spent: 1 or 5 for the two listed ids and 0 for any other, which callers
   * treat as not medicine.
   */
  static int value(long itemId) {
    if (itemId == 254000001L) {
      return 1;
    }
    if (itemId == 254000002L) {
      return 5;
    }
    return 0;
  }
}
