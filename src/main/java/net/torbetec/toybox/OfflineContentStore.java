/*
 * Keeps signed content updates in a per-channel cache file, live or test, and applies them at
 * launch in two stages. accept verifies a downloaded envelope and its images, then stores it as
 * the candidate and raises the highest-seen serial. launch later installs that candidate through
 * an Applier transaction and promotes it to active. If that fails, launch falls back to the active
 * payload and then to the empty packaged payload. A generation counter, bumped on every channel
 * switch, ties each Request to its channel so downloads started before a switch are discarded.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.torbetec.toybox.OfflineContentPatch.Accepted;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineContentStore {
    public interface Disk { byte[] read(String name)throws IOException;void write(String name,byte[] data)throws IOException; }
    /**
     * launch calls install first, then finish on success or rollback when anything after prepare
     * throws.
     */
    public interface Transaction { void install()throws IOException,JSONException;void rollback()throws IOException,JSONException;void finish(); }
    public interface Applier { Transaction prepare(JSONObject payload)throws IOException,JSONException; }
    /**
     * generation is captured when the request is built; accept compares it with the current value.
     */
    public static final class Request { public final String url;final long generation;Request(String url,long generation){this.url=url;this.generation=generation;}}
    /**
     * 1572864 bytes is 1.5 MiB; a larger cache file counts as unreadable, which disables the
     * serial guard.
     */
    private static final int limit=1572864;
    private final Disk disk;
    private final OfflineLiveEvents.Verifier verifier;
    private final JSONObject keys,rules;
    private final String platform,version;
    private final OfflineLiveEvents.Log log;
    /**
     * highest is the greatest serial stored for the current channel, and accept rejects anything
     * lower; generation counts channel switches.
     */
    private long highest,generation;
    private Accepted active,candidate;
    /**
     * guardUnavailable makes accept return false until a later load reads the cache successfully.
     */
    private boolean test,guardUnavailable;
    /**
     * A missing or malformed channel preference both leave test false, so the live cache is used.
     */
    public OfflineContentStore(Disk disk,OfflineLiveEvents.Verifier verifier,JSONObject keys,JSONObject rules,String platform,String version,OfflineLiveEvents.Log log){this.disk=disk;this.verifier=verifier;this.keys=keys;this.rules=rules;this.platform=platform;this.version=version;this.log=log;try{byte[] channel=disk.read("channel.json");test=channel!=null&&OfflineLiveEvents.object(channel).getBoolean("test");}catch(Exception ignored){log.note("Content: invalid channel preference; using live");}load();}
    /**
     * floor is the lowest serial verify accepts; 0 admits any serial.
     */
    private Accepted check(byte[] envelope,long floor)throws IOException,JSONException{return OfflineContentPatch.verify(envelope,keys,floor,verifier,rules,platform,version);}
    private String file(){return test?"test.json":"live.json";}
    /**
     * A cleanup failure after a successful install is only logged and does not undo the
     * activation.
     */
    private void finish(Transaction t){try{t.finish();}catch(RuntimeException error){log.note("Content: deferred temporary-file cleanup");}}
    // An unreadable cache disables updates so that a lower serial can never be accepted as a rollback.
    private void load(){highest=0;active=null;candidate=null;guardUnavailable=false;try{byte[] data=disk.read(file());if(data==null)return;if(data.length>limit)throw new IOException("Content cache too large");JSONObject root=OfflineLiveEvents.object(data);highest=OfflineLiveEvents.integer(root.get("highest"),0L,9007199254740991L);if(root.has("active")){try{active=check(root.getString("active").getBytes("UTF-8"),0);if(active.serial>highest)throw new IOException("Invalid cache serial");}catch(Exception ignored){active=null;log.note("Content: activated cache unavailable");}}if(root.has("candidate")){try{candidate=check(root.getString("candidate").getBytes("UTF-8"),highest);}catch(Exception ignored){candidate=null;log.note("Content: candidate cache unavailable");}}}catch(Exception ignored){guardUnavailable=true;log.note("Content: serial guard unavailable; using packaged data without accepting a rollback");}}
    /**
     * Empty payload with serial 0 and no patches, used when nothing is cached or cached content
     * cannot be applied.
     */
    static JSONObject none()throws JSONException{return new JSONObject().put("schema",1).put("serial",0).put("patches",new JSONArray());}
    /**
     * Stores raw envelope strings rather than parsed payloads, so load verifies them again on
     * every read.
     */
    private void save(long floor,Accepted accepted,Accepted pending)throws IOException,JSONException{JSONObject root=new JSONObject().put("highest",floor);if(accepted!=null)root.put("active",new String(accepted.envelope,"UTF-8"));if(pending!=null)root.put("candidate",new String(pending.envelope,"UTF-8"));disk.write(file(),root.toString().getBytes("UTF-8"));}
    /**
     * The lock is released during image checks, so the second block rechecks generation and
     * serial. Example with highest 5: an identical serial-5 envelope returns true without writing,
     * different serial-5 bytes return false, and serial 6 is saved and becomes highest. Fields
     * change only after save succeeds.
     */
    public boolean accept(Request request,byte[] envelope,OfflineContentPatch.Assets assets){long current;Accepted verified;synchronized(this){if(guardUnavailable||request==null||request.generation!=generation)return false;current=generation;try{verified=check(envelope,highest);}catch(Exception error){log.note("Content: rejected signature, schema, version or rollback");return false;}}try{OfflineContentPatch.images(verified,assets);}catch(Exception error){log.note("Content: image verification failed; keeping last good file");return false;}synchronized(this){if(current!=generation||verified.serial<highest)return false;if(verified.serial==highest){boolean duplicate=(candidate!=null&&Arrays.equals(candidate.envelope,envelope))||(active!=null&&Arrays.equals(active.envelope,envelope));if(!duplicate){log.note("Content: rejected changed payload with reused serial");return false;}return true;}try{save(verified.serial,active,verified);highest=verified.serial;candidate=verified;log.note("Content: prepared serial "+verified.serial+" for next launch");return true;}catch(Exception error){log.note("Content: cache write failed; keeping last good file");return false;}}}
    public synchronized long activeSerial(){return active==null?0:active.serial;}
    /**
     * Switches channel without writing channel.json, unlike setTest; the bumped generation
     * invalidates outstanding requests.
     */
    public synchronized void adoptChannel(boolean value){if(test==value)return;test=value;generation++;load();}
    /**
     * Collects hash-plus-extension names of asset patches from both channel files' active and
     * candidate envelopes; an unreadable or unverifiable file throws instead of being skipped.
     */
    public synchronized Set<String>cachedImages()throws IOException,JSONException{Set<String>result=new HashSet<>();for(String name:new String[]{"live.json","test.json"}){byte[]data=disk.read(name);if(data==null)continue;JSONObject root=OfflineLiveEvents.object(data);for(String key:new String[]{"active","candidate"})if(root.has(key)){Accepted accepted=check(root.getString(key).getBytes("UTF-8"),0);JSONArray patches=accepted.payload.getJSONArray("patches");for(int i=0;i<patches.length();i++){JSONObject patch=patches.getJSONObject(i);if(patch.getString("kind").equals("asset"))result.add(patch.getString("sha256")+"."+OfflineContentPatch.extension(patch.getString("path")));}}}return result;}
    /**
     * Payloads are copied by reparsing, so the applier cannot alter stored state. The cache is
     * saved after install and before finish, so a failed save rolls back the installed candidate.
     * Failures then fall back to the active payload, then to none; a packaged failure is rethrown.
     */
    public synchronized JSONObject launch(Applier applier)throws IOException,JSONException{Transaction transaction=null;if(candidate!=null){try{transaction=applier.prepare(new JSONObject(candidate.payload.toString()));transaction.install();save(highest,candidate,null);active=candidate;candidate=null;finish(transaction);log.note("Content: activated serial "+active.serial);return new JSONObject(active.payload.toString());}catch(Exception error){if(transaction!=null)transaction.rollback();log.note("Content: candidate application failed; restoring last good file");}}JSONObject payload=active==null?none():active.payload;transaction=null;try{transaction=applier.prepare(new JSONObject(payload.toString()));transaction.install();finish(transaction);return new JSONObject(payload.toString());}catch(Exception error){if(transaction!=null)transaction.rollback();log.note("Content: cached application failed; using packaged data");Transaction packaged=applier.prepare(none());try{packaged.install();finish(packaged);}catch(Exception inner){packaged.rollback();throw inner;}return none();}}
    public synchronized long pendingSerial(){return candidate==null?0:candidate.serial;}
    /**
     * Picks the test or live source and stamps the current generation.
     */
    public synchronized Request request(){return new Request("https://dl.content.example/"+(test?"content-test.json":"content.json"),generation);}
    /**
     * The preference is written before memory changes, so a failed write leaves the channel
     * unchanged.
     */
    public synchronized void setTest(boolean value)throws IOException,JSONException{if(test==value)return;disk.write("channel.json",new JSONObject().put("test",value).toString().getBytes("UTF-8"));test=value;generation++;load();}
    public synchronized boolean test(){return test;}
}
