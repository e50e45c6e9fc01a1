/*
 * Gates game requests against the schedule policy stored at forge.calendarAccess in the state
 * object and keeps lock flags and mission lists consistent with it. The policy method reads that
 * stored policy. The active method treats gating as on only while a policy exists and is not
 * marked archive. The economy and quest methods send exchange, mission-claim, lottery and quest
 * requests into require and requireAny, which throw IOException when an id is missing from the
 * named policy list. Requests the OfflineRewards ledger already records are let through. The
 * project method writes the policy and the lock rows that those checks and visibleMissions later
 * read.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Schedule-window access guard and claim filtering. */
public final class OfflineCalendarAccess {
	private OfflineCalendarAccess() {}

	/**
	 * Returns true only when a policy object exists and its archive flag is absent or false.
	 */
	static boolean active(final JSONObject s) throws JSONException {
		JSONObject a = policy(s);
		return a != null && !a.optBoolean("archive");
	}

	/**
	 * Linear scan that returns false for an empty array; getLong throws JSONException if an entry
	 * is not numeric.
	 */
	static boolean contains(final JSONArray a, final long id) throws JSONException {
		for (int i = 0; i < a.length(); i++) if (a.getLong(i) == id) return true;
		return false;
	}

	/**
	 * Each branch below is picked by the request URI, and nothing is checked unless the policy is
	 * active.
	 */
	public static void economy(final JSONObject s, final String uri, final JSONObject request,
	    final JSONObject catalog) throws IOException, JSONException {
		if (!active(s)) return;
		// The client request id keys the ledger entries, so a retry of a request already completed
		// skips the schedule check.
		String requestId = request.optString("_offlineRequestId");
		JSONObject rules = catalog.optJSONObject("calendarRules");
		if (rules != null && uri.equals("/api/item/exchange") &&
		    !OfflineRewards.has(s, "exchange:" + requestId + ":done")) {
			JSONArray outputs = request.getJSONArray("exchangeOutputItemList");
			for (int i = 0; i < outputs.length(); i++) {
				long itemId = outputs.getJSONObject(i).getLong("id");
				JSONObject exchangeShops = catalog.optJSONObject("exchangeShops");
				// Items listed as exchange-shop offers use the shop's own rule; any other item
				// needs one linked event in shopEventIds. An item with no link array passes
				// because requireAny returns on null.
				if (exchangeShops != null
				    && exchangeShops.getJSONObject("offers").has(Long.toString(itemId)))
					OfflineExchangeShops.require(s, exchangeShops, itemId);
				else requireAny(s, "shopEventIds",
				    rules.getJSONObject("exchangeEvents").optJSONArray(Long.toString(itemId)));
			}
		}
		if (rules != null && uri.equals("/api/mission/receive")) {
			JSONObject access = policy(s);
			// Policies carrying eventIds are checked against that list; the rest fall back to
			// limitedEventIds.
			String field = access.has("eventIds") ? "eventIds" : "limitedEventIds";
			JSONArray ids = request.getJSONArray("missionIds");
			for (int i = 0; i < ids.length(); i++) {
				long missionId = ids.getLong(i);
				JSONObject mission = OfflineEconomy.find(
				    s.getJSONObject("tables").getJSONArray("mission"), "missionId", missionId);
				// Missions in state 3 or 4 skip the check.
				if (mission != null && (mission.optInt("state") == 3 || mission.optInt("state") == 4)) continue;
				// A mission whose claim key is already in the ledger is not re-checked, so a
				// repeated claim does not fail after its window closes.
				if (OfflineRewards.has(s, OfflineMissions.claimKey(s, missionId, catalog))) continue;
				requireAny(s, field,
				    rules.getJSONObject("missionEvents").optJSONArray(Long.toString(missionId)));
			}
		}
		if (uri.equals("/api/lottery/draw") || uri.equals("/api/lottery/point/exchange")) {
			// Continuation draws return before any ticket or banner check.
			if (uri.equals("/api/lottery/draw") && OfflineScouts.continuation(s, catalog, request.getLong("lotteryPriceId"))) return;
			long ticketId = request.optLong("ticketId");
			// Season Pass tickets are checked against their ticket contract instead of the banner schedule.
			if (ticketId != 0 && catalog.optJSONObject("seasonTicketContracts") != null &&
			    catalog.getJSONObject("seasonTicketContracts")
			    .has(Long.toString(request.getLong("ticketId")))) {
				if (!OfflineRewards.has(s, "scout:" + requestId))
					OfflinePassRuntime.requireTicket(s, catalog, request.getLong("ticketId"));
				return;
			}
			// Replays skip the check; point exchanges are keyed "spark:" and draws "scout:".
			if (OfflineRewards.has(s, (uri.endsWith("exchange") ? "spark:" : "scout:") + requestId)) return;
			if (uri.equals("/api/lottery/point/exchange")) {
				long targetFamily = request.getLong("upperLimitLotteryPointItemId");
				long priceId = request.getLong("lotteryPriceId");
				JSONObject points = catalog.getJSONObject("scoutRules").getJSONObject("points");
				JSONObject point = points.optJSONObject(Long.toString(targetFamily));
				JSONObject family = OfflineEconomy.find(s.getJSONObject("tables").getJSONArray("item"),
				    "itemId", targetFamily);
				// A point exchange passes when the target family's point entry has this price id,
				// lists the requested item as a target, and the player holds a positive amount of
				// the family item.
				if (point != null && point.getLong("priceId") == priceId
				    && point.getJSONObject("targets").has(Long.toString(request.getLong("lotteryItemId")))
				    && family != null && family.optLong("amount") > 0) return;
			}
			if (uri.equals("/api/lottery/draw") && request.optLong("ticketId") > 0) {
				JSONObject price = catalog.getJSONObject("prices")
				    .getJSONObject(Long.toString(request.getLong("lotteryPriceId")));
				// A ticket draw passes on a price with currency 2 and its own ticketId when
				// ticketMatches accepts the pair.
				if (price.optInt("currency") == 2 && price.has("ticketId")
				    && OfflineScouts.ticketMatches(catalog, request.getLong("ticketId"),
				    request.getLong("lotteryPriceId"))) return;
			}
			// Otherwise the price's banner must be in bannerIds; an unknown price id throws
			// JSONException here.
			require(s, "bannerIds", catalog.getJSONObject("prices")
			    .getJSONObject(Long.toString(request.getLong("lotteryPriceId"))).getLong("bannerId"));
		}
	}

