/*
 * Downloads, verifies and stores signed creator packs for one channel, live or test, and hands the
 * resulting content to a Prepare callback. Every envelope goes through verify, which checks its
 * shape, its signature by keyId, the shared validator and the minimum app version. Each pack is
 * stored under its SHA-256 in packs/, and a per-channel state file maps every record ID to its
 * key, donor, revision, fingerprint and owning pack hash. appOpen fetches the whole pack once per
 * instance, while unknown and restoreOwned fetch single records on demand, and preserveOwned must
 * run before appOpen. A busy flag taken under the object lock lets only one fetch run at a time,
 * and retained rebuilds the content the shown pack no longer carries.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Verifies and caches signed custom creator packs. */
public final class OfflineCreatorStore {
  /**
   * ORIGIN serves whole channel packs; API serves the single-record archives used by unknown and
   * restoreOwned.
   */
  private static final String ORIGIN = "https://dl.offline-server.example/", API =
      "https://saves.offline-server.example/";
  /**
   * Byte cap for a fetched or stored envelope and its decoded payload; state files may be eight
   * times larger, 4,194,304 bytes.
   */
  private static final int MAX = 512 * 1024;
  private final Disk disk;
  private final Validator validator;
  private final OfflineLiveEvents.Verifier verifier;
  /**
   * Public keys by envelope keyId; verify rejects an envelope whose keyId has no entry here.
   */
  private final Map<String, byte[]> keys;
  private final Transport transport;
  private final Log log;
  private final String channel, appVersion;
  /**
   * state is the persisted index (serial, etag, hash, records); current is the verified pack it
   * names, or null until one is accepted or restored.
   */
  private JSONObject state, current;

  /**
   * Upper bound on records in a state index, checked on load, in preserveOwned and before accept
   * persists.
   */
  private static final int MAX_RECORDS = 20_000;

  public OfflineCreatorStore(Disk disk, Validator validator, OfflineLiveEvents.Verifier verifier,
      Map<String, byte[]> keys, Transport transport, Log log, boolean testCreators, String appVersion)
      throws JSONException {
    this.disk = disk;
    this.validator = validator;
    this.verifier = verifier;
    this.keys = keys;
    this.transport = transport;
    this.log = log;
    // Picks both the fetched URLs and the state file name, so the two channels keep separate
    // indexes while sharing the packs directory.
    this.channel = testCreators ? "test" : "live";
    this.appVersion = appVersion;
    // Default index used when no valid cache exists; its serial 0 is the floor the rollback check
    // in accept compares against.
    this.state = new JSONObject().put("serial", 0).put("etag", "")
        .put("records", new JSONObject());
    // The pack named by the cached index is re-read through archive, so its digest and signature
    // are checked again at startup.
    byte[] cached = disk.read(channel + "-state.json");
    if (cached == null) return;
    try {
      if (cached.length > MAX * 8) throw new IOException("Creator state limit");
      JSONObject next = OfflineLiveEvents.object(cached);
      String packHash = next.optString("hash");
      JSONObject pack = packHash.isEmpty() ? null : archive(packHash);
      // The archived pack must carry the index's serial; for example, an index at serial 9 naming
      // a pack at serial 8 is discarded.
      if (pack != null && pack.getLong("serial") != next.getLong("serial")
          || next.getJSONObject("records").length() > MAX_RECORDS)
        throw new IOException("Creator cache index mismatch");
      state = next;
      current = pack;
    } catch (Exception error) {
      this.log.note("Creator: cached index unavailable; keeping original content: " + reason(error));
    }
  }

  /**
   * Maps to the record ID first, so a derived ID counts as known when its carrying record is
   * indexed or was captured from the other channel.
   */
  public synchronized boolean known(long id) {
    id = recordId(id);
    return state.optJSONObject("records").has(Long.toString(id)) || ownedOtherChannel.containsKey(id);
  }

