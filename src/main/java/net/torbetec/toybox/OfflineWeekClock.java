/*
 * Moves a record's elapsedDays and lastBucket forward to the current bucket, counting whole weeks
 * from the chosen reset weekday. Returns whether the record changed.
 */
package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineWeekClock {
    private OfflineWeekClock() {}

    static boolean advance(JSONObject record,long now,long dayBucket,long weekBucket,
                           String resetWeekday)throws IOException,JSONException{
        // Offset added to bucket numbers so week boundaries fall on the reset weekday.
        int phase;if(resetWeekday.equals("thursday"))phase=0;
        else if(resetWeekday.equals("monday"))phase=3;
        else throw new IOException("Unsupported weekly reset day");
        String original=record.toString();long last=record.getLong("lastBucket");
        // weekBucket only counts here when it lies after now.
        long observed=Math.max(last,Math.max(dayBucket,weekBucket>now?weekBucket:last));
        if(!record.optString("resetWeekday").equals(resetWeekday)){
            long boundary=Math.max(now,observed);
            long day=Math.floorMod(phase+boundary,7L);
            record.put("elapsedDays",(record.getLong("elapsedDays")/7)*7+day)
                    .put("lastBucket",boundary).put("resetWeekday",resetWeekday);
            return true;
        }
        if(now>last){
            if(now>observed){
                long elapsed=now+phase,start=observed+phase;
                // With monday (phase 3), observed 10 and now 15 give one week, so elapsedDays 20
                // becomes 3*7+4=25.
                long weeks=Math.floorDiv(elapsed,7)-Math.floorDiv(start,7);
                record.put("elapsedDays",Math.addExact(record.getLong("elapsedDays")/7,weeks)*7
                        +Math.floorMod(elapsed,7));
            }
            record.put("lastBucket",Math.max(now,observed));
        }
        return !original.equals(record.toString());
    }
}
