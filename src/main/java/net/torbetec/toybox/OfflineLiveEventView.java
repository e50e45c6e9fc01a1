/*
 * Rebuilds the forge object's id lists from the economy's event schedule at a given time, and
 * renders the resulting live events as HTML. project reads the existing lists into ordered sets
 * and narrows the legacy banners to usable ones. For each scheduled event it asks
 * OfflineLiveEvents for the current run and the shop run, adds the scouts and quests of open runs,
 * and writes the sets back with live metadata. calendarHtml reads only the liveEvents array that
 * project stores, so it shows nothing until project has run.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineLiveEventView {

    private OfflineLiveEventView() {
    }

    /**
     * Only forge is changed; economy, legacy and content are read. forge must already hold
     * bannerIds, eventIds, limitedEventIds and shopEventIds, while closedHolidayQuestIds may be
     * missing and then starts empty.
     */
    public static void project(JSONObject forge, JSONObject economy, JSONObject legacy,
            JSONObject content, long now, OfflineLiveEvents.Log log) throws IOException, ParseException, JSONException {
        Set banners = ids(forge.getJSONArray("bannerIds"));
        Set events = ids(forge.getJSONArray("eventIds"));
        Set limited = ids(forge.getJSONArray("limitedEventIds"));
        Set shop = ids(forge.getJSONArray("shopEventIds"));
        Set holidays = ids(forge.optJSONArray("closedHolidayQuestIds"));
        Set referenced = ids(legacy.getJSONArray("banners"));
        Set loadable = ids(legacy.getJSONArray("poolIds"));
        Set artworkless = ids(legacy.optJSONArray("missingTop"));
        Set original = ids(content.getJSONArray("events"));
        // A banner is usable only when legacy lists it, it is in poolIds and it is not in
        // missingTop. For example, banners 1, 2 and 3 with poolIds 1 and 2 and missingTop 2 leave
        // just 1.
        referenced.retainAll(loadable);
        referenced.removeAll(artworkless);
        // Insertion-ordered sets keep the written arrays in first-seen order: existing ids first,
        // then new ones in schedule order.
        Set liveBannerIds = new LinkedHashSet(), liveEventIds = new LinkedHashSet();
        JSONObject liveEndSeconds = new JSONObject();
        JSONArray liveEvents = new JSONArray(), liveNotices = new JSONArray();
        JSONArray scheduled = economy.getJSONArray("events");
        for (int i = 0; i < scheduled.length(); i++) {
            JSONObject event = scheduled.getJSONObject(i);
            // Either run may be null. run drives visibility and activation, and displayRun only
            // decides shop listing.
            OfflineLiveEvents.Run run = OfflineLiveEvents.run(event, now);
            OfflineLiveEvents.Run displayRun = OfflineLiveEvents.shopRun(event, now);
            // A visible run may still be upcoming. The stored active flag records whether it is
            // open now, and calendarHtml reads that flag.
            if (run != null && run.visible(now)) {
                liveEvents.put(new JSONObject().put("key", event.getString("key")).put("run", run.key)
                        .put("title", event.getString("title")).put("start", run.start)
                        .put("end", run.end).put("yearly", run.yearly).put("active", run.open(now)));
                if (run.open(now) && event.optJSONObject("notice") != null) {
                    // The notice is copied by a string round trip, so forge does not hold the same
                    // JSONObject as the economy.
                    liveNotices.put(new JSONObject().put("key", event.getString("key")).put("run", run.key)
                            .put("notice", new JSONObject(event.getJSONObject("notice").toString())));
                }
            }
            JSONArray scouts = event.optJSONArray("scouts");
            if (run != null && run.open(now)) {
                for (int j = 0; scouts != null && j < scouts.length(); j++) {
                    long id = scouts.getJSONObject(j).getLong("bannerId");
                    // A banner that fails the usable check is only noted in the log and is not
                    // added to any list.
                    if (!referenced.contains(id)) log.note("Events: scout omitted; original pool or top artwork missing");
                    else {
                        banners.add(id);
                        liveBannerIds.add(id);
                        String timerKey = "banner:" + id;
                        // When several open events carry the same banner, the latest end wins.
                        // Ends 100 then 250 store 250, and the Long.MIN_VALUE default lets the
                        // first end always win.
                        liveEndSeconds.put(timerKey, Math.max(liveEndSeconds.optLong(timerKey, Long.MIN_VALUE), run.end));
                    }
                }
            }
            JSONArray quests = event.optJSONArray("quests");
            // Quests are walked when either the run is open or a shop run exists. Shop listing
            // needs only displayRun, and the other lists need an open run.
            if ((run != null && run.open(now)) || displayRun != null) {
                for (int j = 0; quests != null && j < quests.length(); j++) {
                    long id = quests.getJSONObject(j).getLong("eventId");
                    if (!original.contains(id)) log.note("Events: quest omitted; original event missing");
                    else {
                        if (displayRun != null) shop.add(id);
                        if (run != null && run.open(now)) {
                            // Opening a quest also takes it out of the closed holiday list.
                            events.add(id); limited.add(id); liveEventIds.add(id); holidays.remove(id);
                            String timerKey = "event:" + id;
                            liveEndSeconds.put(timerKey, Math.max(liveEndSeconds.optLong(timerKey, Long.MIN_VALUE), run.end));
                        }
                    }
                }
            }
        }
        // Every list is replaced with the widened set, so ids already present are never dropped.
        forge.put("bannerIds", array(banners)).put("eventIds", array(events))
                .put("limitedEventIds", array(limited)).put("shopEventIds", array(shop))
                .put("closedHolidayQuestIds", array(holidays))
                .put("liveBannerIds", array(liveBannerIds)).put("liveEventIds", array(liveEventIds))
                .put("liveEndSeconds", liveEndSeconds)
                .put("liveEvents", liveEvents).put("liveNotices", liveNotices);
    }

    /**
     * Returns an empty string when forge is null or has no live events. Titles are HTML-escaped,
     * and start and end are epoch seconds formatted in the given zone.
     */
    public static String calendarHtml(JSONObject forge, TimeZone zone) throws JSONException {
        JSONArray events = forge == null ? null : forge.optJSONArray("liveEvents");
        if (events == null || events.length() == 0) return "";
        StringBuilder html = new StringBuilder("<section><h2>Live Events</h2>");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            html.append("<article><h3>").append(escape(event.getString("title"))).append("</h3><p>")
                    .append(event.getBoolean("active") ? "Available now" : "Upcoming")
                    .append(event.getBoolean("yearly") ? " &middot; Every year" : "")
                    .append("<br>").append(escape(date(event.getLong("start"), zone)))
                    .append(" &ndash; ").append(escape(date(event.getLong("end"), zone)))
                    .append("</p></article>");
        }
        return html.append("</section>").toString();
    }

    public static String date(long seconds, TimeZone zone) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. For
        // example, 0 seconds in UTC formats as "Jan 1, 1970 00:00 UTC".
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy HH:mm z", Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date(seconds * 1000L));
    }

    private static String escape(String value) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static Set ids(JSONArray values) throws JSONException {
        Set out = new LinkedHashSet();
        // A null array yields an empty set, which is how optional lists that are absent become
        // empty.
        for (int i = 0; values != null && i < values.length(); i++) out.add(values.getLong(i));
        return out;
    }

    private static JSONArray array(Set values) {
        JSONArray out = new JSONArray();
        // The cast holds because every value reaches these sets through getLong or a long id.
        for (Object value : values) out.put(((Long) value).longValue());
        return out;
    }
}