  /**
   * opened is set once by appOpen and blocks preserveOwned afterwards; busy keeps appOpen, unknown
   * and restoreOwned from overlapping.
   */
  private boolean opened, busy;
  /**
   * IDs already tried by unknown; each is fetched at most once per instance, even when that
   * attempt failed.
   */
  private final Set<Long> unknown = new HashSet<>();
  /**
   * Record IDs the player owns, set by preserveOwned; restoreOwned acts only on these.
   */
  private final Set<Long> ownedRequired = new HashSet<>();
  /**
   * IDs restoreOwned has already tried, so each owned ID gets one recovery attempt per instance.
   */
  private final Set<Long> recoveryAttempted = new HashSet<>();
  /**
   * Entries copied from the other channel's archives, kept sorted by ID so retained emits them in
   * ascending order.
   */
  private final Map<Long, JSONObject> ownedOtherChannel = new TreeMap<>();
  /**
   * True when the ID falls in any listed range, including the derived ranges recordId maps back;
   * IDs outside them are never fetched by unknown or kept by preserveOwned.
   */
  public static boolean customId(long id) {
    return id >= 1_880_000_000L && id <= 1_880_099_999L
        || id >= 1_900_000_000L && id < 2_000_000_000L
        || id >= 1_660_000_000L && id <= 1_660_999_999L
        || id >= 8_100_000_000_000L && id < 8_200_000_000_000L
        || id >= 1_600_000_000L && id <= 1_600_099_999L
        || id >= 1_610_000_000L && id <= 1_610_099_999L
        || id >= 1_650_000_000L && id <= 1_650_099_999L
        || id >= 1_801_000_000L && id <= 1_801_099_999L
        || id >= 1_700_000_000L && id <= 1_700_199_999L
        || id >= 1_740_000_000L && id <= 1_740_099_999L;
  }

  /** Maps derived IDs onto the ID of the record that carries them. */
  public static long recordId(long id) {
    // Example: 1_900_000_250 gives 1_660_000_000 + 250 / 100 = 1_660_000_002, so each block of 100
    // derived IDs shares one record.
    if (id >= 1_900_000_000L && id < 2_000_000_000L)
      return 1_660_000_000L + (id - 1_900_000_000L) / 100;
    // Example: 8_100_012_345_678 gives 1_660_000_000 + 12_345_678 / 100_000 = 1_660_000_123.
    if (id >= 8_100_000_000_000L && id < 8_200_000_000_000L)
      return 1_660_000_000L + (id - 8_100_000_000_000L) / 100_000;
    // Example: 1_801_000_005 maps to 1_650_000_005.
    if (id >= 1_801_000_000L && id <= 1_801_099_999L) return id - 151_000_000L;
    // Example: 1_740_000_005 maps to 1_600_000_005.
    if (id >= 1_740_000_000L && id <= 1_740_099_999L) return id - 140_000_000L;
    // Only the upper half of that range is derived; 1_700_100_007 maps to 1_700_000_007, while
    // 1_700_000_000 to 1_700_099_999 stay unchanged.
    if (id >= 1_700_100_000L && id <= 1_700_199_999L) return id - 100_000L;
    return id;
  }

  /**
   * Counts only this channel's indexed records, not entries captured by preserveOwned.
   */
  public synchronized int recordCount() {
    return state.optJSONObject("records").length();
  }

