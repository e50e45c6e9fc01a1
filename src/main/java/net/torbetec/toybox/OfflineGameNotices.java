/*
 * Renders the notices screen as one HTML string from the calendar, the content data and the save's
 * access block. Banners and events are kept only when the save's allowed id lists contain them.
 * Live notices come first, then banners and events alternate. The merged list is paged four cards
 * to a page in the left column. The right column holds fixed text rows chosen by category.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the announcement list and its category pages as HTML. */
public final class OfflineGameNotices {
    /**
     * Every data-derived title, body, image and link in this class passes through here, so
     * changing the escaping here changes every card and row.
     */
    private static String escape(String value) {
        return OfflineCalendarNotice.esc(value);
    }

    /**
     * requested is a zero-based page index that is clamped, never rejected. A category other than
     * "maintenance" or "issues" gives the default rows. Throws JSONException when save lacks
     * access or its id arrays, or when the calendar lacks release or events.
     */
    public static String html(JSONObject calendar, JSONObject data, JSONObject save,
            OfflineCalendarNotice.Art art, int requested, String category)
            throws IOException, JSONException {
        JSONObject access = save.getJSONObject("access");
        boolean archive = access.optBoolean("archive");
        JSONArray allowedBanners = access.getJSONArray("bannerIds");
        JSONArray allowedEvents = access.getJSONArray("eventIds");
        List<JSONObject> banners = new ArrayList<>();
        Set<Long> seenBanners = new HashSet<>();
        JSONArray release = calendar.getJSONArray("release");
        for (int index = 0; index < release.length(); index++) {
            long id = release.getJSONObject(index).getLong("bannerId");
            // seenBanners.add returns false for an id already added, so a banner listed twice in
            // release yields one card. The allow check runs first, so rejected ids are never
            // recorded.
            if (!OfflineCalendarAccess.contains(allowedBanners, id) || !seenBanners.add(id)) continue;
            JSONObject entry = data.getJSONObject("banners").optJSONObject(Long.toString(id));
            // A release id with no entry under banners in data is dropped rather than shown
            // without a title.
            if (entry == null) continue;
            banners.add(new JSONObject().put("id", id).put("kind", "banner")
                    .put("title", entry.getString("name")));
        }
        JSONArray events = calendar.getJSONObject("events").getJSONArray("events");
        List<JSONObject> eventNotices = new ArrayList<>();
        // Events are not deduplicated, so a repeated eventId yields repeated cards.
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            if (!OfflineCalendarAccess.contains(allowedEvents, event.getLong("eventId"))) continue;
            eventNotices.add(new JSONObject().put("id", event.getLong("eventId")).put("kind", "event")
                    .put("title", event.getString("name")));
        }
        List<JSONObject> items = new ArrayList<>();
        JSONArray liveNotices = access.optJSONArray("liveNotices");
        // Live notices are added before any banner or event, so they fill the first slots of page
        // one.
        if (liveNotices != null) for (int index = 0; index < liveNotices.length(); index++) {
            JSONObject selected = liveNotices.getJSONObject(index);
            items.add(new JSONObject().put("kind", "live")
                    .put("title", selected.getJSONObject("notice").getString("title"))
                    .put("link", "/notice/live/" + selected.getString("key") + "/" + selected.getString("run")));
        }
        // Alternates banner and event, then continues with the longer list. For example, banners
        // B1, B2 and B3 with event E1 give B1, E1, B2, B3.
        for (int index = 0; index < Math.max(banners.size(), eventNotices.size()); index++) {
            if (index < banners.size()) items.add(banners.get(index));
            if (index < eventNotices.size()) items.add(eventNotices.get(index));
        }
        // This is the ceiling of items over four, with at least one page. For example, 9 items
        // give (9+3)/4 = 3 pages, and 0 items still give "Page 1 / 1".
        int pages = Math.max(1, (items.size() + 3) / 4);
        // With 3 pages, requested 7 becomes page 2 and requested -1 becomes page 0.
        int page = Math.max(0, Math.min(requested, pages - 1));
        StringBuilder out = new StringBuilder("<style>.notice-grid{display:grid;grid-template-columns:minmax(0,42fr) minmax(0,58fr);gap:14px}.notice-card,.notice-row{display:block;border:2px solid #8796b4;border-radius:6px;padding:12px;margin:0 0 12px;color:#fff;text-decoration:none;background:#202d40}.notice-card img{width:100%;height:auto;max-height:230px;object-fit:contain}.notice-tabs{display:flex;gap:8px;margin-bottom:18px}.notice-tabs a{text-decoration:none;flex:1;text-align:center;padding:12px 4px;color:#fff;border:2px solid #c6c1ef;border-radius:9px;background:linear-gradient(#7954a9,#302060)}.notice-row:before{content:'';display:block;width:35%;height:8px;background:#e30085;margin-bottom:16px}.notice-row small{color:#c3d5ee}.notice-row p{margin-bottom:0}@media(max-width:600px){.notice-grid{grid-template-columns:1fr}.notice-tabs a{font-size:14px}}</style>");
        out.append("<h2>Notices</h2><p>").append(archive ? "Archive available on this save" : "Currently available on this save")
                .append(" &middot; Original game artwork and recovered titles</p><div class='notice-grid'><section>");
        // Shows indexes page*4 up to page*4+3, cut at the list end, so page 2 of 9 items shows
        // only index 8.
        for (int index = page * 4; index < Math.min(items.size(), page * 4 + 4); index++) {
            JSONObject item = items.get(index);
            String kind = item.getString("kind");
            // Live items carry no id, so they skip the deadline text and the art lookup below.
            if (kind.equals("live")) {
                out.append("<a class='notice-card' href='https://offline.invalid").append(escape(item.getString("link")))
                        .append("'><small>LIVE EVENT</small><p>").append(escape(item.getString("title"))).append(" &rsaquo;</p></a>");
                continue;
            }
            long id = item.getLong("id");
            String link = (kind.equals("banner") ? "/announcement/" : "/notice/event/") + id;
            out.append("<a class='notice-card' href='https://offline.invalid").append(link).append("'><small>")
                    .append(kind.equals("banner") ? "SCOUT" : "EVENT").append(" &middot; ")
                    .append(escape(OfflineDeadlines.notice(calendar, save, kind, id)))
                    .append("</small>");
            String image = art.image(kind, id);
            // A null or empty image leaves a text-only card, and the title doubles as the alt
            // text.
            if (image != null && !image.isEmpty()) out.append("<img alt='")
                    .append(escape(item.getString("title"))).append("' src='").append(escape(image)).append("'>");
            out.append("<p>").append(escape(item.getString("title"))).append(" &rsaquo;</p></a>");
        }
        out.append("<p>Page ").append(page + 1).append(" / ").append(pages).append("</p>");
        // Previous and Next appear only when that neighbouring page exists, so a single page shows
        // neither.
        if (page > 0) out.append("<a href='https://offline.invalid/announcement?page=").append(page - 1)
                .append("'>Previous</a> &nbsp; ");
        if (page + 1 < pages) out.append("<a href='https://offline.invalid/announcement?page=").append(page + 1)
                .append("'>Next</a>");
        out.append("</section><section><nav class='notice-tabs'>")
                .append("<a href='https://offline.invalid/announcement'>Notice</a>")
                .append("<a href='https://offline.invalid/announcement?category=maintenance'>Maintenance</a>")
                .append("<a href='https://offline.invalid/announcement?category=issues'>Issues</a></nav>");
        if (category.equals("maintenance")) {
            row(out, 1, "Offline operation",
                    "There are no scheduled server maintenance periods. Progress is saved on this device.", null);
            row(out, 2, "Daily reset",
                    "Daily shop limits reset at 06:00 UTC. Six Lunch Boxes cost 100 FP; two packs are available each day.", null);
        } else if (category.equals("issues")) {
            row(out, 3, "Report a problem",
                    "Use the Forge menu to export diagnostic logs. Include the screen, quest and action that caused the problem. Save inclusion is optional.", null);
            row(out, 4, "Restored content",
                    "Event content is being tested by the community. Original artwork may fall back to English where a translated asset was not recovered.", null);
        } else {
            row(out, 5, "Welcome to SAOUB:FORGE",
                    "An independent offline revival. These notices use recovered game titles and artwork; current availability follows your save.", null);
            if (access.optBoolean("noticeVisible"))
                row(out, 6, "Banner and event timeline", "View the current week, upcoming scouts, events and exchanges.",
                        "/notice/timeline");
            JSONArray holidays = access.optJSONArray("holidayNotices");
            // Adds one row per string in holidayNotices, using the overload without an id, so the
            // text is printed as stored in the save.
            if (holidays != null) for (int index = 0; index < holidays.length(); index++)
                row(out, "Seasonal availability", holidays.getString(index), null);
            row(out, 7, "Ordinal Battle",
                    "A new season starts every Monday at 06:00 UTC. All 38 seasons repeat in order, independently of pace. Battle and rank-achievement rewards use the recovered reward tables.", null);
            row(out, 8, "Cathedral Assault",
                    "Cathedral unlocks one volume each Thursday at 06:00 UTC, independently of pace. Earlier volumes remain available. Forge Unbound has every volume unlocked.", null);
            row(out, 9, "War of Underworld",
                    "All 18 volumes repeat on an independent two-week schedule. View the current run, world-boss dates and local player/guild standings.", "/notice/wou");
            row(out, 10, "Ranking rewards",
                    "Rankings award score rewards. Open Forge boards run for seven real days; their bracket reward is paid once per event. Forge Unbound remains a sandbox without ranking rewards.", null);
            row(out, 11, "Scout details",
                    "Review the recovered featured characters, rates and step rules before scouting.", "/scout");
        }
        return out.append("</section></div>").toString();
    }

    /**
     * Looks up the title and the body separately by the row's id through
     * OfflineContentRuntime.notice, passing the built-in text along, and renders what comes back.
     */
    static void row(StringBuilder out, int id, String title, String body, String link) {
        row(out, OfflineContentRuntime.notice(id, "title", title),
                OfflineContentRuntime.notice(id, "body", body), link);
    }

    /**
     * A null link gives a plain article, and a non-null link makes the whole row an anchor. Title,
     * body and link are escaped here, so callers pass raw text.
     */
    static void row(StringBuilder out, String title, String body, String link) {
        out.append(link == null ? "<article class='notice-row'>" :
                "<a class='notice-row' href='https://offline.invalid" + escape(link) + "'>");
        out.append("<strong>").append(escape(title)).append("</strong><p>")
                .append(escape(body)).append("</p>")
                .append(link == null ? "</article>" : "</a>");
    }
}
