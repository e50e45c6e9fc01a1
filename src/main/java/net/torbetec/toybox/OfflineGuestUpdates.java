/*
 * Builds the quest's single supporter slot from the chosen guest's character and gear, and applies
 * cache-eviction updates that drop guild and guest rows from the local tables. prepareSupport
 * reads questSetting and looks the supporter up in the local guest table, or else in a fallback
 * cache keyed by user ID. It then rewrites questSupporterSlot as a one-row array. remove copies
 * the update, prunes the local guild and guest rows listed in it, and returns the copy without
 * those keys. It never evicts the player's own guild, the current supporter, or any guest that
 * offlineUpdate sends again.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineGuestUpdates {

/**
 * Same as the two-argument form with no fallback cache, so a supporter missing from the local
 * guest table raises an IOException.
 */
public static void prepareSupport(JSONObject local) throws IOException, JSONException { prepareSupport(local, null); }

public static void prepareSupport(JSONObject local, JSONObject guestCache) throws IOException, JSONException {
    JSONObject quest = local.getJSONArray("questSetting").getJSONObject(0);
    long userId = quest.optLong("supporterUserId");
    long pcId = quest.optLong("supporterPcId");
    JSONArray source = local.getJSONArray("questSupporterSlot");
    // Copies the first existing slot through its JSON text so later puts don't alter the source
    // row; fields not overwritten below carry over from it.
    JSONObject slot = source.length() == 0 ? new JSONObject() : new JSONObject(source.getJSONObject(0).toString());
    slot.put("userId", local.getJSONArray("info").getJSONObject(0).getLong("userId")).put("slotId", 0).put("supporterUserId", userId);
    // A zero supporterUserId means no supporter: a carried-over pc keeps its other fields but gets
    // pcId 0, and both stock lists are emptied.
    if (userId == 0) {
        if (slot.optJSONObject("pc") != null) slot.getJSONObject("pc").put("pcId", 0);
        slot.put("equipmentStock", new JSONArray()).put("imaginationStock", new JSONArray());
    } else {
        JSONObject guest = OfflineEconomy.find(local.getJSONArray("guest"), "guestUserId", userId);
        // The cache's rows object is keyed by the decimal user ID string, e.g. supporter 1234 is
        // read from key "1234".
        if (guest == null && guestCache != null) guest = guestCache.getJSONObject("rows").optJSONObject(Long.toString(userId));
        if (guest == null) throw new IOException("Selected support profile missing; please select it again");
        JSONObject pc = OfflineEconomy.find(guest.getJSONArray("pc"), "pcId", pcId);
        // The character is copied before its equipment fields are overwritten, so the guest's own
        // pc row stays unchanged.
        if (pc == null || pcId <= 0) throw new IOException("Selected support character missing");
        pc = new JSONObject(pc.toString());
        JSONArray currentSlots = guest.optJSONArray("supporterPcSlot");
        JSONObject current = currentSlots == null ? null : OfflineEconomy.find(currentSlots, "id", quest.optLong("supporterPcSlotId"));
        // Equipment from the guest's supporter slot wins only when that slot holds the same
        // character and belongs to the same supporter (a slot without userId counts as matching);
        // otherwise the pc row's own equipment is used.
        if (current != null && current.optLong("pcId") == pcId && current.optLong("userId", userId) == userId)
            for (String k : new String[]{"weaponEquipmentStockId","armorEquipmentStockId","badgeEquipmentStockId"}) if (current.has(k)) pc.put(k, current.getLong(k));
        slot.put("pc", pc);
        HashSet<Long> equip = new HashSet<Long>(), imagine = new HashSet<Long>();
        // Each equipment ID is mirrored onto the slot even when zero, but only positive IDs are
        // wanted from the stock table.
        for (String k : new String[]{"weaponEquipmentStockId","armorEquipmentStockId","badgeEquipmentStockId"}) { long id = pc.optLong(k); slot.put(k, id); if (id > 0) equip.add(id); }
        JSONArray pcSlots = pc.optJSONArray("imaginationSlots");
        if (pcSlots != null) for (int i = 0; i < pcSlots.length(); i++) imagine.add(pcSlots.getJSONObject(i).optLong("imaginationStockId"));
        for (String table : new String[]{"equipmentStock","imaginationStock"}) {
            JSONArray rows = guest.getJSONArray(table), chosen = new JSONArray();
            HashSet<Long> seen = new HashSet<Long>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                long id = row.getLong("id");
                // Rows tagged with another user are skipped; rows without userId are treated as
                // the supporter's.
                if (row.optLong("userId", userId) != userId) continue;
                HashSet<Long> wanted = table.equals("equipmentStock") ? equip : imagine;
                // seen drops duplicate ids, so a stock row listed twice by the guest appears once
                // in the slot.
                if (wanted.contains(id) && seen.add(id)) chosen.put(new JSONObject(row.toString()));
            }
            slot.put(table, chosen);
        }
    }
    // Replaces the whole table, so any slot rows beyond the first are discarded.
    local.put("questSupporterSlot", new JSONArray().put(slot));
}