  /** Captures other-channel archived records for the given owned IDs and their item dependencies. */
  public synchronized void preserveOwned(Collection<Long> ids) throws IOException {
    // Must run before appOpen so the captured entries are present in the first retired set.
    if (opened || busy) throw new IOException("Creator owned references must be selected before startup");
    // Each call replaces the previous selection rather than adding to it.
    ownedOtherChannel.clear();
    ownedRequired.clear();
    // ownedRequired is filled before the other index is read, so restoreOwned can still recover
    // these IDs when that index is absent or fails to load.
    for (long id : ids) if (customId(id)) ownedRequired.add(recordId(id));
    // Reads the opposite channel's index, not this one.
    byte[] otherState = disk.read((channel.equals("test") ? "live" : "test") + "-state.json");
    if (otherState == null) return;
    try {
      if (otherState.length > MAX * 8) throw new IOException("Creator state limit");
      JSONObject records = OfflineLiveEvents.object(otherState).getJSONObject("records");
      if (records.length() > MAX_RECORDS) throw new IOException("Creator archive capacity");
      // Each archive is loaded and verified once per call, even when several owned IDs share it.
      Map<String, JSONObject> packs = new HashMap<>();
      for (long requested : ids) {
        long id = recordId(requested);
        // IDs this channel already indexes are skipped; its own records take precedence.
        if (!customId(id) || state.getJSONObject("records").has(Long.toString(id))) continue;
        JSONObject metadata = records.optJSONObject(Long.toString(id));
        if (metadata == null) continue;
        String hash = metadata.getString("hash");
        JSONObject pack = packs.get(hash);
        if (pack == null) {
          pack = archive(hash);
          packs.put(hash, pack);
        }
        JSONArray entries = entries(pack);
        for (int i = 0; i < entries.length(); i++) {
          JSONObject entry = entries.getJSONObject(i);
          if (entry.getLong("id") != id) continue;
          // The archived entry must still match the other index: same key, donor and revision, and
          // the same canonical hash where a fingerprint was stored; any mismatch aborts the whole
          // capture.
          if (!metadata.getString("key").equals(entry.getString("key"))
              || metadata.getLong("donorId") != entry.getLong("donorId")
              || metadata.getInt("revision") != entry.getInt("revision")
              || metadata.has("fingerprint") && !metadata.getString("fingerprint")
              .equals(hash(stable(entry).getBytes("UTF-8"))))
            throw new IOException("Creator owned archive identity mismatch");
          ownedOtherChannel.put(id, entry);
          // Items the event rewards or costs are captured too, unless this channel indexes them or
          // they were captured already.
          Set<Long> dependencies = itemDependencies(pack, id);
          JSONArray items = pack.optJSONArray("items");
          for (int j = 0; items != null && j < items.length(); j++) {
            JSONObject item = items.getJSONObject(j);
            long itemId = item.getLong("id");
            if (dependencies.contains(itemId) && !ownedOtherChannel.containsKey(itemId)
                && !state.getJSONObject("records").has(Long.toString(itemId)))
              ownedOtherChannel.put(itemId, item);
          }
          // Only the first entry with the ID is used.
          break;
        }
      }
    } catch (Exception error) {
      // Captures are all or nothing: a failure leaves none, while ownedRequired stays for
      // restoreOwned.
      ownedOtherChannel.clear();
      log.note("Creator: other-channel owned content requires recovery: " + reason(error));
    }
  }

  /**
   * The class treats a null read as an absent file and builds its paths from the channel name and
   * pack hashes.
   */
  public interface Disk {
    byte[] read(String path);

    void write(String path, byte[] bytes);
  }

  public interface Log {
    void note(String message);
  }

  public interface Validator {
    JSONObject validate(JSONObject payload) throws IOException, JSONException;
  }

  /**
   * The class treats status 304 as not modified, 200 as a body to verify, and any other status as
   * a failure.
   */
  public interface Transport {
    Reply get(String url, String etag, int maximumBytes);
  }

  public static final class Reply {
    public final int status;
    public final String etag;
    public final byte[] bytes;

    public Reply(int status, String etag, byte[] bytes) {
      this.status = status;
      this.etag = etag;
      this.bytes = bytes;
    }
  }

  /**
   * Receives the pack to show and the retired packs built by retained; an exception aborts the
   * update before the state file is written.
   */
  public interface Prepare {
    void prepare(JSONObject pack, JSONArray retiredPacks)
        throws IOException, JSONException;
  }

  /**
   * commit runs only after the new state is persisted; discard runs when a fetch, accept or cached
   * replay fails.
   */
  public interface Selection extends Prepare {
    void commit();

    void discard();
  }

  /** Returns whether a newly fetched pack was accepted in this launch. */
  public boolean appOpen(Prepare prepare) {
    // The flags are claimed under the lock, but the network call runs outside it, so synchronized
    // readers such as known are not blocked meanwhile.
    synchronized (this) {
      if (opened || busy) return false;
      opened = true;
      busy = true;
    }
    boolean compatible = false;
    try {
      try {
        // Sends the stored etag so the server can answer 304 while the cached pack is still
        // current.
        Reply read = transport.get(ORIGIN + "creator" + (channel.equals("test") ? "-test" : "")
            + ".json", state.optString("etag"), MAX);
        if (read.status == 304) {
          // A 304 is usable only with a cached pack; without one it is treated as a failure.
          if (current == null) throw new IOException("Creator returned 304 without cache");
          cached(prepare);
        } else if (read.status == 200) {
          // compatible is true only on this path; a cached replay after a 304 or a failure returns
          // false.
          compatible = accept(read.bytes, read.etag, prepare, false, 0);
        } else throw new IOException("Creator unavailable");
      } catch (Exception error) {
        // Discards first so a half-prepared selection from a failed accept is dropped before the
        // cached pack is replayed.
        discard(prepare);
        log.note("Creator: update unavailable; using verified cached content: " + reason(error));
        try {
          cached(prepare);
        } catch (Exception cacheError) {
          discard(prepare);
          log.note("Creator: retained content requires recovery: " + reason(cacheError));
        }
      }
    } finally {
      // busy is cleared in every case, but opened stays set, so a second appOpen on this instance
      // returns false.
      synchronized (this) {
        busy = false;
      }
    }
    return compatible;
  }

