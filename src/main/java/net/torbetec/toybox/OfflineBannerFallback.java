package net.torbetec.toybox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Installs bundled banner files under contents/hashed and merges their size and md5 rows into the
 * encrypted manifest. A stamp file records the index and manifest hashes so that an unchanged
 * rerun copies nothing.
 */
public final class OfflineBannerFallback {
  static final String STAMP = ".forge-banner-fallback-v1";

  public static synchronized void install(File localDir,
      OfflineLanguages.Assets offline) throws IOException,
      InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    byte[] indexBytes = read(offline.open(
        "forge_banner_fallback/index.json"));
    JSONObject index = new JSONObject(new String(indexBytes, "UTF-8"));
    // Only schema values 1 and 2 are accepted.
    if (index.getInt("schema") < 1 || index.getInt("schema") > 2) {
      throw new IOException("Unknown banner fallback schema");
    }
    File contents = new File(localDir, "contents");
    File manifest = new File(contents,
        "manifest/project_android_zip.manifestenc");
    File stamp = new File(contents, STAMP);
    String configHash = hash(indexBytes, "SHA-256");
    String manifestHash = hash(read(new FileInputStream(manifest)),
        "SHA-256");
    JSONObject installed = stamp.isFile() ? new JSONObject(
        new String(read(new FileInputStream(stamp)),
            "UTF-8")) : new JSONObject();
    // The install is skipped only if the index bytes, the manifest and every stamped file are
    // unchanged and present, and each file is non-empty.
    if (configHash.equals(installed.optString("config"))
        && manifestHash.equals(installed.optString("manifest"))
        && ready(localDir)) {
      offline.note("Banner fallback: copied=0, existing="
          + installed.getJSONArray("paths").length()
          + ", manifest=unchanged");
      return;
    }
    JSONArray files = index.getJSONArray("files");
    JSONArray paths = new JSONArray();
    Map<String, JSONObject> rows = new LinkedHashMap<String,
        JSONObject>();
    int copied = 0;
    int existing = 0;
    for (int i = 0; i < files.length(); i++) {
      JSONObject file = files.getJSONObject(i);
      String relative = file.getString("path");
      File target = target(contents, relative);
      paths.put(relative);
      // The path was already put into paths, but the throw aborts the install before the stamp is
      // written.
      if (rows.containsKey(relative)) {
        throw new IOException("Duplicate banner path");
      }
      if (target.exists() && !target.isFile()) {
        throw new IOException("Invalid existing banner");
      }
      boolean placeholder = false;
      // A non-empty existing file is kept unless its SHA-256 matches one listed in replaceSha256.
      // A missing or empty file is always replaced.
      if (target.isFile() && target.length() > 0) {
        JSONArray placeholders = file.optJSONArray("replaceSha256");
        if (placeholders != null && placeholders.length() > 0) {
          String actual = hash(read(new FileInputStream(target)),
              "SHA-256");
          for (int item = 0; item < placeholders.length(); item++) {
            if (actual.equals(placeholders.getString(item))) {
              placeholder = true;
            }
          }
        }
      }
      if (!target.isFile() || target.length() == 0 || placeholder) {
        String sourceRelative = file.optString("sourcePath", relative);
        // Only validates sourcePath against the same pattern and containment rules; the returned
        // File is unused.
        target(contents, sourceRelative);
        byte[] data = read(offline.open(
            "forge_banner_fallback/cache/contents/"
                + sourceRelative));
        // sourceSha256 is checked on the bundled ciphertext before decryption. The data is then
        // decrypted with sourceKey and encrypted again with targetKey, both using the index iv.
        if (file.has("sourceKey")) {
          if (!hash(data, "SHA-256").equals(file.getString(
              "sourceSha256"))) {
            throw new IOException("Invalid source banner");
          }
          byte[] iv = Base64.getDecoder().decode(index.getString(
              "iv"));
          data = OfflineLanguages.cipher(Base64.getDecoder().decode(
              file.getString("sourceKey")), iv, Cipher.DECRYPT_MODE,
              false).doFinal(data);
          data = OfflineLanguages.cipher(Base64.getDecoder().decode(
              file.getString("targetKey")), iv, Cipher.ENCRYPT_MODE,
              false).doFinal(data);
        }
        // The final size and sha256 describe the bytes as stored, which is after any
        // re-encryption.
        if (data.length != file.getLong("size")
            || !hash(data, "SHA-256").equals(file.getString(
                "sha256"))) {
          throw new IOException("Invalid bundled banner");
        }
        atomic(target, data, false);
        copied++;
      } else {
        existing++;
      }
      // The manifest row takes its size and md5 from the file on disk, whether it was copied now
      // or already existed.
      byte[] copy = read(new FileInputStream(target));
      // The row is round-tripped through a string so that later puts do not alter the index.
      JSONObject row = new JSONObject(file.getJSONObject("row")
          .toString());
      StringBuilder md5 = new StringBuilder();
      byte[] digest = MessageDigest.getInstance("MD5").digest(copy);
      for (byte value : digest) {
        md5.append(Integer.toHexString(value & 255));
      }
      row.put("size", copy.length).put("md5", md5.toString());
      rows.put(relative, row);
    }
    offline.flush();
    int entries = merge(manifest, index, rows);
    String mergedHash = hash(read(new FileInputStream(manifest)),
        "SHA-256");
    // The version file is updated only if it recorded the pre-merge manifest hash, so it keeps
    // pointing at the current manifest.
    File version = new File(contents, ".forge-language-version");
    if (version.isFile()) {
      JSONObject value = new JSONObject(new String(read(
          new FileInputStream(version)), "UTF-8"));
      if (manifestHash.equals(value.optString("manifest"))) {
        value.put("manifest", mergedHash);
        atomic(version, value.toString().getBytes("UTF-8"));
      }
    }
    // The stamp is written last. If any earlier step throws, the old stamp stays and the next run
    // redoes the work.
    atomic(stamp, new JSONObject().put("config", configHash)
        .put("manifest", mergedHash).put("paths", paths)
        .toString().getBytes("UTF-8"));
    OfflineLanguages.refreshNativeCache(contents, mergedHash, offline);
    offline.note("Banner fallback: copied=" + copied + ", existing="
        + existing + ", manifest="
        + (entries == 0 ? "unchanged" : "merged " + entries));
  }

  static int merge(File manifest, JSONObject index,
      Map<String, JSONObject> rows) {
    return merge(manifest, index, rows, false);
  }

  /**
   * Streams the manifest through decrypt, inflate and tokenizing, and rewrites only entries under
   * "assets" whose path is in rows. Other root values are copied verbatim. Returns the count of
   * changed plus appended entries; 0 leaves the manifest untouched. With complete, a row whose
   * downloadState is not 2 is also rewritten.
   */
  static int merge(File manifest, JSONObject index,
      Map<String, JSONObject> rows, boolean complete) {
    try {
      byte[] key = Base64.getDecoder().decode(index.getString(
          "manifestKey"));
      byte[] iv = Base64.getDecoder().decode(index.getString("iv"));
      File output = new File(manifest.getPath()
          + ".forge-banner-tmp");
      Set<String> seen = new HashSet<String>();
      int changes = 0;
      try (InputStream base = new FileInputStream(manifest);
          Reader source = new InputStreamReader(new InflaterInputStream(
              new CipherInputStream(base, OfflineLanguages.cipher(key,
                  iv, Cipher.DECRYPT_MODE, false))), "UTF-8");
          Writer sink = new OutputStreamWriter(new DeflaterOutputStream(
              new CipherOutputStream(new FileOutputStream(output),
                  OfflineLanguages.cipher(key, iv, Cipher.ENCRYPT_MODE,
                      true))), "UTF-8")) {
        OfflineLanguages.Tokens root = new OfflineLanguages.Tokens(
            source);
        root.expect('{');
        int rootValues = 0;
        sink.write('{');
        boolean rootEmpty = true;
        while (root.peek() != '}') {
          if (!rootEmpty) {
            root.expect(',');
            sink.write(',');
          }
          rootEmpty = false;
          String rawKey = root.value();
          // The key is decoded only for comparison; rawKey is written so its original spelling is
          // kept.
          String name = (String) new JSONTokener(rawKey)
              .nextValue();
          root.expect(':');
          sink.write(rawKey);
          sink.write(':');
          if (name.equals("assets")) {
            // A second "assets" key is rejected here. A missing one is rejected after the closing
            // brace.
            if (rootValues++ > 0) {
              throw new IOException("Duplicate manifest assets");
            }
            root.expect('{');
            sink.write('{');
            boolean empty = true;
            while (root.peek() != '}') {
              if (!empty) {
                root.expect(',');
                sink.write(',');
              }
              empty = false;
              String entryKeyValue = root.value();
              String path = (String) new JSONTokener(
                  entryKeyValue).nextValue();
              root.expect(':');
              String value = root.value();
              if (rows.containsKey(path)) {
                seen.add(path);
                JSONObject row = new JSONObject(value);
                JSONObject replacement = rows.get(path);
                long oldSize = row.optLong("size");
                String oldMd5 = row.optString("md5");
                if (oldSize != replacement.getLong("size")
                    || !oldMd5.equals(replacement.getString("md5"))
                    || (complete && row.optInt("downloadState",
                        -1) != 2)) {
                  row.put("size", replacement.getLong("size"))
                      .put("md5", replacement.getString("md5"));
                  if (complete) {
                    row.put("downloadState", 2);
                  }
                  value = row.toString();
                  changes++;
                }
              }
              sink.write(entryKeyValue);
              sink.write(':');
              sink.write(value);
            }
            root.expect('}');
            // Rows missing from the manifest are appended to the assets.
            for (Map.Entry<String, JSONObject> item
                : rows.entrySet()) {
              if (!seen.contains(item.getKey())) {
                if (!empty) {
                  sink.write(',');
                }
                empty = false;
                sink.write(JSONObject.quote(item.getKey()));
                sink.write(':');
                sink.write(item.getValue().toString());
                changes++;
              }
            }
            sink.write('}');
          } else {
            sink.write(root.value());
          }
        }
        root.expect('}');
        sink.write('}');
        // Trailing input after the root object also fails, so a truncated or concatenated manifest
        // is never installed.
        if (root.next() != -1 || rootValues != 1) {
          throw new IOException("Incomplete banner manifest");
        }
      } catch (Exception error) {
        // On any failure the temp file is removed and the manifest is left as it was.
        Files.deleteIfExists(output.toPath());
        throw error;
      }
      if (changes == 0) {
        Files.deleteIfExists(output.toPath());
      } else {
        // The temp file is reopened in append mode only to fsync it before the rename.
        try (FileOutputStream flush = new FileOutputStream(output,
            true)) {
          flush.getFD().sync();
        }
        File backup = new File(manifest.getPath()
            + ".before-forge-banners");
        // The backup is taken only once, so it keeps the manifest from before the first merge.
        if (!backup.exists()) {
          atomic(backup, read(new FileInputStream(manifest)));
        }
        Files.move(output.toPath(), manifest.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
      }
      return changes;
    } catch (Exception e) {
      throw sneaky(e);
    }
  }

  private static byte[] read(InputStream input) throws IOException {
    try (InputStream stream = input) {
      try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
          // 8 << 20 is 8 MiB; larger inputs are refused.
          if (output.size() + read > 8 << 20) {
            throw new IOException("Banner input too large");
          }
          output.write(buffer, 0, read);
        }
        return output.toByteArray();
      }
    }
  }

  private static String hash(byte[] data, String algorithm)
      throws NoSuchAlgorithmException {
    StringBuilder result = new StringBuilder();
    for (byte value : MessageDigest.getInstance(algorithm).digest(
        data)) {
      // Two lowercase hex digits per byte; SHA-256 gives 64 characters.
      result.append(String.format(Locale.ROOT, "%02x", value & 255));
    }
    return result.toString();
  }

  private static void atomic(File file, byte[] data) {
    atomic(file, data, true);
  }

  /**
   * Writes to a sibling temp file and then renames it atomically, so readers see either the old or
   * the new content. With sync false the data is not fsynced before the rename.
   */
  private static void atomic(File file, byte[] data, boolean sync) {
    try {
      if (!file.getParentFile().isDirectory()
          && !file.getParentFile().mkdirs()) {
        throw new IOException("Cannot create banner directory");
      }
      File temp = new File(file.getPath() + ".forge-banner-tmp");
      try (FileOutputStream output = new FileOutputStream(temp)) {
        output.write(data);
        if (sync) {
          output.getFD().sync();
        }
      }
      Files.move(temp.toPath(), file.toPath(),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException error) {
      throw sneaky(error);
    }
  }

  static boolean ready(File localDir) {
    try {
      File contents = new File(localDir, "contents");
      File stamp = new File(contents, STAMP);
      if (!stamp.isFile()) {
        // No stamp means nothing was installed, so there is nothing to check.
        return true;
      }
      JSONObject value = new JSONObject(new String(read(
          new FileInputStream(stamp)), "UTF-8"));
      JSONArray paths = value.getJSONArray("paths");
      for (int i = 0; i < paths.length(); i++) {
        File file = target(contents, paths.getString(i));
        if (!file.isFile() || file.length() == 0) {
          return false;
        }
      }
      return true;
    } catch (Exception ignored) {
      // An unreadable or malformed stamp counts as not ready, which forces a reinstall.
      return false;
    }
  }

  private static File target(File contents, String relative)
      throws IOException {
    // The path must be hashed/<2 hex>/<40 hex> in lowercase, e.g. hashed/ab/ followed by 40 hex
    // digits.
    if (!relative.matches("hashed/[0-9a-f]{2}/[0-9a-f]{40}")) {
      throw new IOException("Invalid banner path");
    }
    File file = new File(contents, relative);
    // The canonical path must equal the plain joined path, which rejects any path that resolves
    // elsewhere, such as through a symbolic link.
    if (!file.getCanonicalPath().equals(new File(
        contents.getCanonicalFile(), relative).getAbsolutePath())) {
      throw new IOException("Unsafe banner path");
    }
    return file;
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneaky(
      Throwable thrown) throws T {
    // The cast is erased at runtime, so the checked exception propagates unchanged. The return
    // type lets callers write "throw sneaky(e)".
    throw (T) thrown;
  }
}
