package net.torbetec.toybox;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the loaded save and applies each change to a copy, writes that copy, then swaps it in as
 * the new state.
 */
public final class OfflineState {
	private final File file;
	JSONObject state;
	private JSONObject liveEvents;

	/** Records the final online rank of an ended ranking run once and pays its bracket. */
	public void rankingSettle(JSONObject request, JSONObject response,
			long now) throws IOException,
			NoSuchAlgorithmException, ParseException, JSONException {
		if (!OfflineRankingCache.authenticated() ||
				OfflineEventsRuntime.test() ||
				!request.getString("scope").equals(OfflineRankingSync.scope(state))) {
			return;
		}
		JSONObject job = request.getJSONObject("job");
		String key = job.getString("key");
		JSONObject context = rankingContext(response.getJSONObject("rankingContent"), now);
		JSONArray requests = context.getJSONArray("requests");
		boolean ended = false;
		for (int i = 0; i < requests.length(); i++) {
			JSONObject item = requests.getJSONObject(i);
			// Any one ended request with the same key, end and score is enough; a score missing on
			// both sides compares as 0.
			ended |= item.optBoolean("ended") &&
					item.getString("key").equals(key) &&
					item.getLong("end") == job.getLong("end") &&
					item.optLong("score") == job.optLong("score");
		}
		if (!ended) {
			return;
		}
		JSONObject ranking = OfflineRankingCache.read(key);
		if (ranking == null || ranking.isNull("selfRank") || !ranking.has("selfRank") ||
				!OfflineRankingCache.own(ranking.optLong("selfUserId")) ||
				OfflineRankingCache.status(key).optLong("finalFor") !=
						job.getLong("end")) {
			return;
		}
		int rank = ranking.getInt("selfRank");
		JSONObject copy = copyObject(state);
		JSONObject forge = copy.getJSONObject("forge");
		JSONObject settlements = forge.optJSONObject(
				"onlineRankingFinals");
		if (settlements == null) {
			settlements = new JSONObject();
			forge.put("onlineRankingFinals", settlements);
		}
		// Checked on the copy before any payout, so a key that is already settled returns without
		// paying or writing again.
		if (settlements.has(key)) {
			return;
		}
		boolean bracketPaid = OfflineRankingPayouts.payOnline(copy,
				response, job, rank);
		settlements.put(key, new JSONObject()
				.put("rank", rank)
				.put("eventId", job.getLong("eventId"))
				.put("run", job.getString("run"))
				.put("paid", bracketPaid)
				.put("at", now));
		JSONObject bots = forge.optJSONObject("rankingBots");
		JSONObject schedule = bots == null ? null : bots.optJSONObject(
				Long.toString(job.getLong("eventId")));
		if (schedule != null &&
				schedule.optBoolean("onlinePending") &&
				schedule.optString("onlineRun").equals(job.getString("run"))) {
			schedule.put("settled", true).put("finalRank", rank)
					.put("settledAt", now)
					.put("bracketPaid", bracketPaid);
		}
		JSONObject holidaySchedules = forge.optJSONObject(
				"holidayRankingRuns");
		if (holidaySchedules != null) {
			Iterator<String> seasons = holidaySchedules.keys();
			while (seasons.hasNext()) {
				JSONObject season = holidaySchedules.getJSONObject(seasons.next());
				if (season.optLong("eventId") == job.getLong("eventId") &&
						season.optBoolean("onlinePending") &&
						season.optString("onlineRun").equals(job.getString("run"))) {
					season.put("settled", true).put("finalRank", rank)
							.put("settledAt", now)
							.put("bracketPaid", bracketPaid);
				}
			}
		}
		if (bracketPaid) {
			forge.put("rankingRewardRefreshPending", true);
		}
		copy.put("revision", revision() + 1);
		validate(copy.getJSONObject("tables"));
		write(copy);
		// State is replaced only after validate and write return; if either throws, the in-memory
		// save keeps its previous value and revision.
		state = copy;
	}

	public JSONObject readEventNotice(String route, String key,
			long now) throws IOException, ParseException, JSONException {
		JSONObject notice = OfflineLiveEvents.notice(state.getJSONObject("forge"),
				liveEvents, route, key, now);
		if (notice == null) {
			return null;
		}
		JSONObject copy = copyBranches(new String[0], new String[] { "liveEvents" });
		OfflineLiveEvents.markNotice(copy.getJSONObject("forge"), route, key, now);
		copy.put("revision", revision() + 1);
		validate(copy.getJSONObject("tables"));
		write(copy);
		state = copy;
		return notice;
	}

