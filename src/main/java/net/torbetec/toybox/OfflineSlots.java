/*
 * Keeps the JSON index slots-v1.json, which maps four numbered save slots to save files under the
 * save folder, and changes it only through whole-file commits. Construction does four things in
 * order: it restores interrupted writes, upgrades a three-slot schema 1 index to four slots,
 * applies any pending switch or reset, and then pins the active slot's file for the rest of the
 * process. stage, undo and the two imports each check that the save is loaded and that the
 * caller's revision matches, then build an edited copy of the index. Any new save goes into a
 * fresh UUID generation folder before the index is written through atomic. Once one of these calls
 * reaches its index write, the instance is frozen, and file() and every call routed through it
 * fail until restart.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Single-writer manifest for the four save slots. */
public final class OfflineSlots {
	/** Hook called at each commit point of a file or manifest write. */
	interface Fault { void at(String point); }

	/**
	 * Called by stageImported after code receipts are remapped and before the save is validated;
	 * any change it makes causes the staged file to be written from the object instead of copied
	 * from the archive.
	 */
	public interface ImportPreparation {
		void prepare(JSONObject save, int sourceID, int destinationID)
			throws IOException, NoSuchAlgorithmException, JSONException;
	}

	/**
	 * Shared by every instance and by the static atomic helper; when null, each hook point is
	 * skipped.
	 */
	static Fault fault;
	private final File root, index;
	/**
	 * The active id and its file are fixed at construction; later commits don't change them, so
	 * this process keeps using the pinned file until restart.
	 */
	private final int active;
	private final String pinned;
	/**
	 * Last committed index; each mutator edits a copy and assigns it here only after the index
	 * write returns.
	 */
	private JSONObject manifest;
	/**
	 * frozen is set by stage, undo and the imports and never cleared; loaded is set only by
	 * loaded().
	 */
	private boolean frozen, loaded;

	/**
	 * SneakyThrows lets the IOExceptions below escape without a throws clause.
	 */
	@SneakyThrows
	public OfflineSlots(File dir) {
		root = dir;
		index = new File(dir, "slots-v1.json");
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create save folder");
		// Restoring a leftover slots-v1.json.bak first means the existence check below sees the
		// last committed index.
		recover(index);
		if (!index.exists()) {
			// A first start writes the schema 1 layout of three slots (Save 1 owns save-v1.json,
			// the other two are empty), which migrateFour upgrades to schema 2 on the same start.
			manifest = new JSONObject().put("schema", 1).put("revision", 0)
				.put("active", 1).put("slots", new JSONArray());
			for (int i = 1; i <= 3; i++)
				manifest.getJSONArray("slots").put(new JSONObject().put("id", i)
					.put("name", i == 3 ? "All-Data" : "Save " + i)
					.put("kind", i == 3 ? "sandbox" : "normal")
					.put("file", i == 1 ? "save-v1.json" : JSONObject.NULL));
			atomic(index, manifest);
		} else manifest = json(index);
		if (manifest.optInt("schema") == 1) migrateFour();
		validate(manifest);
		// After app close with actions pending, the selected save is already
		// trustworthy and the manifest is the only commit point. Finalize this
		// metadata-only step before pinning the active file.
		if (manifest.has("pending")) {
			// Example: revision 7 with pending {active: 2, slots: [...]} becomes active 2 with
			// those slots at revision 8 and no pending key.
			JSONObject finished = new JSONObject(manifest.toString());
			JSONObject pending = finished.getJSONObject("pending");
			finished.put("active", pending.getInt("active")).put("slots", pending.getJSONArray("slots"));
			finished.remove("pending"); finished.put("revision", finished.getLong("revision") + 1);
			validate(finished); atomic(index, finished); manifest = finished;
		}
		active = manifest.getInt("active");
		// validate has already ensured the active entry has a non-null file.
		pinned = entry(active).getString("file");
		File selected = resolve(pinned);
		// A lone .bak counts as present because recover restores it before the file is opened.
		if (!selected.exists() && !new File(selected + ".bak").exists())
			throw new IOException("Selected save is missing");
	}

