/*
 * Decides when the home screen's cached data must next be rebuilt and remembers which save and
 * inputs that cache belongs to. next picks the earliest upcoming time boundary and sources builds
 * a signature of the inputs. An instance keeps the last save, signature and validity interval, so
 * current can tell whether a cached result still applies. MenuVersions separately caches gift and
 * mission table versions per save and scope.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.text.ParseException;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineHomeRefresh {
	/**
	 * Keeps the earlier of the two, ignoring candidates at or before now so a past boundary never
	 * pulls the refresh into the past.
	 */
	private static long before(long current, final long candidate, final long now) {
		return candidate > now ? Math.min(current, candidate) : current;
	}

	private static long creatorBoundaries(long result, final JSONArray campaigns, final long now)
			throws JSONException {
		for (int index = 0; campaigns != null && index < campaigns.length(); index++) {
			JSONObject campaign = campaigns.getJSONObject(index);
			result = before(before(result, campaign.optLong("start"), now), campaign.optLong("end"), now);
			JSONObject rewards = campaign.optJSONObject("rewards");
			JSONObject shop = rewards == null ? null : rewards.optJSONObject("shop");
			if (shop != null)
				result = before(result, shop.optLong("end"), now);
		}
		return result;
	}

	/**
	 * Returns now unchanged when visibleTime differs from it. Otherwise it starts from the next
	 * whole hour and pulls that earlier to any future event start, the second after an event ends,
	 * the second after its shop's week-long tail, or a campaign's start, end or shop end. Example:
	 * now 7300 gives 7300 + 3600 - 100 = 10800.
	 */
	static long next(final long now, final long visibleTime, final JSONObject events,
			final JSONArray creatorScouts, final JSONArray creatorEvents)
			throws IOException, ParseException, JSONException {
		if (visibleTime != now)
			return now;
		long result = now + 3_600L - Math.floorMod(now, 3_600L);
		JSONArray liveEvents = events == null ? null : events.getJSONArray("events");
		for (int index = 0; liveEvents != null && index < liveEvents.length(); index++) {
			JSONObject event = liveEvents.getJSONObject(index);
			OfflineLiveEvents.Run run = OfflineLiveEvents.run(event, now);
			if (run != null)
				result = before(before(result, run.start, now), run.end + 1L, now);
			run = OfflineLiveEvents.shopRun(event, now);
			if (run != null)
				result = before(result, run.end + 7L * 24L * 60L * 60L + 1L, now);
		}
		return creatorBoundaries(creatorBoundaries(result, creatorScouts, now), creatorEvents, now);
	}

	/**
	 * A change to any of these values, including the device's default time zone, changes the
	 * signature and so makes current return false.
	 */
	static String sources(final String eventsIdentity, final String giftsIdentity) {
		return eventsIdentity + "|" + giftsIdentity + "|" + OfflineContentRuntime.serial() + "|"
				+ OfflineCreatorAndroid.activeSerial() + "|" + OfflineSocialCache.version()
				+ "|" + TimeZone.getDefault().getID();
	}

	private Object token;

	private String sources;

	private long from;

	private long until;

	/**
	 * The save is matched by identity, not equality, and the interval is half-open, from start up
	 * to but not including end.
	 */
	boolean current(final Object save, final String signature, final long now) {
		return save != null && save == token && signature.equals(sources)
				&& now >= from && now < until;
	}

	void remember(final Object save, final String signature, final long start, final long end) {
		token = save;
		sources = signature;
		from = start;
		until = end;
	}

	/**
	 * Synchronized, so one instance can be shared between threads. The mission version also
	 * depends on the owners object, matched by identity, and any table name other than gift is
	 * treated as mission.
	 */
	static final class MenuVersions {
		static final String[] TABLES = { "gift", "mission" };

		private Object save;
		private String scope;
		private String mission;
		private String gift;
		private Object owners;

		synchronized String get(final Object readSave, final String readScope, final String table,
				final Object readOwners) {
			if (readSave == null || readSave != save || !readScope.equals(scope))
				return null;
			if (table.equals("gift"))
				return gift;
			return readOwners == owners ? mission : null;
		}

		synchronized void remember(final Object readSave, final String readScope, final String table,
				final Object readOwners, final String version) {
			if (readSave == null)
				return;
			// A new save or scope discards both versions and the owners they were read with.
			if (readSave != save || !readScope.equals(scope)) {
				save = readSave;
				scope = readScope;
				mission = null;
				gift = null;
				owners = null;
			}
			if (table.equals("gift"))
				gift = version;
			else {
				owners = readOwners;
				mission = version;
			}
		}
	}
}