	public void rebindCreatorSkills() throws IOException, JSONException {
		// Checked against the live rows first, so nothing is copied or written when this returns
		// false.
		if (!OfflineCreatorAndroid.rebind(inspectRows(state.getJSONObject("tables"), "pc"), false)) {
			return;
		}
		JSONObject copy = copyBranches(new String[] { "pc" }, new String[0]);
		OfflineCreatorAndroid.rebind(copy.getJSONObject("tables").getJSONArray("pc"), true);
		copy.put("revision", revision() + 1);
		validate(copy.getJSONObject("tables"));
		write(copy);
		state = copy;
	}

	public void recoverDuplicateRewards(JSONObject events) {
		try {
			if (!OfflineDuplicates.pending(state, events)) {
				return;
			}
			JSONObject copy = copyObject(state);
			if (!OfflineDuplicates.reconcile(copy, events)) {
				return;
			}
			File backup = new File(file.getParentFile(),
					"save-before-duplicate-recovery-v1.json");
			// Only the first recovery's backup is kept; the raw file bytes are copied and synced
			// before write replaces the save.
			if (!backup.exists()) {
				try (FileInputStream input = new FileInputStream(file);
						FileOutputStream output = new FileOutputStream(backup)) {
					byte[] data = new byte[8192];
					for (int read; (read = input.read(data)) != -1;) {
						output.write(data, 0, read);
					}
					output.getFD().sync();
				}
			}
			copy.put("revision", revision() + 1);
			validate(copy.getJSONObject("tables"));
			write(copy);
			state = copy;
		} catch (Throwable error) {
			throw rethrow$(error);
		}
	}

	public void recoverIdleHealth(JSONObject observed)
			throws JSONException {
		recoverIdleHealth(observed, null);
	}

	public void recoverIdleHealth(JSONObject observedHp,
			JSONObject observedMp) throws JSONException {
		JSONArray candidates = idleRecoveryCandidates();
		// && binds tighter than ||, so this returns when there are no candidates or when both
		// observations are null or empty; one non-empty map is enough to continue.
		if (candidates.length() == 0 ||
				(observedHp == null || observedHp.length() == 0) &&
						(observedMp == null || observedMp.length() == 0)) {
			return;
		}
		JSONObject copy = copyObject(state);
		JSONArray changed = OfflineProgression.restoreHealth(copy, candidates,
				observedHp, observedMp);
		if (changed.length() == 0) {
			return;
		}
		copy.put("revision", revision() + 1);
		validate(copy.getJSONObject("tables"));
		write(copy);
		state = copy;
		// Logged only after the write succeeded.
		OfflineBetaLogStore.event("idleHpRecovery", new JSONObject()
				.put("characters", changed).put("revision", revision()));
	}

	public void recoverRoster(JSONObject observed,
			String operationId) {
		try {
			// Only this one operation id is accepted; any other throws before a backup or write.
			if (!operationId.equals("forge.recovery.20261023")) {
				throw new IOException("Unknown recovery operation");
			}
			if (OfflineRewards.has(state, operationId)) {
				return;
			}
			File backup = new File(file.getParentFile(),
					"save-before-roster-recovery.json");
			if (!backup.exists()) {
				try (FileInputStream input = new FileInputStream(file);
						FileOutputStream output = new FileOutputStream(backup)) {
					byte[] data = new byte[8192];
					for (int read; (read = input.read(data)) != -1;) {
						output.write(data, 0, read);
					}
					output.getFD().sync();
				}
			}
			JSONObject copy = copyObject(state);
			JSONObject tables = copy.getJSONObject("tables");
			JSONObject roster = new JSONObject();
			JSONArray changed = new JSONArray();
			JSONArray characters = tables.getJSONArray("pc");
			for (int index = 0; index < characters.length(); index++) {
				JSONObject character = characters.getJSONObject(index);
				String id = Long.toString(character.getLong("pcId"));
				// Every saved character must have an observed entry; a missing id throws and
				// nothing is written.
				JSONObject expected = observed.getJSONObject("characters")
						.getJSONObject(id);
				// Math.max only raises hp and mp, so this recovery never lowers a stat.
				long hp = Math.max(character.getLong("hp"),
						expected.getLong("hp"));
				long mp = Math.max(character.getLong("mp"), expected.getLong("mp"));
				// One invalid character aborts the whole recovery before any write.
				if (hp <= 0 || mp < 0) {
					throw new IOException("Invalid recovery stats");
				}
				changed.put(new JSONObject().put("pcId", character.getLong("pcId"))
						.put("beforeHp", character.getLong("hp"))
						.put("beforeMp", character.getLong("mp"))
						.put("hp", hp).put("mp", mp));
				character.put("hp", hp).put("mp", mp);
				// The row is stored by reference after its update, so the party loop reads the
				// recovered values.
				roster.put(id, character);
			}
			JSONArray parties = tables.getJSONArray("party");
			for (int party = 0; party < parties.length(); party++) {
				JSONArray slots = parties.getJSONObject(party).getJSONArray("slots");
				for (int slot = 0; slot < slots.length(); slot++) {
					JSONObject row = slots.getJSONObject(slot);
					// Slots whose pcId has no character row keep their hp and mp.
					JSONObject character = roster.optJSONObject(Long.toString(row.getLong("pcId")));
					if (character != null) {
						row.put("hp", character.getLong("hp"))
								.put("mp", character.getLong("mp"));
					}
				}
			}
			// Recorded under operationId, the same id OfflineRewards.has checks above, so a second
			// call returns early.
			OfflineRewards.grant(copy, operationId, "debugRecovery", operationId,
					new JSONArray(), observed).put("rosterRecovery", changed);
			copy.put("revision", revision() + 1);
			validate(tables);
			write(copy);
			state = copy;
		} catch (Throwable error) {
			throw rethrow$(error);
		}
	}