public static JSONObject remove(JSONObject local, JSONObject update, JSONObject offlineUpdate) throws IOException, JSONException {
    // Works on a copy so the caller's update object keeps its guild and guest keys.
    JSONObject clean = new JSONObject(update.toString());
    JSONArray removedGuilds = clean.optJSONArray("guild");
    if (removedGuilds != null) {
        JSONObject current = local.getJSONArray("info").getJSONObject(0);
        long userId = current.getLong("userId");
        HashSet<Long> ids = new HashSet<Long>();
        for (int i = 0; i < removedGuilds.length(); i++) {
            JSONObject row = removedGuilds.getJSONObject(i);
            long guildId = row.getLong("guildId"), owner = row.optLong("userId", userId);
            // && binds before ||, so a row is rejected for a non-positive guildId or for an owner
            // other than 0 or this user; a row with no userId counts as this user's.
            if (guildId <= 0 || owner != 0 && owner != userId) throw new IOException("Mismatched guild cache eviction identity");
            ids.add(guildId);
        }
        // The player's own guild is never evicted, even when listed.
        ids.remove(current.optLong("guildId"));
        JSONArray rows = local.getJSONArray("guild"), kept = new JSONArray();
        for (int i = 0; i < rows.length(); i++) if (!ids.contains(rows.getJSONObject(i).getLong("guildId"))) kept.put(rows.get(i));
        local.put("guild", kept);
        clean.remove("guild");
    }
    JSONArray remove = clean.optJSONArray("guest");
    if (remove == null) return clean;
    clean.remove("guest");
    long userId = local.getJSONArray("info").getJSONObject(0).getLong("userId");
    HashSet<Long> remain = new HashSet<Long>(); HashSet<Long> remove_ids = new HashSet<Long>();
    JSONArray update_ids = offlineUpdate.optJSONArray("guest");
    // Guests that offlineUpdate sends again stay in local even if the eviction list names them.
    if (update_ids != null) for (int i = 0; i < update_ids.length(); i++) remove_ids.add(update_ids.getJSONObject(i).getLong("guestUserId"));
    for (int i = 0; i < remove.length(); i++) {
        JSONObject row = remove.getJSONObject(i);
        long id = row.getLong("guestUserId");
        // Each eviction row must name a positive guest, belong to this user, and, if it carries
        // info, have info.userId equal to guestUserId.
        if (id <= 0 || row.optLong("userId", userId) != userId || row.has("info") && row.getJSONObject("info").getLong("userId") != id) throw new IOException("Mismatched guest cache eviction identity");
        remain.add(id);
    }
    JSONArray offs = offlineUpdate.optJSONArray("questSetting");
    // The active supporter is spared; offlineUpdate's questSetting is used when it has rows,
    // otherwise the local one.
    remain.remove((offs != null && offs.length() > 0 ? offs : local.getJSONArray("questSetting")).getJSONObject(0).optLong("supporterUserId"));
    JSONArray rows = local.getJSONArray("guest"), kept = new JSONArray();
    // A row is dropped only if it is in the eviction set and not sent again; e.g. evicting 5 and 7
    // with supporter 7 and offlineUpdate listing 5 drops neither.
    for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.getJSONObject(i); long id = row.getLong("guestUserId"); if (!remain.contains(id) || remove_ids.contains(id)) kept.put(row); }
    local.put("guest", kept);
    return clean;
}
}
