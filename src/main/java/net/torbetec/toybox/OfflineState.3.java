package net.torbetec.toybox;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every change is built on a copy named next, then the revision is bumped, tables are validated
 * and the copy written; state is replaced only after write returns, so an exception leaves the old
 * state in place.
 */
public final class OfflineState {
	private static final long CLOCK_DRIFT_MILLIS = 1_000L;
	private static final long CLOCK_RESUME_GRACE_MILLIS = 10L * 60L * 1000L;

	JSONObject state;
	private JSONObject liveEvents, liveEventCatalog;
	private OfflineLiveEvents.Log liveEventLog;
	private JSONObject exchangeShops;
	private Object gameplayToken;

	public void clock(long wallTime, long monoTime, String session) throws JSONException {
		JSONObject current = state.getJSONObject("forge").getJSONObject("integrity").optJSONObject("clockSample");
		// A sample consistent with the previous one from the same session is not
		// written again.
		if (current != null && session.equals(current.optString("session"))) {
			// Skip rule: same session, the monotonic clock advanced 0 to 59999 ms, wall time did
			// not go back, and both deltas agree within 1 s. Example: mono +30000, wall +30400
			// gives a gap of 400, so nothing is written.
			long monoDelta = monoTime - current.getLong("mono");
			long wallDelta = wallTime - current.getLong("wall");
			if (monoDelta >= 0 && monoDelta < 60_000L && wallDelta >= 0 &&
					Math.abs(wallDelta - monoDelta) <= CLOCK_DRIFT_MILLIS)
				return;
		}
		// True when, in the same session, the monotonic clock did not go back and wall time ran
		// ahead of it by at most 10 minutes. Example: mono +5000, wall +305000 is 300000 ms ahead,
		// so it is true. Wall time falling behind also gives true.
		boolean recentClockObservation = current != null && session.equals(current.optString("session")) &&
				monoTime >= current.getLong("mono") && wallTime - current.getLong("wall") -
				(monoTime - current.getLong("mono")) <= CLOCK_RESUME_GRACE_MILLIS;
		JSONObject next = copyBranches(new String[0], new String[] { "integrity", "daily" });
		observeClock(next, wallTime, monoTime, session);
		next.put("revision", revision() + 1);
		validate(next.getJSONObject("tables"));
		write(next, recentClockObservation);
		state = next;
	}

	boolean codeDeliveryComplete(JSONObject ledger, int timezoneMinutes) throws JSONException {
		return OfflineCodes.allDelivered(ledger, state, timezoneMinutes);
	}

	boolean codeDeliveryRecorded(String code, String save) throws JSONException {
		return save.equals(OfflineCodes.saveKey(state)) && OfflineCodes.hasReceipt(
				state.getJSONObject("forge").optJSONObject("codeDeliveries"), code);
	}

	void configureMultiSummons(JSONObject config) throws IOException, JSONException {
		OfflineNativeSummons.configure(state, config);
	}

	public void deliverCodes(OfflineCodes codes, int timezoneMinutes, long walletRevision, JSONObject wallet)
			throws IOException, NoSuchAlgorithmException, JSONException {
		deliverCodes(codes.ledger(), timezoneMinutes, walletRevision, wallet);
	}

	void deliverCodes(JSONObject ledger, int timezoneMinutes, long walletRevision, JSONObject wallet) throws IOException,
			NoSuchAlgorithmException, JSONException {
		JSONObject forge = state.getJSONObject("forge");
		JSONObject objects = forge.optJSONObject("codeDeliveries");
		// Returns before copying only when the ledger is fully delivered, the queue version is
		// already 1 and no delivery details remain.
		if (codeDeliveryComplete(ledger, timezoneMinutes) && forge.optInt("codeQueueVersion") ==
				1 && (objects == null || objects.length() == 0)) return;
		JSONObject next = copyBranches(new String[] { "gift" },
				new String[] { "codeDeliveries", "claims", "rewardDeliveries", "audit", "pendingRewards" });
		boolean pruned = OfflineCodes.pruneDeliveredDetails(next, ledger);
		// deliverFrom comes before pruned in the OR, so it always runs even when pruning already
		// changed something.
		boolean changed = OfflineCodes.deliverFrom(ledger, next, timezoneMinutes, walletRevision, wallet) || pruned;
		// Moving to queue version 1 counts as a change on its own.
		if (next.getJSONObject("forge").optInt("codeQueueVersion") != 1) {
			next.getJSONObject("forge").put("codeQueueVersion", 1);
			changed = true;
		}
		// Nothing changed, so there is no write and no revision bump.
		if (!changed) return;
		next.put("revision", revision() + 1);
		validate(next.getJSONObject("tables"));
		write(next);
		state = next;
	}