	public int active() { return active; }
	/**
	 * Reads the pinned save on each call.
	 */
	public boolean sandbox() { return OfflineSlotPolicy.unbound(json(file())); }
	/**
	 * These go through file() only so they fail once frozen.
	 */
	public boolean isLoaded() { file(); return loaded; }
	public void loaded() { file(); loaded = true; }
	public void requireLoaded() throws IOException {
		file();
		if (!loaded) throw new IOException("Wait for the selected save to finish loading");
	}
	public boolean isFrozen() { return frozen; }
	/** Read-only until the game process exits, so no actor can cache old database bytes. */
	@SneakyThrows
	public File file() {
		if (frozen) throw new IOException("Restart the game to load the selected save");
		return resolve(pinned);
	}
	public JSONArray entries() throws JSONException {
		file(); return (JSONArray) OfflineState.copyJson(manifest.getJSONArray("slots"));
	}
	/** Returns a committed slot's file.  Label reads do not pin the game database. */
	public File slotFile(int id) throws IOException, JSONException {
		file();
		// Ids outside 1..4 fail in entry; an empty slot fails here.
		JSONObject e = entry(id); if (e.isNull("file")) throw new IOException("Save does not exist");
		return resolve(e.getString("file"));
	}

	/** Commits names only. Names never select, activate, or create a save. */
	public void rename(int id, String name) throws IOException, JSONException {
		requireLoaded(); 
		// The name is stored inside the save file itself, not the index, so revision is not bumped
		// and the instance is not frozen.
		File f = slotFile(id); JSONObject save = json(f);
		save.getJSONObject("forge").put("slotName", OfflineSlotPolicy.name(name, id));
		atomic(f, save);
	}

	/**
	 * Stores and validates a candidate before the manifest can expose it.
	 * The caller turns this frozen state into restart UI; the pending action
	 * is finalized on the next start.
	 */
	public void stage(String kind, int id, long revision, boolean confirmed, JSONObject fresh)
			throws IOException, JSONException {
		requireLoaded();
		// entry(id) range-checks first; the revision compare rejects a caller working from an
		// older view, since every index commit adds one to revision.
		entry(id); if (revision != manifest.getLong("revision")) throw new IOException("Save list changed; reopen it before continuing");
		if (!kind.equals("switch") && !kind.equals("reset")) throw new IOException("Unknown slot action");
		if (kind.equals("reset") && !confirmed) throw new IOException("Confirm the named save reset first");
		// Round-tripping through a string gives deep copies, so if any check below throws,
		// manifest is unchanged.
		JSONObject updated = new JSONObject(manifest.toString());
		JSONArray slots = new JSONArray(updated.getJSONArray("slots").toString());
		JSONObject entry = slots.getJSONObject(id - 1);
		// A switch to a slot with no file is handled like a reset and needs a fresh save; a switch
		// to a populated slot reuses its file.
		if (kind.equals("reset") || entry.isNull("file")) {
			// A fresh save must be schema 1, carry exactly 117 tables and match the slot's
			// destination type.
			if (fresh == null || fresh.getInt("schema") != 1
					|| fresh.getJSONObject("tables").length() != 117) throw new IOException("Invalid new save");
			if (!OfflineSlotPolicy.type(fresh).equals(OfflineSlotPolicy.destinationType(id)))
				throw new IOException("Wrong fresh save type");
			// Each generation gets its own UUID folder, so the new file never overwrites a save
			// the index or the running game points to.
			String relative = "slots/slot-" + id + "/" + UUID.randomUUID() + "/save-v1.json";
			File next = resolve(relative); atomic(next, fresh);
			// The OfflineState built over the new file with a replace of all fresh tables is not
			// kept.
			new OfflineState(next, new JSONObject().put("table", new JSONObject().put("replace",
				fresh.getJSONObject("tables"))).toString());
			if (fault != null) fault.at("generation-written");
			entry.put("file", relative);
		}
		File target = resolve(entry.getString("file"));
		// Checked for both branches, so a switch to a slot whose file and backup are both gone
		// fails before the index is written.
		if (!target.exists() && !new File(target + ".bak").exists()) throw new IOException("Target save is missing");
		// The change goes under pending rather than into slots; the next constructor applies it.
		// Example: switching to 3 from active 1 stores pending active 3; resetting 2 while 1 is
		// active stores pending active 1 with slot 2's new file.
		updated.put("pending", new JSONObject().put("active", kind.equals("switch") ? id : active)
			.put("slots", slots)).put("revision", manifest.getLong("revision") + 1);
		// frozen is set before the write, so a failed index write still leaves this instance
		// frozen while manifest keeps the old value.
		frozen = true; atomic(index, updated); manifest = updated;
	}

