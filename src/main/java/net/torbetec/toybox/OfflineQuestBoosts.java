/*
 * Handles optional quest boost items: a request's boostItemIds are checked and normalized, the
 * chosen items are spent, and multipliers of 1 or 2 are attached to a copy of the server quest
 * definition. When that copy carries native battle rewards, each enemy's experience and gold are
 * scaled in place. identity builds a quest-start key from the same normalized selection.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineQuestBoosts {
    /**
     * The boost ids form a contiguous range from SHIA to EVENT, which the bounds check in
     * selection relies on.
     */
    static final long EXP=249000002L;
    static final long SHIA=249000001L;
    static final long ITEMS=249000003L;
    static final long EVENT=249000004L;
    static boolean has(JSONArray ids,long expected)throws JSONException{
        for(int index=0;index<ids.length();++index)if(ids.getLong(index)==expected)return true;
        return false;
    }
    static String identity(JSONObject request)throws IOException,JSONException{
        return request.getLong("questId")+":"+request.getInt("level")+":"+request.optLong("eventId")+":"+request.getInt("partyId")+":"+selection(request).toString();
    }
    static int multiplier(JSONObject save,String id)throws IOException{
        JSONObject boosts=save.optJSONObject("forgeBoosts");
        if(boosts==null)return 1;
        int value=boosts.optInt(id,1);
        // Saved multipliers default to 1 and may only be 1 or 2.
        if(value!=1&&value!=2)throw new IOException("Invalid saved boost multiplier");
        return value;
    }
    static JSONObject prepare(JSONObject save,JSONObject request,JSONObject server,String claimKey)throws IOException,JSONException{
        JSONArray ids=selection(request);
        JSONObject quest=server==null?null:OfflineState.copyObject(server);
        if(quest==null){
            // Without a server definition the call returns null, but only when no boost was
            // selected.
            if(ids.length()!=0)throw new IOException("Boost quest definition missing");
            return null;
        }
        JSONArray spent=new JSONArray();
        for(int index=0;index<ids.length();index+=1)
            spent.put(new JSONObject().put("type",1).put("id",ids.getLong(index)).put("amount",1));
        // Each selected item costs one unit, charged under a claim key built from the caller's
        // key.
        if(ids.length()>0)OfflineRewards.spend(save,"quest:boost:"+claimKey,"questBoost",quest.getLong("questLevelId"),spent);
        JSONObject multipliers=new JSONObject()
            .put("ids",ids)
            .put("exp",has(ids,EXP)?2:1)
            .put("shia",has(ids,SHIA)?2:1)
            .put("items",has(ids,ITEMS)?2:1)
            .put("event",has(ids,EVENT)?2:1);
        quest.put("forgeBoosts",multipliers);
        if(!quest.has("forgeNativeBattleRewards"))return quest;
        JSONArray stages=quest.getJSONArray("bossStages");
        for(int stage=0;stage<stages.length();++stage){
            JSONArray encounters=stages.getJSONObject(stage).getJSONArray("bossEncountStatus");
            for(int encounter=0;encounter<encounters.length();++encounter){
                JSONArray enemies=encounters.getJSONObject(encounter).getJSONArray("enemyStatus");
                for(int enemy=0;enemy<enemies.length();++enemy){
                    JSONObject status=enemies.getJSONObject(enemy);
                    for(String field:new String[]{"experience","gold"}){
                        long value=status.optLong(field);
                        String multiplier=field.equals("experience")?"exp":"shia";
                        // Experience uses the exp multiplier and gold the shia one. A missing
                        // field becomes 0, and overflow or a result beyond int range aborts the
                        // call.
                        value=Math.multiplyExact(value,(long)multipliers.getInt(multiplier));
                        if(value<0L||value>Integer.MAX_VALUE)throw new IOException("Boost reward exceeds native range");
                        status.put(field,value);
                    }
                }
            }
        }
        return quest;
    }
    static JSONArray selection(JSONObject request)throws IOException,JSONException{return selection(request,false);}
    static JSONArray selection(JSONObject request,boolean withEvent)throws IOException,JSONException{
        JSONArray source=request.optJSONArray("boostItemIds");
        JSONArray result=new JSONArray();
        TreeSet<Long>seen=new TreeSet<>();
        if(source!=null)for(int index=0;index<source.length();index+=1){
            Object raw=source.get(index);
            long id=source.getLong(index);
            // Rejects entries that are not numbers, fractional values such as 249000002.5 that
            // getLong would truncate, ids outside the boost range (widened by one when withEvent
            // is set), and duplicates.
            if(!(raw instanceof Number)||source.getDouble(index)!=id||id<SHIA||id>(withEvent?EVENT+1L:EVENT)||!seen.add(id))
                throw new IOException("Invalid quest boost selection");
        }
        // The TreeSet yields ids in ascending order, so [249000003, 249000001] becomes [249000001,
        // 249000003] and identity does not depend on the order sent.
        for(Long id:seen)result.put(id.longValue());
        return result;
    }
}