	void describeSlot(JSONObject out) throws IOException, JSONException {
		OfflineSlots.describe(out, state, inspectRows(state.getJSONObject("tables"), "pc").length());
	}

	public JSONObject diagnosticState() throws JSONException {
		return OfflineBetaLogStore.stateContext(state);
	}

	public JSONObject economy(String path, JSONObject request, JSONObject wallet) throws IOException,
			NoSuchAlgorithmException, ParseException, JSONException {
		return economyAt(path, request, wallet, System.currentTimeMillis() / 1000L);
	}

	JSONObject economyAt(String path, JSONObject request, JSONObject wallet, long now) throws IOException,
			NoSuchAlgorithmException, ParseException, JSONException {
		// A draw whose receipt was archived is refused before any copy is made, so it cannot run
		// again.
		if (path.equals("/api/lottery/draw")) {
			String identity = "scout:" + request.getString("_offlineRequestId");
			if (OfflineRewards.has(state, identity) && OfflineRewards.receipt(state, identity)
					.optBoolean("archivedResult"))
				throw new IOException("This summon already completed; its rewards are saved and " +
						"its old result details were cleared.");
		}
		boolean missionReceive = path.equals("/api/mission/receive");
		// Mission receive copies only the info, mission and gift preparation; every other path
		// copies the whole state.
		JSONObject next = missionReceive ? copyPreparation(new HashSet<>(Arrays.asList("info",
				"mission", "gift"))) : copyObject(state);
		boolean changed = OfflineMissions.update(next, wallet, "observe", 0L, null, now);
		// Calendar handling does not count toward changed; only missions and OfflineEconomy.apply
		// decide whether to write.
		OfflineCalendarAccess.economy(next, path, request, wallet);
		changed = OfflineEconomy.apply(next, path, request, wallet) || changed;
		JSONObject affected = null;
		// info, mission and gift are always listed, plus every table whose JSON differs from the
		// state before this call. Tables that exist only in the old state are not listed.
		if (missionReceive) {
			affected = new JSONObject().put("mission", "").put("gift", "").put("info", "");
			JSONObject previousTables = state.getJSONObject("tables");
			JSONObject nextTables = next.getJSONObject("tables");
			Iterator<String> names = nextTables.keys();
			while (names.hasNext()) {
				String name = names.next();
				if (!sameJson(previousTables.opt(name), nextTables.get(name))) affected.put(name, "");
			}
		}
		if (changed) {
			next.put("revision", revision() + 1);
			validate(next.getJSONObject("tables"));
			write(next);
			state = next;
		}
		JSONObject out = missionReceive ? pull(new JSONObject().put("hash", affected)) : pull();
		if (path.equals("/api/lottery/draw") || path.equals("/api/lottery/point/exchange")) {
			// Exchanges use the "spark:" prefix and draws use "scout:". The receipt is read after
			// the write, and a missing "result" throws JSONException.
			String rewardIdentity = (path.endsWith("exchange") ? "spark:" : "scout:") +
					request.getString("_offlineRequestId");
			JSONObject receipt = OfflineRewards.receipt(state, rewardIdentity);
			out.getJSONObject("table").getJSONObject("replace").put("lotteryResult", new JSONArray().put(
					OfflineMultiSummons.presentation(receipt.getJSONObject("result"))));
		}
		return out;
	}

	public JSONArray eventPresentations(long now) throws IOException, ParseException, JSONException {
		return OfflineLiveEvents.presentations(state.getJSONObject("forge"), liveEvents, now);
	}

