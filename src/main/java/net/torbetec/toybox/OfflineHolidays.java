/*
 * Works out which calendar holidays cover a given day and folds them into a save's home baseline.
 * Days are counted from the epoch in UTC: observe latches the current 06:00-UTC day from bucket
 * into forge.holidayDay. project reads that latched day, uses window to place each holiday's MM-DD
 * range in the right year, and rewrites the baseline's banner, event, shop and notice lists. It
 * also persists ranking freezes and released units in forge. active and shopPriority answer a
 * simpler question: which holidays match a calendar date by month and day alone, used to order
 * shop offers.
 */
package net.torbetec.toybox;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineHolidays {
	/**
	 * Compares month and day only, encoded as MM*100+DD, so 25 December becomes 1225, and strips
	 * the dash from start and end the same way. Long.MIN_VALUE is the no-day sentinel and yields
	 * an empty array. A wrapping range with start 12-20 and end 01-05 gives 1220 and 105, so both
	 * 1230 and 102 match while 600 does not.
	 */
	static JSONArray active(final JSONObject calendar, final long day) throws JSONException {
		final JSONArray result = new JSONArray();
		if (calendar == null || day == Long.MIN_VALUE)
			return result;
		final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
		utc.setTimeInMillis(day * 24L * 60L * 60L * 1000L);
		final int current = (utc.get(Calendar.MONTH) + 1) * 100 + utc.get(Calendar.DAY_OF_MONTH);
		final JSONArray holidays = calendar.getJSONArray("holidays");
		for (int index = 0; index < holidays.length(); index++) {
			final JSONObject holiday = holidays.getJSONObject(index);
			final int start = Integer.parseInt(holiday.getString("start").replace("-", ""));
			final int end = Integer.parseInt(holiday.getString("end").replace("-", ""));
			// A range whose start is after its end wraps around the new year.
			if (start <= end ? current >= start && current <= end : current >= start || current <= end)
				result.put(holiday);
		}
		return result;
	}

	/**
	 * Shifts epoch seconds back six hours before dividing by a day, so each bucket runs from 06:00
	 * UTC to the next 06:00. floorDiv rounds down: epoch 1000, at 00:16 UTC on the first day,
	 * gives floorDiv(-20600, 86400) = -1, the previous day.
	 */
	static long bucket(final long epoch) {
		return Math.floorDiv(epoch - 6L * 60L * 60L, 24L * 60L * 60L);
	}

	/**
	 * Reads a zero-padded MM-DD string by position, with characters 0-1 as month and 3-4 as day.
	 * Returns that date's day index at UTC midnight; clear() drops the current time of day so the
	 * division lands exactly on the date.
	 */
	static long day(final int year, final String monthDay) {
		final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
		utc.clear();
		utc.set(year, Integer.parseInt(monthDay.substring(0, 2)) - 1, Integer.parseInt(monthDay.substring(3, 5)));
		return utc.getTimeInMillis() / (24L * 60L * 60L * 1000L);
	}

	/**
	 * Latches the current bucket into forge.holidayDay and returns true only when it writes a
	 * newer one. A bucket inside the integrity reset suppression, or older than the latched day or
	 * the daily bucket, leaves the latch as it is, so a clock set backwards never moves the
	 * holiday day back.
	 */
	static boolean observe(final JSONObject root, final long now) throws JSONException {
		final JSONObject forge = root.getJSONObject("forge");
		final long bucket = bucket(now);
		final long latched = forge.optLong("holidayDay", Long.MIN_VALUE);
		final JSONObject integrity = forge.getJSONObject("integrity");
		if (bucket <= integrity.optLong("resetSuppressedThroughBucket", Long.MIN_VALUE))
			return false;
		if (bucket < latched || bucket < forge.getJSONObject("daily").optLong("bucket", Long.MIN_VALUE))
			return false;
		if (bucket == latched)
			return false;
		forge.put("holidayDay", bucket);
		return true;
	}

	/**
	 * Rebuilds the baseline's holiday fields in place from the latched day and returns whether
	 * forge changed, including the latch written by observe. Nothing is projected while the save
	 * is unbound or before any day has been latched, but observe still runs first so the latch
	 * keeps advancing.
	 */
	static boolean project(final JSONObject root, final JSONObject holidayConfig, final JSONObject baseline,
			final JSONArray defaultCloseIds, final long now) throws JSONException {
		if (holidayConfig == null)
			return false;
		boolean changed = observe(root, now);
		final JSONObject forge = root.getJSONObject("forge");
		if (OfflineSlotPolicy.unbound(root))
			return changed;
		final long day = forge.optLong("holidayDay", Long.MIN_VALUE);
		if (day == Long.MIN_VALUE)
			return changed;
		final Set<Long> defaultBanners = OfflineCalendar.ids(baseline.getJSONArray("bannerIds"));
		final Set<Long> defaultClose = OfflineCalendar.ids(defaultCloseIds);
		// Holiday banners gathered here are later limited to defaultCloseIds before they join the
		// baseline.
		final Set<Long> actionableBanners = new TreeSet<Long>();
		final Set<Long> baseEvents = OfflineCalendar.ids(baseline.getJSONArray("eventIds"));
		final Set<Long> baseLimited = OfflineCalendar.ids(baseline.getJSONArray("limitedEventIds"));
		final Set<Long> actionableEvents = new TreeSet<Long>(baseEvents);
		final Set<Long> actionableLimited = new TreeSet<Long>(baseLimited);
		final Set<Long> actionableShop = OfflineCalendar.ids(baseline.getJSONArray("shopEventIds"));
		final Set<Long> special = new LinkedHashSet<Long>();
		final Set<Long> closeSpecial = new TreeSet<Long>();
		// Released units accumulate across days: the stored list is the starting point and only
		// grows, so a size change at the end means new units.
		final Set<Long> releasedUnits = OfflineCalendar.ids(forge.optJSONArray("holidayReleasedUnitIds"));
		final int beforeUnits = releasedUnits.size();
		final JSONArray names = new JSONArray();
		final JSONArray notices = new JSONArray();
		final JSONObject frozenRankings = new JSONObject();
		// Maps keys such as banner:id, event:id or shop:id to the exclusive end day of that item.
		final JSONObject lifetimes = new JSONObject();
		final JSONArray holidays = holidayConfig.getJSONArray("holidays");
		for (int index = 0; index < holidays.length(); index++) {
			final JSONObject holiday = holidays.getJSONObject(index);
			// window gives the start day, the exclusive end day and the holiday's base year;
			// active means the latched day is inside that range.
			final long[] window = window(holiday, day);
			final boolean active = day >= window[0] && day < window[1];
			// Exchange shops stay open for a week after the holiday ends.
			final boolean shop = day >= window[0] && day < window[1] + 7L;
			if (active) {
				names.put(holiday.getString("name"));
				actionableBanners.addAll(OfflineCalendar.ids(holiday.getJSONArray("bannerIds")));
				releasedUnits.addAll(OfflineCalendar.ids(holiday.getJSONArray("unitIds")));
				// The notice names the richest content the holiday has: season passes first, then
				// events, then banners alone.
				notices.put(holiday.getString("name")
						+ (holiday.optJSONArray("seasonPasses") != null
								&& holiday.getJSONArray("seasonPasses").length() > 0
										? " banners, events & Season Pass: "
										: holiday.optJSONArray("events") != null
												&& holiday.getJSONArray("events").length() > 0
														? " banners & events: " : " banners: ")
						+ holiday.getString("start") + " - " + holiday.getString("end") + " (06:00 UTC)");
			}
			if (active)
				for (final long id : OfflineCalendar.ids(holiday.getJSONArray("bannerIds")))
					lifetimes.put("banner:" + id, window[1]);
			if (shop) {
				actionableBanners.addAll(OfflineCalendar.ids(holiday.optJSONArray("exchangeBannerIds")));
				for (final long id
						: OfflineCalendar.ids(holiday.optJSONArray("exchangeBannerIds")))
					lifetimes.put("banner:" + id, window[1] + 7L);
			}
			final JSONArray events = holiday.optJSONArray("events");
			if (events != null) {
				for (int eventIndex = 0; eventIndex < events.length(); eventIndex++) {
					final JSONObject event = events.getJSONObject(eventIndex);
					final long id = event.getLong("eventId");
					if (active) {
						actionableEvents.add(id);
						actionableLimited.add(id);
						special.add(id);
						lifetimes.put("event:" + id, window[1]);
					}
					if (shop) {
						actionableShop.add(id);
						lifetimes.put("shop:" + id, window[1] + 7L);
					}
					// Ranking events freeze from the holiday start until the payout date in the
					// base year, which can fall after the holiday has ended. During that gap the
					// board stays frozen, and unless the event is also a baseline event, its
					// quests are listed as closed.
					if (event.optBoolean("ranking")) {
						final JSONObject reward = event.getJSONObject("rankingPayout");
						final long payout = day((int) window[2],
								String.format(Locale.ROOT, "%02d-%02d", reward.getInt("month"),
										reward.getInt("day")));
						if (day >= window[0] && day < payout) {
							frozenRankings.put(Long.toString(id),
									new JSONObject().put("year", window[2]).put("startDay", window[0])
											.put("endDay", window[1]).put("payoutDay", payout));
							if (!active && !baseEvents.contains(id))
								closeSpecial.add(id);
							if (!active) {
								final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
								utc.setTimeInMillis(payout * 24L * 60L * 60L * 1000L);
								notices.put(holiday.getString("name") + " ranking: final board frozen. "
										+ String.format(Locale.US, "Rewards on %1$tb %1$te at 06:00 UTC.", utc));
							}
						}
					}
				}
			}
		}
		// Only holiday banners already among the default close ids survive, and these are then
		// merged into the baseline banner list.
		actionableBanners.retainAll(defaultClose);
		defaultBanners.addAll(actionableBanners);
		// normalLimitedEventIds keeps the limited events as they were before holiday events were
		// added.
		baseline.put("bannerIds", OfflineCalendar.array(defaultBanners))
				.put("holidayBannerIds", OfflineCalendar.array(actionableBanners))
				.put("holidayEndDays", lifetimes)
				.put("holidayNames", names)
				.put("holidayNotices", notices)
				.put("normalLimitedEventIds", OfflineCalendar.array(baseLimited))
				.put("eventIds", OfflineCalendar.array(actionableEvents))
				.put("limitedEventIds", OfflineCalendar.array(actionableLimited))
				.put("shopEventIds", OfflineCalendar.array(actionableShop))
				.put("holidayEventIds", OfflineCalendar.array(special))
				.put("closedHolidayQuestIds", OfflineCalendar.array(closeSpecial));
		// The ranking selection is rewritten only when its JSON differs, so a day with no change
		// reports none.
		if (!OfflineState.sameJson(frozenRankings, forge.optJSONObject("holidayRankingSelection"))) {
			forge.put("holidayRankingSelection", frozenRankings);
			changed = true;
		}
		if (beforeUnits != releasedUnits.size()) {
			forge.put("holidayReleasedUnitIds", OfflineCalendar.array(releasedUnits));
			changed = true;
		}
		return changed;
	}

	/**
	 * Lists offer keys of holidays active on the calendar day, in holiday order and then key
	 * order, skipping offers already owned. The added set drops a key already taken for an earlier
	 * holiday, and the break stops at the first unowned offer with that key.
	 */
	static JSONArray shopPriority(final JSONObject root, final JSONObject holidayConfig, final long day)
			throws JSONException {
		final JSONArray result = new JSONArray();
		final Set<String> added = new HashSet<String>();
		final JSONArray holidays = active(holidayConfig.optJSONObject("holidays"), day);
		final JSONArray offers = holidayConfig.getJSONArray("offers");
		for (int index = 0; index < holidays.length(); index++) {
			final JSONArray keys = holidays.getJSONObject(index).getJSONArray("offerKeys");
			for (int keyIndex = 0; keyIndex < keys.length(); keyIndex++) {
				final String key = keys.getString(keyIndex);
				for (int offerIndex = 0; offerIndex < offers.length(); offerIndex++) {
					final JSONObject offer = offers.getJSONObject(offerIndex);
					if (offer.getString("key").equals(key) && !OfflineDailyPacks.owned(root, offer)
							&& added.add(key)) {
						result.put(key);
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Places a holiday's MM-DD range relative to the day: the base year is the day's year, or the
	 * year before when the day is earlier than that year's start. Zero-padded MM-DD strings
	 * compare in date order, so a start after the end marks a range that crosses the new year and
	 * ends in base+1. Example: start 12-20, end 01-05 and day 2 January 2025 give base 2024 and a
	 * range from 20 December 2024 up to, not including, 6 January 2025.
	 */
	static long[] window(final JSONObject holiday, final long day) throws JSONException {
		final int year = year(day);
		final String start = holiday.getString("start");
		final String end = holiday.getString("end");
		final int crosses = start.compareTo(end) > 0 ? 1 : 0;
		final int base = day < day(year, start) ? year - 1 : year;
		return new long[] { day(base, start), day(base + crosses, end) + 1L, base };
	}

	/**
	 * Calendar year, in UTC, of a day index.
	 */
	static int year(final long day) {
		final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
		utc.setTimeInMillis(day * 24L * 60L * 60L * 1000L);
		return utc.get(Calendar.YEAR);
	}
}