	/**
	 * Returns null when no policy is stored; throws if the state has no forge object.
	 */
	static JSONObject policy(final JSONObject s) throws JSONException {
		return s.getJSONObject("forge").optJSONObject("calendarAccess");
	}

	/**
	 * Stores the access policy and syncs the banner and event lock flags with it;
	 * independent Cathedral events are left untouched. Returns whether anything changed.
	 */
	public static boolean project(final JSONObject s, final JSONObject access, final JSONArray banners,
	    final JSONArray events) throws JSONException {
		JSONObject forge = s.getJSONObject("forge");
		JSONObject tables = s.getJSONObject("tables");
		// The policy is written only when it differs from the stored one, and that difference
		// alone marks the result changed.
		boolean changed = !OfflineState.sameJson(access,
		    OfflineClaimLedger.inspect(forge, "calendarAccess"));
		if (changed) forge.put("calendarAccess", OfflineState.copyObject(access));
		// New lock rows copy the userId of the first info row; an empty info table throws.
		Object userId = tables.getJSONArray("info").getJSONObject(0).get("userId");
		String[] kinds = { "banner", "event" };
		for (int k = 0; k < kinds.length; k++) {
			boolean banner = kinds[k].equals("banner");
			JSONArray ids = banner ? banners : events;
			JSONArray table = tables.getJSONArray(banner ? "lotteryLockStatus" : "eventLockStatus");
			String id = banner ? "lotteryId" : "eventId";
			Set<Long> alreadyVisible = OfflineCalendar.ids(access.getJSONArray(banner ? "bannerIds" : "eventIds"));
			// When the table holds duplicate ids, the first row wins, so later duplicates are
			// never updated.
			Map<Long, JSONObject> rows = new HashMap<>();
			for (int i = 0; i < table.length(); i++) {
				JSONObject row = table.getJSONObject(i);
				long rowId = row.getLong(id);
				if (!rows.containsKey(rowId)) rows.put(rowId, row);
			}
			for (int i = 0; i < ids.length(); i++) {
				long artifactId = ids.getLong(i);
				if (!banner && contains(access.getJSONArray("independentCathedralIds"), artifactId)) continue;
				JSONObject row = rows.get(artifactId);
				// Flag 0 means visible. For example, bannerIds [5] with banners [5, 7] gives row 5
				// flag 0 and row 7 flag 1.
				int lock = alreadyVisible.contains(artifactId) ? 0 : 1;
				if (row == null) {
					row = new JSONObject().put("userId", userId).put(id, artifactId).put("flagValue", lock);
					// The new row is indexed too, so a repeated id in the input updates that row
					// instead of appending another.
					table.put(row);
					rows.put(artifactId, row);
					changed = true;
				} else if (row.optInt("flagValue") != lock) {
					row.put("flagValue", lock);
					changed = true;
				}
			}
		}
		return changed;
	}

