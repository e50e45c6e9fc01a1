/*
 * Keeps weapon exchange offers consistent while offline. acknowledge strips weapon offer markers
 * from incoming requests, apply checks a client's exchange write against state.tables and commits
 * it, and project rebuilds those markers in responses. available picks the featured offers from
 * the calendar policy and the catalog's bannerOffers lists. apply and project both read the
 * equipmentExchange table so that no equipment is exchanged twice. apply changes both state.tables
 * and the request.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineWeaponExchange {
    private OfflineWeaponExchange() {}

    /**
     * Runs the combat policy first, then removes from exchangedItem every marker whose
     * exchangeOutputItemId names a weapon offer, keeping the other markers in order.
     */
    static void acknowledge(JSONObject request,JSONObject master)throws IOException,JSONException{
        OfflineCombatPolicy.acknowledge(request);
        JSONObject catalog=master==null?null:master.optJSONObject("weaponExchanges");JSONArray markers=request.optJSONArray("exchangedItem");
        if(catalog==null||markers==null)return;
        JSONArray kept=new JSONArray();
        for(int i=0;i<markers.length();i++){JSONObject marker=markers.getJSONObject(i);
            // A weapon marker is dropped only when count and lastUpdatedAt are both zero or
            // absent, which matches what project writes. Any other value fails the whole request.
            if(!catalog.getJSONObject("offers").has(Long.toString(marker.getLong("exchangeOutputItemId"))))kept.put(marker);
            else if(marker.optLong("count")!=0||marker.optLong("lastUpdatedAt")!=0)throw new IOException("Weapon display markers cannot purchase items");}
        request.put("exchangedItem",kept);
    }
    // The offers live in exchange-shops.json, which acknowledge and project receive directly and
    // the push master (economy) carries as exchangeShops.
    static JSONObject catalog(JSONObject master) throws JSONException {
        return master.getJSONObject("exchangeShops").getJSONObject("weaponExchanges");
    }
    static JSONObject offer(JSONObject catalog, long id) throws IOException, JSONException {
        JSONObject offer = catalog.getJSONObject("offers").optJSONObject(Long.toString(id));
        if (offer == null) throw new IOException("Unknown weapon exchange");
        return offer;
    }
    /**
     * A missing or zero userId is accepted and overwritten with the current user, so later
     * sameJson checks against stored rows see the same owner.
     */
    static void owner(JSONObject item,long user)throws IOException,JSONException{long o=item.optLong("userId",user);if(o!=0&&o!= user)throw new IOException("Weapon exchange owner mismatch");item.put("userId",user);}
    /**
     * Returns an empty set when the calendar policy is null. An offer id in bannerOffers that is
     * missing from offers throws through offer.
     */
    static Set<Long> available(JSONObject state,JSONObject catalog)throws IOException,JSONException{
        JSONObject calendar=OfflineCalendarAccess.policy(state);Set<Long>ids=new HashSet<>();if(calendar==null)return ids;
        JSONArray banners=calendar.getJSONArray("bannerIds");Map<Long,Long>best=new TreeMap<>();
        for(int i=0;i<banners.length();i++){
            JSONArray offers=catalog.getJSONObject("bannerOffers").optJSONArray(Long.toString(banners.getLong(i)));
            for(int j=0;offers!=null&&j<offers.length();j++){
                long id=offers.getLong(j),equipment=offer(catalog,id).getLong("equipmentId");
                // Keeps the lowest offer id per equipment: banners offering 12 and 9 for equipment
                // 500 leave only 9 featured.
                Long selected=best.get(equipment);if(selected==null||id<selected)best.put(equipment,id);
            }
        }
        ids.addAll(best.values());return ids;
    }
    /**
     * Each element must have a put object, or getJSONObject throws.
     */
    static boolean candidate(JSONArray requests)throws JSONException{for(int i=0;i<requests.length();i++)if(requests.getJSONObject(i).getJSONObject("put").has("equipmentExchange"))return true;return false;}
    /**
     * Returns false when nothing is exchanged and true once the exchange is committed into
     * state.tables. Any broken rule throws IOException.
     */
    static boolean apply(JSONObject state,JSONObject request,JSONObject before,JSONObject master)throws IOException,JSONException{
        JSONArray exchangeRequests=request.optJSONArray("equipmentExchange");if(exchangeRequests==null)return false;
        JSONObject catalog=catalog(master),tables=state.getJSONObject("tables");
        long user=tables.getJSONArray("info").getJSONObject(0).getLong("userId");
        JSONArray exchangeTable=tables.getJSONArray("equipmentExchange");Set<Long>requestedIds=new HashSet<>();JSONObject selected=null;
        long selectedEquipment=0;
        for(int i=0;i<exchangeRequests.length();i++){
            JSONObject item=exchangeRequests.getJSONObject(i);owner(item,user);
            long id=item.getLong("equipmentExchangeId");JSONObject offer=offer(catalog,id);
            JSONObject stored=OfflineEconomy.find(exchangeTable,"equipmentExchangeId",id);
            int storedCount=stored==null?0:stored.getInt("exchangedCount"),nextCount=item.getInt("exchangedCount");
            // Counts may only move from 0 to 1. Unchanged rows are allowed and skipped, so a
            // client may echo existing rows.
            if(!requestedIds.add(id)||storedCount<0||nextCount<storedCount||nextCount>1)throw new IOException("Invalid weapon exchange count");
            for(Iterator<String>keys=item.keys();keys.hasNext();)if(!Arrays.asList("userId","equipmentExchangeId","exchangedCount").contains(keys.next()))throw new IOException("Unknown weapon exchange field");
            if(nextCount==storedCount)continue;if(selected!=null||!available(state,catalog).contains(id))throw new IOException("Weapon exchange is not currently featured");
            selected=offer;selectedEquipment=offer.getLong("equipmentId");
            // Any exchanged row for the same equipment blocks this one, even under a different
            // offer id.
            for(int j=0;j<exchangeTable.length();j++){JSONObject row=exchangeTable.getJSONObject(j);JSONObject owned=catalog.getJSONObject("offers").optJSONObject(Long.toString(row.getLong("equipmentExchangeId")));
                if(owned!=null&&owned.getLong("equipmentId")==selectedEquipment&&row.optInt("exchangedCount")>0)throw new IOException("This weapon has already been exchanged");}
        }
        if(selected==null)return false;
        if(catalog.getInt("requiredStocks")!=4||catalog.getInt("requiredRarity")!=4||selected.getInt("currencyCost")!=0)throw new IOException("Unsupported weapon exchange contract");
        // before must hold only equipmentStock, with exactly four rows, and those rows are the
        // materials consumed.
        if(before.length()!=1||!before.has("equipmentStock"))throw new IOException("Weapon exchange requires its material stocks");
        JSONArray beforeStock=before.getJSONArray("equipmentStock"),afterStock=tables.getJSONArray("equipmentStock"),requestStock=request.optJSONArray("equipmentStock");
        if(beforeStock.length()!=4||requestStock==null)throw new IOException("Select four R4 weapons to exchange");
        Set<Long>usedStock=new HashSet<>();
        for(int i=0;i<beforeStock.length();i++){
            JSONObject material=beforeStock.getJSONObject(i);long id=material.getLong("id");
            if(material.optLong("userId",user)!=user&&material.optLong("userId")!=0)throw new IOException("Exchange material owner mismatch");
            JSONObject after=OfflineEconomy.find(afterStock,"id",id);
            long equipment=material.getLong("equipmentId");
            // A material that is missing from master.equipment throws JSONException rather than
            // IOException.
            if(!usedStock.add(id)||after==null||after.getLong("userId")!=user||after.getLong("equipmentId")!=equipment||equipment==selectedEquipment||!OfflineCalendarAccess.contains(catalog.getJSONArray("eligibleEquipmentIds"),equipment)||master.getJSONObject("equipment").getJSONObject(Long.toString(equipment)).getInt("rarity")!=4)throw new IOException("Invalid exchange material");
            if(after.optBoolean("isFavorite"))throw new IOException("Unfavorite the exchange material first");
            JSONArray decks=tables.getJSONArray("pc");for(int j=0;j<decks.length();j++)for(String slot:new String[]{"weaponEquipmentStockId","armorEquipmentStockId","badgeEquipmentStockId"})if(decks.getJSONObject(j).optLong(slot)==id)throw new IOException("Unequip the exchange material first");
        }
        Set<Long>outputs=new HashSet<>();JSONObject output=null;
        for(int i=0;i<requestStock.length();i++){
            JSONObject item=requestStock.getJSONObject(i);owner(item,user);long id=item.getLong("id"),beforeLast=tables.getJSONArray("info").getJSONObject(0).optLong("lastEquipmentStockId");
            if(!outputs.add(id)||usedStock.contains(id))throw new IOException("Exchange stock updated twice");
            JSONObject old=OfflineEconomy.find(afterStock,"id",id);
            // Existing rows must be echoed unchanged. Exactly one new row is allowed: a base copy
            // of the target equipment with an id above lastEquipmentStockId.
            if(old!=null){if(!OfflineState.sameJson(old,item))throw new IOException("Exchange cannot alter another stock");}
            else{if(output!=null||id<=beforeLast||item.getLong("equipmentId")!=selectedEquipment||item.getInt("refiningLevel")!=1||item.getInt("limitBreakCount")!=0||item.optBoolean("isFavorite")||item.optJSONArray("abilitySlots")!=null&&item.getJSONArray("abilitySlots").length()!=0)throw new IOException("Invalid weapon exchange output");output=item;}
        }
        if(output==null)throw new IOException("Weapon exchange output missing");
        JSONArray infoRequests=request.optJSONArray("info");JSONObject offset=infoRequests==null||infoRequests.length()!=1?null:infoRequests.getJSONObject(0);
        // An output with id 1042 requires the single info write to set lastEquipmentStockId to
        // 1042.
        if(offset==null||offset.getLong("lastEquipmentStockId")!=output.getLong("id"))throw new IOException("Weapon exchange stock counter mismatch");
        owner(offset,user);JSONObject old=tables.getJSONArray("info").getJSONObject(0),requestedOffset=infoRequests.getJSONObject(0);
        // The committed info row copies the stored row and changes only the counter. The request's
        // other info fields are checked but not kept.
        JSONObject account=new JSONObject(old.toString()).put("lastEquipmentStockId",output.getLong("id"));
        // Keys outside the allowed set must already exist in the stored row with an equal value.
        // The guild fields are allowed only when forge has guildMembership.
        for(Iterator<String>keys=requestedOffset.keys();keys.hasNext();){String key=keys.next();if(!key.equals("lastEquipmentStockId")&&!key.equals("baseAp")&&!key.equals("baseApUpdatedAt")&&!key.equals("userId")&&(!state.getJSONObject("forge").has("guildMembership")||!key.equals("guildId")&&!key.equals("lastGuildJoinedAt"))&&(!old.has(key)||!OfflineState.sameJson(old.get(key),requestedOffset.get(key))))throw new IOException("Unexpected exchange account update");}
        request.put("info",new JSONArray().put(account));
        // Entries matched by itemId for item and by id for gift must equal stored rows, so the
        // exchange grants no reward and charges no cost.
        for(String kind:new String[]{"item","gift"}){JSONArray costs=request.optJSONArray(kind);for(int i=0;costs!=null&&i<costs.length();i++){JSONObject cost=costs.getJSONObject(i),stored=OfflineEconomy.find(tables.getJSONArray(kind),kind.equals("item")?"itemId":"id",cost.getLong(kind.equals("item")?"itemId":"id"));if(stored==null||!OfflineState.sameJson(stored,cost))throw new IOException("Unexpected weapon exchange reward or cost");}}
        // Drops the four materials, keeps the remaining rows in order and appends a copy of the
        // output.
        JSONArray final_stock = new JSONArray();
        for (int i = 0; i < afterStock.length(); i++)
            if (!usedStock.contains(afterStock.getJSONObject(i).getLong("id")))
                final_stock.put(afterStock.getJSONObject(i));
        final_stock.put(new JSONObject(output.toString()));
        tables.put("equipmentStock", final_stock);
        return true;
    }
    /**
     * Without exchangedItem in the response or weaponExchanges in the master, only the shop and
     * combat projections apply.
     */
    public static JSONObject project(JSONObject state,JSONObject response,JSONObject master)throws IOException,JSONException{
        OfflineExchangeShops.project(state,response,master);OfflineCombatPolicy.project(state,response);
        JSONObject catalog=master==null?null:master.optJSONObject("weaponExchanges");if(catalog==null||!response.has("exchangedItem"))return response;
        Set<Long>available=available(state,catalog),exchanged=new HashSet<>();JSONArray rows=state.getJSONObject("tables").getJSONArray("equipmentExchange");
        // Equipment ids exchanged under any offer make every offer for that equipment inactive.
        for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i),offer=catalog.getJSONObject("offers").optJSONObject(Long.toString(row.getLong("equipmentExchangeId")));if(offer!=null&&row.optInt("exchangedCount")>0)exchanged.add(offer.getLong("equipmentId"));}
        JSONArray markers=response.getJSONArray("exchangedItem"),filtered=new JSONArray();
        for(int i=0;i<markers.length();i++)if(!catalog.getJSONObject("offers").has(Long.toString(markers.getJSONObject(i).getLong("exchangeOutputItemId"))))filtered.put(markers.getJSONObject(i));
        long user=state.getJSONObject("tables").getJSONArray("info").getJSONObject(0).getLong("userId");
        // Ids are sorted as strings, so offer 10 comes before offer 9.
        List<String>ids=new ArrayList<>();for(Iterator<String>keys=catalog.getJSONObject("offers").keys();keys.hasNext();)ids.add(keys.next());Collections.sort(ids);
        for(String id:ids){JSONObject offer=catalog.getJSONObject("offers").getJSONObject(id);boolean active=available.contains(Long.parseLong(id))&&!exchanged.contains(offer.getLong("equipmentId"));
            // readState always carries 0x10, and 32 is added only when the offer is active.
            filtered.put(new JSONObject().put("userId",user).put("exchangeOutputItemId",Long.parseLong(id)).put("count",0).put("lastUpdatedAt",0).put("readState",0x10|(active?32:0)));}
        return response.put("exchangedItem",filtered);
    }
}
