/*
 * Keeps the event gauge master in the content store matching the variant the current save selects.
 * install reads a JSON manifest from the assets, asks rpg which of its two variants applies,
 * requires the file on disk to be one of the known variants and overwrites it from assets when it
 * is the other one. A receipt of digest, length and modification time lets later runs skip hashing
 * when nothing changed. rpg finds the active save file and streams it to the forge settings
 * object.
 */
package net.torbetec.toybox;

import android.util.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

public final class OfflineEventBonus {
    static void install(File root, OfflineLanguages.Assets assets) {
        try {
            JSONObject rows;
            try (InputStream input = assets.open("offline/event-gauge.json")) {
                rows = new JSONObject(OfflineState.read(input));
            }
            // Both variants share one path in the manifest; each has its own sha256 and asset
            // name.
            JSONObject asset = rows.getJSONObject(rpg(root) ? "rpg" : "normal");
            String path = rows.getString("path");
            String digest = asset.getString("sha256");
            // The patterns keep path under contents/hashed and require a 64-hex digest before
            // either is used.
            if (!path.matches("contents/hashed/[0-9a-f]{2}/[0-9a-f]{40}") || !digest.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid event bonus content");
            }
            // Canonicalizing and then checking the prefix rejects paths that resolve outside root.
            File copy = new File(root, path).getCanonicalFile();
            if (!copy.toPath().startsWith(root.getCanonicalFile().toPath()) || !copy.isFile()) {
                throw new IOException("Missing event master");
            }
            File receipt = new File(root, "contents/.forge-event-gauge");
            String fingerprint = digest + ":" + copy.length() + ":" + copy.lastModified();
            if (receipt.isFile() && fingerprint.equals(OfflineState.read(new FileInputStream(receipt)))) {
                return;
            }
            String existing = OfflineContent.streamHash(new FileInputStream(copy));
            // The current file must already be one of the two known variants; any other content is
            // refused instead of replaced.
            if (!existing.equals(rows.getJSONObject("normal").getString("sha256"))
                    && !existing.equals(rows.getJSONObject("rpg").getString("sha256"))) {
                throw new IOException("Unexpected event bonus master");
            }
            if (!existing.equals(digest)) {
                OfflineContent.verifiedCopy(assets.open(asset.getString("asset")), copy, digest);
            }
            // Recomputed because a copy changes the length and modification time.
            fingerprint = digest + ":" + copy.length() + ":" + copy.lastModified();
            // The receipt is written to a temporary file, synced and moved atomically, so it is
            // never seen half-written.
            File temporary = new File(receipt + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(fingerprint.getBytes("UTF-8"));
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), receipt.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns false when no save exists or it lacks forge.settings, otherwise the result of
     * OfflineSaveModes.rpgSettings.
     */
    static boolean rpg(File root) {
        try {
            File file = new File(root, "offline");
            File slots = new File(file, "slots-v1.json");
            // The slots file or its .bak backup decides between the slot-chosen file and
            // save-v1.json, and recover runs before the existence check.
            File path = slots.exists() || new File(slots + ".bak").exists()
                    ? new OfflineSlots(file).file()
                    : new File(file, "save-v1.json");
            OfflineSlots.recover(path);
            if (!path.exists()) {
                return false;
            }
            // Skips every top-level value except forge and, inside it, everything before settings,
            // so only settings is parsed into a JSONObject.
            try (JsonReader reader = new JsonReader(
                    new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8")))) {
                reader.beginObject();
                while (reader.hasNext()) {
                    if (!reader.nextName().equals("forge")) {
                        reader.skipValue();
                        continue;
                    }
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (reader.nextName().equals("settings")) {
                            return OfflineSaveModes.rpgSettings((JSONObject) OfflineJsonIO.readValue(reader));
                        }
                        reader.skipValue();
                    }
                    reader.endObject();
                }
                reader.endObject();
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