	/** Restores the slot entry that an import replaced. */
	public void undo(int id, long revision) throws IOException, JSONException {
		requireLoaded();
		if (revision != manifest.getLong("revision")) throw new IOException("Save list changed");
		JSONObject previous = manifest.optJSONObject("undoImports");
		if (previous == null || !previous.has(Integer.toString(id))) throw new IOException("No import to undo");
		JSONObject updated = new JSONObject(manifest.toString());
		// Puts back the entry saved by the last import into that slot; a later import of the same
		// slot replaces its record, so undo goes back one import only.
		updated.getJSONArray("slots").put(id - 1, new JSONObject(previous.getJSONObject(Integer.toString(id)).toString()));
		updated.getJSONObject("undoImports").remove(Integer.toString(id));
		// Undo edits slots directly rather than through pending, so an empty entry cannot be
		// restored under the active slot. Example: after importing into empty slot 2 and switching
		// to it, the user must switch away before undoing.
		if (updated.getJSONArray("slots").getJSONObject(updated.getInt("active") - 1).isNull("file"))
			throw new IOException("Switch to another save before undoing this new slot");
		updated.put("revision", updated.getLong("revision") + 1); validate(updated);
		frozen = true; atomic(index, updated); manifest = updated;
	}

	public JSONObject view() throws IOException, JSONException { return view(false); }
	/** When set, summarizes every saved slot rather than only the active one. */
	public JSONObject view(boolean currentRevisionOpen) throws IOException, JSONException {
		return view(currentRevisionOpen, null);
	}

	/**
	 * A non-null activeState describes the active slot instead of rereading its file; other slots
	 * are summarized from disk.
	 */
	JSONObject view(boolean currentRevisionOpen, OfflineState activeState) throws IOException, JSONException {
		file();
		JSONArray visible = new JSONArray(manifest.getJSONArray("slots").toString());
		for (int i = 0; i < visible.length(); i++) {
			JSONObject item = visible.getJSONObject(i); int id = item.getInt("id");
			// Without currentRevisionOpen only the active slot gets a summary; other entries keep
			// their index name and type.
			if (!item.isNull("file") && (currentRevisionOpen || id == active)) {
				if (id == active && activeState != null) activeState.describeSlot(item);
				else {
					// recover runs before scanning so a save left mid-commit is read from its last
					// committed content.
					File save = resolve(item.getString("file")); recover(save);
					JSONObject summary = OfflineSaveScan.summary(save);
					describe(item, summary, summary.getInt("characterCount"));
				}
			}
			// undoAvailable is set on every entry, including empty ones.
			item.put("undoAvailable", manifest.optJSONObject("undoImports") != null
				&& manifest.getJSONObject("undoImports").has(Integer.toString(id)));
		}
		// The top-level name comes from the visible copy, so it reflects a described slot name.
		return new JSONObject().put("active", active).put("revision", manifest.getLong("revision"))
			.put("name", visible.getJSONObject(active - 1).getString("name")).put("loaded", loaded)
			.put("entries", visible);
	}

