/*
 * Holds up to four ranking responses, at most 2 MiB in total, keyed by path and request body, for
 * the two paths that accepts allows. get and put first recompute a stamp from the backing file and
 * the time period, and wipe the cache when the stamp differs. Both refuse to work while a .bak
 * sibling of the file exists. Arrays are cloned on the way in and out, so callers cannot change
 * the stored bytes.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

/** Bounded cache for guild ranking responses.
 * Keys include the request body so distinct requests remain distinct; entries are
 * dropped when the backing file or the daily period changes. */
public final class OfflineWarBoardCache {
  private static final int MAX_RECORDS = 4;
  private static final int MAX_BYTES = 2 * 1024 * 1024;
  /**
   * Access order is on, so iteration starts at the least recently used entry, and put evicts that
   * entry first.
   */
  private final LinkedHashMap<String, byte[]> entries =
      new LinkedHashMap<String, byte[]>(8, 0.75f, true);
  /**
   * Running sum of the stored response lengths.
   */
  private int weight;
  private String stamp = "";

  public static boolean accepts(String path) {
    return path.equals("/api/raid/guild/ranking/list")
        || path.equals("/api/raid/guild/ranking/member/list");
  }

  private String stamp(File root, long now) throws IOException {
    // The period term subtracts 21_600 before dividing by 86_400, so now 108000 gives 1 and now
    // 100000 gives 0.
    return root.getCanonicalPath() + ":" + root.lastModified() + ":"
        + root.length() + ":" + Math.floorDiv(now - 21_600, 86_400);
  }

  public synchronized void clear() {
    entries.clear();
    weight = 0;
    stamp = "";
  }

  public synchronized boolean current(File root, long now) throws IOException {
    return root.isFile()
        && !new File(root + ".bak").exists()
        && !entries.isEmpty()
        && stamp.equals(stamp(root, now));
  }

  public synchronized byte[] get(String path, byte[] body, File root, long now)
      throws IOException {
    if (!accepts(path) || !root.isFile() || new File(root + ".bak").exists()) {
      return null;
    }
    String currentStamp = stamp(root, now);
    if (!stamp.equals(currentStamp)) {
      clear();
      stamp = currentStamp;
    }
    byte[] cached = entries.get(path + ":" + new String(body, "UTF-8"));
    return cached == null ? null : cached.clone();
  }

  public synchronized void put(String path, byte[] body, File root, long now, byte[] response)
      throws IOException {
    if (!accepts(path)
        || response.length > MAX_BYTES
        || !root.isFile()
        || new File(root + ".bak").exists()) {
      return;
    }
    String currentStamp = stamp(root, now);
    if (!stamp.equals(currentStamp)) {
      clear();
      stamp = currentStamp;
    }
    String key = path + ":" + new String(body, "UTF-8");
    byte[] old = entries.remove(key);
    if (old != null) weight -= old.length;
    // Using size >= MAX_RECORDS leaves room for the new entry: four entries shrink to three before
    // the put.
    while (!entries.isEmpty()
        && (entries.size() >= MAX_RECORDS || weight + response.length > MAX_BYTES)) {
      weight -= entries.remove(entries.keySet().iterator().next()).length;
    }
    entries.put(key, response.clone());
    weight += response.length;
  }
}
