/*
 * Upgrades one cached tutorial file in a data directory to packaged patched content, choosing what
 * to write by the SHA-256 of the file already on disk. install first checks both packaged byte
 * arrays against their expected hashes. It leaves a missing or already patched file alone and maps
 * each known prior hash to its replacement. The replacement is written through a temporary file
 * and an atomic move, and failures come out as unchecked rethrows.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class OfflineTutorialContent {
  /**
   * Known prior contents: CACHED is replaced by patchedData, ORIGINAL by patchedMetadata, and any
   * other unpatched hash is rejected.
   */
  private static final String CACHED =
      "18e17d308c3a0f08ca7c8951ff404753f6a894805fe37d23511e740b86c5a8fa";
  private static final String CACHED_PATCH =
      "1777e7736bf17098b13910daa3fc892c8f3cf124ce83b8e35bd30139a4e02c78";
  private static final String ORIGINAL =
      "966c24667a8768e0c6363c3e0470f0085533c5c47ef3182f2711fc0f08fc35a6";
  private static final String PATCHED =
      "dee704b4c3b7f5c569395f328a5e93d0adcb4f12866a9d3128aac71c8452a35d";
  public static final String PATH = "hashed/58/58aec9f43bb0f6b31036dc83049edd4f4f322ca5";

  /**
   * Lowercase hex of the digest; masking with 0xff keeps each byte in 0 to 255, so it prints as
   * exactly two digits.
   */
  private static String hash(byte[] value) throws NoSuchAlgorithmException {
    var out = new StringBuilder();
    for (var b : MessageDigest.getInstance("SHA-256").digest(value)) {
      out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    }
    return out.toString();
  }

  public static void install(File dataDir, byte[] patchedMetadata, byte[] patchedData) {
    try {
      if (!PATCHED.equals(hash(patchedMetadata))
          || !CACHED_PATCH.equals(hash(patchedData))) {
        throw new IOException("Invalid packaged support tutorial");
      }
      var metadata = new File(dataDir, PATH);
      if (!metadata.exists()) return;
      var cachedHash = hash(Files.readAllBytes(metadata.toPath()));
      if (PATCHED.equals(cachedHash) || CACHED_PATCH.equals(cachedHash)) return;
      if (CACHED.equals(cachedHash)) patchedMetadata = patchedData;
      else if (!ORIGINAL.equals(cachedHash)) {
        throw new IOException("Unexpected cached support tutorial");
      }
      // The new content is written and synced beside the target first, so the move replaces the
      // file in one step.
      var temporary = new File(metadata + ".forge-tmp");
      try (var out = new FileOutputStream(temporary)) {
        out.write(patchedMetadata);
        out.getFD().sync();
      }
      Files.move(
          temporary.toPath(),
          metadata.toPath(),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException | NoSuchAlgorithmException e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and T is inferred as RuntimeException at the call, so the checked
    // exception propagates as is and no return value is ever produced.
    throw (T) thrown;
  }
}
