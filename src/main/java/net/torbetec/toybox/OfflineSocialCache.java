/*
 * Caches the public social directory stored at forge-social/public.json under a files root,
 * guarded by the class lock. read loads the file only when the path differs from the last one, and
 * store writes the file atomically and replaces the cache. Both increment generation, so version()
 * lets callers notice that the cache changed. The accessors read the cached object directly and
 * return its arrays themselves rather than copies. Account-wide entries take precedence over the
 * maps keyed by code.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineSocialCache {
  private static File source;
  private static JSONObject cached = new JSONObject();
  private static long generation;
  private OfflineSocialCache() {}
  /**
   * Removes the account-linked keys from the object it is given; the cache itself is unchanged.
   */
  static void clearAccount(JSONObject save) {
    for (String key : new String[] { "friends", "friendProfiles", "accountFriends",
      "accountFriendProfiles", "ownCodes", "giftRecipients" }) save.remove(key);
  }
  static synchronized JSONArray friendProfiles(String code) {
    // Account-wide profiles are returned whatever code is given.
    if (cached.has("accountFriendProfiles")) return cached.optJSONArray("accountFriendProfiles");
    JSONObject profiles = cached.optJSONObject("friendProfiles");
    JSONArray value = profiles == null ? null : profiles.optJSONArray(code);
    return value == null ? new JSONArray() : value;
  }
  static synchronized JSONArray friends(String code) {
    if (cached.has("accountFriends")) return cached.optJSONArray("accountFriends");
    JSONObject value = cached.optJSONObject("friends");
    JSONArray out = value == null ? null : value.optJSONArray(code);
    return out == null ? new JSONArray() : out;
  }
  static synchronized JSONArray giftRecipients() {
    JSONArray value = cached.optJSONArray("giftRecipients");
    return value == null ? new JSONArray() : value;
  }
  static synchronized boolean hasFriends(String code) {
    // Account-wide friends count as friends for every code.
    if (cached.has("accountFriends")) return true;
    JSONObject value = cached.optJSONObject("friends");
    return value != null && value.has(code);
  }
  static synchronized boolean own(String code) {
    JSONArray list = cached.optJSONArray("ownCodes");
    if (list == null) return false;
    for (int i = 0; i < list.length(); i++) if (code.equals(list.optString(i))) return true;
    return false;
  }
  static synchronized JSONArray profiles() {
    JSONArray value = cached.optJSONArray("profiles");
    return value == null ? new JSONArray() : value;
  }
  public static synchronized JSONObject read(File filesRoot) throws IOException, JSONException {
    File file = new File(filesRoot, "forge-social/public.json");
    // The file is reloaded only when the path changes; with the same path, later edits on disk are
    // not seen unless they go through store.
    if (source == null || !source.equals(file)) {
      source = file;
      cached = new JSONObject();
      try {
        OfflineSlots.recover(file);
        // A missing file, or one larger than 8 MiB, leaves the cache empty.
        if (file.isFile() && file.length() <= 8 * 1048576L) cached = OfflineSaveTransfer.fileJson(file);
      } catch (Exception error) { cached = new JSONObject(); }
      generation++;
    }
    OfflineCreatorAndroid.references(cached);
    // Returns a copy, so callers cannot change the cache through the result.
    return OfflineState.copyObject(cached);
  }
  public static synchronized void store(File filesRoot, JSONObject value) throws IOException, JSONException {
    // The same 8 MiB limit as read, measured on the UTF-8 bytes of the serialized value, so
    // anything stored can be read back.
    if (value.toString().getBytes("UTF-8").length > 8 * 1048576) throw new IOException("Public directory is too large");
    OfflineCreatorAndroid.references(value);
    File file = new File(filesRoot, "forge-social/public.json");
    if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) throw new IOException("Public cache unavailable");
    OfflineSlots.atomic(file, value);
    source = file;
    // The cache keeps its own copy, so later changes to value by the caller are not seen.
    cached = OfflineState.copyObject(value);
    generation++;
  }
  static synchronized long version() { return generation; }
}