	public JSONObject recoveryView(JSONObject expected)
			throws JSONException {
		JSONArray characters = new JSONArray();
		JSONArray roster = state.getJSONObject("tables").getJSONArray("pc");
		for (int index = 0; index < roster.length(); index++) {
			JSONObject character = roster.getJSONObject(index);
			long id = character.getLong("pcId");
			JSONObject value = expected.getJSONObject("characters")
					.optJSONObject(Long.toString(id));
			characters.put(new JSONObject().put("id", id)
					.put("name", value == null ? Long.toString(id)
							: value.optString("name", Long.toString(id)))
					.put("hp", character.getLong("hp"))
					.put("mp", character.getLong("mp")));
		}
		JSONObject potion = OfflineEconomy.find(state.getJSONObject("tables")
				.getJSONArray("item"), "itemId", 243000001L);
		// An absent item row reports an amount of 0.
		return new JSONObject().put("characters", characters)
				.put("amount", potion == null ? 0L : potion.getLong("amount"));
	}

	public boolean refreshLiveEvents(JSONObject currentRun,
			long now) throws IOException, NoSuchAlgorithmException,
			ParseException, JSONException {
		JSONObject forge = state.getJSONObject("forge");
		// Day buckets start six hours after midnight UTC.
		long day = Math.floorDiv(now - 21600L, 86400L);
		// For example, now = 1,000,000 gives (1,000,000 - 21,600) / 86,400 = day 11; floorDiv puts
		// times before the first 06:00 into day -1 rather than 0.
		if (liveEvents == null || slotChangeReadOnly() ||
				forge.optLong("loginHighWaterBucket", Long.MIN_VALUE) != day) {
			return false;
		}
		// Due events are looked for after the later of yesterday's bucket and the
		// suppressed-through bucket.
		long after = Math.max(day - 1,
				forge.getJSONObject("integrity").optLong(
						"resetSuppressedThroughBucket", Long.MIN_VALUE));
		if (!OfflineLiveEvents.due(forge, liveEvents, now, after)) {
			publishEvents(now);
			return false;
		}
		login(currentRun, now);
		return true;
	}

	public void refreshLoginInbox()
			throws IOException, ParseException, JSONException {
		// Whole seconds since the epoch, the same unit the 86,400-second day buckets use.
		publishEvents(System.currentTimeMillis() / 1000);
	}

	/**
	 * Points the active lesson quest's supporter at the lesson's helper
	 * character when the saved supporter differs from it.
	 */
	public void repairBeginnerSupport(JSONObject catalog)
			throws IOException, JSONException {
		JSONObject tables = state.getJSONObject("tables");
		JSONObject active = tables.getJSONArray("questStatus").getJSONObject(0);
		JSONObject lesson = OfflineBeginnerLessons.lesson(catalog, active);
		// Only type 1 quests that have a lesson are repaired.
		if (active.optInt("type") != 1 || lesson == null) {
			return;
		}
		JSONObject support = tables.getJSONArray("questSetting").getJSONObject(0);
		JSONObject official = lesson.getJSONObject("support");
		// Nothing is written when both the supporter user and the first helper pc already match.
		if (support.optLong("supporterUserId") ==
				official.getLong("guestUserId") &&
				support.optLong("supporterPcId") ==
				official.getJSONArray("pc").getJSONObject(0).getLong("pcId")) {
			return;
		}
		JSONObject copy = copyBranches(new String[] { "questSetting", "guest",
				"questSupporterSlot" }, new String[0]);
		OfflineBeginnerLessons.prepare(copy.getJSONObject("tables"), lesson);
		copy.put("revision", revision() + 1);
		validate(copy.getJSONObject("tables"));
		write(copy);
		state = copy;
	}

