/*
 * Packs offline save slots, their backup copies and a device replay ledger into a zip archive
 * described by a SHA-256 manifest, and reads such archives back with checks on every entry. export
 * gathers files into a path-sorted map, enforces the MAX byte limit and a 1000-entry limit, and
 * writes manifest.json last. inspect(File) streams and hashes each entry of an archive on disk and
 * records the digests in Archive.verified, so later load, entry and copy calls can reopen the file
 * and detect any change. inspect(InputStream) buffers every entry in Archive.files instead. mapped
 * checks a source-to-destination slot mapping and loads each save for its new slot, and union
 * merges two device ledgers.
 */
package net.torbetec.toybox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers plus the nested Archive result type, which carries state between an
 * inspect call and the later loads or copies.
 */
public final class OfflineSaveTransfer {
  /** A save archive may contain multiple saves plus backups, but never this much. */
  public static final long MAX = 100L << 20;

  /**
   * MAX is 100L << 20 = 104,857,600 bytes, and read throws as soon as the file would pass it.
   */
  @SneakyThrows
  static byte[] bytes(File file) {
    try (InputStream in = new FileInputStream(file)) { return read(in, MAX); }
  }

  /**
   * A missing slotName falls back to the slot's default name, the same fallback export uses when
   * it writes the record, so an unnamed save passes this check after a round trip.
   */
  @SneakyThrows
  static void checkIdentity(JSONObject save, JSONObject record, int slot) {
    if (!OfflineSlotPolicy.type(save).equals(record.getString("slotType")))
        throw new IOException("Save type does not match manifest");
    if (!save.getJSONObject("forge").optString("slotName", OfflineSlotPolicy.defaultName(slot))
        .equals(record.getString("slotName")))
        throw new IOException("Save name does not match manifest");
  }

