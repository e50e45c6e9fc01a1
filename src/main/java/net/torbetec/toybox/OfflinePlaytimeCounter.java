/*
 * Credits elapsed play intervals to the JSON object at forge.playtime in a save, keeping a
 * lifetime total and a per-day tally capped at two hours, with days rolling over at 06:00 UTC.
 * Each call reads the stored clock pair, boot id and tallies, splits the new interval at
 * rollovers, and writes everything back so the next call resumes from this checkpoint.
 */
package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflinePlaytimeCounter {
    private static final long DAY = 86_400_000L;
    // Daily buckets roll over six hours after midnight UTC
    private static final long OFFSET = 6L*3_600_000L;
    private static final long CAP = 7_200_000L;
    /**
     * Credits the interval of delta milliseconds that ends at wallNow, split at daily
     * rollovers, with at most CAP (two hours) credited per day.
     */
    public static void record(JSONObject save,long delta,long currentMono,long wall,long boot,boolean active)throws IOException,JSONException{
        // Rejects a negative interval or one longer than the monotonic clock's whole reading.
        if(delta<0L||currentMono<0L||delta>currentMono)throw new IOException("Invalid monotonic duration");
        JSONObject playtime=save.getJSONObject("forge").getJSONObject("playtime");
        long wallNow=wall;
        // With the same boot id and a monotonic clock not behind the stored one, the end time is
        // the stored wall time plus monotonic time since then; a longer interval would overlap
        // time already credited. Otherwise the wall time is used, but never earlier than the
        // stored wall time.
        if(playtime.has("clockMono")&&playtime.optLong("boot",-1L)==boot&&currentMono>=playtime.getLong("clockMono")){
            long mono=currentMono-playtime.getLong("clockMono");
            if(delta>mono)throw new IOException("Overlapping playtime interval");
            wallNow=Math.addExact(playtime.getLong("clockWall"),mono);
        }else if(playtime.has("clockWall"))wallNow=Math.max(wallNow,playtime.getLong("clockWall"));
        long cursor=wallNow-delta;
        // Saves holding only second fields are read as seconds times 1000.
        long total=playtime.optLong("totalMillis",playtime.optLong("totalSeconds")*1000L);
        long day=playtime.isNull("dailyBucket")?Math.floorDiv(cursor-OFFSET,DAY):playtime.getLong("dailyBucket");
        long accrued=playtime.optLong("dailyAccruedMillis",playtime.optLong("dailyAccruedSeconds")*1000L);
        while(cursor<wallNow){
            long bucket=Math.floorDiv(cursor-OFFSET,DAY);
            // A segment ends at the next 06:00 UTC boundary or at the end time, whichever comes
            // first.
            long end=Math.min(wallNow,Math.multiplyExact(bucket+1L,DAY)+OFFSET);
            if(bucket>day){day=bucket;accrued=0L;}
            // A segment from a day older than the saved bucket earns nothing; otherwise the credit
            // is the segment length limited by what is left of the cap, e.g. 1.5 h accrued and a 1
            // h segment credit 0.5 h.
            long credit=bucket<day?0:Math.min(end-cursor,Math.max(0L,CAP-accrued));
            total=Math.addExact(total,credit);
            accrued+=credit;
            cursor=end;
        }
        long currentDay=Math.floorDiv(wallNow-OFFSET,DAY);
        // Resets the tally when the interval ends in a newer day than the last credited segment.
        if(currentDay>day){accrued=0L;day=currentDay;}
        playtime.put("totalMillis",total)
            .put("totalSeconds",total/1000L)
            .put("dailyBucket",day)
            .put("dailyAccruedMillis",accrued)
            .put("dailyAccruedSeconds",accrued/1000L)
            .put("clockMono",currentMono)
            .put("clockWall",wallNow)
            .put("boot",boot)
            .put("lastCheckpointMono",active?Long.valueOf(currentMono):JSONObject.NULL);
    }
}