	/** Validates and stages a mapped archive before the manifest exposes it. */
	public void importArchive(OfflineSaveTransfer.Archive zip, JSONObject map, JSONObject device,
			long revision, ImportPreparation prepare) throws IOException, NoSuchAlgorithmException, JSONException {
		requireLoaded();
		if (revision != manifest.getLong("revision")) throw new IOException("Save list changed; reopen import");
		OfflineSaveTransfer.validateMapping(zip, map);
		JSONObject updated = OfflineState.copyObject(manifest);
		JSONObject undo = updated.optJSONObject("undoImports");
		if (undo == null) { undo = new JSONObject(); updated.put("undoImports", undo); }
		// Keys are archive source slots and values are destination ids; {"3": 4} stages archive
		// slot-3/ into a new generation of slot 4.
		Iterator<String> sources = map.keys();
		while (sources.hasNext()) {
			String source = sources.next();
			int from = Integer.parseInt(source), to = map.getInt(source);
			JSONObject destination = updated.getJSONArray("slots").getJSONObject(to - 1);
			String relative = stageImported(zip, from, to, prepare);
			// Files staged in new UUID folders stay unreferenced if a later step throws, because
			// the index is written last.
			undo.put(Integer.toString(to), OfflineState.copyObject(destination));
			destination.put("file", relative);
		}
		if (device != null) {
			String relative = "device/" + UUID.randomUUID() + "/forge-device.json";
			// The device file gets its own UUID folder and is written under root without resolve's
			// save path check.
			atomic(new File(root, relative), device); updated.put("deviceFile", relative);
		}
		// validate runs after all staging, so a shared path or an empty active slot stops the
		// commit before the index write.
		updated.put("revision", updated.getLong("revision") + 1); validate(updated);
		if (fault != null) fault.at("import-prepared");
		frozen = true; atomic(index, updated); manifest = updated;
	}

	/** Imports saves without copying any archive sidecar files. */
	public void importSaves(JSONObject map, JSONObject device, long revision) {
		// With no archive, no sidecar files are copied.
		importSaves(map, device, revision, null, null);
	}

	/** Replaces only mapped destination saves. A failed write leaves the active visible slot as-is. */
	@SneakyThrows
	public void importSaves(JSONObject map, JSONObject device, long revision,
			OfflineSaveTransfer.Archive zip, JSONObject deferred) {
		requireLoaded();
			if (revision != manifest.getLong("revision"))
				throw new IOException("Save list changed; reopen import");
		JSONObject updated = new JSONObject(manifest.toString());
		JSONObject undo = updated.optJSONObject("undoImports");
		if (undo == null) { undo = new JSONObject(); updated.put("undoImports", undo); }
		// This first pass checks every destination id and save type before any generation is
		// written, so one mismatch leaves no new files.
		Iterator<String> it = map.keys();
		while (it.hasNext()) {
			String key = it.next();
			int id = Integer.parseInt(key);
			entry(id);
			if (!OfflineSlotPolicy.type(map.getJSONObject(key))
				.equals(OfflineSlotPolicy.destinationType(id)))
				throw new IOException("Wrong save type for slot " + id);
		}
		it = map.keys();
		while (it.hasNext()) {
			String key = it.next();
			int id = Integer.parseInt(key);
			JSONObject destination = updated.getJSONArray("slots").getJSONObject(id - 1);
			undo.put(key, new JSONObject(destination.toString()));
			// generation writes and verifies the mapped save; its folder also receives this
			// destination's sidecar files.
			String relative = generation(id, map.getJSONObject(key));
			if (zip != null) {
				// deferred maps archive source keys to destination ids; only sources that target
				// this id add files.
				Iterator<String> sourceKeys = deferred.keys();
				while (sourceKeys.hasNext()) {
					String sourceKey = sourceKeys.next();
					if (deferred.getInt(sourceKey) != id) continue;
					String prefix = "slot-" + sourceKey + "/";
					for (Map.Entry<String, byte[]> entry : zip.files.entrySet()) {
						if (!entry.getKey().startsWith(prefix)) continue;
						String leaf = entry.getKey().substring(prefix.length());
						// The archive's save-v1.json overwrites the new generation only when
						// OfflineSlotPolicy.same matches it to the mapped save; otherwise the
						// verified generation stays.
						if (leaf.equals("save-v1.json") && !OfflineSlotPolicy.same(zip.saves.get(
							Integer.parseInt(sourceKey)), map.getJSONObject(key))) continue;
						File file = within(resolve(relative).getParentFile(), leaf);
						try (FileOutputStream out = new FileOutputStream(file)) {
							// Each sidecar is synced before the index can refer to its folder.
							out.write(entry.getValue()); out.getFD().sync();
						}
					}
				}
			}
			destination.put("file", relative);
		}
		if (device != null) {
			String relative = "device/" + UUID.randomUUID() + "/forge-device.json";
			atomic(new File(root, relative), device);
			updated.put("deviceFile", relative);
		}
		updated.put("revision", updated.getLong("revision") + 1);
		validate(updated);
		if (fault != null) fault.at("import-prepared");
		frozen = true;
		atomic(index, updated); manifest = updated;
	}

