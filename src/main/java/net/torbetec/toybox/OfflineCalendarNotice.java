/*
 * Renders a read-only HTML timeline of banners, events and season passes for a save slot. The html
 * method prefixes the live-event calendar and returns early for sandbox slots or a timeline whose
 * schema is not 2. Otherwise it wraps the timeline in a forge-shaped object so the OfflineCalendar
 * lane methods can read it. It then writes a pinned summary and one details block per week,
 * filling in only the selected week. Art supplies image URLs and captions, esc escapes every
 * catalog string, and date turns day numbers into text.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Read-only timeline projection; it never grants catalog eligibility or consumes events. */
public final class OfflineCalendarNotice {
	/** Image lookup for timeline artwork. */
	public interface Art {
		/**
		 * artwork skips null or empty results.
		 */
		String image(String type, long id);
		/**
		 * An empty caption means no caption paragraph is written.
		 */
		default String caption(final String type, final long id) { return ""; }
		/** Images that belong to one artifact. */
		default String[] images(final String type, final long id) throws JSONException {
			// Wraps the single image so one-image artifacts need only image.
			return new String[] { image(type, id) };
		}
	}

	static void artwork(final StringBuilder out, final Art art, final String type,
	    final long id) throws JSONException {
		// Several images are laid out as 30%-wide tiles, while a single image takes the full width
		// capped at 360px high.
		String[] images = art.images(type, id);
		out.append("<div style='display:flex;flex-wrap:wrap;gap:8px'>");
		for (String image : images) if (image != null && !image.isEmpty())
			out.append("<img style='max-width:100%;width:").append(images.length > 1
			    ? "30%;height:220px;object-fit:contain" : "100%;height:auto;max-height:360px;object-fit:contain")
			    .append("' alt='Recovered game artwork' src='").append(esc(image)).append("'>");
		out.append("</div>");
		String caption = art.caption(type, id);
		if (!caption.isEmpty()) out.append("<p class='muted'>").append(esc(caption)).append("</p>");
	}
	static String date(final long day, final TimeZone zone) {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe.
		DateFormat format = new SimpleDateFormat("MMM d, yyyy HH:mm z", Locale.US);
		format.setTimeZone(zone);
		// Days begin at 06:00 UTC: day d maps to d*86400 + 21600 seconds, so day 0 is 21600
		// seconds past the Unix epoch.
		return format.format(new Date((day * 86_400L + 21_600L) * 1000L));
	}
	static String esc(final String text) {
		// The ampersand is replaced first so the entities added afterwards are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
		    .replace("'", "&#39;");
	}
	public static String html(final JSONObject catalog, final JSONObject state, int selectedWeek,
	    final TimeZone zone, final Art art) throws IOException, JSONException {
		String html = OfflineLiveEventView.calendarHtml(state.optJSONObject("access"), zone);
		JSONObject timeline = state.getJSONObject("timeline");
		if (state.optString("slotKind").equals("sandbox"))
			return html + "<p>All-Data has full archive access.</p>";
		// In this case the calendar HTML built above is dropped.
		if (timeline.optInt("timelineSchema") != 2)
			return "<p>The event timeline is awaiting activation.</p>";
		// The OfflineCalendar lane methods read slotKind, pace and timeline from under forge, so
		// the timeline is wrapped in that shape.
		JSONObject forge = new JSONObject().put("forge", new JSONObject()
		    .put("slotKind", "normal")
		    .put("settings", new JSONObject().put("pace", timeline.getString("pace")))
		    .put("timeline", timeline));
		OfflineCalendar calendar = new OfflineCalendar(catalog);
		JSONObject banner = OfflineCalendar.laneState(forge, "banner");
		JSONObject limited = OfflineCalendar.laneState(forge, "event");
		int currentWeek = calendar.week(banner);
		int currentEvent = calendar.week(limited);
		// An out-of-range selection falls back to the current banner week, capped at 50.
		if (selectedWeek < 1 || selectedWeek > 50) selectedWeek = Math.min(currentWeek, 50);
		JSONObject bannerSteps = OfflineCalendar.t(banner);
		JSONObject eventSteps = OfflineCalendar.t(limited);
		// The epoch is the absolute day the lane started. For example, lastBucket 100 and
		// elapsedRealDays 30 give 70, and a week with startDay 14 and lengthDays 7 ends on day 91.
		long bannerEpoch = bannerSteps.getLong("lastBucket") - bannerSteps.getLong("elapsedRealDays");
		long eventEpoch = eventSteps.getLong("lastBucket") - eventSteps.getLong("elapsedRealDays");
		long today = timeline.getLong("lastBucket");
		JSONObject current = calendar.current(banner);
		StringBuilder body = new StringBuilder("<h2>Banner Timeline</h2><div class='pinned'>");
		body.append("<p>Banners: Week ").append(currentWeek).append(" &middot; Events: Week ")
		    .append(currentEvent).append(" &middot; ").append(pace(bannerSteps.getString("pace"))).append("<br>Ends ")
		    .append(date(bannerEpoch + current.getLong("startDay") + current.getLong("lengthDays"), zone))
		    .append("</p>");
		// A pending pace is shown as starting when the current banner week ends.
		if (!bannerSteps.isNull("pendingPace")) body.append("<p>Next week onward: ")
		    .append(pace(bannerSteps.getString("pendingPace"))).append(" from ")
		    .append(date(bannerEpoch + current.getLong("startDay") + current.getLong("lengthDays"), zone))
		    .append("</p>");
		DateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
		timeFormat.setTimeZone(zone);
		JSONObject ordinal = state.optJSONObject("ordinalSchedule");
		JSONObject cathedral = state.optJSONObject("cathedralSchedule");
		String ordinalName = "Ordinal";
		if (ordinal != null) {
			long seasonId = ordinal.optLong("activeSeasonId");
			JSONArray oSeasons = catalog.getJSONObject("events").getJSONArray("ordinalSeasons");
			// The name becomes "Ordinal Vol. n", where n is the matching season's position; with
			// no match it stays "Ordinal".
			for (int i = 0; i < oSeasons.length(); i++)
				if (oSeasons.getJSONObject(i).getLong("seasonId") == seasonId)
					ordinalName += " Vol. " + (i + 1);
		}
		String cathedralName = "Cathedral";
		if (cathedral != null) {
			long eventId = cathedral.optLong("activeEventId");
			JSONArray events = catalog.getJSONObject("events").getJSONArray("events");
			for (int i = 0; i < events.length(); i++)
				if (events.getJSONObject(i).getLong("eventId") == eventId)
					cathedralName = events.getJSONObject(i).getString("name");
		}
		// floorMod gives 0 to 6, so both dates fall 1 to 7 days ahead. For example, today = 10
		// gives the Ordinal end 10+7-6 = 11 and the weekly unlock 10+7-3 = 14.
		body.append("<p>").append(esc(ordinalName)).append(" until ")
		    .append(date(today + 7 - Math.floorMod(today + 3, 7), zone)).append("<br>")
		    .append(esc(cathedralName)).append(" unlocked; earlier volumes remain available. Next weekly unlock: ")
		    .append(date(today + 7 - Math.floorMod(today, 7), zone)).append("</p></div><p>Dates use ")
		    .append(esc(zone.getID())).append(". Days change at ")
		    .append(timeFormat.format(new Date((today * 86_400L + 21_600L) * 1000L)))
		    .append(" your time (06:00 UTC). Future dates are estimates and follow your pending pace.</p>");
		// The current week (capped at 50) comes first, then later weeks up to 50, then earlier
		// weeks down to 1. For example, current week 3 gives 3, 4, …, 50, 2, 1.
		List<Integer> weeks = new ArrayList<>();
		weeks.add(Math.min(currentWeek, 50));
		for (int i = Math.min(currentWeek, 50); i <= 50; i++) if (i != Math.min(currentWeek, 50)) weeks.add(i);
		for (int i = Math.min(currentWeek - 1, 50); i >= 1; i--) if (i != Math.min(currentWeek, 50)) weeks.add(i);
		JSONArray releases = catalog.getJSONArray("release");
		JSONArray events = catalog.getJSONObject("events").getJSONArray("events");
		JSONArray passes = catalog.getJSONObject("seasonPass").getJSONArray("seasons");
		for (int week : weeks) {
			JSONObject window = calendar.boundary(banner, week, true);
			// Labels compare against the uncapped current week, so beyond week 50 every block
			// reads Past.
			body.append("<details ").append(week == selectedWeek ? "open" : "")
			    .append("><summary>Week ").append(week).append(week > currentWeek ? " &middot; Estimated"
			    : week < currentWeek ? " &middot; Past" : " &middot; Current")
			    .append(" &mdash; ")
			    .append(date(bannerEpoch + window.getLong("startDay"), zone)).append(" to ")
			    .append(date(bannerEpoch + window.getLong("startDay") + window.getLong("lengthDays"), zone))
			    .append("</summary>");
			// Only the selected week is filled in; every other week gets a link that reloads the
			// page with that week selected.
			if (week == selectedWeek) {
				// Non-exchange releases get articles with artwork, and point exchanges are listed
				// after them as plain lines.
				for (int i = 0; i < releases.length(); i++) { JSONObject r = releases.getJSONObject(i);
				if (r.getInt("week") != week || r.getString("role").equals("exchange")) continue;
				long id = r.getLong("bannerId");
				body.append("<article><h3>").append(esc(r.optString("titleEnglish", r.optString("title"))))
				 .append("</h3>");
				artwork(body, art, "banner", id); body.append("<p>")
				    .append(esc(r.getString("role"))).append(" &middot; ")
				    .append(range(calendar.window(banner, r, "days", currentWeek < week), bannerEpoch, zone))
				    .append("</p></article>"); }
				for (int i = 0; i < releases.length(); i++) { JSONObject r = releases.getJSONObject(i);
				if (r.getInt("week") != week || !r.getString("role").equals("exchange")) continue;
				body.append("<p>Point exchange &middot; ")
				    .append(esc(r.optString("titleEnglish", r.optString("title")))).append("<br>")
				    .append(range(calendar.window(banner, r, "days", currentWeek < week), bannerEpoch, zone))
				    .append("</p>"); }
				for (int i = 0; i < events.length(); i++) { JSONObject ev = events.getJSONObject(i);
				// Events are placed by their week on the event lane, which can differ from the
				// banner lane.
				if (calendar.eventWeek(limited, ev, currentEvent < week) != week) continue;
				body.append("<article><h3>").append(esc(ev.getString("name"))).append("</h3>");
				artwork(body, art, "event", ev.getLong("eventId"));
				if (ev.getString("type").equals("lane:cathedral"))
					body.append("<p>One Cathedral volume unlocks each Thursday at 06:00 UTC. Earlier volumes remain available.</p>");
				else body.append("<p>")
				    .append(range(calendar.window(limited, ev, "days", currentEvent < week),
				        eventEpoch, zone))
				    .append(ev.getString("type").equals("story")
				        ? "<br>Story stays open; these dates apply to limited content." : "")
				    .append("</p>");
				body.append("</article>"); }
				for (int i = 0; i < passes.length(); i++) {
					JSONObject s = passes.getJSONObject(i);
					// Season n covers weeks 3n-2 to 3n; for example, season 2 covers weeks 4 to 6.
					int first = (s.getInt("season") - 1) * 3 + 1;
					if (week < first || week >= first + 3) continue;
				artwork(body, art, "pass", s.getLong("seasonId"));
				body.append("<h3>Season Pass &middot; ").append(esc(s.getString("nameEnglish")))
				    .append("</h3><p>Weeks ").append(first).append("&ndash;").append(first + 2)
				    .append(". Both tracks unlocked. Claim earned rewards from the native Season Pass screen.</p>");
				}
				body.append("</details>");
			} else body.append("<p><a href='https://offline.invalid/notice/timeline?week=").append(week)
			    .append("'>View banners and events</a></p></details>");
		}
		return html + body;
	}
	static String pace(final String pace) {
		// Any unrecognised pace shows as Default.
		return pace.equals("daily") ? "Keep the Doctor Away" : pace.equals("fast") ? "Fast"
		    : pace.equals("original") ? "Original" : "Default";
	}
	static String range(final JSONArray pair, final long epoch, final TimeZone zone) throws JSONException {
		// The pair holds lane-relative start and end days with an exclusive end, and a null end
		// shows as ongoing.
		return date(pair.getLong(0) + epoch, zone) + " &ndash; " + (pair.isNull(1) ? "ongoing"
		    : date(epoch + pair.getLong(1), zone) + " (exclusive)");
	}
}
