/*
 * Checks client acknowledgement data against the save and throws IOException when an identity
 * field is out of range.
 */
package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflinePresentationAcks{
    private OfflinePresentationAcks(){}
    static void ordinal(JSONObject save,JSONObject request)throws IOException,JSONException{
        JSONArray party=request.optJSONArray("pvpNpcParty");
        if(party==null)return;
        long ownId=save.getJSONArray("info").getJSONObject(0).getLong("userId");
        for(int index=0;index<party.length();++index){
            JSONObject npc=party.getJSONObject(index);
            // A missing userId counts as the player's own. Each entry must carry the player's id
            // or 0, a positive enemy id and a slot from 0 to 2, and any nested info must name the
            // same enemy.
            long id=npc.optLong("userId",ownId);
            long enemyId=npc.getLong("enemyUserId");
            int slot=npc.getInt("partyIndex");
            if((id!=0L&&id!=ownId)||enemyId<=0L||slot<0||slot>2||npc.has("info")&&npc.getJSONObject("info").getLong("userId")!=enemyId)
                throw new IOException("Invalid Ordinal opponent acknowledgement");
        }
        // The party list is removed only after every entry passes, so a rejected request keeps it.
        request.remove("pvpNpcParty");
    }
    static void ranking(JSONObject data)throws IOException,JSONException{
        // eventId must be positive, while the other ids and questLevel may be zero.
        if(data.getLong("userId")<0L||data.getLong("eventId")<=0L||data.getLong("questId")<0L||data.getInt("questLevel")<0||data.getLong("groupId")<0L)
            throw new IOException("Invalid ranking cache identity");
    }
}
