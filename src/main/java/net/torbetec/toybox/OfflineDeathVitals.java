/*
 * Lowers the HP and MP shown in a combat outcome for every PC except the main one, so they never
 * exceed the values already in the save. protect() acts only when OfflineCombatPolicy.death allows
 * it and the save is not in a blocked quest or PvP state. It then caps outcome PCs against the
 * stored table, and party slots against both the stored table and the same PC's outcome entry.
 */
package net.torbetec.toybox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Caps HP/MP shown in an outcome for PCs other than the main one. */
final class OfflineDeathVitals {
	private OfflineDeathVitals() {}

	/**
	 * Only lowers values: a field is touched when both objects have it and the source exceeds the
	 * cap, and the method returns whether anything was lowered.
	 */
	private static boolean cap(JSONObject source, JSONObject cap)
	throws JSONException {
		boolean changed = false;
		for (String field : new String[]{"hp", "mp"}) {
			if (source.has(field) && cap.has(field)
					&& source.getLong(field) > cap.getLong(field)) {
				source.put(field, cap.getLong(field));
				changed = true;
			}
		}
		return changed;
	}

	/** Limits outcome PC and party slot HP/MP to stored values; returns whether anything changed. */
	static boolean protect(JSONObject save, JSONObject outcome, long mainPcId)
	throws JSONException {
		if (!OfflineCombatPolicy.death(save)) {
			return false;
		}
		JSONObject tables = save.getJSONObject("tables");
		JSONArray questStatus = tables.optJSONArray("questStatus");
		JSONArray pvpStatus = tables.optJSONArray("pvpStatus");
		// Only the first status row is checked. A quest with a positive id and a type other than 0
		// or 4 leaves the outcome unchanged, as does a PvP status of 2.
		if (questStatus != null && questStatus.length() > 0) {
			JSONObject status = questStatus.getJSONObject(0);
			int mode = status.optInt("type");
			if (status.optLong("questId") > 0 && mode != 0 && mode != 4) {
				return false;
			}
		}
		if (pvpStatus != null && pvpStatus.length() > 0
				&& pvpStatus.getJSONObject(0).optInt("status") == 2) {
			return false;
		}

		boolean any = false;
		JSONArray visiblePcs = outcome.optJSONArray("pc");
		for (int index = 0; visiblePcs != null && index < visiblePcs.length(); index++) {
			JSONObject view = visiblePcs.getJSONObject(index);
			long pcId = view.optLong("pcId");
			if (pcId == mainPcId) {
				continue;
			}
			JSONObject stored = OfflineEconomy.find(
					tables.getJSONArray("pc"), "pcId", pcId);
			if (stored != null) {
				any |= cap(view, stored);
			}
		}
		JSONArray parties = outcome.optJSONArray("party");
		for (int party = 0; parties != null && party < parties.length(); party++) {
			JSONArray slots = parties.getJSONObject(party).optJSONArray("slots");
			for (int slot = 0; slots != null && slot < slots.length(); slot++) {
				JSONObject view = slots.getJSONObject(slot);
				long pcId = view.optLong("pcId");
				// A pcId of 0 means an empty slot and is skipped, and the main PC is never capped.
				if (pcId == 0 || pcId == mainPcId) {
					continue;
				}
				JSONObject stored = OfflineEconomy.find(
						tables.getJSONArray("pc"), "pcId", pcId);
				if (stored != null) {
					JSONObject visible = visiblePcs == null
							? null : OfflineEconomy.find(visiblePcs, "pcId", pcId);
					// The slot is capped by the stored row first and then by the outcome's PC
					// entry, so it ends at or below both; for example, stored 80 and outcome 60
					// give a slot showing 100 the value 60.
					any |= cap(view, stored);
					if (visible != null) {
						any |= cap(view, visible);
					}
				}
			}
		}
		return any;
	}
}
