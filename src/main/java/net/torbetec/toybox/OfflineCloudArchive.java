/*
 * Copies an offline slot store into a throwaway staging tree for cloud upload, and offers helpers
 * that hash, summarise, back up and compare local saves. capture copies each populated slot file
 * under a new random directory and points its index entry at the copy. It then writes a new slots
 * index there and reopens it as an OfflineSlots. The Snapshot records each path it creates so
 * close() can delete them. fingerprint and describe read the same slot entries to build a content
 * hash and a summary, backup rotates exported recovery files, and untouched checks whether the
 * local store holds only a fresh first slot that matches a remote save.
 */
package net.torbetec.toybox;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCloudArchive {

    /**
     * Owned paths are recorded parents first, so close() walks the list backwards to delete files
     * and inner directories before the directories holding them, and removes root last; failed
     * deletes are ignored.
     */
    public static final class Snapshot implements Closeable {

        public final File root;
        final ArrayList owned = new ArrayList();
        /**
         * Stays null until capture has written and reopened the staged index.
         */
        public OfflineSlots slots;

        Snapshot(File root) { this.root = root; }

        @Override
        public void close() {
            for (int i = owned.size() - 1; i >= 0; i--) {
                ((File) owned.get(i)).delete();
            }
            root.delete();
        }
    }

    /**
     * Any checked exception is rethrown unchecked through sneakyThrow, and a failure after root
     * exists deletes everything staged so far.
     */
    public static Snapshot capture(OfflineSlots source, File parent) {
        try {
            source.requireLoaded();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cloud staging unavailable");
            }
            // A random directory name keeps separate captures under the same parent apart; if
            // mkdir fails, nothing has been staged yet.
            File root = new File(parent, UUID.randomUUID().toString());
            if (!root.mkdir()) {
                throw new IOException("Cloud staging unavailable");
            }
            Snapshot snapshot = new Snapshot(root);
            try {
                JSONArray entries = source.entries();
                long copied = 0L;
                for (int index = 0; index < entries.length(); index++) {
                    JSONObject entry = entries.getJSONObject(index);
                    // An empty slot has no file to copy, so its entry goes into the new index
                    // unchanged, still with a null file.
                    if (entry.isNull("file")) {
                        continue;
                    }
                    int slot = entry.getInt("id");
                    // For slot 3 this yields "slots/slot-3/" plus the fixed middle segment plus
                    // "/save-v1.json".
                    String relative = "slots/slot-" + slot + "/"
                            + "00000000-0000-4000-8000-000000000000" + "/save-v1.json";
                    File output = new File(root, relative);
                    File uuidDirectory = output.getParentFile();
                    File slotDirectory = uuidDirectory.getParentFile();
                    File slotsDirectory = slotDirectory.getParentFile();
                    // mkdirs returns false when the directory already exists, so a slot id that
                    // appears twice in the entries aborts the capture.
                    if (!uuidDirectory.mkdirs()) {
                        throw new IOException("Cannot create cloud snapshot");
                    }
                    // The shared slots directory is recorded once; the per-slot paths are recorded
                    // before copying, so a failed copy still gets cleaned up.
                    if (!snapshot.owned.contains(slotsDirectory)) {
                        snapshot.owned.add(slotsDirectory);
                    }
                    snapshot.owned.add(slotDirectory);
                    snapshot.owned.add(uuidDirectory);
                    snapshot.owned.add(output);
                    try (InputStream input = new FileInputStream(source.slotFile(slot));
                         OutputStream stream = new FileOutputStream(output)) {
                        byte[] buffer = new byte[65_536];
                        for (int count; (count = input.read(buffer)) != -1; ) {
                            copied += count;
                            // The count is a running total across all slots, capped at 104,857,600
                            // bytes (100 MiB); the chunk that crosses it is never written.
                            if (copied > 104_857_600L) {
                                throw new IOException("Cloud saves exceed transfer limit");
                            }
                            stream.write(buffer, 0, count);
                        }
                    }
                    // The entry now names the copy's root-relative path, and that is what the
                    // index below stores.
                    entry.put("file", relative);
                }
                JSONObject index = new JSONObject()
                        .put("schema", 2)
                        .put("revision", 0)
                        .put("active", source.active())
                        .put("slots", entries);
                File slotsFile = new File(root, "slots-v1.json");
                // The index file is recorded before it is written, so a failed write still gets
                // deleted.
                snapshot.owned.add(slotsFile);
                OfflineSlots.atomic(slotsFile, index);
                snapshot.slots = new OfflineSlots(root);
                snapshot.slots.loaded();
                return snapshot;
            } catch (Exception failure) {
                snapshot.close();
                throw failure;
            }
        } catch (Throwable thrown) {
            // The exception is thrown as it is, not wrapped; the throw keyword only tells the
            // compiler that control ends here.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Each entry adds "id:" plus the file's SHA-256 hex (nothing if the slot is empty) and then
     * ";". Slot 1 filled and slot 2 empty gives "1:<hex>;2:;". Changing the slot order, which
     * slots are filled, or any file's bytes changes the final hash.
     */
    public static String fingerprint(OfflineSlots slots) throws IOException, JSONException {
        StringBuilder material = new StringBuilder();
        JSONArray entries = slots.entries();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject slot = entries.getJSONObject(index);
            material.append(slot.getInt("id")).append(':');
            if (!slot.isNull("file")) {
                material.append(sha(slots.slotFile(slot.getInt("id"))));
            }
            material.append(';');
        }
        byte[] command = material.toString()
                .getBytes("UTF-8");
        return OfflineSaveTransfer.hash(command);
    }

    public static JSONObject describe(OfflineSlots slots, String appVersion)
            throws IOException, JSONException {
        JSONArray summary = new JSONArray();
        JSONArray entries = slots.entries();
        boolean hasProgress = false;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            if (entry.isNull("file")) {
                continue;
            }
            int slot = entry.getInt("id");
            JSONObject scan = OfflineSaveScan.read(slots.slotFile(slot), false);
            JSONObject forge = scan.getJSONObject("forge");
            JSONObject tables = scan.getJSONObject("tables");
            JSONObject playerStat = tables.getJSONArray("info").getJSONObject(0);
            String name = forge.optString("slotName", OfflineSlotPolicy.defaultName(slot));
            // Slot names are cut to at most 60 characters.
            if (name.length() > 60) {
                name = name.substring(0, 60);
            }
            JSONObject playtime = forge.optJSONObject("playtime");
            // totalMillis is used when present, otherwise totalSeconds times 1000. totalSeconds
            // 150 gives 150,000 ms, and integer division turns that into 2 minutes; negative
            // values are raised to 0.
            long minutes = Math.max(0L,
                    (playtime == null ? 0L
                            : playtime.optLong("totalMillis",
                            playtime.optLong("totalSeconds") * 1000L)) / 60_000L);
            summary.put(new JSONObject()
                    .put("slot", slot)
                    .put("name", name)
                    .put("type", OfflineSlotPolicy.type(scan))
                    .put("level", OfflineCloudRanks.rank(playerStat.optLong("totalExp")))
                    .put("playMinutes", minutes));
            // A fresh, unplayed first slot does not count as progress.
            boolean empty = scan.optLong("revision") == 0L
                    && forge.optBoolean("newAdventure")
                    && slot <= 1
                    && playerStat.optLong("totalExp") <= 0L
                    && !OfflineForge.locked(forge.getJSONObject("settings").getString("rpgMode"));
            // hasProgress becomes true as soon as any filled slot fails the fresh-slot test, and
            // it stays false when no slot is filled.
            hasProgress |= !empty;
        }
        return new JSONObject()
                .put("summary", new JSONObject().put("slots", summary).put("app", appVersion))
                .put("fingerprint", fingerprint(slots))
                .put("hasProgress", hasProgress);
    }

    /**
     * The new export is written to pending and checked by inspect before any rotation, so a failed
     * export leaves current and previous as they were. After that, previous is replaced by current
     * and current by pending; a failed rename can leave current missing.
     */
    public static void backup(OfflineSlots slots, File identity, File backupRoot, String version)
            throws IOException {
        if (!backupRoot.isDirectory() && !backupRoot.mkdirs()) {
            throw new IOException("Cannot create local recovery backup");
        }
        File temporary = new File(backupRoot, "pending.forgesave");
        File current = new File(backupRoot, "current.forgesave");
        File previous = new File(backupRoot, "previous.forgesave");
        OfflineSaveTransfer.export(slots, identity, temporary, 0, version, false);
        OfflineSaveTransfer.inspect(temporary);
        if (previous.exists() && !previous.delete()) {
            throw new IOException("Cannot rotate recovery backup");
        }
        if (current.exists() && !current.renameTo(previous)) {
            throw new IOException("Cannot preserve previous recovery backup");
        }
        if (!temporary.renameTo(current)) {
            throw new IOException("Cannot preserve local recovery backup");
        }
    }

    /**
     * Maps each archive slot number to itself, keyed by its string form. Slots 1 and 3 give
     * {"1":1,"3":3}, and a repeated slot number overwrites its earlier key. The map is validated
     * against the archive before it is returned.
     */
    public static JSONObject mapping(OfflineSaveTransfer.Archive archive)
            throws IOException, JSONException {
        JSONObject result = new JSONObject();
        JSONArray slots = archive.manifest.getJSONArray("slots");
        for (int index = 0; index < slots.length(); index++) {
            int slot = slots.getJSONObject(index).getInt("slot");
            result.put(Integer.toString(slot), slot);
        }
        OfflineSaveTransfer.validateMapping(archive, result);
        return result;
    }

    public static boolean untouched(OfflineSlots local, JSONObject remote)
            throws IOException, JSONException {
        JSONArray slots = local.entries();
        int populated = 0;
        for (int index = 0; index < slots.length(); index++) {
            if (!slots.getJSONObject(index).isNull("file")) {
                populated++;
            }
        }
        // Exactly one entry may hold a file, and it has to be the first entry; that file is then
        // read through slot id 1.
        if (populated != 1 || slots.getJSONObject(0).isNull("file")) {
            return false;
        }
        JSONObject localSlot1 = OfflineSaveTransfer.fileJson(local.slotFile(1));
        JSONObject localForge = localSlot1.getJSONObject("forge");
        JSONObject localTables = localSlot1.getJSONObject("tables");
        JSONObject remoteTables = remote.getJSONObject("tables");
        JSONObject localInfo = localTables.getJSONArray("info").getJSONObject(0);
        // The local save still has to be a new adventure with zero total experience.
        if (!localForge.optBoolean("newAdventure") || localInfo.optLong("totalExp") != 0L) {
            return false;
        }
        if (!OfflineState.sameJson(localForge.opt("settings"),
                remote.getJSONObject("forge").opt("settings"))
                || OfflineForge.locked(localForge.getJSONObject("settings").getString("rpgMode"))) {
            return false;
        }
        // Only these tables are compared, plus settings, wallet and claims; any other table, info
        // included, may differ.
        String[] tables = {
            "pc", "equipmentStock", "item", "imaginationStock", "profileTracker",
            "skill", "lotteryResult", "questProgress", "playHistory"
        };
        for (String table : tables) {
            if (!OfflineState.sameJson(localTables.opt(table), remoteTables.opt(table))) {
                return false;
            }
        }
        return OfflineState.sameJson(localSlot1.opt("offlineWallet"),
                remote.opt("offlineWallet"))
                && OfflineState.sameJson(localForge.opt("claims"),
                remote.getJSONObject("forge").opt("claims"));
    }

    /**
     * Streams the file in 64 KiB chunks and returns a 64-character lowercase hex digest; I/O
     * failures are rethrown unchecked.
     */
    public static String sha(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65_536];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, count);
                }
            }
            StringBuilder result = new StringBuilder();
            for (byte value : digest.digest()) {
                // Masking with 0xff makes the byte unsigned, so negative bytes still print as two
                // hex digits.
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return result.toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
