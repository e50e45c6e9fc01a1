/*
 * Replaces the opening movie with an alternative chosen in customization when the game asks for
 * one of the op2.mp4 paths. select reads a manifest from assets and gets the choice from
 * OfflineCustomization.entry. decode then finds the one asset for that choice, checks its SHA-256
 * against the manifest, decrypts it with OfflineLanguages.cipher, inflates it and checks for an
 * MP4 header. Any failure along the way is logged, and the original bytes are returned unchanged.
 */
package net.torbetec.toybox;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineEntryVideo {

    private OfflineEntryVideo() {
    }

    static byte[] decode(JSONObject manifest, String choice,
            OfflineLanguages.Assets assets)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, JSONException {
        // Only these three choice names and manifest schema 1 are accepted.
        if (!Arrays.asList("op2", "op", "link_start").contains(choice)
                || manifest.getInt("schema") != 1) {
            throw new IOException("Invalid entry choice");
        }
        JSONArray entries = manifest.getJSONObject("groups").getJSONObject("entry")
                .getJSONArray(choice);
        // Each choice must name exactly one asset.
        if (entries.length() != 1) {
            throw new IOException("Invalid entry asset count");
        }
        JSONObject entry = entries.getJSONObject(0);
        String sha256 = entry.getString("sha256");
        String asset = entry.getString("asset");
        // The asset path must be derived from its own 64-character lowercase hex hash, so the
        // manifest cannot point at another file.
        if (!sha256.matches("[a-f0-9]{64}")
                || !asset.equals("offline/customization/" + sha256 + ".enc")) {
            throw new IOException("Invalid entry asset");
        }
        // The encrypted file is capped at 4 MiB and hashed before any decryption.
        byte[] encrypted = read(assets.open(asset), 4 * 1024 * 1024);
        if (!sha256.equals(OfflineContent.streamHash(new ByteArrayInputStream(encrypted)))) {
            throw new IOException("Entry asset checksum mismatch");
        }
        // Base64 input that is not valid throws IllegalArgumentException, which select catches as
        // an Exception.
        byte[] key = Base64.getDecoder().decode(manifest.getString("manifestKey"));
        byte[] iv = Base64.getDecoder().decode(manifest.getString("iv"));
        // The ciphertext is decrypted first and then zlib-inflated, with the inflated output
        // capped at 16 MiB.
        byte[] video = read(new InflaterInputStream(
                new CipherInputStream(new ByteArrayInputStream(encrypted),
                        OfflineLanguages.cipher(key, iv, Cipher.DECRYPT_MODE, false))),
                16 * 1024 * 1024);
        // An MP4 carries the "ftyp" box type at offset 4.
        if (video.length < 12 || video[4] != 'f' || video[5] != 't'
                || video[6] != 'y' || video[7] != 'p') {
            throw new IOException("Entry asset is not an MP4");
        }
        return video;
    }

    /**
     * Exactly three path strings are replaced; every other path passes through.
     */
    static boolean matches(String originalPath) {
        return "files/movie/op2.mp4".equals(originalPath)
                || "files/movie/op2.mp4enc".equals(originalPath)
                || "assets/files/movie/op2.mp4".equals(originalPath);
    }

    // Reads the whole stream, failing once more than limit bytes arrive; always closes the input.
    static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = source.read(buffer)) != -1;) {
                // Example: with limit 10 and 8 bytes already written, a read of 5 fails because 5
                // exceeds the remaining 2.
                if (count > limit - output.size()) throw new IOException("Entry video exceeds bound");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    public static byte[] select(Context context, String originalPath, byte[] original) {
        // Paths that don't match return before any asset or manifest is opened.
        if (!matches(originalPath)) return original;
        try {
            // The manifest text is bounded to 512 KiB by OfflineCustomization.bounded before
            // parsing.
            JSONObject manifest = new JSONObject(OfflineCustomization
                    .bounded(context.getAssets().open("offline/customization.json"), 512 * 1024));
            String choice = OfflineCustomization.entry(context);
            // This adapter reads straight from the app's assets, and its flush does nothing.
            byte[] video = decode(manifest, choice, new OfflineLanguages.Assets() {
                @Override
                public InputStream open(String path) throws IOException {
                    return context.getAssets().open(path);
                }

                @Override
                public void flush() {
                }
            });
            Log.i("SAOARS_LOCAL", "Entry video selected: " + choice + " bytes=" + video.length);
            return video;
        } catch (Exception error) {
            Log.w("SAOARS_LOCAL", "Entry video override unavailable; retaining original", error);
            return original;
        }
    }
}
