/*
 * Copies post-battle HP and MP from an injection onto the characters of the active PvP party, in
 * RPG save mode only. participants follows the pvpStatus pvpId to the season row and its
 * activePartyId to a party, then collects that party's character ids. finish writes each given
 * value to the pc row and to every party slot holding the same character.
 */
package net.torbetec.toybox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Writes post-battle HP/MP back onto the characters of the active PvP party. */
final class OfflineOrdinalVitals {
  private OfflineOrdinalVitals() {}

  static void finish(final JSONObject save, final JSONObject injection) throws JSONException {
    // With no injection or outside RPG mode, the save is left unchanged.
    if (injection == null || !OfflineSaveModes.rpg(save)) return;
    final JSONArray participants = participants(save);
    final JSONObject hp = injection.optJSONObject("hp");
    final JSONObject mp = injection.optJSONObject("mp");
    for (int i = 0; i < participants.length(); ++i) {
      final long pcId = participants.getLong(i);
      final String id = Long.toString(pcId);
      final JSONObject pc = OfflineEconomy.find(
          save.getJSONObject("tables").getJSONArray("pc"), "pcId", pcId);
      if (pc == null) continue;
      for (String stat : new String[] {"hp", "mp"}) {
        JSONObject fields = stat.equals("hp") ? hp : mp;
        // The injection's hp and mp objects map character-id strings to values; a missing object
        // or id skips that stat.
        if (fields != null && fields.has(id)) {
          final long value = fields.getLong(id);
          // Values outside 0..Integer.MAX_VALUE are ignored rather than clamped.
          if (value >= 0L && value <= Integer.MAX_VALUE) {
            pc.put(stat, value);
            final JSONArray parties = save.getJSONObject("tables").getJSONArray("party");
            // The value goes to this character's slot in every party, not only the active one.
            for (int p = 0; p < parties.length(); ++p) {
              final JSONArray slots = parties.getJSONObject(p).getJSONArray("slots");
              for (int s = 0; s < slots.length(); ++s) {
                final JSONObject slot = slots.getJSONObject(s);
                if (slot.optLong("pcId") == pcId) slot.put(stat, value);
              }
            }
          }
        }
      }
    }
  }

  /** Distinct character ids in the active party of the current PvP season. */
  static JSONArray participants(final JSONObject save) throws JSONException {
    final JSONArray participants = new JSONArray();
    if (!OfflineSaveModes.rpg(save)) return participants;
    final JSONObject tables = save.getJSONObject("tables");
    final JSONObject status = tables.getJSONArray("pvpStatus").getJSONObject(0);
    final JSONObject season = OfflineEconomy.find(tables.getJSONArray("pvp"),
        "pvpId", status.optLong("pvpId"));
    final JSONObject party = season == null ? null : OfflineEconomy.find(tables.getJSONArray("party"),
        "id", season.optLong("activePartyId"));
    // A missing season row or party gives an empty list.
    if (party == null) return participants;
    final JSONArray slots = party.getJSONArray("slots");
    for (int i = 0; i < slots.length(); ++i) {
      final long id = slots.getJSONObject(i).optLong("pcId");
      // Slots with a zero or missing pcId are skipped, and a character in two slots is listed
      // once.
      if (id > 0L && !OfflineCalendarAccess.contains(participants, id)) participants.put(id);
    }
    return participants;
  }
}
