/*
 * Decides and grants the one-time rewards for ranking-event floors in a JSON save. earned requires
 * a bound save slot, a nonzero reward group, no existing receipt under the floor's key, and a
 * questProgress row at the floor's level with at least one clear. grant runs that check, then
 * passes the group's reward list and the key to OfflineRewards.grant. pending and reconcile both
 * walk every floor of every event in the ranking content: pending stops at the first earnable
 * floor, while reconcile grants every one.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineFloorRewards {
    private OfflineFloorRewards(){}
    /**
     * A missing rewardGroup reads as 0 through optLong, so such a floor never earns. The progress
     * level must equal the floor's level exactly, so a clear of the same questLevelId at another
     * level does not count.
     */
    static boolean earned(JSONObject save,long eventId,JSONObject floor)throws JSONException{
        if(OfflineSlotPolicy.unbound(save)||floor.optLong("rewardGroup")==0||OfflineRewards.has(save,key(eventId,floor)))
            return false;
        var progress=OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("questProgress"),"questLevelId",floor.getLong("questLevelId"));
        return progress!=null&&progress.optInt("level")==floor.getInt("level")&&progress.optInt("clearCount")>0;
    }
    static boolean grant(JSONObject save,JSONObject data,long eventId,JSONObject floor,JSONObject response)
        throws IOException,NoSuchAlgorithmException,JSONException{
        if(!earned(save,eventId,floor))return false;
        var group=floor.getLong("rewardGroup");
        OfflineRewards.grant(save,key(eventId,floor),"rankingFloor",eventId,data.getJSONObject("groups").getJSONArray(Long.toString(group)),data);
        // The response is optional. reconcile passes null and reports nothing. A caller that
        // passes a response gets the group id appended to its eventQuestRewardGroupIds array,
        // which must already exist.
        if(response!=null)response.getJSONArray("eventQuestRewardGroupIds").put(group);
        return true;
    }
    /**
     * There is one receipt per event and quest level, whatever the reward group. For example,
     * eventId 7 with questLevelId 1200 gives "ranking:floor:7:1200".
     */
    static String key(long eventId,JSONObject floor)throws JSONException{return "ranking:floor:"+eventId+":"+floor.getLong("questLevelId");}
    static boolean pending(JSONObject save,JSONObject rankingContent)throws JSONException{
        var events=rankingContent.getJSONObject("events");
        for(var ids=events.keys();ids.hasNext();){
            var event=ids.next();
            var floors=events.getJSONObject(event).getJSONArray("floors");
            // Event keys are JSON strings parsed as longs, so a non-numeric key throws
            // NumberFormatException.
            for(var i=0;i<floors.length();i++)if(earned(save,Long.parseLong(event),floors.getJSONObject(i)))return true;
        }
        return false;
    }
    static boolean reconcile(JSONObject save,JSONObject data,JSONObject rankingContent)
        throws IOException,NoSuchAlgorithmException,JSONException{
        var changed=false;
        // Walks the events listed in the ranking content, not those in data.
        var events=rankingContent.getJSONObject("events");
        for(var ids=events.keys();ids.hasNext();){
            var event=ids.next();
            var floors=events.getJSONObject(event).getJSONArray("floors");
            for(var i=0;i<floors.length();i++)
                if(grant(save,data,Long.parseLong(event),floors.getJSONObject(i),null))changed=true;
        }
        return changed;
    }
}
