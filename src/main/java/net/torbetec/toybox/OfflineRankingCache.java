/*
 * Keeps validated ranking boards received from a server as JSON files in a forge-rankings
 * directory and serves them back, along with the set of user ids counted as the local player.
 * configure must run first to pick the directory and load that identity; until then store does
 * nothing and read returns null. Boards arrive through receiveBoard or receiveUpload into store,
 * which validates each, caps its serialized size, writes it atomically under its key and adds the
 * board's selfUserId to the own ids. read reloads and revalidates a board by key and memoizes the
 * last one, and status, finalFetched and selected build on it. Shared static state is only touched
 * inside synchronized methods.
 */
package net.torbetec.toybox;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineRankingCache {
    /**
     * Cap of 8 MiB (8,388,608 bytes), checked on the serialized entry before writing and on the
     * file length when reading back.
     */
    static final long MAX_BYTES = 8L * 1024L * 1024L;
    /**
     * Set by configure; while false, store and identity return without writing, finalFetched
     * throws and selected returns null.
     */
    private static boolean enabled;
    private static File directory;
    private static long selfUserId;
    /**
     * Ids treated as the local player's: rows drops them, own tests them and viewer lists them.
     */
    private static Set<Long> selfIds = new HashSet<>();
    /**
     * One-entry memo for read; store clears it after every write so a rewritten file is reloaded.
     */
    private static String lastKey = "";
    private static JSONObject last;
    private static long lastFetched;

    private OfflineRankingCache() {}
    /**
     * Only a change of directory resets state and reloads self.json, and a malformed file is
     * ignored. With valid false the identity is wiped and self.json deleted, throwing if deletion
     * fails after enabled is already false.
     */
    public static synchronized void configure(File root, boolean valid) throws IOException {
        File next = new File(root, "forge-rankings");
        if (directory == null || !directory.equals(next)) {
            directory = next; last = null; lastKey=""; selfUserId=0; selfIds.clear();
            File self = new File(directory, "self.json");
            if (self.isFile()) try {
                JSONObject o = OfflineJsonIO.read(self); selfUserId = o.optLong("userId");
                if (selfUserId>0) selfIds.add(selfUserId); JSONArray ids=o.optJSONArray("ids");
                // Only the first four "ids" entries are loaded, in addition to userId.
                if (ids!=null) for (int i=0;i<Math.min(4,ids.length());i++) selfIds.add(ids.getLong(i));
            } catch (Exception ignored) {}
        }
        enabled = valid;
        if (!valid) {
            selfUserId=0; selfIds.clear(); last=null; lastKey="";
            File self=new File(directory,"self.json");
            if (self.exists() && !self.delete()) throw new IOException("Could not clear ranking identity");
        }
    }
    public static synchronized void identity(long id) throws JSONException {
        // Disabled, non-positive or already known ids are skipped, so a repeated id writes
        // self.json once; the file is rewritten with every id in the set.
        if (!enabled || directory==null || id<=0 || selfIds.contains(id)) return; selfUserId=id; selfIds.add(id);
        OfflineSlots.atomic(new File(directory,"self.json"),new JSONObject().put("userId",id).put("ids",new JSONArray(selfIds)));
    }
    static synchronized boolean authenticated() { return enabled; }

    /**
     * The key is returned even when a disabled cache made store skip the write.
     */
    public static JSONObject receiveBoard(InputStream in, long fetchedAt) throws IOException, JSONException {
        JSONObject board = OfflineJsonIO.read(in); JSONArray arr=new JSONArray().put(board); store(arr,fetchedAt);
        return new JSONObject().put("cachedKey",board.getString("key"));
    }
    public static JSONObject receiveUpload(InputStream input, long fetchedAt) {
        JSONObject out = new JSONObject();
        Set<String> seen = new HashSet<>();
        try (JsonReader r = new JsonReader(new BufferedReader(new InputStreamReader(input, "UTF-8"), 32768))) {
            r.beginObject();
            while (r.hasNext()) {
                String name = r.nextName();
                // A repeated top-level name fails the response rather than letting a later value
                // replace an earlier one.
                if (!seen.add(name)) throw new IOException("Duplicate ranking response field");
                if (name.equals("boards")) {
                    r.beginArray();
                    int accepted = 0;
                    while (r.hasNext()) {
                        // At most 16 boards. Each is stored as soon as it is parsed, so boards
                        // before a failure or before the receipt check stay on disk.
                        if (++accepted > 16) throw new IOException("Too many ranking boards");
                        Object value = OfflineJsonIO.readValue(r);
                        if (!(value instanceof JSONObject)) throw new IOException("Invalid ranking board");
                        store(new JSONArray().put(value), fetchedAt);
                    }
                    r.endArray();
                } else if (name.equals("ok") || name.equals("accepted") || name.equals("changed")) {
                    out.put(name, OfflineJsonIO.readValue(r));
                } else r.skipValue();
            }
            r.endObject();
            // The receipt needs ok true, an accepted array and nothing after the closing brace.
            if (r.peek() != JsonToken.END_DOCUMENT || !out.optBoolean("ok") || out.optJSONArray("accepted") == null) throw new IOException("Incomplete ranking receipt");
        } catch (Throwable e) { throw rethrow(e); }
        return out;
    }
    /**
     * Does nothing when disabled or unconfigured; any failure, including a board failing validate,
     * propagates unchanged and stops the remaining boards.
     */
    public static synchronized void store(JSONArray boards,long fetchedAt) {
        if(!enabled||directory==null)return; try{
        if (!directory.isDirectory()&&!directory.mkdirs()) throw new IOException(
        "Ranking cache unavailable");
        for(int i=0;i<boards.length();i++){JSONObject b=boards.getJSONObject(i);validate(b);
        OfflineCreatorAndroid.references(b);String key=b.getString("key");JSONObject entry=new JSONObject().put("fetchedAt",fetchedAt).put("board",b); final long[] written=new long[1];
        // Serializes into a counting sink first so oversized boards are rejected before they reach disk.
        OfflineJsonIO.write(entry,new OutputStream(){@Override public void write(int u)throws IOException{if(++written[0]>MAX_BYTES)throw new IOException("Ranking board is too large");}@Override public void write(byte[] bytes,int off,int len)throws IOException{written[0]+=len;if(written[0]>MAX_BYTES)throw new IOException("Ranking board is too large");}});
        // optLong gives 0 for a board without selfUserId, which identity ignores.
        OfflineSlots.atomic(new File(directory,key+".json"),entry);lastKey="";last=null;identity(b.optLong("selfUserId"));}}catch(Throwable t){throw rethrow(t);}
    }
    static void validate(JSONObject b) throws IOException, NoSuchAlgorithmException, JSONException {
        String key=b.getString("key"),slot=b.getString("slotGroup"),mode=b.getString("mode");
        // Key and run are checked against fixed patterns before the key is recomputed.
        if(!key.matches("[0-9]+_(1-2|3|4)_(normal|hardcore|deathgame)_[a-f0-9]{16}")||!b.getString("run").matches("[A-Za-z0-9_.:-]{0,180}"))throw new IOException("Invalid ranking cache key");
        // Slot "1-2" maps to change 1, and key() folds any change up to 2 back to "1-2", so the
        // stored key must match the board's own fields.
        if(!key.equals(key(b.getLong("eventId"),slot.equals("1-2")?1:Integer.parseInt(slot),mode,b.getString("run"))))throw new IOException("Invalid ranking board identity");
        JSONArray s=b.getJSONArray("scores");if(s.length()>300)throw new IOException("Ranking board exceeds native limit");Set<Long> seen=new HashSet<>();
        // Scores need unique positive userIds, non-increasing values and ranks exactly 1, 2, 3 in
        // order; 900, 900, 850 with ranks 1, 2, 3 passes, while 850 followed by 900 fails.
        long max=Long.MAX_VALUE;for(int i=0;i<s.length();i++){JSONObject sc=s.getJSONObject(i);long id=sc.getLong("userId");long score=sc.getLong("score");if(id<=0||!seen.add(id)||score<0||score>max||sc.getInt("rank")!=i+1)throw new IOException("Invalid ranking order");
        // A missing team is written back as an empty array, so validate also changes the board it
        // checks.
        JSONArray team=sc.optJSONArray("team");if(team==null)sc.put("team",new JSONArray());else if(team.length()>13)throw new IOException("Invalid ranking team size");
        OfflineRankingTeams.nativeParty(id,sc.getString("displayName"),sc.optLong("leaderUnitId"),sc.optLong("titleId"),sc.getJSONArray("team"));
        max=score;}
    }
    /**
     * The marker file name includes selfUserId, so another identity sees no final marker for the
     * same key.
     */
    static synchronized void finalFetched(String key,long eventEnd) throws IOException,JSONException{JSONObject b=read(key);if(!enabled||b==null||b.isNull("selfRank")||b.optInt("selfRank")<1||!own(b.optLong("selfUserId")))throw new IOException("Final ranking identity unavailable");OfflineSlots.atomic(new File(directory,"final-"+selfUserId+"-"+key+".json"),new JSONObject().put("end",eventEnd));}
    /**
     * Any bad key, missing, oversized, unreadable or invalid file, or a stored key that differs
     * from the file name yields null instead of an exception; enabled is not checked here.
     */
    static synchronized JSONObject read(String key){if(directory==null||!key.matches("[0-9]+_(1-2|3|4)_(normal|hardcore|deathgame)_[a-f0-9]{16}"))return null;if(key.equals(lastKey)&&last!=null)return last;File file=new File(directory,key+".json");OfflineSlots.recover(file);if(!file.isFile()||file.length()>MAX_BYTES)return null;try{JSONObject entry=OfflineJsonIO.read(file);JSONObject board=entry.getJSONObject("board");validate(board);if(!key.equals(board.getString("key")))return null;lastKey=key;lastFetched=entry.optLong("fetchedAt");last=board;return board;}catch(Exception e){return null;}}
    /**
     * fetchedAt comes from lastFetched, set by this or an earlier memoized read; it is 0 when no
     * board is found.
     */
    static synchronized JSONObject status(String key)throws IOException,JSONException{JSONObject b=read(key),out=new JSONObject().put("fetchedAt",b==null?0:lastFetched);if(b==null||directory==null)return out;
    out.put("hasSelf",b.has("selfRank")&&!b.isNull("selfRank")&&own(b.optLong("selfUserId")));File finalFile=new File(directory,"final-"+selfUserId+"-"+key+".json");if(finalFile.isFile())out.put("finalFor",OfflineJsonIO.read(finalFile).optLong("end"));return out;}
    /**
     * team may be null here, whereas validate always leaves an array.
     */
    static JSONObject party(JSONObject e) throws JSONException { JSONObject u=OfflineCreatorAndroid.ranking(e); return OfflineRankingTeams.nativeParty(u.getLong("userId"),u.getString("displayName"),u.optLong("leaderUnitId"),u.optLong("titleId"),u.optJSONArray("team")); }
    static ArrayList<JSONObject> rows(JSONObject b) throws JSONException { ArrayList<JSONObject> out=new ArrayList<>(); JSONArray s=b.getJSONArray("scores"); for(int i=0;i<s.length();i++){JSONObject u=OfflineCreatorAndroid.ranking(s.getJSONObject(i));if(!own(u.getLong("userId")))out.add(new JSONObject().put("userId",u.getLong("userId")).put("score",u.getLong("score")).put("publicScore",u));}return out;}
    static synchronized long self(){return selfUserId;}
    static synchronized boolean own(long id){return selfIds.contains(id);}
    /**
     * Ids are sorted numerically, so {42, 7} gives "7,42" and an empty set gives "".
     */
    static synchronized String viewer(){ StringBuilder out=new StringBuilder(); for(long id:new TreeSet<>(selfIds)){if(out.length()>0)out.append(',');out.append(id);}return out.toString();}
    /**
     * The first live event whose run window contains now, both ends inclusive, and which has a
     * quest for this event gives "eventKey:runKey"; otherwise the annual run is used.
     */
    static String activeRun(long event,long now)throws IOException,ParseException,JSONException { JSONObject snapshot=OfflineEventsRuntime.snapshot(); JSONArray lives=snapshot==null?null:snapshot.optJSONArray("events");for(int i=0;lives!=null&&i<lives.length();i++){JSONObject live=lives.getJSONObject(i);OfflineLiveEvents.Run r=OfflineLiveEvents.run(live,now);if(r==null||now<r.start||now>r.end)continue;JSONArray q=live.optJSONArray("quests");if(q==null)continue;for(int k=0;k<q.length();k++)if(q.getJSONObject(k).optLong("eventId")==event)return live.getString("key")+":"+r.key;}return OfflineRankingRuns.annual(event,now); }
    /**
     * Example: event 12, change 3, mode "hardcore", run "" gives "12_3_hardcore_" plus the first
     * 16 hex digits of the SHA-256 of "all-time"; change 0 to 2 all become "1-2".
     */
    static String key(long event,int change,String mode,String run) throws UnsupportedEncodingException, NoSuchAlgorithmException { MessageDigest d=MessageDigest.getInstance("SHA-256"); byte[] hash=d.digest((run.isEmpty()?"all-time":run).getBytes("UTF-8")); StringBuilder h=new StringBuilder(); for(int i=0;i<8;i++)h.append(String.format(Locale.ROOT,"%02x",hash[i]&255)); return event+"_"+(change<=2?"1-2":Integer.valueOf(change))+"_"+mode+"_"+h; }
    /**
     * Returns null when disabled, without a self id, unconfigured or in test mode.
     */
    static synchronized JSONObject selected(JSONObject e,long event,long now)throws IOException,NoSuchAlgorithmException,ParseException,JSONException{return!enabled||selfUserId==0||directory==null||OfflineEventsRuntime.test()?null:read(key(event,OfflineSocial.slot(e),OfflineSocial.mode(e),activeRun(event,now)));}

    // Rethrows checked exceptions unchanged from methods that do not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }
}
