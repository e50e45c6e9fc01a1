package net.torbetec.toybox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineState {
	private final File file;
	JSONObject state;

	@SneakyThrows
	public void repairTutorialOwnership() {
		JSONObject copy = copyBranches(new String[] { "tutorial", "systemFlag" }, new String[0]);
		JSONObject tables = copy.getJSONObject("tables");
		long userId = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
		boolean changed = false;
		for (String table : new String[] { "tutorial", "systemFlag" }) {
			JSONArray rows = tables.getJSONArray(table);
			for (int index = 0; index < rows.length(); index++) {
				JSONObject row = rows.getJSONObject(index);
				// Only rows that have a userId of 0 are reassigned. If the info row's own userId
				// is 0 there is nothing to assign, so every row is left as is.
				if (!row.has("userId") || row.getLong("userId") != 0L || userId == 0L) {
					continue;
				}
				row.put("userId", userId);
				changed = true;
			}
		}
		// The save is rewritten whenever the blacksmith step is complete, even if no row changed.
		// Only when neither holds does the call return with no backup and no new revision.
		if (!OfflineTutorialRecovery.completedBlacksmith(copy) && !changed) {
			return;
		}
		// Keep a one-time copy of the save as it was before this repair.
		File guard = new File(file.getParentFile(), "save-before-tutorial-owner-repair.json");
		// The backup is taken from the file on disk before it is overwritten, and only the first
		// time. It is synced so the old save is durable before the new one replaces it.
		if (!guard.exists()) {
			try (FileInputStream in = new FileInputStream(file);
					FileOutputStream out = new FileOutputStream(guard)) {
				byte[] buffer = new byte[8192]; int length;
				while ((length = in.read(buffer)) != -1) out.write(buffer, 0, length);
				out.getFD().sync();
			}
		}
		// The revision comes from the current state, so every successful write moves it up by
		// exactly one. State is replaced only after validate and write succeed, so a failure
		// leaves memory matching the file.
		copy.put("revision", revision() + 1L);
		validate(tables);
		write(copy);
		state = copy;
	}

	public void requireCreatorEventWindow(JSONObject settings, JSONArray questSettings, long quest,
			String eventKey) throws IOException, JSONException {
		// Once an event key has been recorded as started, the creator event window is not checked
		// again.
		if (eventKey.length() > 0
				&& OfflineRewards.has(state, "quest:start:" + eventKey)) return;
		OfflineCreatorEvents.requireWindow(state, settings, questSettings, quest);
	}

	@SneakyThrows
	public long revision() {
		return state.getLong("revision");
	}

	public JSONArray rosterIds() throws JSONException {
		JSONArray result = new JSONArray(), rows = state.getJSONObject("tables").getJSONArray("pc");
		for (int index = 0; index < rows.length(); index++)
			result.put(rows.getJSONObject(index).getLong("pcId"));
		return result;
	}

	public void sandboxRefill(JSONObject feature) throws IOException, JSONException {
		JSONObject copy = copyObject(state);
		OfflineNewSave.refill(copy, feature);
		copy.put("revision", revision() + 1L);
		validate(copy.getJSONObject("tables"));
		write(copy);
		state = copy;
	}

	public String seasonPassEndLabels(JSONObject settings, JSONObject profile)
			throws IOException, JSONException {
		return OfflineSeasonPassSchedule.endLabels(state, settings, profile);
	}

	String selectedStageKey() throws IOException, JSONException {
		JSONObject status = inspectRows(state.getJSONObject("tables"), "questStatus").getJSONObject(0);
		// Gives "questId:level", e.g. quest 5 at level 2 gives "5:2". Returns an empty string when
		// no quest is set or its type is 0.
		return status.optLong("questId") != 0L && status.optInt("type") != 0 ?
				status.getLong("questId") + ":" + status.getInt("level") : "";
	}

	public boolean shopCommitted(String key) throws JSONException {
		return OfflineRewards.has(state, "forge:shop:" + key);
	}

	public JSONObject shopView() throws JSONException {
		JSONObject forge = state.getJSONObject("forge");
		return new JSONObject()
				.put("settings", copyJson(forge.getJSONObject("settings")))
				.put("forgePoints", forge.getLong("forgePoints"))
				.put("dailyPacks", OfflineDailyPacks.view(state));
	}

	public JSONObject skillSlotView(JSONObject event, long issuedAtMilliseconds)
			throws IOException, JSONException {
		if (slotChangeReadOnly())
			throw new IOException("Finish or retire the battle before changing skill slots");
		return OfflineSkillSlots.view(state, event, issuedAtMilliseconds);
	}

	public JSONObject skipSoftlock(JSONObject definitions, JSONObject availability)
			throws IOException, JSONException {
		JSONObject copy = copyBranches(
				new String[] { "tutorial", "questStatus", "stageStatus", "areaEnemy", "guest" },
				new String[] { "softlockRecovery", "activeQuestRun" });
		JSONArray skippedTutorials = OfflineTutorialRecovery.apply(
				copy, definitions, availability);
		JSONObject status = copy.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
		long questId = status.optLong("questId");
		// Any quest in progress other than type 4 counts as a run to abandon.
		boolean runAbandoned = questId != 0L && status.optInt("type") != 4;
		if (runAbandoned) {
			JSONObject active = activeQuestDefinition();
			// Tower and raid event quests throw before anything is changed or written.
			if (active != null && (active.optLong("towerEventQuestId") != 0L
					|| active.optLong("raidEventBossId") != 0L))
				throw new IOException("Leave this event from its own menu before skipping guides");
			status.put("type", 0).put("questId", 0).put("eventId", 0)
					.put("stageId", 0).put("startTime", 0);
			copy.getJSONObject("tables").put("stageStatus", new JSONArray())
					.put("areaEnemy", new JSONArray())
					.put("guest", new JSONArray());
			copy.remove("activeQuestDefinition");
			copy.remove("offlineLastClear");
			copy.remove("offlineQuestParticipants");
			copy.getJSONObject("forge").remove("activeQuestRun");
		}
		// Nothing is written unless a run was dropped or a tutorial skipped, but the reply always
		// asks for a restart.
		if (runAbandoned || skippedTutorials.length() > 0) {
			copy.getJSONObject("forge").put("softlockRecovery",
					new JSONObject()
					.put("at", System.currentTimeMillis() / 1000L)
					.put("questId", questId).put("tutorials", skippedTutorials));
			copy.put("revision", revision() + 1L);
			validate(copy.getJSONObject("tables"));
			write(copy);
			state = copy;
		}
		return new JSONObject()
				.put("restartRequired", true)
				.put("tutorialsSkipped", skippedTutorials.length())
				.put("runAbandoned", runAbandoned);
	}

	public boolean slotChangeReadOnly() throws JSONException {
		// Slot changes are also blocked while the first pvpStatus row has status 2.
		return forgeSettingsReadOnly() ||
				state.getJSONObject("tables").getJSONArray("pvpStatus")
				.getJSONObject(0).optInt("status") == 2;
	}

	public JSONObject socialContext() throws JSONException {
		return new JSONObject()
				.put("code", OfflineSocial.code(state))
				.put("slot", OfflineSocial.slot(state))
				.put("friendQueue", OfflineSocial.friendQueue(state));
	}

	public void socialFriendAck(JSONObject request) throws JSONException {
		if (!OfflineSocial.code(state).equals(request.getString("code"))) return;
		JSONObject pending = OfflineSocial.friendQueue(state);
		JSONObject current = pending.optJSONObject(request.getString("target"));
		// A code or nonce that does not match is ignored silently, so a stale or repeated
		// acknowledgement changes nothing.
		if (current == null || !current.optString("nonce").equals(request.getString("nonce")))
			return;
		JSONObject copy = copyBranches(new String[0], new String[] { "social" });
		copy.getJSONObject("forge").getJSONObject("social").getJSONObject("friendQueue")
				.remove(request.getString("target"));
		// Only the social queue is touched here, not tables, so no validate step precedes the
		// write.
		copy.put("revision", revision() + 1L);
		write(copy);
		state = copy;
	}

	public JSONObject summonHistory() throws JSONException {
		return OfflineSummonHistory.view(state)
				.put("batch", OfflineMultiSummons.view(state));
	}

	public JSONObject supportOffer(JSONObject quest, String part, long timestamp)
			throws IOException, JSONException {
		JSONObject copy = copyObject(state);
		JSONObject offer = OfflineBots.supportOffer(copy, quest, part, timestamp);
		if (!sameJson(copy, state)) {
			copy.put("revision", revision() + 1L);
			validate(copy.getJSONObject("tables"));
			write(copy);
			state = copy;
		}
		return offer;
	}

	@SneakyThrows
	public void suppressGameplayTutorials(JSONObject feature) {
		// This only applies when the slot policy is unbound; otherwise the call does nothing.
		if (!OfflineSlotPolicy.unbound(state)) return;
		JSONArray requested = feature.getJSONArray("skipGameplayTutorials");
		JSONObject copy = copyBranches(
				new String[] { "tutorial", "systemFlag" },
				new String[] { "gameplayTutorialSuppression" });
		JSONObject tables = copy.getJSONObject("tables");
		JSONArray tutorials = tables.getJSONArray("tutorial");
		long user = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
		JSONArray added = new JSONArray();
		for (int index = 0; index < requested.length(); index++) {
			JSONObject entry = requested.getJSONObject(index);
			long tutorial = entry.getLong("id");
			// One invalid entry throws before any write, so the whole request is rejected rather
			// than applied in part. @SneakyThrows lets this IOException escape undeclared.
			if (tutorial < 100_000_011L ||
					!entry.getString("label").startsWith("tutorial."))
				throw new IOException("Invalid gameplay tutorial policy");
			// Tutorials already present are not added twice and are not listed as newly skipped.
			if (OfflineEconomy.find(tutorials, "tutorialId", tutorial) == null) {
				tutorials.put(new JSONObject().put("userId", user).put("tutorialId", tutorial));
				added.put(tutorial);
			}
		}
		JSONArray requestedFlags = feature.getJSONArray("sandboxFeatureFlags");
		JSONArray changedFlags = new JSONArray();
		for (int index = 0; index < requestedFlags.length(); index++) {
			long flag = requestedFlags.getJSONObject(index).getLong("id");
			// Only these four flags are accepted. A missing row is created at 0 and then raised to
			// 1, so it is reported as changed.
			if (flag != 91_210_009L && flag != 91_210_019L &&
					flag != 91_210_022L && flag != 91_210_023L)
				throw new IOException("Unsupported sandbox feature flag");
			JSONObject row = OfflineEconomy.find(tables.getJSONArray("systemFlag"),
					"systemFlagId", flag);
			if (row == null) {
				row = new JSONObject().put("userId", user)
						.put("systemFlagId", flag).put("flagValue", 0);
				tables.getJSONArray("systemFlag").put(row);
			}
			if (row.getInt("flagValue") != 1) {
				row.put("flagValue", 1);
				changedFlags.put(flag);
			}
		}
		JSONArray repaired = OfflineSlotPolicy.repairUnboundFeatures(copy);
		for (int index = 0; index < repaired.length(); index++)
			changedFlags.put(repaired.getLong(index));
		// If nothing was added or raised, no backup is made and the revision stays as it is.
		if (added.length() == 0 && changedFlags.length() == 0) return;
		// Keep a one-time copy of the save as it was before the guides were suppressed.
		File guard = new File(file.getParentFile(), "save-before-gameplay-tutorial-suppression.json");
		if (!guard.exists()) {
			try (FileInputStream in = new FileInputStream(file);
					FileOutputStream out = new FileOutputStream(guard)) {
				byte[] buffer = new byte[8192]; int length;
				while ((length = in.read(buffer)) != -1) out.write(buffer, 0, length);
				out.getFD().sync();
			}
		}
		JSONObject policy = copy.getJSONObject("forge")
				.optJSONObject("gameplayTutorialSuppression");
		if (policy == null)
			policy = new JSONObject().put("skippedIds", new JSONArray());
		// skippedIds builds up across calls, while enabledSupportedFeatureFlags holds only this
		// call's changes.
		for (int index = 0; index < added.length(); index++)
			policy.getJSONArray("skippedIds").put(added.getLong(index));
		policy.put("policyVersion", 3)
				.put("reason", "All-Data sandbox without gameplay guides")
				.put("enabledSupportedFeatureFlags", changedFlags);
		copy.getJSONObject("forge").put("gameplayTutorialSuppression", policy);
		copy.put("revision", revision() + 1L);
		validate(tables);
		write(copy);
		state = copy;
	}

	public String tableVersionScope() throws JSONException {
		return state.getJSONObject("forge").getJSONObject("timeline").getString("runKey");
	}

	JSONArray visibleMissions() throws IOException, JSONException {
		return missionView(inspectRows(OfflineClaimLedger.inspectObject(state, "tables"), "mission"));
	}

	long visibleTime(long captured) throws JSONException {
		return OfflineLiveEvents.visibilityTime(state.getJSONObject("forge"), captured);
	}

	public JSONObject warAction(String path, JSONObject bodyValue, JSONObject configs,
			JSONObject historyValue, long captured) throws IOException, JSONException {
		JSONObject copy = copyPreparation();
		OfflineWarRuntime runtime = new OfflineWarRuntime(configs);
		// The working copy gets its own botProfiles object, so runtime edits land on the copy and
		// not on the object held by state.
		if (copy.getJSONObject("forge").has("botProfiles"))
			copy.getJSONObject("forge").put("botProfiles",
					copyObject(copy.getJSONObject("forge").getJSONObject("botProfiles")));
		runtime.action(copy, path, bodyValue, historyValue, captured);
		JSONObject response = path.equals("/api/raid/guild/ranking/list") ||
				path.equals("/api/raid/guild/ranking/member/list") ?
				OfflineWarBoards.guildResponse(runtime, copy, historyValue, bodyValue,
						path, captured) :
				runtime.response(copy, path.equals(
						"/api/raid/wp/item/recover") ||
						path.equals("/api/raid/reward") ||
						path.equals("/api/raid/info"));
		// Calls that leave the save unchanged write nothing and do not bump the revision.
		if (!sameJson(copy, state)) {
			copy.put("revision", revision() + 1L);
			validate(copy.getJSONObject("tables"));
			write(copy);
			state = copy;
		}
		return response;
	}

	public boolean warActive(long event, long boss) throws JSONException {
		JSONObject configs = state.getJSONObject("forge").optJSONObject("wouBattles");
		JSONObject active = configs == null ? null : configs.optJSONObject("active");
		return active != null &&
				active.getJSONObject("selection").getLong("eventId") == event &&
				active.getJSONObject("selection").getLong("bossId") == boss;
	}

	public JSONObject warEnd(JSONObject settlementValue, JSONObject configs, JSONObject server,
			JSONObject skills, JSONObject missions, JSONObject challenges,
			JSONObject assets, long captured) throws IOException, ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException,
			NoSuchAlgorithmException, ParseException, JSONException {
		OfflineWarRuntime runtime = new OfflineWarRuntime(configs);
		JSONObject settlement = runtime.settlement(state,
				settlementValue.getLong("eventId"), settlementValue.getLong("bossId"),
				settlementValue.optBoolean("isUserRetire"));
		JSONObject run = state.getJSONObject("forge").getJSONObject("wouCompetition")
				.getJSONObject("runs").getJSONObject(settlement.getString("run"));
		JSONObject settled = run.optJSONObject("settledBattles");
		// Settlement runs only once per attempt. A repeated end call for an attempt already in
		// settledBattles skips straight to building the response.
		if (settled == null || !settled.has(settlement.getString("attempt")))
			prepareAtomic(new Preparation() {
				@Override public void run(JSONObject workingValue) throws IOException,
						ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
						InvocationTargetException, NoSuchAlgorithmException, ParseException,
						JSONException {
					runtime.settle(workingValue, settlement, captured, server,
							settlementValue, skills, missions, challenges,
							!settlement.getBoolean("clockExpired") && !warActive(
							settlement.getLong("eventId"), settlement.getLong("bossId")),
							assets);
				}
			});
		JSONObject result = runtime.response(state, true);
		// Type 2 is set only in the returned table for a win; the saved questStatus row keeps
		// whatever settle stored.
		if (settlement.getBoolean("won"))
			result.getJSONObject("table").getJSONObject("replace")
					.getJSONArray("questStatus").getJSONObject(0).put("type", 2);
		return result;
	}

	public JSONObject warRanking(JSONObject body, JSONObject configs, JSONObject history,
			boolean solo, long captured) throws IOException, JSONException {
		JSONObject copy = copyPreparation();
		OfflineWarRuntime runtime = new OfflineWarRuntime(configs);
		if (solo && copy.getJSONObject("forge").has("botProfiles"))
			copy.getJSONObject("forge").put("botProfiles",
					copyObject(copy.getJSONObject("forge").getJSONObject("botProfiles")));
		JSONObject clock = runtime.enter(copy, body.getLong("eventId"), history, captured);
		JSONObject ranking = OfflineWarBoards.players(runtime, copy, clock,
				history, body, solo, captured);
		if (!sameJson(copy, state)) {
			copy.put("revision", revision() + 1L);
			validate(copy.getJSONObject("tables"));
			write(copy);
			state = copy;
		}
		return ranking;
	}

	public String warRunKey(JSONObject configs, long boss) throws IOException, JSONException {
		return new OfflineWarRuntime(configs).runKey(state, boss);
	}

	public JSONObject warSnapshot(JSONObject configs) throws IOException, JSONException {
		OfflineWarRuntime runtime = new OfflineWarRuntime(configs);
		JSONObject view = runtime.clock.view(state);
		JSONObject forge = state.getJSONObject("forge");
		view.put("clock", copyObject(forge.getJSONObject("wouSchedule")))
				.put("schedule", configs.getJSONObject("schedule"));
		JSONObject activeRun = forge.getJSONObject("wouCompetition")
				.getJSONObject("runs").optJSONObject(Long.toString(
						forge.getJSONObject("wouSchedule").getLong("elapsedDays") / 14));
		if (activeRun != null) {
			view.put("active", copyObject(activeRun));
			if (activeRun.getBoolean("ranking"))
				view.put("playerBoard", runtime.runs.playerBoard(activeRun,
						Math.min(1.0, Math.max(0.0, (view.getLong("elapsedDays") -
								activeRun.getLong("startDay")) / 13.0))));
		}
		return view;
	}

	public JSONObject warStart(JSONObject body, JSONObject missions,
			JSONObject server, JSONObject configs, String path, long captured)
			throws IOException, ClassNotFoundException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException,
			ParseException, JSONException {
		OfflineWarBattles battles = new OfflineWarBattles(configs);
		// resume is given a throwaway copy. A new battle is started, atomically, only when there
		// is nothing to resume.
		if (battles.resume(copyObject(state), path, body) == null)
			prepareAtomic(new Preparation() {
				@Override public void run(JSONObject workingValue) throws IOException,
						ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
						InvocationTargetException, NoSuchAlgorithmException, ParseException,
						JSONException {
					battles.start(workingValue, body, missions, server, path, captured);
				}
			});
		JSONObject replace = new JSONObject();
		for (String table : new String[] {
				"raidEvent", "raidEventArea", "raidEventBossSharedStatus",
				"raidEventBossStatus", "questSetting", "questStatus", "stageStatus",
				"questSupporterSlot" })
			replace.put(table, copyJson(state.getJSONObject("tables").getJSONArray(table)));
		return new JSONObject().put("code", 0)
				.put("table", new JSONObject().put("replace", replace));
	}

}
