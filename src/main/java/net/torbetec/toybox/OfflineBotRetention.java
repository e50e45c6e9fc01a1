/*
 * Removes bot users that nothing in the save still refers to. apply gathers referenced ids from
 * the bot roster, the follow, follower, pvpNpcParty and questSetting tables and the player's own
 * guild, and treats every value of state.botUserIds as a bot. A guest or botProfiles row is
 * removed only when its id is a bot and unreferenced. The player's own guest entry is also rebuilt
 * when it holds more rows than the current profile, and the result is true when guests or profiles
 * were rewritten.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineBotRetention {
  static boolean apply(JSONObject save, JSONObject state) throws IOException, JSONException {
    JSONObject tables = save.getJSONObject("tables");
    JSONObject forge = save.getJSONObject("forge");
    Set<Long> known = new HashSet<>();
    Set<Long> pool = new HashSet<>();
    for (JSONObject bot : OfflineBots.roster(save, state, "retention")) {
      known.add(bot.getLong("userId"));
    }
    JSONObject users = state.getJSONObject("botUserIds");
    Iterator<String> slots = users.keys();
    while (slots.hasNext()) {
      pool.add(users.getLong(slots.next()));
    }
    String[] links = new String[] { "follow", "follower", "pvpNpcParty", "questSetting" };
    for (String link : links) {
      JSONArray rows = tables.optJSONArray(link);
      if (rows == null) {
        continue;
      }
      // Each linked table names the other user in its own column; a row lacking it adds zero to
      // known.
      String field = link.equals("follow") ? "followUserId"
          : link.equals("follower") ? "followerUserId" : link.equals("pvpNpcParty") ? "enemyUserId" : "supporterUserId";
      for (int i = 0; i < rows.length(); i++) {
        known.add(rows.getJSONObject(i).optLong(field));
      }
    }
    long ownUserId = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
    long guildId = tables.getJSONArray("info").getJSONObject(0).optLong("guildId");
    JSONArray memberships = tables.optJSONArray("guildMember");
    if (guildId != 0L && memberships != null) {
      for (int i = 0; i < memberships.length(); i++) {
        JSONObject membership = memberships.getJSONObject(i);
        if (membership.optLong("guildId") == guildId) {
          known.add(membership.optLong("memberUserId"));
        }
      }
    }
    JSONArray guests = tables.getJSONArray("guest");
    JSONArray retainedGuests = new JSONArray();
    boolean changed = false;
    for (int i = 0; i < guests.length(); i++) {
      JSONObject guest = guests.getJSONObject(i);
      long userId = guest.optLong("guestUserId");
      // Guests outside the bot pool are kept even when nothing refers to them.
      if (pool.contains(userId) && !known.contains(userId)) {
        changed = true;
        continue;
      }
      // own is built only for the player's own guest, and the test below checks the id first, so
      // own is never read while null.
      JSONObject own = userId == ownUserId ? OfflineGuildSettings.ownProfile(tables) : null;
      for (String field : new String[] { "pc", "equipmentStock", "imaginationStock" }) {
        // One longer array is enough to rebuild the whole guest from the profile; the remaining
        // fields are not checked.
        if (userId == ownUserId && guest.getJSONArray(field).length() > own.getJSONArray(field).length()) {
          guest = OfflineGuilds.guest(ownUserId, own);
          changed = true;
          break;
        }
      }
      retainedGuests.put(guest);
    }
    // The table is replaced only when a guest was dropped or rebuilt.
    if (changed) {
      tables.put("guest", retainedGuests);
    }
    JSONObject profiles = forge.optJSONObject("botProfiles");
    if (profiles == null) {
      return changed;
    }
    JSONObject rows = profiles.getJSONObject("rows");
    ArrayList<String> removed = new ArrayList<>();
    Iterator<String> entries = rows.keys();
    while (entries.hasNext()) {
      String botUserId = entries.next();
      // Row keys must be numeric ids; any other key throws NumberFormatException.
      long userId = Long.parseLong(botUserId);
      if (pool.contains(userId) && !known.contains(userId)) {
        removed.add(botUserId);
      }
    }
    if (removed.isEmpty()) {
      return changed;
    }
    JSONObject retainedRows = new JSONObject();
    entries = rows.keys();
    while (entries.hasNext()) {
      String botUserId = entries.next();
      if (!removed.contains(botUserId)) {
        retainedRows.put(botUserId, rows.get(botUserId));
      }
    }
    // The order keeps its old sequence minus the removed ids.
    JSONArray order = new JSONArray();
    JSONArray oldOrder = profiles.getJSONArray("order");
    for (int i = 0; i < oldOrder.length(); i++) {
      if (retainedRows.has(oldOrder.getString(i))) {
        order.put(oldOrder.getString(i));
      }
    }
    // The new botProfiles object carries only rows and order, so any other key of the old object
    // is dropped.
    forge.put("botProfiles", new JSONObject().put("rows", retainedRows).put("order", order));
    return true;
  }
}
