/*
 * Adds creator scouts to catalog files and reads their release windows back out of calendar state
 * and scout requests. The constructor deep-copies the scouts, and patch edits the root it is given
 * according to the catalog file name. Each scout's window holds id, released, start, end and
 * points. It goes under creatorScouts in scout-content.json and under creatorWindows in the
 * scoutRules section. project, requireWindow, deadline and notice read it back from those places.
 * active decides visibility for both projection and request checks.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Patches catalog files and calendar state with creator scouts. */
public final class OfflineCreatorScouts {
    private final JSONArray scouts;

    public OfflineCreatorScouts(JSONArray scouts) throws JSONException {
        // A null array becomes empty, and patch then returns every root unchanged.
        this.scouts = scouts == null ? new JSONArray() : (JSONArray) OfflineCatalogCache.copy(scouts);
    }

    public JSONObject patch(String name, JSONObject root) throws JSONException {
        if (scouts.length() == 0) {
            return root;
        }
        if (name.equals("element-filters.json")) {
            for (int index = 0; index < scouts.length(); index ++) {
                JSONObject scout = scouts.getJSONObject(index);
                // Keyed by the scout id as a string, for example 42 becomes "42", holding a copy
                // of its elements.
                root.getJSONObject("banner").put(Long.toString(scout.getLong("id")),
                        OfflineCatalogCache.copy(scout.getJSONArray("elements")));
            }
        } else if (name.startsWith("economy-sections/") && name.endsWith(".json")) {
            // For example, "economy-sections/prices.json" yields "prices"; other section names are
            // left alone.
            String section = name.substring("economy-sections/".length(), name.length() - ".json".length());
            if (Arrays.asList("banners", "prices", "modifiers", "scoutRules").contains(section)) {
                section(section, root.getJSONObject("value"));
            }
        } else if (name.equals("economy.json") && !(root instanceof OfflineCatalogCache.Sections)) {
            for (String section : new String[]{"banners", "prices", "modifiers", "scoutRules"}) {
                if (root.has(section)) {
                    section(section, root.getJSONObject(section));
                }
            }
        } else if (name.equals("scout-content.json")) {
            JSONArray windows = new JSONArray();
            for (int index = 0; index < scouts.length(); index ++) {
                JSONObject scout = scouts.getJSONObject(index);
                JSONObject economy = scout.getJSONObject("economy");
                long id = scout.getLong("id");
                windows.put(window(scout));
                // append ignores ids already present, so the same list patched twice gains no
                // duplicates.
                append(root.getJSONArray("banners"), id);
                append(root.getJSONArray("infoBanners"), id);
                for (Iterator<String> pool = economy.getJSONObject("banners").keys(); pool.hasNext(); ) {
                    append(root.getJSONArray("poolIds"), Long.parseLong(pool.next()));
                }
                JSONObject points = economy.getJSONObject("scoutRules").getJSONObject("points");
                for (Iterator<String> keys = points.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    append(root.getJSONArray("pointIds"), Long.parseLong(key));
                    // Each point's exchange banner is also listed as an info banner.
                    append(root.getJSONArray("infoBanners"), points.getJSONObject(key).getLong("exchangeBanner"));
                }
            }
            root.put("creatorScouts", windows);
        }
        return root;
    }

    private void section(String name, JSONObject current) throws JSONException {
        for (int index = 0; index < scouts.length(); index ++) {
            JSONObject scout = scouts.getJSONObject(index);
            JSONObject entry = scout.getJSONObject("economy").getJSONObject(name);
            // scoutRules merges the banner and point maps, enables the scout id and stores its
            // window; other sections merge the scout's entry into the section root.
            if (name.equals("scoutRules")) {
                merge(current.getJSONObject("banners"), entry.getJSONObject("banners"));
                merge(current.getJSONObject("points"), entry.getJSONObject("points"));
                append(current.getJSONArray("enabled"), scout.getLong("id"));
                JSONObject windows = current.optJSONObject("creatorWindows");
                if (windows == null) { windows = new JSONObject(); current.put("creatorWindows", windows); }
                windows.put(Long.toString(scout.getLong("id")), window(scout));
            } else {
                merge(current, entry);
            }
        }
    }

    private static JSONObject window(JSONObject scout) throws JSONException {
        JSONObject window = new JSONObject();
        for (String key : new String[]{"id", "released", "start", "end"}) window.put(key, scout.get(key));
        window.put("points", OfflineCatalogCache.copy(scout.getJSONObject("economy")
                .getJSONObject("scoutRules").getJSONObject("points")));
        return window;
    }

    /**
     * Returns a copy of the first scout's pool keyed by this id, or null if no scout has it.
     */
    public JSONObject pool(long id) throws JSONException {
        for (int index = 0; index < scouts.length(); index ++) {
            JSONObject pool = scouts.getJSONObject(index).getJSONObject("economy")
                    .getJSONObject("banners").optJSONObject(Long.toString(id));
            if (pool != null) {
                return (JSONObject) OfflineCatalogCache.copy(pool);
            }
        }
        return null;
    }

