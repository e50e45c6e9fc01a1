/*
 * Converts a player's party between the profile's own layout and a compact team list, and builds
 * the blank party record that such a list is filled into. capture walks party slots 1 to 7 and
 * packs each leader and assistant found in the pc list, with stats, skills, equipment and
 * imaginations, into a team entry. nativeParty reads those entries back on top of empty,
 * rebuilding slots, unit records and freshly numbered equipment and imagination stock. leader
 * picks the first leader's unit from a team list. Skill, ability and imagination tuples use the
 * same positional order on both sides.
 */
package net.torbetec.toybox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineRankingTeams
{
  private OfflineRankingTeams()
  {
  }

  /**
   * Six slots are prefilled with no units and zero hp and mp, and nativeParty appends a seventh
   * only when a team needs it. Every other field is a fixed value, so only viewer, name, profile
   * unit and emblem vary.
   */
  static JSONObject empty(long viewer, String name, long profilePcId,
                          long emblemId) throws JSONException
  {
    JSONArray slots = new JSONArray();
    for (int slot = 1; slot <= 6; slot++)
    {
      slots.put(new JSONObject().put("slotNumber", slot).put("pcId", 0).put(
          "assistingPcId", 0).put("hp", 0).put("mp", 0));
    }
    JSONObject info = new JSONObject().put("userId", viewer).put("name", name).put(
        "comment", "").put("profilePcId", profilePcId).put("emblemId", emblemId)
        .put("emblemId2", 0).put("emblemId3", 0).put("guildId", 0).put(
            "totalExp", 0).put("rankPoint", 0).put("registeredAt", 0).put(
            "lastLoginedAt", 0).put("profileTrackerIds", new JSONArray()).put(
            "isVisibleUserId", false).put("isProfilePcInvisible", false).put(
            "isProfilePcCardDisplayMode", false);
    return new JSONObject().put("partyUserId", viewer).put("info", info).put(
        "party", new JSONObject().put("userId", viewer).put("id", 201).put(
            "name", "").put("emblemId", emblemId).put("partyIconType", 0).put(
            "slots", slots)).put("pc", new JSONArray()).put("equipmentStock",
        new JSONArray()).put("imaginationStock", new JSONArray()).put(
        "supporterPcSlot", new JSONArray()).put("profileTrackers",
        new JSONArray());
  }

  /**
   * A null profile gives an empty list. Slots are visited in order 1 to 7 whatever their array
   * order, leader before assistant, so the result is sorted by slot then role, and slot 7 yields
   * only a leader.
   */
  static JSONArray capture(JSONObject profile) throws JSONException
  {
    JSONArray teams = new JSONArray();
    if (profile == null) return teams;
    JSONArray slots = profile.getJSONObject("party").getJSONArray("slots");
    JSONArray pcs = profile.getJSONArray("pc");
    for (int slot = 1; slot <= 7; slot++)
    {
      for (int occupied = 0; occupied < slots.length(); occupied++)
      {
        JSONObject party = slots.getJSONObject(occupied);
        if (party.optInt("slotNumber") != slot) continue;
        for (int role = 0; role < 2; role++)
        {
          if (slot == 7 && role == 1) continue;
          long unitId = party.optLong(role == 0 ? "pcId" : "assistingPcId");
          JSONObject pc = OfflineEconomy.find(pcs, "pcId", unitId);
          // Empty positions with id 0 and units not found in pc are left out rather than recorded.
          if (unitId == 0 || pc == null) continue;
          JSONArray skills = new JSONArray();
          JSONArray equipment = new JSONArray();
          JSONArray imaginations = new JSONArray();
          JSONArray slotSkills = pc.optJSONArray("slotSkills");
          if (slotSkills != null) for (int index = 0;
                                       index < slotSkills.length(); index++)
          {
            JSONObject skill = slotSkills.getJSONObject(index);
            // Each skill becomes [slot, level, pcSlotSkillId, 1 if extra slot else 0], the order
            // nativeParty reads back.
            skills.put(new JSONArray().put(skill.getInt("slot")).put(
                skill.getInt("level")).put(skill.getLong("pcSlotSkillId")).put(
                skill.optBoolean("isExtraSlot") ? 1 : 0));
          }
          // Weapon, armor and badge become equipment slots 1, 2 and 3. A stock id that find does
          // not resolve drops that item, so the slot numbers may have gaps.
          String[] kinds = {"weapon", "armor", "badge"};
          for (int item = 0; item < kinds.length; item++)
          {
            JSONObject stock = OfflineEconomy.find(
                profile.getJSONArray("equipmentStock"), "id",
                pc.optLong(kinds[item] + "EquipmentStockId"));
            if (stock == null) continue;
            JSONArray abilities = new JSONArray();
            JSONArray slots2 = stock.optJSONArray("abilitySlots");
            if (slots2 != null) for (int index = 0;
                                     index < slots2.length(); index++)
            {
              JSONObject ability = slots2.getJSONObject(index);
              abilities.put(new JSONArray().put(ability.getInt("slot")).put(
                  ability.getLong("equipmentAbilityItemId")));
            }
            // A missing refining level is recorded as 1, while a missing limit break count becomes
            // 0.
            equipment.put(new JSONObject().put("slot", item + 1).put("id",
                stock.getLong("equipmentId")).put("level",
                stock.optInt("refiningLevel", 1)).put("limitBreakCount",
                stock.optInt("limitBreakCount")).put("abilities", abilities));
          }
          JSONArray imaginationSlots = pc.optJSONArray("imaginationSlots");
          if (imaginationSlots != null) for (int index = 0;
                                             index < imaginationSlots.length();
                                             index++)
          {
            JSONObject slot2 = imaginationSlots.getJSONObject(index);
            JSONObject stock = OfflineEconomy.find(
                profile.getJSONArray("imaginationStock"), "id",
                slot2.optLong("imaginationStockId"));
            // Imagination slots whose stock is not found are dropped, and kept ones become [slot,
            // imaginationId].
            if (stock != null) imaginations.put(new JSONArray().put(
                slot2.getInt("slot")).put(stock.getLong("imaginationId")));
          }
          JSONObject team = new JSONObject().put("slot", slot).put("role",
              role).put("unitId", unitId).put("totalExp",
              pc.getLong("totalExp")).put("limitBreakCount",
              pc.optInt("limitBreakCount")).put("levelUpperCount",
              pc.optInt("levelUpperCount"));
          // For the leader, the party slot's hp and mp take precedence over the unit's own values,
          // while assistants keep the unit values. Both are clamped at 0, so a stored -5 becomes
          // 0.
          long hp = pc.optLong("hp");
          if (role == 0) hp = party.optLong("hp", hp);
          long mp = pc.optLong("mp");
          if (role == 0) mp = party.optLong("mp", mp);
          teams.put(team.put("hp", Math.max(0L, hp)).put("mp", Math.max(0L,
              mp)).put("skills", skills).put("equipment", equipment)
              .put("imaginations", imaginations));
        }
      }
    }
    return teams;
  }

  /**
   * Returns the unitId of the first team whose role is 0 (a missing role also reads as 0), or 0
   * when there is none. With capture's ordering this is the lowest-slot leader.
   */
  static long leader(JSONArray teams)
  {
    for (int i = 0; i < teams.length(); i++)
    {
      JSONObject team = teams.optJSONObject(i);
      if (team != null && team.optInt("role") == 0)
        return team.optLong("unitId");
    }
    return 0;
  }

  /**
   * Stock ids count from 1 across all teams, so the third equipment item overall gets id 3
   * whichever unit holds it. A unit's stock fields start at 0 and are set only for items present.
   * A null teams list returns the blank party.
   */
  static JSONObject nativeParty(long viewer, String name, long profilePcId,
                                long emblemId, JSONArray teams)
      throws JSONException
  {
    JSONObject result = empty(viewer, name, profilePcId, emblemId);
    if (teams == null) return result;
    JSONArray pcs = result.getJSONArray("pc");
    JSONArray slots = result.getJSONObject("party").getJSONArray("slots");
    JSONArray equipmentStock = result.getJSONArray("equipmentStock");
    JSONArray imaginationStock = result.getJSONArray("imaginationStock");
    long equipId = 1;
    long imaginationId = 1;
    for (int i = 0; i < teams.length(); i++)
    {
      JSONObject team = teams.getJSONObject(i);
      int slot = team.getInt("slot");
      int role = team.getInt("role");
      // A slot outside 1 to 7, or a role other than 0 or 1, throws IllegalArgumentException before
      // this team touches any slot, but teams already processed stay in result.
      if (slot < 1 || slot > 7 || role < 0 || role > 1)
        throw new IllegalArgumentException("Invalid ranking team slot");
      // empty gives six slots, so slot 7 appends one blank slot numbered 7, and any gap is padded
      // the same way.
      while (slots.length() < slot) slots.put(new JSONObject().put(
          "slotNumber", slots.length() + 1).put("pcId", 0).put(
          "assistingPcId", 0).put("hp", 0).put("mp", 0));
      long unitId = team.getLong("unitId");
      JSONObject party = slots.getJSONObject(slot - 1);
      party.put(role == 0 ? "pcId" : "assistingPcId", unitId);
      // Only the leader writes hp and mp into the slot, mirroring capture.
      if (role == 0) party.put("hp", team.getLong("hp")).put("mp",
          team.getLong("mp"));
      JSONObject pc = new JSONObject().put("userId", viewer).put("pcId",
          unitId).put("totalExp", team.getLong("totalExp")).put("hp",
          team.getLong("hp")).put("mp", team.getLong("mp")).put(
          "limitBreakCount", team.getInt("limitBreakCount")).put(
          "levelUpperCount", team.getInt("levelUpperCount")).put("joiningState",
          1).put("partyEmblemId", 0).put("pvpPassiveSkillIds",
          new JSONArray()).put("lastImaginationUnlockCount", 0).put(
          "weaponEquipmentStockId", 0).put("armorEquipmentStockId", 0).put(
          "badgeEquipmentStockId", 0);
      JSONArray skills = new JSONArray();
      JSONArray source = team.getJSONArray("skills");
      for (int j = 0; j < source.length(); j++)
      {
        JSONArray entry = source.getJSONArray(j);
        skills.put(new JSONObject().put("slot", entry.getInt(0)).put("level",
            entry.getInt(1)).put("pcSlotSkillId", entry.getLong(2)).put(
            "isExtraSlot", entry.getInt(3) == 1));
      }
      pc.put("slotSkills", skills);
      JSONArray equipment = team.getJSONArray("equipment");
      for (int j = 0; j < equipment.length(); j++)
      {
        JSONObject item = equipment.getJSONObject(j);
        // Equipment slots 1, 2 and 3 select weapon, armor and badge, and any other slot number
        // throws ArrayIndexOutOfBoundsException.
        String kind = new String[]{"weapon", "armor", "badge"}[
            item.getInt("slot") - 1];
        // The unit is linked to equipId before the stock entry below advances it, so both carry
        // the same number.
        pc.put(kind + "EquipmentStockId", equipId);
        JSONArray abilities = new JSONArray();
        JSONArray source2 = item.getJSONArray("abilities");
        for (int k = 0; k < source2.length(); k++) abilities.put(
            new JSONObject().put("slot", source2.getJSONArray(k).getInt(0))
                .put("equipmentAbilityItemId",
                    source2.getJSONArray(k).getLong(1)));
        equipmentStock.put(new JSONObject().put("userId", viewer).put("id",
            equipId++).put("equipmentId", item.getLong("id")).put(
            "refiningLevel", item.getInt("level")).put("limitBreakCount",
            item.getInt("limitBreakCount")).put("isFavorite", false).put(
            "abilitySlots", abilities));
      }
      JSONArray pcImaginations = new JSONArray();
      JSONArray imaginations = team.getJSONArray("imaginations");
      for (int j = 0; j < imaginations.length(); j++)
      {
        JSONArray entry = imaginations.getJSONArray(j);
        // The slot is linked to imaginationId before the stock entry below advances it, so both
        // carry the same number.
        pcImaginations.put(new JSONObject().put("slot", entry.getInt(0)).put(
            "imaginationStockId", imaginationId));
        imaginationStock.put(new JSONObject().put("userId", viewer).put("id",
            imaginationId++).put("imaginationId", entry.getLong(1)).put(
            "isFavorite", false).put("readState", 1));
      }
      pc.put("imaginationSlots", pcImaginations);
      pcs.put(pc);
    }
    return result;
  }
}
