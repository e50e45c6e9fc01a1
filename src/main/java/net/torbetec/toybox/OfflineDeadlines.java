/*
 * Works out when banners, events, exchange shops and season passes stop being available, and turns
 * those ends into "Ends <date>" or "No time limit" text. end() scans the calendar rows, rerun
 * lanes and daily rotations for one id and returns a day bucket. label() puts that bucket behind
 * creator-defined deadlines and manual second-based overrides. exchangeEnds() writes shop end
 * times in seconds into the payload. nativeLabels() merges shop, banner and season labels into
 * id-sorted "id|label" lines. Day buckets become seconds as day * 86400 + 21600, which is six
 * hours into that UTC day.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Deadline labels for banners, events and exchange shops. */
public final class OfflineDeadlines {
	/** Formats a day bucket as a UTC date. */
	static String date(long dayIndex) {
		return OfflineCalendarNotice.date(dayIndex, TimeZone.getTimeZone("UTC"));
	}

	/** Latest end day bucket for a banner or event, or Long.MIN_VALUE when none is known. */
	static long end(JSONObject cfg, JSONObject p, JSONObject t, String source, long id)
	throws IOException, JSONException {
		// Banners read the banner lane's state, and every other source reads the event lane.
		JSONObject s = OfflineCalendar.laneState(
				cfg, source.equals("banner") ? "banner" : "event");
		JSONObject moment = OfflineCalendar.t(s);
		OfflineCalendar c = new OfflineCalendar(p);
		// toBucket moves a real-day offset onto the bucket scale: with lastBucket 120 and
		// elapsedRealDays 20 it is 100, so a window ending on real day 25 becomes bucket 125.
		long realDay = moment.getLong("elapsedRealDays"),
				toBucket = moment.getLong("lastBucket") - realDay;
		JSONArray rows = source.equals("banner")
				? p.getJSONArray("release")
				: p.getJSONObject("events").getJSONArray("events");
		long out = Long.MIN_VALUE;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// Skips rows for other ids; for events it also skips "lane:" rows, which this loop
			// does not handle.
			if ((source.equals("banner")
					? row.getLong("bannerId") : row.getLong("eventId")) != id
					|| (!source.equals("banner")
					&& row.optString("type").startsWith("lane:"))) {
				continue;
			}
			JSONArray w = c.window(s, row, "days", false);
			// A row's own window counts only while today is inside it and the window has an end.
			if (OfflineCalendar.inside(w, realDay) && !w.isNull(1)) {
				out = Math.max(out, toBucket + w.getLong(1));
			}
			// Rerun weeks can push a banner's end past its first window, through lane A/B end days
			// that are still in the future or, after week 50, through the current window's start
			// plus length.
			if (source.equals("banner")
					&& c.rerunWeeks(s).contains(row.getLong("week"))) {
				JSONObject schedule = moment.getJSONObject("reruns");
				JSONObject lanes = schedule.optJSONObject("lanes");
				if (lanes != null) {
					for (String which : new String[]{"A", "B"}) {
						JSONObject lane = lanes.optJSONObject(which);
						if (lane != null
								&& lane.optInt("week") == row.getInt("week")
								&& lane.optLong("endRealDay") > realDay) {
							out = Math.max(out, toBucket + lane.getLong("endRealDay"));
						}
					}
				}
				if (c.week(s) > 50) {
					JSONObject window = c.current(s);
					out = Math.max(out, toBucket + window.getLong("startDay")
							+ window.getLong("lengthDays"));
				}
			}
		}
		// A banner that is today's pick-up or free rotation entry lasts at least until the bucket
		// after lastBucket; an index of -1 or one out of range matches nothing.
		if (source.equals("banner")) {
			for (String type : new String[]{"dailyPickUp", "dailyFree"}) {
				JSONArray rotation = p.getJSONObject("rotations").getJSONArray(type);
				JSONObject marks = moment.getJSONObject("rotations");
				int index = marks.optInt(
						type.equals("dailyPickUp") ? "pickIndex" : "freeIndex", -1);
				if (index >= 0 && index < rotation.length()
						&& rotation.getJSONObject(index).getLong("bannerId") == id) {
					out = Math.max(out, moment.getLong("lastBucket") + 1);
				}
			}
		}
		// A holiday end stored under "source:id" can only extend the result, never shorten it.
		JSONObject ends = t.optJSONObject("holidayEndDays");
		return ends == null
				? out
				: Math.max(out, ends.optLong(source + ":" + id, Long.MIN_VALUE));
	}

	/** Collects shop end times in seconds into shopEndSeconds. */
	static void exchangeEnds(JSONObject cfg, JSONObject p, JSONObject t)
	throws IOException, JSONException {
		JSONObject ends = new JSONObject();
		// Only events listed in shopEventIds get an end; archive mode skips the calendar part
		// entirely.
		Set<Long> ids = OfflineCalendar.ids(t.getJSONArray("shopEventIds"));
		if (!OfflineSlotPolicy.archive(cfg)) {
			JSONObject s = OfflineCalendar.laneState(cfg, "event");
			JSONObject moment = OfflineCalendar.t(s);
			OfflineCalendar c = new OfflineCalendar(p);
			long realDay = moment.getLong("elapsedRealDays"),
					toBucket = moment.getLong("lastBucket") - realDay, end;
			int week = c.week(s);
			JSONArray rows = p.getJSONObject("events").getJSONArray("events");
			Set<Long> rerunWeeks = c.rerunWeeks(s);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				long id = row.getLong("eventId");
				if (!ids.contains(id)) {
					continue;
				}
				String type = row.getString("type");
				boolean lane = type.startsWith("lane:");
				if (lane && !type.equals("lane:cathedral")) {
					JSONArray rotation = p.getJSONObject("events").getJSONObject("lanes")
							.optJSONArray(type.substring(5));
					if (rotation == null) {
						// A lane with no rotation array has no computable end, and an end of 0 is
						// never stored.
						end = 0;
					} else {
						// Skip the weeks this lane keeps the same event.
						int sibling = week + 1;
						// Starting at next week, the search walks forward while this event holds
						// that week or the week before, so the end is the start of the first week
						// after its run. If it gets past week + length + 2, no end is recorded.
						while (sibling <= week + rotation.length() + 2
								&& (OfflineTimelineSchedule.laneAt(rotation, sibling) == id
								|| OfflineTimelineSchedule.laneAt(rotation, sibling - 1) == id)) {
							sibling++;
						}
						end = sibling > week + rotation.length() + 2
								? 0 : toBucket + c.boundary(s, sibling, false).getLong("startDay");
					}
				} else if (!type.equals("always") && !type.equals("lane:cathedral")) {
					JSONArray w = c.window(s, row, "days", false);
					end = OfflineCalendar.inside(w, realDay) && !w.isNull(1)
							? toBucket + w.getLong(1) : 0;
					// Story events in a rerun week take the latest of their window, the A/B lane
					// end days and, after week 50, the current window's end.
					if (type.equals("story") && rerunWeeks.contains(row.getLong("week"))) {
						JSONObject lanes = moment.getJSONObject("reruns")
								.optJSONObject("lanes");
						if (lanes != null) {
							for (String which : new String[]{"A", "B"}) {
								JSONObject item = lanes.optJSONObject(which);
								if (item != null && item.optInt("week") == row.getInt("week")) {
									end = Math.max(end, toBucket + item.optLong("endRealDay"));
								}
							}
						}
						if (week > 50) {
							JSONObject window = c.current(s);
							end = Math.max(end, toBucket + window.getLong("startDay")
									+ window.getLong("lengthDays"));
						}
					}
				} else {
					end = 0;
				}
				if (end > 0) {
					// A bucket of 10 becomes 10 * 86400 + 21600 = 885600 seconds.
					ends.put(Long.toString(id), end * 86400L + 21600);
				}
			}
		}
		JSONObject shadow = t.optJSONObject("wou");
		JSONObject forgeWou = cfg.getJSONObject("forge").optJSONObject("wouSchedule");
		if (shadow != null && forgeWou != null) {
			// The wou runs keep their own offset between days and buckets, taken from the forge's
			// wouSchedule rather than the event lane.
			long offset = forgeWou.getLong("lastBucket")
					- forgeWou.getLong("elapsedDays"),
					exchangedEnd;
			JSONArray rows = shadow.getJSONArray("runs");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				if (row.getBoolean("exchange")) {
					exchangedEnd = row.getLong("exchangeEndExclusive") + offset;
					ends.put(Long.toString(row.getLong("eventId")),
							exchangedEnd * 86400L + 21600);
				}
			}
		}
		// Only "shop:<id>" keys are read. holidayEndDays holds days and is converted, while
		// liveEndSeconds already holds seconds. Each one only raises the stored end, with a
		// missing id counting as 0.
		for (String source : new String[]{"holidayEndDays", "liveEndSeconds"}) {
			JSONObject table = t.optJSONObject(source);
			if (table == null) {
				continue;
			}
			Iterator<String> keys = table.keys();
			while (keys.hasNext()) {
				String key = keys.next(), id;
				if (!key.startsWith("shop:")) {
					continue;
				}
				id = key.substring(5);
				long value = table.getLong(key);
				if (source.equals("holidayEndDays")) {
					value = value * 86400L + 21600;
				}
				ends.put(id, Math.max(ends.optLong(id), value));
			}
		}
		// Replaces any earlier shopEndSeconds on the payload.
		t.put("shopEndSeconds", ends);
	}

	/** Deadline label for a banner or event, preferring creator-defined deadlines. */
	static String label(JSONObject cfg, JSONObject p, JSONObject t,
			String source, long id) throws IOException, JSONException {
		// Creator events come first, then creator scouts, then archive mode, then the timeline
		// schema check; only schema 2 reaches the computed deadline.
		String labeled = OfflineCreatorEvents.deadline(t, source, id);
		if (labeled != null) {
			return labeled;
		}
		labeled = OfflineCreatorScouts.deadline(t, source, id);
		if (labeled != null) {
			return labeled;
		}
		if (t.optBoolean("archive")) {
			return "No time limit";
		}
		if (OfflineCalendar.t(cfg).optInt("timelineSchema") != 2) {
			return "Schedule unavailable";
		}
		long artificial = end(cfg, p, t, source, id), manual;
		JSONObject ends = t.optJSONObject("liveEndSeconds");
		manual = ends == null ? Long.MIN_VALUE
				: ends.optLong(source + ":" + id, Long.MIN_VALUE);
		// A manual end in seconds wins unless the computed day, converted to seconds, falls later.
		// For example, manual 900000 against bucket 10 (885600) stays 900000.
		if (manual != Long.MIN_VALUE) {
			manual = artificial == Long.MIN_VALUE
					? manual : Math.max(manual, artificial * 86400L + 21600);
			return "Ends " + OfflineLiveEventView.date(manual,
					TimeZone.getTimeZone("UTC"));
		}
		return artificial == Long.MIN_VALUE ? "No time limit" : "Ends " + date(artificial);
	}

	/** Builds "id|label" lines for all known deadlines, sorted by id. */
	static String nativeLabels(JSONObject cfg, JSONObject p, JSONObject t)
	throws IOException, JSONException {
		JSONObject f = cfg.getJSONObject("forge");
		JSONObject a = f.optJSONObject("calendarAccess");
		// Without calendarAccess there is nothing to label, and the result is an empty string.
		if (a == null) {
			return "";
		}
		// The TreeMap keeps ids in ascending order, and a later put replaces an earlier label for
		// the same id: banners and seasons override shops.
		TreeMap<Long, String> out = new TreeMap<>();
		JSONArray rows = a.getJSONArray("bannerIds");
		JSONObject source = t.optJSONObject("exchangeShops");
		long end;
		if (source != null) {
			JSONObject shops = source.getJSONObject("shops");
			Iterator<String> keys = shops.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject shop = shops.getJSONObject(key);
				end = OfflineExchangeShops.deadline(cfg, source, shop);
				out.put(Long.parseLong(key),
						end == 0 ? "No time limit"
								: "Ends " + OfflineLiveEventView.date(end,
										TimeZone.getTimeZone("UTC")));
			}
		}
		for (int i = 0; i < rows.length(); i++) {
			long id = rows.getLong(i);
			// The access object stands in for t here, so holidayEndDays and liveEndSeconds are
			// read from calendarAccess.
			out.put(id, label(cfg, p, a, "banner", id));
		}
		// The i-th line of endLabels is paired with the i-th season in ordered() order.
		String[] endLabels = OfflineSeasonPassSchedule
				.endLabels(cfg, t, p).split("\n");
		List<JSONObject> seasons = OfflineSeasonPassSchedule.ordered(t);
		for (int i = 0; i < seasons.size(); i++) {
			out.put(seasons.get(i).getLong("seasonId"), endLabels[i]);
		}
		JSONObject passes = t.optJSONObject("eventPassRewards");
		if (passes != null) {
			Iterator<String> keys = passes.keys();
			while (keys.hasNext()) {
				JSONObject pass = passes.getJSONObject(keys.next());
				long seasonId = pass.getLong("seasonId");
				// An event pass labels its season only if no season label was set above.
				if (!out.containsKey(seasonId)) {
					out.put(seasonId, label(cfg, p, a, "event", pass.getLong("eventId")));
				}
			}
		}
		StringBuilder labels = new StringBuilder();
		for (Map.Entry<Long, String> row : out.entrySet()) {
			labels.append(row.getKey()).append('|')
					.append(row.getValue()).append('\n');
		}
		return labels.toString();
	}

	/** Label built from a config derived from the payload's own timeline. */
	static String notice(JSONObject p, JSONObject t, String source, long id)
			throws IOException, JSONException {
		// The config is rebuilt from the payload's own timeline, and its "access" object serves as
		// t.
		return label(shadow(t), p, t.getJSONObject("access"), source, id);
	}

	/** Minimal config carrying the payload's slot settings and timeline. */
	static JSONObject shadow(JSONObject t) throws JSONException {
		JSONObject schedule = t.getJSONObject("timeline");
		// A missing slotKind defaults to "normal" and a missing slotType to "run"; the timeline's
		// pace is copied into settings.
		return new JSONObject().put("forge", new JSONObject()
				.put("slotKind", t.optString("slotKind", "normal"))
				.put("slotType", t.optString("slotType", "run"))
				.put("settings", new JSONObject().put("pace", schedule.getString("pace")))
				.put("timeline", schedule));
	}
}