	public static void quest(final JSONObject s, final long questId, final JSONObject request,
	    final JSONObject catalog) throws IOException, JSONException {
		JSONObject access = policy(s);
		// A closed holiday quest is refused whenever any policy exists, even an archived one, and
		// before the zero-id return.
		if (access != null && contains(access.optJSONArray("closedHolidayQuestIds") == null ? new JSONArray()
		    : access.getJSONArray("closedHolidayQuestIds"), questId))
			throw new IOException("This holiday quest has ended; its ranking board is frozen");
		if (questId == 0 || !active(s)) return;
		// The quest id must be in eventIds. If the event has a scoreQuests or floors step matching
		// the requested questId, it must also be in limitedEventIds.
		require(s, "eventIds", questId);
		JSONObject event = catalog.getJSONObject("events").optJSONObject(Long.toString(questId));
		if (event == null) return;
		String[] routes = { "scoreQuests", "floors" };
		for (int r = 0; r < routes.length; r++) {
			JSONArray steps = event.optJSONArray(routes[r]);
			if (steps == null) continue;
			for (int i = 0; i < steps.length(); i++)
				if (steps.getJSONObject(i).optLong("questId") == request.getLong("questId"))
					require(s, "limitedEventIds", questId);
		}
	}

	/**
	 * Does nothing while gating is inactive.
	 */
	static void require(final JSONObject s, final String field, final long id) throws IOException, JSONException {
		if (active(s) && !contains(policy(s).getJSONArray(field), id))
			throw new IOException("This content is outside the current schedule window");
	}

	/**
	 * Does not check active itself, so callers must check it first because policy may be null. A
	 * null list passes, an empty list throws, and one match is enough.
	 */
	static void requireAny(final JSONObject s, final String field, final JSONArray ids)
	    throws IOException, JSONException {
		if (ids == null) return;
		for (int i = 0; i < ids.length(); i++) if (contains(policy(s).getJSONArray(field), ids.getLong(i))) return;
		throw new IOException("This event reward is outside its schedule window");
	}

	/** Hide only schedule-shaped incomplete claims tied solely to hidden future events. */
	static JSONArray visibleMissions(final JSONArray missions, final JSONObject access,
	    final JSONObject missionEvents, final JSONArray eventFlags) throws JSONException {
		// The list comes back untouched when any input is null or the archive flag is true or
		// missing.
		if (missions == null || missionEvents == null || access == null || eventFlags == null
		    || access.optBoolean("archive", true)) return missions;
		JSONArray visible = access.optJSONArray("eventIds");
		if (visible == null) return missions;
		// Ids in eventIds start as active. Flag rows with value 1 go to hidden and all others to
		// active, so an id in both sets counts as active.
		Set<Long> active = OfflineCalendar.ids(visible);
		Set<Long> hidden = new HashSet<>();
		for (int i = 0; i < eventFlags.length(); i++) {
			JSONObject flag = eventFlags.getJSONObject(i);
			long id = flag.optLong("eventId");
			if (flag.optInt("flagValue", -1) == 1) hidden.add(id);
			else active.add(id);
		}
		JSONArray result = null;
		for (int i = 0; i < missions.length(); i++) {
			JSONObject mission = missions.getJSONObject(i);
			// Only untouched claims qualify: state 2, every counter zero, and isNotifiable
			// explicitly false. The -1 defaults make missing fields fail.
			boolean clean = mission.optInt("state", -1) == 2 && mission.optLong("progress", -1) == 0
			    && mission.optLong("completedAt", -1) == 0 && mission.optLong("progressUpdatedAt", -1) == 0
			    && mission.optInt("readState", -1) == 0 && !mission.optBoolean("isNotifiable", true);
			JSONArray links = clean ? missionEvents.optJSONArray(mission.optString("missionId")) : null;
			boolean futureOnly = links != null && links.length() > 0;
			// A mission is hidden only if every linked id is positive, not active and hidden. For
			// example, with links [10, 11], 10 hidden and 11 in eventIds, the mission stays.
			for (int j = 0; futureOnly && j < links.length(); j++) {
				long id = links.optLong(j, 0);
				futureOnly = id > 0 && !active.contains(id) && hidden.contains(id);
			}
			if (!futureOnly) {
				if (result != null) result.put(mission);
				continue;
			}
			// The copy is made on the first hidden mission and takes every mission before it, so
			// the original array is returned when nothing is hidden.
			if (result == null) {
				result = new JSONArray();
				for (int j = 0; j < i; j++) result.put(missions.get(j));
			}
		}
		return result != null ? result : missions;
	}
}
