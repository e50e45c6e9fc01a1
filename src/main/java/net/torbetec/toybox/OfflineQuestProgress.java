/*
 * Merges an incoming quest progress record with the current one so that the clear count and the
 * bonus objective states never go down.
 */
package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineQuestProgress {
    private OfflineQuestProgress(){}
    static void preserve(JSONObject current,JSONObject incoming)throws IOException,JSONException{
        if(incoming.has("clearCount")){
            long value=incoming.getLong("clearCount");
            if(value<0||value>Integer.MAX_VALUE)throw new IOException("Invalid quest clear count");
            // A current record with no clear count counts as 0.
            incoming.put("clearCount",Math.max(value,current.optLong("clearCount")));
        }
        if(!incoming.has("bonusMission"))return;
        JSONArray next=incoming.getJSONArray("bonusMission");
        JSONArray previous=current.getJSONArray("bonusMission");
        // Both objective lists must hold exactly three entries, each from 0 to 2, and the higher
        // value is kept per slot, e.g. current [2,0,1] and incoming [1,1,0] give [2,1,1].
        if(next.length()!=3||previous.length()!=3)throw new IOException("Invalid quest objective acknowledgement");
        JSONArray result=new JSONArray();
        for(int index=0;index<3;index++){
            int incomingValue=next.getInt(index);
            int currentValue=previous.getInt(index);
            if(incomingValue<0||incomingValue>2||currentValue<0||currentValue>2)throw new IOException("Invalid quest objective state");
            result.put(Math.max(incomingValue,currentValue));
        }
        incoming.put("bonusMission",result);
    }
}