  public boolean restoreOwned(long selected, Prepare prepare) {
    long id = recordId(selected);
    synchronized (this) {
      // Only the live channel recovers owned records, and each ID is tried once; known covers both
      // indexed and captured IDs.
      if (!channel.equals("live") || !ownedRequired.contains(id) || known(id) || busy
          || !recoveryAttempted.add(id)) return false;
      busy = true;
    }
    try {
      // Fetches the single-record archive from the test channel without an etag, accepted as an
      // extension rather than a new pack.
      Reply read = transport.get(API + "public/creator/record?id=" + id + "&channel=test", "", MAX);
      if (read.status != 200) throw new IOException("Owned creator archive unavailable");
      return accept(read.bytes, "", prepare, true, id);
    } catch (Exception error) {
      discard(prepare);
      log.note("Creator: owned archive deferred; player save unchanged: " + reason(error));
      return false;
    } finally {
      synchronized (this) {
        busy = false;
      }
    }
  }

  /** Applies remote creator content when an exact ID is absent. Old cache is retained. */
  public boolean unknown(long selected, Prepare prepare) {
    long id = recordId(selected);
    synchronized (this) {
      // Each ID gets one attempt per instance, claimed together with busy.
      if (!customId(id) || busy || !unknown.add(id)) return false;
      busy = true;
    }
    try {
      Reply read = transport.get(ORIGIN + "creator" + (channel.equals("test") ? "-test" : "")
          + ".json", state.optString("etag"), MAX);
      // A newer channel pack is applied first; its exceptions, such as a rollback, end the lookup
      // in the catch below.
      if (read.status == 200) accept(read.bytes, read.etag, prepare, false, 0);
      // After a 200 accept, prepare has already run and committed, so the cached replay is only
      // needed for other statuses.
      if (current != null && contains(current, id)) {
        if (read.status != 200) cached(prepare);
        return true;
      }
      // The ID may come from an earlier single-record extension rather than from the current pack.
      if (state.getJSONObject("records").has(Long.toString(id))) {
        cached(prepare);
        return true;
      }
      // Last resort: the per-record archive for this channel, which accept rejects unless it
      // contains the ID.
      read = transport.get(API + "public/creator/record?id=" + id + "&channel=" + channel, "", MAX);
      if (read.status != 200) throw new IOException("Creator reference unavailable");
      return accept(read.bytes, "", prepare, true, id);
    } catch (Exception error) {
      discard(prepare);
      log.note("Creator: unknown content deferred; player save unchanged: " + reason(error));
      return false;
    } finally {
      synchronized (this) {
        busy = false;
      }
    }
  }