	public void repairStageFilters(JSONObject catalogs) {
		try {
			JSONObject active = state.getJSONObject("tables").getJSONArray("questStatus")
					.getJSONObject(0);
			long quest = active.optLong("questId");
			long eventId = active.optLong("eventId");
			if (quest == 0 || active.optInt("type") == 0) {
				return;
			}
			JSONObject catalog = catalogs.optJSONObject(
					quest + ":" + active.getInt("level"));
			if (catalog == null) {
				return;
			}
			int filter = stageFilter(catalog, eventId);
			JSONObject copy = copyBranches(new String[] { "stageStatus" }, new String[0]);
			JSONArray rows = copy.getJSONObject("tables").getJSONArray("stageStatus");
			JSONArray required = catalog.getJSONArray("stageIds");
			boolean changed = false;
			for (int row = 0; row < rows.length(); row++) {
				JSONObject saved = rows.getJSONObject(row);
				boolean knownStage = false;
				for (int slot = 0; slot < required.length(); slot++) {
					// A row counts only if its stageId is among the catalog's stageIds.
					knownStage |= required.getLong(slot) == saved.optLong("stageId");
				}
				if (knownStage && saved.optLong("questId") == quest &&
						saved.optLong("eventId") == eventId &&
						saved.optInt("level") == active.getInt("level") &&
						saved.optInt("filterType") != filter) {
					saved.put("filterType", filter);
					changed = true;
				}
			}
			if (!changed) {
				return;
			}
			File backup = new File(file.getParentFile(), "save-before-stage-filter-v1.json");
			if (!backup.exists()) {
				try (FileOutputStream output = new FileOutputStream(backup)) {
					// The backup is serialized from the in-memory state, not copied from the file,
					// and is written only the first time.
					OfflineJsonIO.write(state, output);
					output.getFD().sync();
				}
			}
			copy.put("revision", revision() + 1);
			validate(copy.getJSONObject("tables"));
			write(copy);
			state = copy;
		} catch (Throwable error) {
			throw rethrow$(error);
		}
	}

	public void repairTowerClear(JSONObject catalogs) {
		try {
			JSONObject copy = copyBranches(new String[] { "towerEvent" }, new String[0]);
			if (OfflineCathedral.projectFloors(copy, catalogs)) {
				copy.put("revision", revision() + 1);
				validate(copy.getJSONObject("tables"));
				write(copy);
				state = copy;
			}
			// Read after the projection above may have swapped state, so the checks and the backup
			// below see the projected floors.
			JSONObject save = this.state;
			JSONObject save2 = save;
			if (save2.getJSONObject("forge").optBoolean("towerClearRecoveryV1")) {
				return;
			}
			JSONObject tables = save2.getJSONObject("tables");
			JSONObject active = tables.getJSONArray("questStatus").getJSONObject(0);
			// The last clear must match this exact quest, level and start time, in the form
			// "questId:level:startTime".
			String releaseStart = active.optLong("questId") + ":" + active.optInt("level")
					+ ":" + active.optLong("startTime");
			JSONObject tower = catalogs.optJSONObject(active.optLong("questId") + ":" +
					active.optInt("level"));
			if (active.optInt("type") != 4 ||
					!releaseStart.equals(save2.optString("offlineLastClear")) || tower == null ||
					tower.optLong("towerEventQuestId") == 0) {
				return;
			}
			long eventId = active.optLong("eventId");
			if (stageFilter(tower, eventId) != 1) {
				return;
			}
			JSONObject progress = OfflineEconomy.find(tables.getJSONArray("questProgress"),
					"questLevelId", tower.getLong("questLevelId"));
			if (progress == null || progress.optInt("clearCount") < 1) {
				return;
			}
			JSONObject row = tables.getJSONArray("towerEventStatus").getJSONObject(0);
			if (row.optLong("eventId") != eventId ||
					row.optInt("towerLevel") != tower.getInt("towerLevel") ||
					row.optInt("state") != 0 || row.optLong("towerEventQuestId") != 0) {
				return;
			}
			JSONObject fixed = copyObject(save2);
			// The catalog entry is cloned through its string form so that adding eventId leaves
			// catalogs unchanged.
			towerStatus(fixed, new JSONObject(tower.toString()).put("eventId", eventId), 2);
			// Set in the same write as the fix, so this repair runs at most once per save.
			fixed.getJSONObject("forge").put("towerClearRecoveryV1", true);
			File backup = new File(file.getParentFile(), "save-before-tower-clear-v1.json");
			if (!backup.exists()) {
				try (FileOutputStream output = new FileOutputStream(backup)) {
					// Taken after the floor projection may have been written, so the backup
					// already includes it.
					OfflineJsonIO.write(save2, output);
					output.getFD().sync();
				}
			}
			fixed.put("revision", revision() + 1);
			validate(fixed.getJSONObject("tables"));
			write(fixed);
			state = fixed;
		} catch (Throwable error) {
			throw rethrow$(error);
		}
	}
}
