/*
 * Builds a table replacement that adds a locally created guild, led by a placeholder NPC, to
 * copies of the saved guild, guildMember and guest tables. The guild object is copied, stripped of
 * missionsAvailable and given the player's userId. Its leaderUserId becomes both the NPC member
 * and an NPC guest with one character, one supporter slot and empty stock lists. Any guild, member
 * or guest ID already present raises an IOException, and the saved data is not modified because
 * each table is copied first.
 */
package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineGuild{
public static JSONObject recommendations(JSONObject saved,JSONObject guild)throws IOException,JSONException{
final JSONObject table=saved.getJSONObject("table").getJSONObject("replace"),localNpc=new JSONObject(guild.toString());
localNpc.remove("missionsAvailable");localNpc.put("userId",table.getJSONArray("info").getJSONObject(0).get("userId"));
final JSONArray guilds=new JSONArray(table.getJSONArray("guild").toString());
// Collision checks run before appending, so a duplicate aborts the whole build without partial
// output.
for(int i=0;i<guilds.length();i++)if(guilds.getJSONObject(i).getLong("guildId")==localNpc.getLong("guildId"))throw new IOException("Local guild ID collision");
guilds.put(localNpc);
// leaderUserId doubles as the NPC's user ID, and lastUpdatedAt stamps its member and guest
// registration times.
final Object user=localNpc.get("userId");final long npc=localNpc.getLong("leaderUserId"),id=localNpc.getLong("guildId"),time=localNpc.getLong("lastUpdatedAt");
final JSONArray members=new JSONArray(table.getJSONArray("guildMember").toString());
for(int i=0;i<members.length();i++)if(members.getJSONObject(i).optLong("memberUserId")==npc)throw new IOException("NPC member ID collision");
// The member row belongs to the player (userId) but names the NPC as memberUserId.
members.put(new JSONObject().put("userId",user).put("guildId",id).put("memberUserId",npc).put("combatPower",0).put("role",1).put("registeredAt",time).put("isBanUser",false));
final JSONArray guests=new JSONArray(table.getJSONArray("guest").toString());
for(int i=0;i<guests.length();i++)if(guests.getJSONObject(i).optLong("guestUserId")==npc)throw new IOException("NPC guest ID collision");
final JSONObject info=new JSONObject().put("userId",npc).put("name","Forge NPC").put("comment","Local offline guild guide").put("guildId",id).put("profilePcId",130111001).put("totalExp",0).put("rankPoint",0).put("registeredAt",time).put("lastLoginedAt",time).put("profileTrackerIds",new JSONArray()).put("isVisibleUserId",false).put("isProfilePcInvisible",false).put("isProfilePcCardDisplayMode",false);
final JSONObject guest=new JSONObject().put("userId",user).put("guestUserId",npc).put("info",info);
for(String n:new String[]{"pc","equipmentStock","supporterPcSlot","imaginationStock","profileTrackers"})guest.put(n,new JSONArray());
guest.getJSONArray("pc").put(new JSONObject().put("userId",npc).put("pcId",130111001).put("totalExp",0).put("hp",987).put("mp",141).put("weaponEquipmentStockId",0).put("armorEquipmentStockId",0).put("badgeEquipmentStockId",0).put("slotSkills",new JSONArray()).put("joiningState",1).put("limitBreakCount",0).put("partyEmblemId",0).put("pvpPassiveSkillIds",new JSONArray()).put("imaginationSlots",new JSONArray()).put("lastImaginationUnlockCount",0).put("levelUpperCount",0));
guest.getJSONArray("supporterPcSlot").put(new JSONObject().put("userId",npc).put("id",1).put("elementType",0).put("pcId",130111001).put("weaponEquipmentStockId",0).put("armorEquipmentStockId",0).put("badgeEquipmentStockId",0));
guests.put(guest);
// Only the three tables touched here are returned under replace, with code 0.
return new JSONObject().put("code",0).put("table",new JSONObject().put("replace",new JSONObject().put("guild",guilds).put("guildMember",members).put("guest",guests)));
}
}