  /**
   * Merges a verified envelope into a copy of the index; with extend false it replaces the whole
   * pack, with extend true it adds only requiredId and its missing item dependencies, while
   * current stays as it is.
   */
  private boolean accept(byte[] compressed, String etag, Prepare prepare, boolean extend,
      long requiredId) throws IOException, NoSuchAlgorithmException, JSONException {
    JSONObject next = verify(compressed);
    long serial = next.getLong("serial");
    String hash = hash(compressed);
    // For full packs, an index at serial 7 with hash A rejects serial 6 and rejects serial 7
    // unless the bytes hash to A, so only an identical reapply passes.
    if (!extend && (serial < state.getLong("serial")
        || serial == state.getLong("serial") && !hash.equals(state.optString("hash"))))
      throw new IOException("Creator pack rollback");
    if (extend && !contains(next, requiredId)) throw new IOException("Creator archive omitted requested ID");
    // Works on a deep copy made by reserialising, so any exception leaves state untouched.
    JSONObject nextState = new JSONObject(state.toString());
    JSONObject records = nextState.getJSONObject("records");
    JSONArray entries = entries(next);
    Set<Long> dependencies = extend ? itemDependencies(next, requiredId) : Collections.emptySet();
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      long id = entry.getLong("id");
      // In extend mode, skips every entry except the requested one and the dependencies this
      // channel does not index.
      if (extend && id != requiredId && !(dependencies.contains(id)
          && !records.has(Long.toString(id)))) continue;
      String key = Long.toString(id);
      JSONObject old = records.optJSONObject(key);
      String fingerprint = hash(stable(entry).getBytes("UTF-8"));
      // An existing record may not change key or donor or lower its revision; at the same revision
      // the canonical fingerprint must match, recomputed from the archived pack for records stored
      // without one.
      if (old != null && (!old.getString("key").equals(entry.getString("key"))
          || old.getLong("donorId") != entry.getLong("donorId")
          || old.getInt("revision") > entry.getInt("revision")
          || old.getInt("revision") == entry.getInt("revision")
          && !fingerprint.equals(old.has("fingerprint") ? old.getString("fingerprint")
          : previousFingerprint(old, id))))
        throw new IOException("Creator identity/revision changed");
      // IDs from 1_650_000_000 to 1_650_099_999 carry a list of earlier pack hashes; other IDs get
      // null and no list.
      JSONArray scoutArchives = id >= 1_650_000_000L && id <= 1_650_099_999L
          ? old == null || old.optJSONArray("scoutArchives") == null ? new JSONArray()
          : old.optJSONArray("scoutArchives")
          : null;
      if (scoutArchives != null) {
        Set<String> seen = new HashSet<>();
        for (int j = 0; j < scoutArchives.length(); j++) seen.add(scoutArchives.getString(j));
        // When the record moves to a new pack, the previous hash is appended once; moving from A
        // to B and back to A gives [A, B].
        if (old != null && !hash.equals(old.getString("hash")) && seen.add(old.getString("hash")))
          scoutArchives.put(old.getString("hash"));
      }
      // Each kept record points at this pack's hash, which retained later uses to find the archive
      // that holds it.
      records.put(key, new JSONObject().put("key", entry.getString("key"))
          .put("donorId", entry.getLong("donorId")).put("revision", entry.getInt("revision"))
          .put("fingerprint", fingerprint).put("hash", hash));
      if (scoutArchives != null) records.getJSONObject(key).put("scoutArchives", scoutArchives);
    }
    if (records.length() > MAX_RECORDS) throw new IOException("Creator archive capacity");
    // The envelope is written under its digest before prepare; archive and previousFingerprint
    // re-read it by that name.
    disk.write("packs/" + hash + ".json", compressed);
    // An extension keeps showing the current pack; the new record, absent from it, reaches prepare
    // through the retired set.
    JSONObject validated = extend ? current : next;
    if (!extend) nextState.put("hash", hash).put("serial", serial).put("etag", etag == null ? "" : etag);
    prepare.prepare(validated, retained(nextState, validated));
    // State is written only after prepare succeeds and memory is updated only after the write, so
    // a failing prepare leaves both the file and state unchanged.
    disk.write(channel + "-state.json", nextState.toString().getBytes("UTF-8"));
    state = nextState;
    if (!extend) current = next;
    commit(prepare);
    return true;
  }

  /**
   * Builds what the shown pack no longer carries: one pack per archive still owning records, one
   * pack of other-channel captures, and one scoutHistory object.
   */
  private JSONArray retained(JSONObject nextState, JSONObject valid)
      throws IOException, NoSuchAlgorithmException, JSONException {
    JSONArray retired = new JSONArray();
    Set<String> retiredHashes = new HashSet<>();
    JSONObject nextRecords = nextState.getJSONObject("records");
    Set<Long> validIds = new HashSet<>();
    // A null pack leaves validIds empty, so every indexed record is treated as retired.
    if (valid != null) {
      JSONArray currentEntries = entries(valid);
      for (int i = 0; i < currentEntries.length(); i++)
        validIds.add(currentEntries.getJSONObject(i).getLong("id"));
    }
    Iterator<String> oldKeys = nextRecords.keys();
    while (oldKeys.hasNext()) {
      String oldKey = oldKeys.next();
      String hash = nextRecords.getJSONObject(oldKey).getString("hash");
      if (!hash.matches("[a-f0-9]{64}")) throw new IOException("Creator archive key");
      // Each archive is loaded once, and records present in the shown pack are skipped.
      if (validIds.contains(Long.parseLong(oldKey)) || !retiredHashes.add(hash)) continue;
      JSONObject oldPack = archive(hash);
      JSONObject retainedPack = new JSONObject().put("characters", new JSONArray())
          .put("titles", new JSONArray()).put("equipment", new JSONArray()).put("scouts", new JSONArray())
          .put("events", new JSONArray()).put("items", new JSONArray());
      for (String section : new String[] {"characters", "titles", "equipment", "scouts", "events", "items"}) {
        JSONArray sectionEntries = oldPack.optJSONArray(section);
        for (int j = 0; sectionEntries != null && j < sectionEntries.length(); j++) {
          JSONObject entry = sectionEntries.getJSONObject(j);
          long entryId = entry.getLong("id");
          JSONObject oldRecord = nextRecords.optJSONObject(Long.toString(entryId));
          // Only entries whose record still names this archive are copied, so an entry superseded
          // by a later archive is not emitted twice.
          if (!validIds.contains(entryId) && oldRecord != null && hash.equals(oldRecord.getString("hash")))
            retainedPack.getJSONArray(section).put(entry);
        }
      }
      retired.put(retainedPack);
    }
    JSONObject ownedReference = new JSONObject().put("characters", new JSONArray())
        .put("titles", new JSONArray()).put("equipment", new JSONArray())
        .put("scouts", new JSONArray()).put("events", new JSONArray()).put("items", new JSONArray());
    for (Map.Entry<Long, JSONObject> owned : ownedOtherChannel.entrySet()) {
      long ownedId = owned.getKey();
      // Captures already covered by the shown pack or this index are left out; sections follow ID
      // thresholds, so 1_650_000_005 lands in scouts and 1_700_000_001 in equipment.
      if (!validIds.contains(ownedId) && !nextRecords.has(Long.toString(ownedId)))
        ownedReference.getJSONArray(ownedId < 1_610_000_000L ? "characters"
            : ownedId < 1_610_100_000L ? "titles" : ownedId < 1_660_000_000L ? "scouts"
            : ownedId < 1_661_000_000L ? "events" : ownedId >= 1_880_000_000L ? "items"
            : "equipment").put(owned.getValue());
    }
    // The capture pack is appended only when at least one section holds an entry.
    if (ownedReference.getJSONArray("characters").length()
        + ownedReference.getJSONArray("titles").length()
        + ownedReference.getJSONArray("equipment").length()
        + ownedReference.getJSONArray("scouts").length()
        + ownedReference.getJSONArray("events").length()
        + ownedReference.getJSONArray("items").length() > 0) retired.put(ownedReference);
    // Gathers each archived version of every record that lists scoutArchives, deduplicated per ID
    // and hash.
    JSONArray retiredHistory = new JSONArray();
    Set<String> retiredHistoryRecords = new HashSet<>();
    Iterator<String> retainedScoutIds = nextRecords.keys();
    while (retainedScoutIds.hasNext()) {
      String scoutId = retainedScoutIds.next();
      JSONArray scoutArchives = nextRecords.getJSONObject(scoutId).optJSONArray("scoutArchives");
      for (int i = 0; scoutArchives != null && i < scoutArchives.length(); i++) {
        String hash = scoutArchives.getString(i);
        if (!retiredHistoryRecords.add(scoutId + ":" + hash)) continue;
        JSONArray oldScouts = archive(hash).optJSONArray("scouts");
        for (int j = 0; oldScouts != null && j < oldScouts.length(); j++)
          if (oldScouts.getJSONObject(j).getLong("id") == Long.parseLong(scoutId))
            retiredHistory.put(oldScouts.getJSONObject(j));
      }
    }
    if (retiredHistory.length() > 0) retired.put(new JSONObject().put("scoutHistory", retiredHistory));
    return retired;
  }

  /**
   * Flattens the six sections in a fixed order, skipping missing ones, so an empty pack yields an
   * empty array.
   */
  private static JSONArray entries(JSONObject pack) throws JSONException {
    JSONArray result = new JSONArray();
    for (String name : new String[] {"characters", "titles", "equipment", "scouts", "events", "items"}) {
      JSONArray part = pack.optJSONArray(name);
      for (int i = 0; part != null && i < part.length(); i++) result.put(part.getJSONObject(i));
    }
    return result;
  }

  /**
   * Recomputes the fingerprint of an index entry stored without one; the named archive must match
   * its digest, pass verify again and still contain the ID.
   */
  private String previousFingerprint(JSONObject old, long id)
      throws IOException, NoSuchAlgorithmException, JSONException {
    if (!old.getString("hash").matches("[a-f0-9]{64}")) throw new IOException("Creator archive key");
    byte[] body = disk.read("packs/" + old.getString("hash") + ".json");
    if (body == null || !hash(body).equals(old.getString("hash")))
      throw new IOException("Creator archive digest");
    JSONArray entries = entries(verify(body));
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      if (entry.getLong("id") == id) return hash(stable(entry).getBytes("UTF-8"));
    }
    throw new IOException("Creator archived identity absent");
  }

  /**
   * The name must be 64 lowercase hex characters before it is used in a path, the bytes must hash
   * to it, and the envelope is fully verified again.
   */
  private JSONObject archive(String hash)
      throws IOException, NoSuchAlgorithmException, JSONException {
    if (!hash.matches("[a-f0-9]{64}")) throw new IOException("Creator archive key");
    byte[] body = disk.read("packs/" + hash + ".json");
    if (body == null || !hash(body).equals(hash)) throw new IOException("Creator archive digest");
    return verify(body);
  }

  /**
   * Replays the current pack with its retired set without touching disk or state, then commits.
   */
  private void cached(Prepare prepare)
      throws IOException, NoSuchAlgorithmException, JSONException {
    prepare.prepare(current, retained(state, current));
    commit(prepare);
  }

  private void discard(Prepare prepare) {
    if (prepare instanceof Selection) ((Selection) prepare).discard();
  }

  private static void commit(Prepare prepare) {
    if (prepare instanceof Selection) ((Selection) prepare).commit();
  }

  /**
   * Canonical JSON text for fingerprints: object keys are sorted and arrays keep their order, so
   * {"b":1,"a":"x"} and {"a":"x","b":1} both give {"a":"x","b":1}.
   */
  private static String stable(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      ArrayList<String> names = new ArrayList<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext();) names.add(keys.next());
      Collections.sort(names);
      StringBuilder result = new StringBuilder("{");
      for (String name : names) {
        if (result.length() > 1) result.append(',');
        result.append(JSONObject.quote(name)).append(':').append(stable(object.get(name)));
      }
      return result.append('}').toString();
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      StringBuilder result = new StringBuilder("[");
      for (int i = 0; i < array.length(); i++) {
        if (i > 0) result.append(',');
        result.append(stable(array.get(i)));
      }
      return result.append(']').toString();
    }
    return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
  }

  private static boolean contains(JSONObject pack, long recordId) throws JSONException {
    JSONArray entries = entries(pack);
    for (int i = 0; i < entries.length(); i++)
      if (entries.getJSONObject(i).getLong("id") == recordId) return true;
    return false;
  }

  /**
   * Collects item IDs an event depends on: type 1 rewards in first-clear lists, drop rewards, shop
   * offer rewards and every shop cost ID.
   */
  private static Set<Long> itemDependencies(JSONObject pack, long eventId) throws JSONException {
    Set<Long> result = new HashSet<>();
    JSONArray events = pack.optJSONArray("events");
    for (int i = 0; events != null && i < events.length(); i++) {
      JSONObject event = events.getJSONObject(i);
      if (event.getLong("id") != eventId) continue;
      JSONArray rewards = event.optJSONArray("questRewards");
      for (int j = 0; rewards != null && j < rewards.length(); j++) {
        JSONObject quest = rewards.getJSONObject(j);
        JSONArray first = quest.optJSONArray("firstClear");
        JSONArray drops = quest.optJSONArray("drops");
        for (int k = 0; first != null && k < first.length(); k++) itemReward(first.getJSONObject(k), result);
        for (int k = 0; drops != null && k < drops.length(); k++)
          itemReward(drops.getJSONObject(k).optJSONObject("reward"), result);
      }
      JSONObject shop = event.optJSONObject("shop");
      JSONArray offers = shop == null ? null : shop.optJSONArray("offers");
      for (int j = 0; offers != null && j < offers.length(); j++) {
        JSONObject offer = offers.getJSONObject(j);
        itemReward(offer.optJSONObject("reward"), result);
        JSONArray costs = offer.optJSONArray("costs");
        for (int k = 0; costs != null && k < costs.length(); k++)
          itemId(costs.getJSONObject(k).optLong("id"), result);
      }
    }
    return result;
  }

  private static void itemReward(JSONObject reward, Set<Long> result) {
    if (reward != null && reward.optInt("type") == 1) itemId(reward.optLong("id"), result);
  }

  /**
   * Keeps only IDs from 1_880_000_000 to 1_880_099_999.
   */
  private static void itemId(long id, Set<Long> result) {
    if (id >= 1_880_000_000L && id <= 1_880_099_999L) result.add(id);
  }

  /**
   * Checks an envelope in order: size, shape, a known keyId, a 64-byte signature over the decoded
   * payload, the shared validator, and the pack's minimum app version.
   */
  private JSONObject verify(byte[] compressed) throws IOException, JSONException {
    if (compressed == null || compressed.length > MAX)
      throw new IOException("Creator envelope limit");
    JSONObject envelope = OfflineLiveEvents.object(compressed);
    // Requiring exactly five fields rejects any field beside format, version, keyId, payload and
    // signature.
    if (envelope.length() != 5 || !"forge-creator".equals(envelope.getString("format"))
        || envelope.getInt("version") != 1)
      throw new IOException("Creator envelope format");
    byte[] key = keys.get(envelope.getString("keyId"));
    if (key == null) throw new IOException("Creator public key absent");
    byte[] payload = OfflineLiveEvents.decode(envelope.getString("payload"), MAX);
    byte[] signature = OfflineLiveEvents.decode(envelope.getString("signature"), 64);
    if (signature.length != 64 || !verifier.verify(key, payload, signature))
      throw new IOException("Creator signature mismatch");
    JSONObject next = OfflineLiveEvents.object(payload);
    if (!validator.validate(next).getBoolean("valid"))
      throw new IOException("Creator shared validation failed");
    if (!version(appVersion, next.getString("minAndroid")))
      throw new IOException("Creator pack needs a newer app");
    return next;
  }

  /**
   * Compares dotted triples numerically after dropping any suffix from the first hyphen; installed
   * 1.4.2-beta against 1.4.0 compares 2 with 0 and passes, while 1.4 or 1.x.0 fail.
   */
  private static boolean version(String installed, String required) {
    String[] actual = installed.replaceFirst("-.*$", "").split("\\.");
    String[] minimum = required.split("\\.");
    if (actual.length != 3 || minimum.length != 3) return false;
    for (int i = 0; i < 3; i++) {
      long actualPart, requiredPart;
      try {
        actualPart = Long.parseLong(actual[i]);
        requiredPart = Long.parseLong(minimum[i]);
      } catch (NumberFormatException error) {
        return false;
      }
      // The first differing part decides; equal triples pass.
      if (actualPart != requiredPart) return actualPart > requiredPart;
    }
    return true;
  }

  /**
   * Lowercase hex SHA-256 of 64 characters, the form the archive-key checks require.
   */
  private static String hash(byte[] body) throws NoSuchAlgorithmException {
    byte[] value = MessageDigest.getInstance("SHA-256").digest(body);
    StringBuilder result = new StringBuilder();
    for (byte b : value) result.append(String.format(Locale.ROOT, "%02x", b & 255));
    return result.toString();
  }

  /**
   * Log text: the message for an IOException, otherwise only the class name; line breaks become
   * spaces and the result is cut to 240 characters.
   */
  private static String reason(Exception e) {
    String value = e instanceof IOException ? e.getMessage() : e.getClass().getSimpleName();
    if (value == null) return "unknown";
    value = value.replace('\r', ' ').replace('\n', ' ');
    return value.substring(0, Math.min(240, value.length()));
  }
}
