/*
 * Prunes downloaded update APKs that are no newer than the installed build and reports what it
 * did. run normalises the installed version and refuses a cache folder that is a symlink or
 * resolves elsewhere. It parses the optional update metadata and treats any parse failure as no
 * metadata. It then deletes each direct update-*.apk child at or below the installed version,
 * sparing the pending APK that the metadata names. Counts and two clear flags go into a Result.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.json.JSONObject;

/** Update-cache cleanup. Deletes only canonical, regular direct children below forge-updates. */
final class OfflineUpdateCleanup {
  /**
   * Deletion hook: the five-argument run uses DELETE, which calls File.delete, while the
   * six-argument run takes any deleter.
   */
  interface Delete { boolean file(File file); }
  private static final Delete DELETE = new Delete() {
    @Override public boolean file(File file) { return file.delete(); }
  };

  static final class Result {
    int removed;
    long bytes;
    int deferred;
    boolean clearReady;
    boolean clearAvailable;
  }

  static Result run(File filesDir, String version, long installedCode,
      String metadata, String forcedVersion) throws IOException {
    return run(filesDir, version, installedCode, metadata, forcedVersion, DELETE);
  }

  static Result run(File filesDir, String version, long installedCode, String metadata,
      String forcedVersion, Delete delete) throws IOException {
    String installed = version.replaceFirst("-private$", "");
    OfflineUpdateSpec.versionParts(installed);
    if (installedCode <= 0) throw new IOException("Cannot identify installed update");
    File root = new File(filesDir.getCanonicalFile(), "forge-updates");
    if (Files.isSymbolicLink(root.toPath()) || !root.equals(root.getCanonicalFile())) {
      throw new IOException("Update cache redirected");
    }
    boolean recognized = metadata != null && !metadata.isEmpty();
    OfflineUpdateSpec valid = null;
    try {
      if (recognized) valid = new OfflineUpdateSpec(new JSONObject(metadata));
    } catch (Exception ignored) {}
    boolean ready = valid != null
        && valid.versionCode <= installedCode
        && OfflineUpdateSpec.compare(valid.version, installed) <= 0;
    // keep is set only when the metadata parsed but is not ready, so a pending newer APK survives
    // the sweep.
    String keep = recognized && valid != null && !ready
        ? "update-" + valid.version + ".apk" : "";
    Result result = new Result();
    if (root.exists()) {
      if (!root.isDirectory()) throw new IOException("Update cache is not a directory");
      File[] children = root.listFiles();
      if (children == null) throw new IOException("Cannot list update cache");
      for (File file : children) {
        String name = file.getName();
        if (!name.startsWith("update-") || !name.endsWith(".apk") || name.equals(keep)) continue;
        try {
          // Strips the 7-character prefix and the 4-character suffix, so update-1.2.3.apk gives
          // 1.2.3.
          String candidate = name.substring(7, name.length() - 4);
          if (OfflineUpdateSpec.compare(candidate, installed) > 0) continue;
          if (!file.equals(file.getCanonicalFile()) || !root.equals(file.getParentFile())) continue;
          Path path = file.toPath();
          if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
          // The size is read before deleting, because afterwards the file is gone.
          long size = file.length();
          if (delete.file(file)) {
            ++result.removed;
            result.bytes += size;
          } else {
            ++result.deferred;
          }
        } catch (IOException | SecurityException e) {
          ++result.deferred;
        }
      }
    }
    // valid.version is reached only when ready is true, and ready being true means valid is
    // non-null.
    result.clearReady = ready && !new File(root, "update-" + valid.version + ".apk").exists();
    if (forcedVersion != null && !forcedVersion.isEmpty()) {
      try {
        result.clearAvailable = OfflineUpdateSpec.compare(forcedVersion, installed) <= 0;
      } catch (IOException ignored) {}
    }
    return result;
  }
}
