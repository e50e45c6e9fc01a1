/*
 * Assembles the player's own public profile from the saved tables and applies guild-setting edits
 * for the local guild the player leads. ownProfile gathers the character IDs on show: the profile
 * character, the active or first party's slots and the supporter slots. It then pulls those pc
 * rows and only the equipment and imagination stock rows they reference, and playerProfile adds
 * trackers and supporter slots. update checks leadership and the range of each field before
 * writing them onto the guild entry in forge.localGuilds.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineGuildSettings{
private OfflineGuildSettings(){}
static JSONObject ownProfile(JSONObject src)throws JSONException{
final JSONObject profile=new JSONObject().put("info",OfflineState.copyObject(src.getJSONArray("info").getJSONObject(0)));
final Set<Long> pcIds=new HashSet<Long>(),equipmentStockIds=new HashSet<Long>(),imaginationStockIds=new HashSet<Long>();
pcIds.add(profile.getJSONObject("info").optLong("profilePcId"));
// Falls back to the first party when activePartyId matches none; with no parties, only the profile
// and supporter characters are included.
JSONObject party=OfflineEconomy.find(src.getJSONArray("party"),"id",profile.getJSONObject("info").optLong("activePartyId"));
if(party==null)party=src.getJSONArray("party").optJSONObject(0);
if(party!=null){final JSONArray slots=party.getJSONArray("slots");for(int i=0;i<slots.length();i++){pcIds.add(slots.getJSONObject(i).optLong("pcId"));pcIds.add(slots.getJSONObject(i).optLong("assistingPcId"));}}
final JSONArray localSupporter=src.optJSONArray("supporterPcSlot");
// Supporter slots carry their own equipment IDs, which are collected even when the character's pc
// row names different gear.
if(localSupporter!=null)for(int i=0;i<localSupporter.length();i++){final JSONObject slot=localSupporter.getJSONObject(i);pcIds.add(slot.optLong("pcId"));equipmentIds(slot,equipmentStockIds);}
final JSONArray pcs=select(src.getJSONArray("pc"),"pcId",pcIds);
for(int i=0;i<pcs.length();i++){final JSONObject pc=pcs.getJSONObject(i);equipmentIds(pc,equipmentStockIds);final JSONArray slots=pc.optJSONArray("imaginationSlots");if(slots!=null)for(int j=0;j<slots.length();j++)imaginationStockIds.add(slots.getJSONObject(j).optLong("imaginationStockId"));}
profile.put("pc",pcs).put("equipmentStock",select(src.getJSONArray("equipmentStock"),"id",equipmentStockIds)).put("imaginationStock",select(src.getJSONArray("imaginationStock"),"id",imaginationStockIds));
playerProfile(profile,src);
return profile;}
static void playerProfile(JSONObject profile,JSONObject src)throws JSONException{
final JSONArray supporter=src.optJSONArray("supporterPcSlot");
profile.put("profileTrackers",OfflineState.copyJson(src.getJSONArray("profileTracker")));if(supporter!=null)profile.put("supporterPcSlot",OfflineState.copyJson(supporter));}
static void equipmentIds(JSONObject pc,Set<Long>ids){for(String key:new String[]{"weaponEquipmentStockId","armorEquipmentStockId","badgeEquipmentStockId"})ids.add(pc.optLong(key));}
/**
 * Zero IDs collected from empty slots never match, because only positive keys are selected; each
 * selected row is copied.
 */
static JSONArray select(JSONArray src,String key,Set<Long>ids)throws JSONException{final JSONArray out=new JSONArray();for(int i=0;i<src.length();i++){final JSONObject row=src.getJSONObject(i);if(row.optLong(key)>0&&ids.contains(row.optLong(key)))out.put(OfflineState.copyObject(row));}return out;}
static void update(JSONObject data,JSONObject body,long now)throws IOException,JSONException{
final JSONObject forge=data.getJSONObject("forge");
final JSONObject ownInfo=data.getJSONObject("tables").getJSONArray("info").getJSONObject(0);
final long userId=ownInfo.getLong("userId"),guildId=ownInfo.optLong("guildId");
final JSONObject localGuilds=forge.optJSONObject("localGuilds");
final JSONObject guild=localGuilds==null?null:localGuilds.optJSONObject(Long.toString(guildId));
// A missing local guild and one led by someone else raise the same error.
if(guild==null||guild.optLong("leaderUserId")!=userId)throw new IOException("Only the guild leader can edit this guild");
final String name=body.getString("name").trim(),comment=body.optString("comment","").trim();
final long iconId=body.getLong("iconId");
final int atmosphere=body.getInt("atmosphereType"),raidBonus=body.optInt("raidEventDefeatPointBonusHour");
final boolean needsApproval=body.getBoolean("isRequiredApproval");
// Limits after trimming: name 1 to 40 UTF-16 units, comment up to 1000, iconId 390000001 to
// 390000028, atmosphereType 0 to 10, raidEventDefeatPointBonusHour 0 to 23 (0 when absent). Any
// breach rejects the whole edit and leaves the guild unchanged.
if(name.length()==0||name.length()>40||comment.length()>1000||iconId<390000001L||iconId>390000028L||atmosphere<0||atmosphere>10||raidBonus<0||raidBonus>23)throw new IOException("Invalid guild settings");
// Writes all fields together with lastUpdatedAt set to now; iconId is stored as iconItemId.
guild.put("name",name).put("comment",comment).put("iconItemId",iconId).put("atmosphereType",atmosphere).put("isRequiredApproval",needsApproval).put("raidEventDefeatPointBonusHour",raidBonus).put("lastUpdatedAt",now);}
}
