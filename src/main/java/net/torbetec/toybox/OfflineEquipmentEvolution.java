/*
 * Checks an offline equipment evolution, sent as a put/delete pair of change records, against the
 * save's tables and a recipe table, then rewrites the save's equipment stock. candidate() screens
 * a pair by looking for a deleted stock whose recipe output appears among the put stocks. apply()
 * then checks the source, the replacement, the gold charge, one returned ability item, the stock
 * counter and any equipped slots, and throws IOException at the first rule that fails. In the save
 * only the equipmentStock table changes, while owner() stamps userId onto the put records it
 * checks.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineEquipmentEvolution {
  /**
   * Item ID that apply charges the recipe's gold cost against.
   */
  static final long GOLD=205000001L;
  private OfflineEquipmentEvolution(){}
  public static boolean apply(JSONObject save,JSONObject put,JSONObject del)throws IOException,JSONException{
    // Returns false before any check, leaving the save untouched, when the pair is not an
    // evolution.
    if(!candidate(put,del))return false;
    JSONArray deletedStock=del.getJSONArray("equipmentStock"),puts=put.getJSONArray("equipmentStock");
    require(del.length()==1&&deletedStock.length()==1&&puts.length()==1,"one source and replacement required");
    JSONObject t=save.getJSONObject("tables");
    JSONObject user=t.getJSONArray("info").getJSONObject(0);
    JSONArray stock=t.getJSONArray("equipmentStock");
    long uid=user.getLong("userId");
    JSONObject source=deletedStock.getJSONObject(0),old=OfflineEconomy.find(stock,"id",source.getLong("id"));
    JSONObject replacement=puts.getJSONObject(0);
    require(old!=null,"source no longer exists");
    require(source.getLong("equipmentId")==old.getLong("equipmentId")&&source.optLong("userId",uid)==uid,"source identity mismatch");
    // Recipe rows are read as source equipmentId, result equipmentId, gold cost and ability slot
    // count.
    long[] recipe=recipe(old.getLong("equipmentId"));
    require(recipe!=null,"unknown recipe");
    require(old.getInt("limitBreakCount")==OfflineEquipmentEvolutionMaster.MAX_BREAKS&&old.getInt("refiningLevel")==OfflineEquipmentEvolutionMaster.MAX_LEVEL,"source must be fully enhanced and limit broken");
    long newStockId=replacement.getLong("id"),sourceStockId=old.getLong("id");
    owner(replacement,uid);
    // The new stock ID must be the next counter value: with lastEquipmentStockId 41 only 42
    // passes, and it must not already be in stock.
    require(newStockId>0&&newStockId==user.getLong("lastEquipmentStockId")+1&&OfflineEconomy.find(stock,"id",newStockId)==null,"replacement ID mismatch");
    require(replacement.getLong("equipmentId")==recipe[1]&&replacement.getInt("refiningLevel")==1&&replacement.getInt("limitBreakCount")==0,"replacement does not match recipe");
    require(replacement.optBoolean("isFavorite")==old.optBoolean("isFavorite"),"favorite state changed");
    require(replacement.has("abilitySlots")&&replacement.getJSONArray("abilitySlots").length()==0,"replacement abilities must be empty");
    JSONArray oldAbilitySlots=old.getJSONArray("abilitySlots");
    Set<Integer> seen=new HashSet<>();
    Set<Long> ids=new HashSet<>();
    // With the loop's distinct 1..recipe[3] check, a three-slot recipe needs exactly slots 1, 2
    // and 3; ABILITIES must be sorted ascending for binarySearch.
    require(oldAbilitySlots.length()==recipe[3],"source ability slots incomplete");
    for(int i=0;i<oldAbilitySlots.length();i++){
      JSONObject a=oldAbilitySlots.getJSONObject(i);
      int s=a.getInt("slot");
      long id=a.getLong("equipmentAbilityItemId");
      require(s>=1&&s<=recipe[3]&&seen.add(s)&&Arrays.binarySearch(OfflineEquipmentEvolutionMaster.ABILITIES,id)>=0,"source ability slot invalid");
      ids.add(id);
    }
    JSONArray items=put.optJSONArray("item");
    require(items!=null,"gold and selected ability missing");
    Set<Long> putItems=new HashSet<>();
    boolean gold=false,ability=false;
    for(int i=0;i<items.length();i++){
      JSONObject item=items.getJSONObject(i);
      owner(item,uid);
      long id=item.getLong("itemId"),amount=item.getLong("amount");
      // A repeated itemId is rejected, and amounts must fit in an int.
      require(putItems.add(id)&&amount>=0&&amount<=Integer.MAX_VALUE,"invalid item amount");
      JSONObject ownedItem=OfflineEconomy.find(t.getJSONArray("item"),"itemId",id);
      long prev=ownedItem==null?0L:ownedItem.getLong("amount");
      // Gold must drop by the recipe cost, for example 500000 owned and a cost of 200000 requires
      // 300000, and an unowned gold item counts as 0. Unchanged items are skipped, and any other
      // item must be a source ability raised by exactly one.
      if(id==GOLD){
        gold=true;
        require(prev>=recipe[2]&&amount==prev-recipe[2],"gold cost mismatch");
      }
      else if(amount==prev)continue;
      else{
        // exactly one of the source's abilities comes back as an item
        require(!ability&&ids.contains(id)&&amount==prev+1L,"selected ability return mismatch");
        ability=true;
      }
    }
    require(gold&&ability,"gold or selected ability return missing");
    JSONArray infos=put.optJSONArray("info");
    require(infos!=null&&infos.length()==1,"stock counter missing");
    JSONObject info=infos.getJSONObject(0);
    owner(info,uid);
    require(info.getLong("lastEquipmentStockId")==newStockId,"stock counter mismatch");
    JSONArray pcs=t.getJSONArray("pc"),putPcs=put.optJSONArray("pc");
    for(int i=0;i<pcs.length();i++){
      JSONObject pc=pcs.getJSONObject(i);
      // Any character slot that held the source must now hold the new stock, and only the badge
      // slot passes, so weapon or armor use fails.
      for(String field:new String[]{"weaponEquipmentStockId","armorEquipmentStockId","badgeEquipmentStockId"})if(pc.optLong(field)==sourceStockId){
        JSONObject p=putPcs==null?null:OfflineEconomy.find(putPcs,"pcId",pc.getLong("pcId"));
        require(field.equals("badgeEquipmentStockId")&&p!=null&&p.optLong(field)==newStockId,"equipped replacement missing");
        owner(p,uid);
      }
    }
    // Rebuilds the stock without the source and appends a copy of the replacement made by a string
    // round trip.
    JSONArray next=new JSONArray();
    for(int i=0;i<stock.length();i++)if(stock.getJSONObject(i).getLong("id")!=sourceStockId)next.put(stock.getJSONObject(i));
    next.put(new JSONObject(replacement.toString()));
    t.put("equipmentStock",next);
    return true;
  }
  public static boolean candidate(JSONArray records)throws JSONException{
    for(int i=0;i<records.length();i++){
      JSONObject r=records.getJSONObject(i);
      if(candidate(r.getJSONObject("put"),r.getJSONObject("delete")))return true;
    }
    return false;
  }
  /**
   * True as soon as any deleted stock's recipe result appears among the put stocks, and missing
   * arrays give false.
   */
  static boolean candidate(JSONObject put,JSONObject del)throws JSONException{
    JSONArray old=del.optJSONArray("equipmentStock"),result=put.optJSONArray("equipmentStock");
    for(int i=0;old!=null&&i<old.length();i++){
      long[] recipe=recipe(old.getJSONObject(i).optLong("equipmentId"));
      if(recipe==null)continue;
      for(int j=0;result!=null&&j<result.length();j++)if(result.getJSONObject(j).optLong("equipmentId")==recipe[1])return true;
    }
    return false;
  }
  static void owner(JSONObject object,long uid)throws IOException,JSONException{
    // A missing userId counts as the caller's, and 0 is accepted as unset before the caller's ID
    // is written.
    long got=object.optLong("userId",uid);
    require(got==0||got==uid,"owner mismatch");
    object.put("userId",uid);
  }
  static long[] recipe(long old){
    // Linear scan that returns the first row whose source ID matches, or null.
    for(long[] row:OfflineEquipmentEvolutionMaster.RECIPES)if(row[0]==old)return row;
    return null;
  }
  static void require(boolean ok,String msg)throws IOException{if(!ok)throw new IOException("Vigil evolution: "+msg);}
}