  /**
   * Includes backups by default.
   */
  public static File export(OfflineSlots slots, File oldData, File file, int slot, String version) {
    return export(slots, oldData, file, slot, version, true);
  }
  /**
   * Includes the device ledger by default only when slot is 0, which means every slot is being
   * exported.
   */
  public static File export(OfflineSlots slots, File oldData, File file, int slot, String version, boolean backups) {
    return export(slots, oldData, file, slot, version, backups, slot == 0);
  }
  @SneakyThrows
  public static File export(OfflineSlots slots, File oldData, File file, int slot, String version, boolean backups, boolean device) {
    slots.requireLoaded();
    // The TreeMap keeps archive paths sorted, so zip entries come out in a fixed order; a repeated
    // path would replace the earlier file.
    Map<String, File> files = new TreeMap<>();
    JSONArray records = new JSONArray();
    long total = 0L;
    JSONArray entries = slots.entries();
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      int candidate = entry.getInt("id");
      // Entries with a null file are skipped; slot 0 selects every slot, and any other value
      // selects only the entry with that id.
      if (entry.isNull("file") || (slot != 0 && slot != candidate)) continue;
      File saveFile = slots.slotFile(candidate);
      JSONObject save = OfflineSaveScan.read(saveFile, false);
      String base = "slot-" + candidate + "/";
      // The hash covers the exact bytes on disk, so the importer checks the stored bytes and not a
      // re-serialized tree.
      String hash = fileHash(saveFile);
      files.put(base + "save-v1.json", saveFile);
      JSONObject hashes = new JSONObject().put("save-v1.json", hash);
      total += saveFile.length();
      records.put(new JSONObject().put("slot", candidate)
          .put("slotType", OfflineSlotPolicy.type(save))
          .put("slotName", save.getJSONObject("forge").optString("slotName", OfflineSlotPolicy.defaultName(candidate)))
          .put("sha256", hash).put("files", hashes));
      // Backups are taken from the save's own folder; a null listFiles result is treated as no
      // backups.
      File[] backupFiles = backups ? saveFile.getParentFile().listFiles() : null;
      if (backupFiles != null) for (File backup : backupFiles) {
        String name = backup.getName();
        // Only regular files named save-before-*.json are taken; any other file in the folder is
        // ignored.
        if (!backup.isFile() || backup.equals(saveFile) || !name.startsWith("save-before-") || !name.endsWith(".json")) continue;
        // inspect(File) runs the same check on every non-main slot entry, so a backup that fails
        // here would make the whole archive fail on import.
        OfflineSaveScan.check(new FileInputStream(backup));
        files.put(base + name, backup);
        hashes.put(name, fileHash(backup));
        total += backup.length();
        // The limit is checked inside the loop so a folder with many backups stops early; the
        // final totals are checked again after the device and manifest are added.
        if (total > MAX || files.size() >= 1000) throw new IOException("Save archive exceeds its size or file-count limit");
      }
    }
    // Raised when the selected slot has no file or matches no entry.
    if (records.length() == 0) throw new IOException("No save selected");
    // includesDevice tells the importer whether it must find and verify the device entry.
    JSONObject manifest = new JSONObject().put("format", 1).put("appVersion", version)
      .put("exportedAt", utcNow()).put("slots", records).put("includesDevice", device);
    // Stays null unless an empty ledger has to be made up in memory.
    byte[] deviceBytes = null;
    if (device) {
      File deviceFile = OfflineCodes.deviceFile(oldData);
      if (deviceFile.exists()) {
        files.put("device/forge-device.json", deviceFile);
        manifest.put("deviceSha256", fileHash(deviceFile));
        total += deviceFile.length();
      } else {
        // A device without its own file still gets a valid empty replay ledger.
        deviceBytes = new JSONObject().put("schema", 1).put("redeemed", new JSONObject())
            .put("invalidAttempts", 0).put("blockedUntil", 0).toString().getBytes("UTF-8");
        // The made-up ledger is hashed exactly like a real device file, so import checks both
        // cases the same way.
        manifest.put("deviceSha256", hash(deviceBytes));
        total += deviceBytes.length;
      }
    }
    // The manifest is serialized before the limit check so that its own size counts toward MAX.
    byte[] manifestBytes = manifest.toString().getBytes("UTF-8");
    // Counting the manifest, for example, 999 file entries give 1000 zip entries, which is the
    // most inspect(File) accepts; 1000 file entries would give 1001 and are rejected here.
    if (total + manifestBytes.length > MAX
        || files.size() + (deviceBytes == null ? 0 : 1) >= 1000)
      throw new IOException("Save archive exceeds its size or file-count limit");
    File dir = file.getParentFile();
    if (!dir.exists() && !dir.mkdirs()) throw new IOException("Cannot create export folder");
    // Files go in sorted path order, then any made-up device entry, then the manifest; inspect
    // looks entries up by name, so the order only makes output repeatable.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      byte[] buffer = new byte[65536];
      for (Map.Entry<String, File> candidate : files.entrySet()) {
        zip.putNextEntry(new ZipEntry(candidate.getKey()));
        try (InputStream input = new FileInputStream(candidate.getValue())) {
          // Copies in 64 KiB chunks so a large save is never held in memory whole.
          for (int count; (count = input.read(buffer)) != -1;) zip.write(buffer, 0, count);
        }
        zip.closeEntry();
      }
      if (deviceBytes != null) {
        zip.putNextEntry(new ZipEntry("device/forge-device.json"));
        zip.write(deviceBytes);
        zip.closeEntry();
      }
      zip.putNextEntry(new ZipEntry("manifest.json"));
      zip.write(manifestBytes);
      zip.closeEntry();
    }
    return file;
  }

  @SneakyThrows
  private static String fileHash(File file) {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
    }
    return hex(digest.digest());
  }

  /**
   * Rejects an oversized file by its length before parsing anything.
   */
  static JSONObject fileJson(File file) throws IOException {
    if (file.length() > MAX) throw new IOException("Save archive exceeds the size limit");
    return OfflineJsonIO.read(file);
  }

  /**
   * For example, "slot 1" becomes "slot_1", giving SAOUBFORGE_slot_1_<yyyyMMdd-HHmm>.forgesave
   * with the time in UTC; an empty selection becomes "save".
   */
  public static String filename(String selection) {
    String safe = selection.replaceAll("[^A-Za-z0-9._-]", "_");
    if (safe.isEmpty()) safe = "save";
    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT);
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    return "SAOUBFORGE_" + safe + "_" + fmt.format(new Date()) + ".forgesave";
  }

  @SneakyThrows
  public static String hash(byte[] bytes) {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
    StringBuilder out = new StringBuilder();
    for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255));
    return out.toString();
  }

  static String hex(byte[] digest) {
    StringBuilder out = new StringBuilder();
    for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255));
    return out.toString();
  }

  @SneakyThrows
  public static Archive inspect(File file) {
    Archive archive = new Archive();
    archive.source = file;
    Map<String, ZipEntry> entries = new TreeMap<>();
    try (ZipFile zip = new ZipFile(file)) {
      Enumeration<? extends ZipEntry> found = zip.entries();
      long total = 0L;
      while (found.hasMoreElements()) {
        ZipEntry entry = found.nextElement();
        String name = entry.getName();
        // Each name must pass the path whitelist before anything else about the entry is trusted.
        path(name);
        // getSize returns -1 when the size is unknown, and such entries are refused. Comparing
        // against MAX - total avoids overflow; for example, after 90 MiB an entry of 20 MiB
        // exceeds the 10 MiB left.
        if (entry.isDirectory() || entries.containsKey(name) || entries.size() >= 1000
            || entry.getSize() < 0 || entry.getSize() > MAX - total)
          throw new IOException("Invalid or oversized save archive");
        total += entry.getSize();
        entries.put(name, entry);
      }
      ZipEntry entry = entries.get("manifest.json");
      if (entry == null) throw new IOException("Missing save manifest");
      // The manifest is capped at 1 MiB, well below MAX.
      byte[] bytes = zipBytes(zip, entry, 1L << 20);
      archive.manifest = json(bytes);
      // The manifest records its own hash so that the final key-set comparison covers it as well.
      archive.verified.put("manifest.json", hash(bytes));
      if (archive.manifest.getInt("format") != 1) throw new IOException("Unsupported save archive format");
      JSONArray slots = archive.manifest.getJSONArray("slots");
      // Between one and four records are allowed, each for a distinct slot from 1 to 4.
      if (slots.length() < 1 || slots.length() > 4) throw new IOException("Invalid save count");
      Set<Integer> seen = new HashSet<>();
      for (int i = 0; i < slots.length(); i++) {
        JSONObject record = slots.getJSONObject(i);
        int saveSlot = record.getInt("slot");
        if (saveSlot < 1 || saveSlot > 4 || !seen.add(saveSlot))
          throw new IOException("Invalid duplicate save slot");
        JSONObject hashes = record.getJSONObject("files");
        java.util.Iterator<String> names = hashes.keys();
        // The per-file table must list save-v1.json with the same hash as the record's sha256,
        // which ties the two hash fields together.
        if (!hashes.has("save-v1.json") || !hashes.getString("save-v1.json")
            .equals(record.getString("sha256")))
          throw new IOException("Missing or corrupt save");
        while (names.hasNext()) {
          String name = names.next();
          String internal = "slot-" + saveSlot + "/" + name;
          // Names come from the manifest, so each one is checked again; a name containing "/" or
          // "..", for example, fails.
          path(internal);
          ZipEntry child = entries.get(internal);
          if (child == null) throw new IOException("Missing archive entry");
          // The main save gets a full scan plus the identity check, and backups get the lighter
          // check; the stored value is the expected hash, which later reads compare against.
          archive.verified.put(internal, verifyEntry(zip, child,
              hashes.getString(name), record, saveSlot, name.equals("save-v1.json")));
        }
      }
      if (archive.manifest.getBoolean("includesDevice")) {
        ZipEntry child = entries.get("device/forge-device.json");
        if (child == null) throw new IOException("Missing device data");
        // The device file is read whole, limited only by MAX.
        byte[] bytes2 = zipBytes(zip, child, MAX);
        String deviceHash = hash(bytes2);
        if (!deviceHash.equals(archive.manifest.getString("deviceSha256")))
          throw new IOException("Corrupt device data");
        archive.device = json(bytes2);
        if (archive.device.getInt("schema") != 1) throw new IOException("Unsupported device data");
        // The result is discarded; the call only throws when redeemed is missing or is not an
        // object.
        archive.device.getJSONObject("redeemed");
        archive.verified.put(child.getName(), deviceHash);
      }
      // Any zip entry not listed and verified through the manifest, such as an unlisted backup,
      // rejects the whole archive.
      if (!archive.verified.keySet().equals(entries.keySet())) throw new IOException("Unverified file in save archive");
    }
    return archive;
  }

  @SneakyThrows
  public static Archive inspect(InputStream data) {
    Archive archive = new Archive();
    long total = 0L;
    try (ZipInputStream zip = new ZipInputStream(data)) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        String name = entry.getName();
        // Applies the same path rules as path, but inline, and also refuses duplicate names and a
        // 1001st entry.
        if (entry.isDirectory() || name.contains("..") || name.startsWith("/") || name.contains("\\")
            || archive.files.containsKey(name) || archive.files.size() >= 1000)
          throw new IOException("Invalid or duplicate archive path");
        if (!name.equals("manifest.json") && !name.equals("device/forge-device.json")
            && !name.matches("slot-[1-4]/[A-Za-z0-9._-]+\\.json"))
          throw new IOException("Unexpected file in save archive");
        // read throws if this entry would push the running total past MAX.
        byte[] bytes = read(zip, MAX - total);
        total += bytes.length;
        archive.files.put(name, bytes);
      }
    }
    if (!archive.files.containsKey("manifest.json")) throw new IOException("Missing save manifest");
    archive.manifest = json(archive.files.get("manifest.json"));
    if (archive.manifest.getInt("format") != 1) throw new IOException("Unsupported save archive format");
    Set<String> verified = new HashSet<>();
    verified.add("manifest.json");
    JSONArray slots = archive.manifest.getJSONArray("slots");
    if (slots.length() < 1 || slots.length() > 4) throw new IOException("Invalid save count");
    for (int i = 0; i < slots.length(); i++) {
      JSONObject record = slots.getJSONObject(i);
      int saveSlot = record.getInt("slot");
      // Duplicate slots are caught through the saves map, because each save is stored only after
      // all of its checks pass.
      if (saveSlot < 1 || saveSlot > 4 || archive.saves.containsKey(saveSlot))
        throw new IOException("Invalid duplicate save slot");
      JSONObject hashes = record.getJSONObject("files");
      java.util.Iterator<String> names = hashes.keys();
      while (names.hasNext()) {
        String name = names.next();
        String internal = "slot-" + saveSlot + "/" + name;
        byte[] bytes = archive.files.get(internal);
        if (bytes == null || !hash(bytes).equals(hashes.getString(name)))
          throw new IOException("Save checksum mismatch: " + internal);
        // Parsed only to prove the bytes are JSON; the result is discarded.
        json(bytes);
        verified.add(internal);
      }
      // The main save must match the record's top-level sha256 as well as its entry in the files
      // table.
      byte[] bytes = archive.files.get("slot-" + saveSlot + "/save-v1.json");
      if (bytes == null || !hash(bytes).equals(record.getString("sha256")))
        throw new IOException("Missing or corrupt save");
      JSONObject save = json(bytes);
      // Unlike the disk path, the full save validation and identity checks happen here, because
      // these saves are kept in memory.
      validateSave(save);
      if (!OfflineSlotPolicy.type(save).equals(record.getString("slotType")))
        throw new IOException("Save type does not match manifest");
      if (!save.getJSONObject("forge").optString("slotName", OfflineSlotPolicy.defaultName(saveSlot))
          .equals(record.getString("slotName")))
        throw new IOException("Save name does not match manifest");
      archive.saves.put(saveSlot, save);
    }
    if (archive.manifest.getBoolean("includesDevice")) {
      byte[] bytes = archive.files.get("device/forge-device.json");
      if (bytes == null || !hash(bytes).equals(archive.manifest.getString("deviceSha256")))
        throw new IOException("Corrupt device data");
      archive.device = json(bytes);
      if (archive.device.getInt("schema") != 1) throw new IOException("Unsupported device data");
      archive.device.getJSONObject("redeemed");
      verified.add("device/forge-device.json");
    }
    // Any buffered entry that no check claimed rejects the archive.
    if (!verified.equals(archive.files.keySet())) throw new IOException("Unverified file in save archive");
    return archive;
  }

  @SneakyThrows
  static JSONObject json(byte[] bytes) {
    return OfflineJsonIO.read(new ByteArrayInputStream(bytes));
  }

  /**
   * Mapping keys are source slots and values are destination slots; for example, {"2":3} loads
   * save 2, remaps its code receipts from 2 to 3, and stores it under "3". validateMapping runs
   * first, so a bad mapping fails before any save is loaded.
   */
  public static JSONObject mapped(Archive archive, JSONObject mapping) throws IOException, JSONException {
    validateMapping(archive, mapping);
    JSONObject result = new JSONObject();
    java.util.Iterator<String> destinations = mapping.keys();
    while (destinations.hasNext()) {
      String key = destinations.next();
      int source = Integer.parseInt(key);
      int destination = mapping.getInt(key);
      JSONObject save = archive.load(source);
        OfflineSlotPolicy.remapCodeReceipts(save, source, destination);
        result.put(Integer.toString(destination), save);
    }
    return result;
  }

  @SneakyThrows
  private static void path(String raw) {
    if (raw.contains("..") || raw.startsWith("/") || raw.contains("\\")
        || !(raw.equals("manifest.json") || raw.equals("device/forge-device.json")
          || raw.matches("slot-[1-4]/[A-Za-z0-9._-]+\\.json")))
        throw new IOException("Unexpected file in save archive");
  }

  @SneakyThrows
  static byte[] read(InputStream input, long maximum) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int count; (count = input.read(buffer)) != -1;) {
      if (out.size() + count > maximum) throw new IOException("Save archive exceeds the size limit");
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }

  @SneakyThrows
  static String treeHash(JSONObject value) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    OfflineJsonIO.write(value, new java.security.DigestOutputStream(
        new java.io.OutputStream() {
          @Override public void write(int b) {}
          @Override public void write(byte[] b, int off, int len) {}
        }, digest));
    return hex(digest.digest());
  }

  /**
   * Works on a copy of base made by a string round trip, so base is never modified. Entries
   * already in base win: redeemed keys and other top-level keys from additions are added only when
   * missing, usedStaticCodes are merged as a set of true flags, and invalidAttempts and
   * blockedUntil always keep base's values. A null additions returns the plain copy.
   */
  public static JSONObject union(JSONObject base, JSONObject additions) throws JSONException {
    JSONObject result = new JSONObject(base.toString());
    if (additions == null) return result;
    // Throws unless base has a redeemed object.
    JSONObject redeemed = result.getJSONObject("redeemed");
    JSONObject received = additions.getJSONObject("redeemed");
    for (java.util.Iterator<String> items = received.keys(); items.hasNext();) {
      String key = items.next();
      if (!redeemed.has(key)) redeemed.put(key, new JSONObject(received.getJSONObject(key).toString()));
    }
    JSONObject usedStatic = additions.optJSONObject("usedStaticCodes");
    if (usedStatic != null) {
        JSONObject denied = result.optJSONObject("usedStaticCodes");
        if (denied == null) { denied = new JSONObject(); result.put("usedStaticCodes", denied); }
        for (java.util.Iterator<String> items = usedStatic.keys(); items.hasNext();)
            denied.put(items.next(), true);
    }
    for (java.util.Iterator<String> items = additions.keys(); items.hasNext();) {
      String key = items.next();
      if (!result.has(key) && !key.equals("invalidAttempts") && !key.equals("blockedUntil"))
        result.put(key, additions.get(key));
    }
    return result;
  }

  /**
   * Gives a UTC timestamp such as yyyy-MM-ddTHH:mm:ssZ with no fraction of a second.
   */
  static String utcNow() {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    return fmt.format(new Date());
  }

  public static void validateMapping(Archive archive, JSONObject mapping)
      throws IOException, JSONException {
    if (mapping.length() == 0) throw new IOException("Select at least one save");
    Set<Integer> destinations = new HashSet<>();
    java.util.Iterator<String> slots = mapping.keys();
    while (slots.hasNext()) {
      String key = slots.next();
      int source = Integer.parseInt(key);
      int destination = mapping.getInt(key);
      if (!key.equals(Integer.toString(source))
          || !archive.type(source).equals(OfflineSlotPolicy.destinationType(destination)))
        throw new IOException("Wrong destination for save type");
      if (!destinations.add(destination)) throw new IOException("Two saves target the same slot");
    }
  }

  static void validateSave(JSONObject save) throws IOException, JSONException {
    // A missing forgeSchema counts as 0 through optInt, and values above 5 are refused; the tables
    // object must hold exactly 117 entries.
    if (save.getInt("schema") != 1 || save.getJSONObject("forge").optInt("forgeSchema") > 5)
      throw new IOException("This save needs a newer app version");
    if (save.getJSONObject("tables").length() != 117) throw new IOException("Incomplete save tables");
    // The returned type is discarded; only an exception thrown by this call matters here.
    OfflineSlotPolicy.type(save);
    OfflineState.validate(save.getJSONObject("tables"));
  }

  /**
   * Mode 0 only parses plain JSON.
   */
  static JSONObject verifiedJson(java.util.zip.ZipFile zip, ZipEntry entry, String expected) {
    return verifiedJson(zip, entry, expected, 0);
  }

  // Reads the entry while counting and hashing it: 0 plain JSON, 1 full save scan, 2 save check only.
  @SneakyThrows
  private static JSONObject verifiedJson(java.util.zip.ZipFile zip, ZipEntry entry, String expected, int assertedType) {
    // An entry of unknown size, which getSize reports as -1, is refused before it is opened.
    if (entry.getSize() < 0 || entry.getSize() > MAX)
        throw new IOException("Archive entry exceeds limit");
    // A one-element array lets the anonymous stream below update the count.
    final long[] counted = new long[1];
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    JSONObject parsed;
    try (InputStream raw = zip.getInputStream(entry);
         InputStream counting = new java.io.FilterInputStream(raw) {
           @Override public int read() throws IOException {
             int value = super.read();
             if (value != -1 && ++counted[0] > MAX) {
               throw new IOException("Archive entry exceeds limit");
             }
             return value;
           }
           @Override public int read(byte[] b, int off, int len) throws IOException {
             int count = in.read(b, off, len);
             if (count > 0 && (counted[0] += count) > MAX) {
               throw new IOException("Archive entry exceeds limit");
             }
             return count;
           }
         };
         InputStream input = new java.security.DigestInputStream(counting, digest)) {
      parsed = assertedType == 0 ? OfflineJsonIO.read(input)
          : assertedType == 1 ? OfflineSaveScan.read(input, false) : OfflineSaveScan.check(input);
    }
    // The count must equal the declared size, so a parser that stops before the end of the entry,
    // or an entry with a different size than declared, also fails.
    if (counted[0] != entry.getSize() || !hex(digest.digest()).equals(expected))
      throw new IOException("Save checksum mismatch: " + entry.getName());
    return parsed;
  }

  private static String verifyEntry(java.util.zip.ZipFile zip, ZipEntry entry, String expected,
      JSONObject record, int slot, boolean save) {
    JSONObject parsed = verifiedJson(zip, entry, expected, save ? 1 : 2);
    if (save) checkIdentity(parsed, record, slot);
    return expected;
  }

  @SneakyThrows
  static void writeSave(File target, JSONObject save) {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (FileOutputStream output = new FileOutputStream(target)) {
      OfflineJsonIO.write(save, new java.security.DigestOutputStream(output, digest));
      output.getFD().sync();
    }
    String expected = hex(digest.digest());
    digest.reset();
    try (InputStream input = new FileInputStream(target)) {
      byte[] buffer = new byte[65536];
      for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
    }
    if (!expected.equals(hex(digest.digest())))
      throw new IOException("Save copy verification failed");
  }

  @SneakyThrows
  static byte[] zipBytes(java.util.zip.ZipFile zip, ZipEntry entry, long maximum) {
    long size = entry.getSize();
    if (size < 0 || size > maximum || size > Integer.MAX_VALUE)
      throw new IOException("Save archive exceeds the size limit");
    byte[] bytes = new byte[(int) size];
    try (DataInputStream input = new DataInputStream(zip.getInputStream(entry))) {
      input.readFully(bytes);
      if (input.read() != -1) throw new IOException("Archive entry size changed");
    }
    return bytes;
  }

  /**
   * Works in one of two modes: disk-backed, with source set and hashes kept in verified, or
   * in-memory, with entries in files and parsed saves in saves.
   */
  public static final class Archive {
    public JSONObject manifest;
    public JSONObject device;
    public Map<Integer, JSONObject> saves = new TreeMap<>();
    public Map<String, byte[]> files = new TreeMap<>();
    /**
     * Maps each archive path to its expected lowercase hex SHA-256, so reads after inspect can
     * detect a changed file.
     */
    final Map<String, String> verified = new TreeMap<>();
    File source;
    @SneakyThrows
    void copy(String name, File target) {
      if (source == null) {
        try (FileOutputStream out = new FileOutputStream(target)) {
          out.write(entry(name));
          out.getFD().sync();
        }
        return;
      }
      try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(source)) {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) throw new IOException("Save archive changed");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        try (InputStream in = zip.getInputStream(entry);
             FileOutputStream out = new FileOutputStream(target)) {
          byte[] b = new byte[65536];
          for (int n; (n = in.read(b)) != -1;) {
            total += n;
            if (total > OfflineSaveTransfer.MAX) throw new IOException("Archive entry exceeds limit");
            digest.update(b, 0, n); out.write(b, 0, n);
          }
          out.getFD().sync();
        }
        if (total != entry.getSize()
            || !OfflineSaveTransfer.hex(digest.digest()).equals(verified.get(name)))
          throw new IOException("Save archive changed");
      }
    }
    public boolean diskBacked() { return source != null; }
    @SneakyThrows
    byte[] entry(String name) {
      if (source == null) {
        byte[] bytes = files.get(name);
        if (bytes == null) throw new IOException("Missing archive entry");
        return bytes;
      }
      try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(source)) {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) throw new IOException("Save archive changed");
        byte[] bytes = OfflineSaveTransfer.zipBytes(zip, entry, OfflineSaveTransfer.MAX);
        if (!OfflineSaveTransfer.hash(bytes).equals(verified.get(name)))
          throw new IOException("Save archive changed");
        return bytes;
      }
    }
    @SneakyThrows
    JSONObject load(int slot) {
      if (source == null) {
        JSONObject save = saves.get(slot);
        if (save == null) throw new IOException("Unknown source save");
        return OfflineState.copyObject(save);
      }
      String name = "slot-" + slot + "/save-v1.json";
      JSONObject save;
      try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(source)) {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) throw new IOException("Save archive changed");
        save = OfflineSaveTransfer.verifiedJson(zip, entry, verified.get(name));
      }
      OfflineSaveTransfer.validateSave(save);
      OfflineSaveTransfer.checkIdentity(save, record(slot), slot);
      return save;
    }
    /**
     * Lists the buffered entries in memory mode and the verified entries in disk mode.
     */
    Set<String> paths() { return (source == null ? files : verified).keySet(); }
    /**
     * Scans the manifest records in order and returns the first one for the slot.
     */
    JSONObject record(int slot) throws IOException, JSONException {
      JSONArray slots = manifest.getJSONArray("slots");
      for (int i = 0; i < slots.length(); i++)
        if (slots.getJSONObject(i).getInt("slot") == slot) return slots.getJSONObject(i);
      throw new IOException("Unknown source save");
    }
    public String type(int slot) throws IOException, JSONException {
      return record(slot).getString("slotType");
    }
  }

}
