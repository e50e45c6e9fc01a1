/*
 * Runs the Imaginarium exchange, which trades a set of owned imagination stock for one output with
 * a per-output limit, and hides outputs whose character is not yet released. prepare recomputes
 * forge.imaginationExchangeLocks, and project shows each locked output as exhausted by writing
 * HIDDEN into the response. acknowledge then checks incoming client rows and restores the real
 * counts, so HIDDEN never stays in the save. exchange is the only path that raises a count, and it
 * is keyed by request id so a repeated request is ignored.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineImaginationExchange {
	/**
	 * Sentinel count written for locked outputs; no int limit can exceed it.
	 */
	static final int HIDDEN = Integer.MAX_VALUE;

	/**
	 * Rejects an incoming row whose exchangedCount differs from the previous save unless it is
	 * HIDDEN, then copies the previous count in, or 0 for a new row, so counts change only through
	 * exchange.
	 */
	static void acknowledge(final JSONObject previous, final JSONObject incoming)
			throws IOException, JSONException {
		final JSONArray rows = incoming.optJSONArray("imaginationSpecie");
		if (rows == null)
			return;
		for (int index = 0; index < rows.length(); index++) {
			final JSONObject row = rows.getJSONObject(index);
			final JSONObject old = OfflineEconomy.find(previous.getJSONArray("imaginationSpecie"),
					"imaginationId", row.getLong("imaginationId"));
			final long count = old == null ? 0L : old.optLong("exchangedCount");
			if (row.has("exchangedCount") && row.getLong("exchangedCount") != HIDDEN
					&& row.getLong("exchangedCount") != count)
				throw new IOException("Imaginarium exchanges must use their transaction route");
			row.put("exchangedCount", count);
		}
	}

	/**
	 * Returns false without changes when the transaction for this request id already exists.
	 * Otherwise it checks, in order, that the output exists with a positive limit and is unlocked,
	 * that any non-zero userId matches the save owner, that the limit is not reached and that the
	 * number of inputs equals inputCount.
	 */
	static boolean exchange(final JSONObject root, final JSONObject request, final JSONObject config)
			throws IOException, NoSuchAlgorithmException, JSONException {
		final String requestId = request.getString("_offlineRequestId");
		if (requestId.length() == 0)
			throw new IOException("Missing Imaginarium exchange identity");
		final String transaction = "imagination:exchange:" + requestId;
		if (OfflineRewards.has(root, transaction))
			return false;
		final long recipeId = request.getLong("exchangeOutputImaginationId");
		final JSONObject recipe = config.getJSONObject("imaginationExchange").getJSONObject("outputs")
				.optJSONObject(Long.toString(recipeId));
		if (recipe == null || recipe.getInt("limit") <= 0 || locked(root, recipeId))
			throw new IOException("This Imaginarium exchange is not available yet");
		final JSONObject tables = root.getJSONObject("tables");
		final long owner = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
		if (request.has("userId") && request.getLong("userId") != 0L && request.getLong("userId") != owner)
			throw new IOException("Imaginarium owner mismatch");
		final JSONArray species = tables.getJSONArray("imaginationSpecie");
		final JSONArray stock = tables.getJSONArray("imaginationStock");
		final JSONArray selected = request.getJSONArray("exchangeInputImaginationStockIds");
		final JSONObject specie =
				OfflineEconomy.find(species, "imaginationId", recipeId);
		final long used = specie == null ? 0L : specie.optLong("exchangedCount");
		if (used >= recipe.getInt("limit"))
			throw new IOException("Imaginarium exchange limit reached");
		if (selected.length() != config.getJSONObject("imaginationExchange").getInt("inputCount"))
			throw new IOException("Incorrect Imaginarium exchange materials");
		// Each input must be distinct, present, owned, not favorite and not equipped in any pc
		// slot.
		final Set<Long> unique = new HashSet<Long>();
		final Set<Long> equipped = new HashSet<Long>();
		final JSONArray pcs = tables.getJSONArray("pc");
		for (int pcIndex = 0; pcIndex < pcs.length(); pcIndex++) {
			final JSONArray slots = pcs.getJSONObject(pcIndex).optJSONArray("imaginationSlots");
			if (slots == null)
				continue;
			for (int slotIndex = 0; slotIndex < slots.length(); slotIndex++)
				equipped.add(slots.getJSONObject(slotIndex).optLong("imaginationStockId"));
		}
		for (int index = 0; index < selected.length(); index++) {
			final long stockId = selected.getLong(index);
			final JSONObject entry = OfflineEconomy.find(stock, "id", stockId);
			if (!unique.add(stockId) || entry == null || entry.optLong("userId") != owner
					|| entry.optBoolean("isFavorite") || equipped.contains(stockId))
				throw new IOException("Imaginarium material is missing, equipped or favorite");
			if (!config.getJSONObject("imaginations")
					.has(Long.toString(entry.getLong("imaginationId"))))
				throw new IOException("Unknown Imaginarium material");
		}
		// Consumed stock is removed by id before the grant.
		final JSONArray remaining = new JSONArray();
		for (int index = 0; index < stock.length(); index++)
			if (!unique.contains(stock.getJSONObject(index).getLong("id")))
				remaining.put(stock.getJSONObject(index));
		tables.put("imaginationStock", remaining);
		// Grants one item of type 7 with the output id; a deferred result means the output has no
		// mapping and fails the exchange.
		final JSONObject granted = OfflineRewards.grant(root, transaction, "imaginationExchange", recipeId,
				new JSONArray().put(new JSONObject().put("type", 7).put("id", recipeId).put("amount", 1)),
				config);
		if (granted.getJSONArray("deferred").length() > 0)
			throw new IOException("Unmapped Imaginarium exchange output");
		// Stores a copy of the selected ids, rebuilt from their JSON text.
		granted.put("consumedStockIds", new JSONArray(selected.toString()));
		JSONObject row;
		// A first exchange creates the species row; the count is then incremented and the
		// timestamp set in epoch seconds.
		if (specie == null) {
			row = new JSONObject().put("userId", owner).put("imaginationId", recipeId).put("readState", 0);
			species.put(row);
		} else
			row = specie;
		row.put("exchangedCount", used + 1L).put("lastUpdatedAt", System.currentTimeMillis() / 1_000L);
		return true;
	}

	static boolean locked(final JSONObject root, final long recipeId) throws JSONException {
		final JSONObject locks = root.getJSONObject("forge").optJSONObject("imaginationExchangeLocks");
		return locks != null && locks.has(Long.toString(recipeId));
	}

	/**
	 * Always replaces the locks object, and in archive mode it stays empty so nothing is locked.
	 * Otherwise a unit counts as released when it is in the timeline list or in a claimable
	 * season's list, and any output with a positive pcId outside that set is locked.
	 */
	static void prepare(final JSONObject root, final JSONObject config) throws IOException, JSONException {
		final JSONObject locks = new JSONObject();
		if (!OfflineSlotPolicy.archive(root)) {
			final Set<Long> released = OfflineCalendar.ids(root.getJSONObject("forge")
					.getJSONObject("timeline").optJSONArray("releasedUnitIds"));
			final JSONObject ledger = OfflinePassRuntime.policy(root, config);
			final JSONArray seasons = config.getJSONObject("seasonPass").getJSONArray("seasons");
			for (int index = 0; index < seasons.length(); index++) {
				final JSONObject season = seasons.getJSONObject(index);
				if (OfflineCalendarAccess.contains(ledger.getJSONArray("claimableSeasonIds"), season.getLong("seasonId")))
					released.addAll(OfflineCalendar.ids(season.getJSONArray("releasedUnitIds")));
			}
			final JSONObject recipes = config.getJSONObject("imaginationExchange").getJSONObject("outputs");
			for (final Iterator<String> iterator = recipes.keys(); iterator.hasNext();) {
				final String recipeId = iterator.next();
				final JSONObject recipe = recipes.getJSONObject(recipeId);
				// Outputs tied to a character stay locked until that character is released.
				if (recipe.getLong("pcId") > 0L && !released.contains(recipe.getLong("pcId")))
					locks.put(recipeId, true);
			}
		}
		root.getJSONObject("forge").put("imaginationExchangeLocks", locks);
	}

	/**
	 * Does nothing if prepare has never stored locks. A locked output missing from the response
	 * gets a new row for the response's user, so it still shows as exhausted.
	 */
	static JSONObject project(final JSONObject root, final JSONObject response) throws JSONException {
		final JSONObject locks = root.getJSONObject("forge").optJSONObject("imaginationExchangeLocks");
		if (locks == null)
			return response;
		final JSONArray rows = response.getJSONArray("imaginationSpecie");
		final long userId = response.getJSONArray("info").getJSONObject(0).getLong("userId");
		for (final Iterator<String> iterator = locks.keys(); iterator.hasNext();) {
			final long recipeId = Long.parseLong(iterator.next());
			JSONObject row = OfflineEconomy.find(rows, "imaginationId", recipeId);
			if (row == null) {
				row = new JSONObject().put("userId", userId).put("imaginationId", recipeId)
						.put("readState", 0).put("lastUpdatedAt", 0);
				rows.put(row);
			}
			// Locked outputs are shown as exhausted.
			row.put("exchangedCount", HIDDEN);
		}
		return response;
	}
}