	@SneakyThrows
	private JSONObject entry(int id) {
		// Ids are 1-based; id 4 reads array index 3.
		if (id < 1 || id > 4) throw new IOException("Unknown save slot");
		return manifest.getJSONArray("slots").getJSONObject(id - 1);
	}
	@SneakyThrows
	static JSONObject json(File f) {
		return OfflineJsonIO.read(f);
	}
	/** Writes and fsyncs a temp file, then promotes it through a backup checkpoint. */
	@SneakyThrows
	static void atomic(File f, JSONObject data) {
		File parent = f.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create save folder");
		// A leftover .bak is restored first, so the backup taken below holds the last committed
		// content; a stale .tmp is simply truncated.
		recover(f);
		File temp = new File(f + ".tmp"), backup = new File(f + ".bak");
		try (FileOutputStream out = new FileOutputStream(temp)) {
			OfflineJsonIO.write(data, out); out.getFD().sync();
		}
		if (fault != null) fault.at("temp-synced");
		// Once this rename happens, a .bak exists until the final delete, and recover rolls the
		// file back to it even after the new file is promoted. Deleting the backup is therefore
		// the real commit point.
		if (f.exists() && !f.renameTo(backup)) throw new IOException("Cannot checkpoint file");
		if (fault != null) fault.at("backup-renamed");
		if (!temp.renameTo(f)) throw new IOException("Cannot commit file");
		if (fault != null) fault.at("new-promoted");
		if (backup.exists() && !backup.delete()) throw new IOException("Cannot finish file commit");
	}
	/** Rolls back to the checkpoint left by an interrupted commit before the file is opened. */
	@SneakyThrows
	static void recover(File f) {
		File backup = new File(f + ".bak");
		if (!backup.exists()) return;
		// Only the backup's presence is checked, so a fully written newer file is discarded too.
		if (f.exists() && !f.delete()) throw new IOException("Cannot recover file");
		if (!backup.renameTo(f)) throw new IOException("Cannot restore file");
	}
	@SneakyThrows
	private File resolve(String rel) {
		if (!rel.equals("save-v1.json") && !rel.matches("slots/slot-[1234]/"
			+ "[a-f0-9-]{36}/save-v1\\.json")) throw new IOException("Invalid save path");
		// Canonical paths also resolve symlinks before the containment check.
		File f = new File(root, rel).getCanonicalFile();
		if (!f.toPath().startsWith(root.getCanonicalFile().toPath()))
			throw new IOException("Save path escapes folder");
		return f;
	}
	/** Resolves an archive entry name below a generation folder. */
	private static File within(File base, String name) throws IOException {
		File folder = base.getCanonicalFile();
		File f = new File(folder, name).getCanonicalFile();
		// Names that resolve to the folder itself or outside it are rejected.
		if (f.equals(folder) || !f.toPath().startsWith(folder.toPath()))
			throw new IOException("Archive path escapes folder");
		return f;
	}
	/**
	 * Copies a source slot from the archive into a new generation for the
	 * destination slot, rewriting its code receipts for that slot.
	 */
	private String stageImported(OfflineSaveTransfer.Archive zip, int from, int to,
			ImportPreparation prepare) throws IOException, NoSuchAlgorithmException, JSONException {
		JSONObject item = zip.load(from);
		// The hash taken before remapping and preparation shows whether the object changed. An
		// unchanged save is copied byte for byte from the archive, and a changed one is written
		// from the object.
		String before = OfflineSaveTransfer.treeHash(item);
		OfflineSlotPolicy.remapCodeReceipts(item, from, to);
		if (prepare != null) prepare.prepare(item, from, to);
		OfflineSaveTransfer.validateSave(item);
		if (!OfflineSlotPolicy.type(item).equals(OfflineSlotPolicy.destinationType(to)))
			throw new IOException("Wrong save type for slot " + to);
		String relative = "slots/slot-" + to + "/" + UUID.randomUUID() + "/save-v1.json";
		File destination = resolve(relative); File parent = destination.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot stage imported save");
		String source = "slot-" + from + "/";
		if (before.equals(OfflineSaveTransfer.treeHash(item)))
			zip.copy(source + "save-v1.json", destination);
		else OfflineSaveTransfer.writeSave(destination, item);
		// Every other entry under slot-<from>/ lands in the same generation folder under its
		// relative name.
		for (String relativePath : zip.paths()) if (relativePath.startsWith(source) &&
				!relativePath.equals(source + "save-v1.json"))
			zip.copy(relativePath, within(parent, relativePath.substring(source.length())));
		if (fault != null) fault.at("import-slot-staged");
		return relative;
	}
	/** Writes a save to a new generation path of the slot and verifies the copy. */
	private String generation(int id, JSONObject migrated) throws IOException, NoSuchAlgorithmException {
		if (!OfflineSlotPolicy.type(migrated).equals(OfflineSlotPolicy.destinationType(id)))
			throw new IOException("Save type does not match destination");
		String relative = "slots/slot-" + id + "/" + UUID.randomUUID() + "/save-v1.json";
		File source = resolve(relative); atomic(source, migrated);
		// The written file's sha must equal the object's treeHash, so a mismatching copy fails
		// before its path is returned.
		String fileHash = OfflineCloudArchive.sha(source);
		if (!fileHash.equals(OfflineSaveTransfer.treeHash(migrated)))
			throw new IOException("Save copy verification failed");
		return relative;
	}
	/**
	 * code is the character count shown in the summary text; the name falls back to the slot's
	 * default when the save has no slotName.
	 */
	static void describe(JSONObject entry, JSONObject summary, int code) throws IOException, JSONException {
		JSONObject forge = summary.getJSONObject("forge");
		entry.put("name", forge.optString("slotName", OfflineSlotPolicy.defaultName(entry.getInt("id"))))
			.put("type", OfflineSlotPolicy.type(summary))
			.put("summary", "Revision " + summary.optLong("revision") + " ? " + code + " characters")
			.put("modeBadge", OfflineSaveModes.badge(forge.getJSONObject("settings")));
	}
	@SneakyThrows
	private void migrateFour() {
		// Pending work is folded in first, so a staged switch or reset is carried into the
		// migrated index rather than lost.
		JSONObject pendingSafe = new JSONObject(manifest.toString());
		if (pendingSafe.has("pending")) {
			JSONObject pending = pendingSafe.getJSONObject("pending");
			pendingSafe.put("active", pending.getInt("active")).put("slots", pending.getJSONArray("slots"));
			pendingSafe.remove("pending");
		}
		if (pendingSafe.getJSONArray("slots").length() != 3) throw new IOException("Unexpected legacy save layout");
		JSONObject legacySlot3 = pendingSafe.getJSONArray("slots").getJSONObject(2);
		// An occupied legacy slot 3 must hold an unbound save because it moves to slot 4;
		// otherwise nothing is moved.
		if (!legacySlot3.isNull("file") && !OfflineSlotPolicy.unbound(
			json(resolve(legacySlot3.getString("file")))))
			throw new IOException("Slot 3 is not All-Data; migration stopped without moving saves");
		JSONObject migrated = new JSONObject(pendingSafe.toString()).put("schema", 2)
			.put("revision", pendingSafe.optLong("revision") + 1);
		JSONArray out = new JSONArray();
		for (int id = 1; id <= 4; id++) {
			JSONObject entry = new JSONObject().put("id", id).put("name", OfflineSlotPolicy.defaultName(id))
				.put("type", OfflineSlotPolicy.destinationType(id)).put("file", JSONObject.NULL);
			int oldID = id == 4 ? 3 : id; // legacy slot 3 (All-Data) moves to slot 4.
			// New slot 3 starts empty; legacy 1→1, 2→2, 3→4.
			if (id != 3) {
				JSONObject old = pendingSafe.getJSONArray("slots").getJSONObject(oldID - 1);
				if (!old.isNull("file")) {
					JSONObject save = json(resolve(old.getString("file")));
				if (id <= 2 && !OfflineSlotPolicy.type(save).equals("run"))
					throw new IOException("Unexpected run save type");
					// Each save is given its new slot identity before generation copies it into a
					// new folder; the legacy file stays in place and is named in migrationSource.
					OfflineSlotPolicy.identity(save, id);
					if (id == 4) OfflineSlotPolicy.remapCodeReceipts(save, 3, 4);
					entry.put("file", generation(id, save))
						.put("migrationSource", old.getString("file"));
				}
			}
			out.put(entry);
		}
		// Example: active 3 becomes 4; active 2 stays 2.
		migrated.put("slots", out).put("active", pendingSafe.getInt("active") == 3
			? 4 : pendingSafe.getInt("active"));
		validate(migrated);
		// If a start stops before the index write, the next start repeats the migration from the
		// unchanged schema 1 index into new folders, and this check keeps the first backup.
		File backup = new File(root, "slots-before-four.json");
		if (!backup.exists()) atomic(backup, manifest);
		if (fault != null) fault.at("migration-prepared");
		atomic(index, migrated); manifest = migrated;
	}
	@SneakyThrows
	private void validate(JSONObject value) {
		if (value.getInt("schema") != 2 || value.getJSONArray("slots").length() != 4
			|| value.getInt("active") < 1 || value.getInt("active") > 4)
			throw new IOException("Invalid slot manifest");
		HashSet<String> paths = new HashSet<>();
		// Each entry must sit at its id's position with that id's destination type; files must
		// pass resolve, and no two slots may share a path.
		for (int id = 1; id <= 4; id++) {
			JSONObject entry = value.getJSONArray("slots").getJSONObject(id - 1);
			if (entry.getInt("id") != id || !entry.getString("type").equals(
				OfflineSlotPolicy.destinationType(id)))
				throw new IOException("Invalid slot identity");
			if (!entry.isNull("file")) {
				String relative = entry.getString("file"); resolve(relative);
				if (!paths.add(relative)) throw new IOException("Shared save path");
			}
		}
		if (value.getJSONArray("slots").getJSONObject(value.getInt("active") - 1).isNull("file"))
			throw new IOException("Missing selected save");
	}
}