    /**
     * Does nothing when the source has no creatorScouts. Each scout id is removed from the banner
     * ids and added back only if it is active at the forge's visibility time. Each exchange banner
     * is added only when the item table shows a positive amount for that point item.
     */
    public static void project(JSONObject forge, JSONObject source, JSONObject state, long now)
            throws JSONException {
        JSONArray created = source.optJSONArray("creatorScouts");
        if (created == null) return;
        Set banners = OfflineCalendar.ids(state.getJSONArray("bannerIds"));
        long visibilityTime = OfflineLiveEvents.visibilityTime(forge.getJSONObject("forge"), now);
        // Windows are recorded for every creator scout, whether visible or not.
        JSONObject windows = new JSONObject();
        for (int index = 0; index < created.length(); index ++) {
            JSONObject scout = created.getJSONObject(index);
            windows.put(Long.toString(scout.getLong("id")), copy(scout));
        }
        state.put("creatorScoutWindows", windows);
        for (int index = 0; index < created.length(); index ++) {
            JSONObject scout = created.getJSONObject(index);
            long id = scout.getLong("id");
            // The remove comes first, so a stale entry from an earlier projection is dropped when
            // the scout is no longer active.
            banners.remove(Long.valueOf(id));
            if (active(scout, visibilityTime)) banners.add(Long.valueOf(id));
            JSONObject points = scout.getJSONObject("points");
            for (Iterator<String> keys = points.keys(); keys.hasNext(); ) {
                String key = keys.next();
                long exchange = points.getJSONObject(key).getLong("exchangeBanner");
                banners.remove(Long.valueOf(exchange));
                JSONObject item = OfflineEconomy.find(forge.getJSONObject("tables").getJSONArray("item"),
                        "itemId", Long.parseLong(key));
                if (item != null && item.optLong("amount") > 0L) banners.add(Long.valueOf(exchange));
            }
        }
        state.put("bannerIds", OfflineCalendar.array(banners));
    }

    public static void requireWindow(JSONObject state, JSONObject request, long id, long now)
            throws IOException, JSONException {
        // A request without a recorded window passes; only a recorded window that is not active
        // throws.
        JSONObject rules = request.optJSONObject("scoutRules");
        JSONObject windows = rules == null ? null : rules.optJSONObject("creatorWindows");
        JSONObject window = windows == null ? null : windows.optJSONObject(Long.toString(id));
        if (window != null && !active(window, OfflineLiveEvents.visibilityTime(
                state.getJSONObject("forge"), now))) {
            throw new IOException("This custom scout is outside its release window");
        }
    }

    /**
     * Requires released true; start is inclusive and end exclusive, and either may be null for no
     * limit. With start 100 and end 200, now 100 and 199 are active and 200 is not.
     */
    static boolean active(JSONObject window, long now) {
        return window.optBoolean("released")
                && (window.isNull("start") || now >= window.optLong("start"))
                && (window.isNull("end") || now < window.optLong("end"));
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return (JSONObject) OfflineCatalogCache.copy(object);
    }

    private static void merge(JSONObject current, JSONObject entry) throws JSONException {
        for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
            String key = keys.next();
            current.put(key, OfflineCatalogCache.copy(entry.get(key)));
        }
    }

    /**
     * A linear scan keeps the array free of duplicate ids.
     */
    private static void append(JSONArray values, long id) throws JSONException {
        for (int index = 0; index < values.length(); index ++) {
            if (values.getLong(index) == id) return;
        }
        values.put(id);
    }

    public static String deadline(JSONObject state, String category, long id) {
        JSONObject windows = state.optJSONObject("creatorScoutWindows");
        JSONObject window = windows == null ? null : windows.optJSONObject(Long.toString(id));
        // Only banner-category entries with a recorded window get a deadline; all others get null.
        if (!category.equals("banner") || window == null) return null;
        return window.isNull("end") ? "No time limit"
                : "Ends " + OfflineLiveEventView.date(window.optLong("end"),
                TimeZone.getTimeZone("UTC"));
    }

    public static String notice(JSONObject request, long id) {
        JSONObject rules = request.optJSONObject("scoutRules");
        JSONObject windows = rules == null ? null : rules.optJSONObject("creatorWindows");
        JSONObject window = windows == null ? null : windows.optJSONObject(Long.toString(id));
        // An empty string means no notice for scouts without a creator window.
        if (window == null) return "";
        String start = window.isNull("start") ? "No start limit"
                : "Starts " + OfflineLiveEventView.date(window.optLong("start"),
                TimeZone.getTimeZone("UTC"));
        String end = window.isNull("end") ? "No time limit"
                : "Ends " + OfflineLiveEventView.date(window.optLong("end"),
                TimeZone.getTimeZone("UTC"));
        // Dates are formatted in UTC, joined by a middle dot and escaped before wrapping in a
        // paragraph.
        return "<p>" + OfflineScoutRates.escape(start + " \u00b7 " + end) + "</p>";
    }
}