	public JSONObject eventView() throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
		JSONObject affected = new JSONObject();
		Iterator<String> names = state.getJSONObject("tables").keys();
		while (names.hasNext()) {
			String name = names.next();
			// Every table except the guest table is selected.
			if (!name.equals("guest")) affected.put(name, "");
		}
		return pull(new JSONObject().put("hash", affected));
	}

	public void exchangeCatalog(JSONObject shops) {
		exchangeShops = shops;
	}

	public void flushShopRefresh(JSONObject response) throws JSONException {
		// optInt returns 0 when "code" is absent, so such a response is treated as a success.
		if (response.optInt("code") != 0) return;
		boolean rankingRewards = state.getJSONObject("forge").optBoolean("rankingRewardRefreshPending");
		JSONObject dependentTables = state.getJSONObject("forge").optJSONObject("shopRefreshTables");
		boolean legacyShop = state.getJSONObject("forge").optBoolean("shopItemRefreshPending");
		// With nothing pending, the response is left untouched and the revision stays the same.
		if (!rankingRewards && !legacyShop && (dependentTables == null || dependentTables.length() == 0)) return;
		JSONObject responseTable = response.optJSONObject("table");
		if (responseTable == null) {
			responseTable = new JSONObject();
			response.put("table", responseTable);
		}
		JSONObject replace = responseTable.optJSONObject("replace");
		if (replace == null) {
			replace = new JSONObject();
			responseTable.put("replace", replace);
		}
		if (rankingRewards || legacyShop) {
			replace.put("item", copyJson(state.getJSONObject("tables").getJSONArray("item")));
		}
		if (dependentTables != null) {
			Iterator<String> names = dependentTables.keys();
			while (names.hasNext()) {
				String table = names.next();
				// Listed tables that no longer exist are skipped.
				if (state.getJSONObject("tables").has(table))
					replace.put(table, copyJson(state.getJSONObject("tables").getJSONArray(table)));
			}
		}
		if (rankingRewards) replace.put("info", new JSONArray(
				state.getJSONObject("tables").getJSONArray("info").toString()));
		// The flags are cleared only after the response holds the tables. Only the three forge
		// flags change and the tables stay as they were.
		JSONObject next = copyObject(state);
		next.getJSONObject("forge").remove("shopItemRefreshPending");
		next.getJSONObject("forge").remove("rankingRewardRefreshPending");
		next.getJSONObject("forge").remove("shopRefreshTables");
		next.put("revision", revision() + 1);
		write(next);
		state = next;
	}

	public JSONObject forgeCommand(JSONObject command, JSONObject forgeConfig, long now) throws IOException,
			NoSuchAlgorithmException, JSONException {
		return forgeCommand(command, forgeConfig, now, null, null);
	}

	public JSONObject forgeCommand(JSONObject command, JSONObject forgeConfig, long now, JSONObject healthLimits,
			JSONObject mpLimits) throws IOException,
			NoSuchAlgorithmException, JSONException {
		// Every accepted action bumps the revision, even if it changed nothing. An exception from
		// any branch leaves state unchanged.
		JSONObject next = copyObject(state);
		String action = command.getString("action");
		boolean rpgChanged = false;
		if (action.equals("settings")) {
			if (forgeSettingsReadOnly())
				throw new IOException("Settings change after this battle. " +
						"Finish or retire from the quest first.");
			// Copy through a string so the pace writes below do not alter the caller's command.
			JSONObject settings = new JSONObject(command.getJSONObject("settings").toString());
			OfflineSaveModes.checkChange(next, settings, command.optBoolean("confirmed"),
					forgeConfig.getJSONObject("forgeConfig"));
			// True only when the requested RPG mode differs from the current one.
			rpgChanged = OfflineSaveModes.rpgSettings(settings) ^
					OfflineSaveModes.rpg(state);
			if (rpgChanged && slotChangeReadOnly())
				throw new IOException("Finish the battle before changing RPG mode");
			if (settings.getString("rpgMode").equals("deathgame")) {
				// Deathgame mode always runs at fast pace.
				next.getJSONObject("forge").getJSONObject("settings").put("pace", "fast");
				settings.put("pace", "fast");
			} else if (next.getJSONObject("forge").getJSONObject("timeline")
					.optInt("timelineSchema") == 2 && forgeConfig.has("phase36Schedule")) {
				// The pace change goes through the calendar, and the pace stored by the calendar
				// then replaces the requested one.
				if (command.optString("settingKey").equals("pace") || !settings.getString("pace")
						.equals(next.getJSONObject("forge").getJSONObject("settings").getString("pace")))
					new OfflineCalendar(forgeConfig.getJSONObject("phase36Schedule"))
							.changePace(next, settings.getString("pace"));
				settings.put("pace", next.getJSONObject("forge").getJSONObject("settings").getString("pace"));
			}
			if (OfflineForge.changeSettings(next, settings, command.optBoolean("confirmed"),
					forgeConfig.getJSONObject("forgeConfig"))) {
				// Every roster member needs known HP/MP limits before health is restored.
				JSONArray roster = rosterIds();
				for (int index = 0; index < roster.length(); index++) {
					String pc = Long.toString(roster.getLong(index));
					// Limit maps are keyed by the decimal pcId. A null map or a missing key gives
					// 0.
					long maximumHealth = healthLimits == null ? 0L :
							healthLimits.optLong(pc);
					long mpLimit = mpLimits == null ? 0L : mpLimits.optLong(pc);
					// Each limit must be in 1..Integer.MAX_VALUE. One bad member aborts the whole
					// command before any health is restored.
					if (maximumHealth <= 0L || maximumHealth > Integer.MAX_VALUE ||
							mpLimit <= 0L || mpLimit > Integer.MAX_VALUE)
						throw new IOException("Maximum HP/MP not ready. Return to the roster " +
								"and retry turning RPG mode off.");
				}
				OfflineProgression.restoreHealth(next, roster, healthLimits, mpLimits);
			}
		} else if (action.equals("apSetting") || action.equals("recoverAp")) {
			if (slotChangeReadOnly())
				throw new IOException("Finish the battle before changing or recovering AP");
			if (action.equals("apSetting")) {
				// getBoolean would also accept the string "true". Only a JSON boolean passes here.
				if (!(command.get("enabled") instanceof Boolean))
					throw new IOException("Invalid AP setting");
				next.getJSONObject("forge").put("apCosts", command.getBoolean("enabled"));
			} else OfflineAp.recover(next, command.getLong("itemId"), command.getString("operation"), now);
			queueShopRefresh(state, next);
		} else if (action.equals("moveContentWeek") || action.equals("moveContentWeeks")) {
			if (slotChangeReadOnly())
				throw new IOException("Finish the battle before moving a schedule");
			OfflineCalendar calendar = new OfflineCalendar(forgeConfig.getJSONObject("phase36Schedule"));
			if (action.equals("moveContentWeeks")) {
				JSONObject weeks = command.getJSONObject("weeks");
				JSONObject expected = command.getJSONObject("expectedWeeks");
				// Both lanes are checked before either one moves, so a stale request moves
				// nothing.
				for (String lane : new String[] { "banner", "event" }) {
					if (calendar.week(OfflineCalendar.laneState(next, lane)) != expected.getInt(lane))
						throw new IOException("The schedule changed. Reopen Forge and choose the weeks again.");
				}
				for (String lane : new String[] { "banner", "event" })
					calendar.moveWeek(next, lane, weeks.getInt(lane));
			} else calendar.moveWeek(next, command.getString("lane"), command.getInt("week"));
			next.getJSONObject("forge").remove("rankingPayoutTimelineDay");
		} else if (action.equals("shopPurchase")) {
			OfflineForge.purchase(next, command.getString("product"), command.getString("operation"),
					forgeConfig, now);
			queueShopRefresh(state, next);
		} else if (action.equals("useLunch")) {
			if (slotChangeReadOnly())
				throw new IOException("Finish the quest before using recovery items");
			OfflineRecovery.use(next, command.getLong("pcId"), command.getString("operation"),
					healthLimits, mpLimits);
		} else if (action.equals("cubeBundle")) {
			OfflineForge.purchaseCubes(next, command.getString("operation"), forgeConfig, now);
		} else throw new IOException("Unknown Forge action");
		next.put("revision", revision() + 1);
		validate(next.getJSONObject("tables"));
		write(next);
		state = next;
		// The view is built from the new state. The flags report which kind of action ran.
		return forgeView().put("rpgChanged", rpgChanged).put("recoveryUsed",
				action.equals("useLunch"))
				.put("apChanged", action.equals("apSetting") || action.equals("recoverAp"));
	}

	public boolean forgeSettingsReadOnly() throws JSONException {
		return questInProgress(state);
	}

	public JSONObject forgeView() throws IOException, JSONException {
		JSONObject forge = state.getJSONObject("forge");
		// settings, daily and shop are copied through strings, so edits to the view do not reach
		// state. AP is computed from the current wall clock in seconds.
		return new JSONObject()
				.put("settings", new JSONObject(forge.getJSONObject("settings").toString()))
				.put("friendCode", OfflineSocial.code(state))
				.put("forgePoints", forge.getLong("forgePoints"))
				.put("cubes", state.getJSONObject("offlineWallet").optLong("free") +
						state.getJSONObject("offlineWallet").optLong("paid"))
				.put("ap", OfflineAp.view(state, System.currentTimeMillis() / 1000L))
				.put("daily", new JSONObject(forge.getJSONObject("daily").toString()))
				.put("shop", new JSONObject(forge.getJSONObject("shop").toString()))
				.put("modeBadge", OfflineSaveModes.badge(
						state.getJSONObject("forge").getJSONObject("settings")))
				.put("dailyPacks", OfflineDailyPacks.view(state))
				.put("calendar", calendarSnapshot())
				.put("settingsReadOnly", forgeSettingsReadOnly())
				.put("slotChangeReadOnly", slotChangeReadOnly());
	}

	Object gameplayToken() {
		return gameplayToken;
	}

	public JSONObject guestProfiles(JSONObject view, JSONObject board, long now) throws IOException,
			JSONException {
		JSONObject response = OfflineBots.profiles(state, view, board, now, true);
		response.getJSONObject("table").getJSONObject("replace")
				.put("follow", copyJson(state.getJSONObject("tables").getJSONArray("follow")))
				.put("follower", copyJson(state.getJSONObject("tables").getJSONArray("follower")));
		return response;
	}

	public JSONObject guild(String interfaceId, JSONObject request, JSONObject wallet, JSONObject zoneReward,
			long now) throws IOException, JSONException {
		JSONObject next = copyObject(state);
		JSONObject response = OfflineGuilds.response(next, interfaceId, request, wallet, zoneReward, now);
		// The write and revision bump happen only when the guild call actually changed the JSON.
		if (!sameJson(next, state)) {
			next.put("revision", revision() + 1);
			validate(next.getJSONObject("tables"));
			write(next);
			state = next;
		}
		return response;
	}

	/**
	 * Ids come first from the pc table, then from party slots. Each id appears once. A member
	 * qualifies when hp or mp is 0, and optLong also gives 0 when the field is missing.
	 */
	public JSONArray idleRecoveryCandidates() throws JSONException {
		JSONArray result = new JSONArray();
		// No idle recovery while slot changes are blocked or in RPG mode.
		if (slotChangeReadOnly() || OfflineSaveModes.rpg(state)) return result;
		Set<Long> candidates = new HashSet<>();
		JSONObject tables = state.getJSONObject("tables");
		JSONArray roster = tables.getJSONArray("pc");
		for (int index = 0; index < roster.length(); index++) {
			JSONObject member = roster.getJSONObject(index);
			if ((member.optLong("hp") == 0L || member.optLong("mp") == 0L) &&
					candidates.add(member.getLong("pcId")))
				result.put(member.getLong("pcId"));
		}
		JSONArray parties = tables.getJSONArray("party");
		for (int partyIndex = 0; partyIndex < parties.length(); partyIndex++) {
			JSONArray slots = parties.getJSONObject(partyIndex).getJSONArray("slots");
			for (int index = 0; index < slots.length(); index++) {
				JSONObject slotNode = slots.getJSONObject(index);
				// Slots with pcId 0 or less are ignored.
				long pcId = slotNode.optLong("pcId");
				if (pcId > 0 && (slotNode.optLong("hp") == 0L || slotNode.optLong("mp") == 0L) &&
						candidates.add(pcId)) result.put(pcId);
			}
		}
		return result;
	}

	public JSONObject lastMultiSummon() throws JSONException {
		return OfflineMultiSummons.view(state);
	}

	public boolean lightweightAcknowledgementReady(JSONObject request, long now) throws JSONException {
		return acknowledgementReady(request, now, true);
	}

	public void liveEvents(JSONObject observations, JSONObject catalog, OfflineLiveEvents.Log log) {
		liveEvents = observations;
		liveEventCatalog = catalog;
		liveEventLog = log;
	}

}
