/*
 * Copies creator-defined events into the offline catalog by cloning the data of an existing donor
 * event under new ids. It also decides which of those events and their shops are open at a given
 * time. Each patch call rewrites one catalog document, chosen by its path, using each event's ids
 * table to turn donor keys and values into new ones through remap and key. The static methods work
 * on a patched snapshot: project and cathedral update schedules and lock flags, requireWindow
 * rejects saved events outside their window, and deadline formats the end shown to the user. All
 * of them use the same half-open release check in active.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCreatorEvents {
    /**
     * Matches maximal runs of ASCII digits, so each id inside a composite key such as
     * "questId:level" is looked up on its own.
     */
    private static final Pattern NUMBER = Pattern.compile("[0-9]+");
    /**
     * Creator event definitions fixed at construction. Each is read for id, ids (decimal id
     * strings mapped to replacement values), donorId, kind, released, start, end, levels,
     * missions, encounters and rewards.
     */
    private final JSONArray events;

    /**
     * A null array gives an empty list, and with an empty list patch returns every document as it
     * came in.
     */
    public OfflineCreatorEvents(JSONArray custom) throws JSONException {
        events = custom == null ? new JSONArray() : (JSONArray)OfflineCatalogCache.copy(custom);
    }

    /**
     * Edits json in place and returns the same object. The path picks which branches apply. Every
     * event must still have "ids" and "id", even for paths that no branch handles.
     */
    public JSONObject patch(String path, JSONObject json) throws IOException, JSONException {
        if (events.length() == 0) return json;
        // An economy.json that is an OfflineCatalogCache.Sections instance gets no section
        // patching here. Otherwise each listed section that is present is passed to economy, and
        // missing sections are skipped.
        if (path.equals("economy.json") && !(json instanceof OfflineCatalogCache.Sections)) {
            for (String section : new String[]{"groups", "firstClear", "questBonus", "missions",
                    "eventMissions", "eventCharacterDrops", "forgeDrops", "questExemptions",
                    "exchanges", "exchangeInputs"}) {
                if (json.optJSONObject(section) != null) economy(section, json.getJSONObject(section));
            }
        } else if (path.startsWith("economy-sections/") && path.endsWith(".json")
                && json.optJSONObject("value") != null) {
            // "economy-sections/" is 17 characters and ".json" is 5, so
            // "economy-sections/forgeDrops.json" yields "forgeDrops", a category name that economy
            // dispatches on.
            economy(path.substring(17, path.length() - 5), json.getJSONObject("value"));
        }
        // Events are applied in turn to the same document, so a later event's ids also see keys
        // that earlier events added.
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONObject ids = event.getJSONObject("ids");
            long id = event.getLong("id");
            if (path.equals("quest-definitions.json")) {
                List<String> keys = new ArrayList<String>();
                // Keys are collected first because json.put below adds keys during the loop. The
                // snapshot also stops the new copies from being remapped again in this pass.
                for (Iterator<String> it = json.keys(); it.hasNext(); ) keys.add(it.next());
                for (String key : keys) {
                    String mapped = key(key, ids);
                    if (!mapped.equals(key)) {
                        JSONObject source = json.getJSONObject(key);
                        JSONObject value = (JSONObject)remap(source, ids);
                        // The donor's questLevelId is read from the unmapped source definition,
                        // while the copy's own fields carry the remapped ids.
                        value.put("forgeApDonorQuestLevelId", source.getLong("questLevelId"));
                        json.put(mapped, value);
                    }
                }
            } else if (Arrays.asList("quest-routes.json", "quest-completion.json").contains(path)) {
                entries(json, ids);
            }
            // Runs after the copies are added, so an encounter can name a copied definition. A
            // missing definition makes getJSONObject throw.
            if (path.equals("quest-definitions.json")) encounters(json, event);
            if (path.equals("event-quests.json")) {
                JSONArray levels = event.getJSONArray("levels");
                for (int level = 0; level < levels.length(); level++) {
                    JSONArray pair = levels.getJSONArray(level);
                    // Each (questId, level) pair maps to a one-element array holding this event's
                    // id and replaces any earlier value; e.g. [5001, 2] sets "5001:2" to [id].
                    json.put(pair.getLong(0) + ":" + pair.getInt(1), new JSONArray().put(id));
                }
            } else if (path.equals("event-content.json")) {
                // append skips ids that are already present, so patching the same document again
                // does not duplicate entries.
                append(json.getJSONArray("events"), id);
                JSONArray missions = event.getJSONArray("missions");
                for (int level = 0; level < missions.length(); level++) {
                    append(json.getJSONArray("missions"), missions.getLong(level));
                }
            } else if (path.equals("ranking-content.json")) {
                eventEntry(json.getJSONObject("events"), event);
                // The ranking entry of the donor is copied to the new event, and the clear rules
                // keyed by donor ids gain remapped copies.
                entries(json.getJSONObject("countdownClearRules"), ids);
            } else if (path.equals("skip-content.json")) {
                entries(json.getJSONObject("quests"), ids);
            } else if (path.equals("cathedral-rewards.json")) {
                entries(json.getJSONObject("floors"), ids);
            } else if (path.equals("event-character-drops.json") || path.equals("element-filters.json")) {
                // event-character-drops.json keeps its table under "events" and
                // element-filters.json under "event". Both get the donor's entry copied to the new
                // id.
                eventEntry(json.getJSONObject(path.equals("event-character-drops.json")
                        ? "events" : "event"), event);
            } else if (path.equals("exchange-shops.json")) {
                JSONObject rewards = event.optJSONObject("rewards");
                JSONObject shop = rewards == null ? null : rewards.optJSONObject("shop");
                if (shop != null) {
                    JSONArray offers = shop.getJSONArray("offers");
                    if (offers.length() > 0) {
                        // A shop is registered under its marker only when it has offers, and any
                        // shop already stored under that marker is replaced. Each offer id is then
                        // pointed at the marker.
                        long marker = shop.getLong("marker");
                        json.getJSONObject("shops").put(Long.toString(marker), new JSONObject()
                                .put("kind", "event").put("owner", id).put("currencies", new JSONArray()));
                        for (int offer = 0; offer < offers.length(); offer++) {
                            json.getJSONObject("offers").put(Long.toString(offers.getJSONObject(offer)
                                    .getLong("id")), marker);
                        }
                    }
                }
            }
        }
        // These two documents carry a copy of the events under "creatorEvents", the key that the
        // static methods read from their source argument.
        if (path.equals("event-content.json") || path.equals("forge-cathedral.json")) {
            json.put("creatorEvents", OfflineCatalogCache.copy(events));
        }
        return json;
    }

    /**
     * Rewrites schedule in place. Creator event ids are dropped from eventIds and added back only
     * when active at the visibility time, so schedule ids that belong to no creator event pass
     * through unchanged. It records every event's window for deadline and recomputes shopEventIds
     * and shopEndSeconds the same way.
     */
    public static void project(JSONObject patched, JSONObject source, JSONObject schedule,
            long nowSeconds) throws JSONException {
        JSONArray events = source.optJSONArray("creatorEvents");
        if (events == null) return;
        Set<Long> available = OfflineCalendar.ids(schedule.getJSONArray("eventIds"));
        JSONObject windows = new JSONObject();
        long now = OfflineLiveEvents.visibilityTime(patched.getJSONObject("forge"), nowSeconds);
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            long id = event.getLong("id");
            // Removing before the check clears a stale entry once an event is no longer active.
            available.remove(id);
            if (active(event, now)) available.add(id);
            // A window is recorded for every creator event, active or not. start and end must be
            // present, even as JSON null, because get throws on a missing key.
            windows.put(Long.toString(id), new JSONObject()
                    .put("released", event.getBoolean("released"))
                    .put("start", event.get("start")).put("end", event.get("end")));
        }
        Set<Long> availableShops = schedule.optJSONArray("shopEventIds") == null ? new HashSet<Long>()
                : OfflineCalendar.ids(schedule.getJSONArray("shopEventIds"));
        JSONObject shopEndSeconds = schedule.optJSONObject("shopEndSeconds");
        if (shopEndSeconds == null) shopEndSeconds = new JSONObject();
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            JSONObject rewards = event.optJSONObject("rewards");
            JSONObject shop = rewards == null ? null : rewards.optJSONObject("shop");
            long id = event.getLong("id");
            availableShops.remove(id);
            shopEndSeconds.remove(Long.toString(id));
            // A shop opens with its event's release and start but closes on its own end, not the
            // event's. E.g. start 100, event end 300, shop end 500 keeps the shop listed at now
            // 400.
            if (shop != null && shop.getJSONArray("offers").length() > 0
                    && event.getBoolean("released")
                    && (event.isNull("start") || now >= event.getLong("start"))
                    && (shop.isNull("end") || now < shop.getLong("end"))) {
                availableShops.add(id);
                // 0 is stored for a shop with no end.
                shopEndSeconds.put(Long.toString(id), shop.isNull("end")
                        ? 0L : shop.getLong("end"));
            }
        }
        schedule.put("eventIds", OfflineCalendar.array(available))
                .put("creatorEventWindows", windows)
                .put("shopEventIds", OfflineCalendar.array(availableShops))
                .put("shopEndSeconds", shopEndSeconds);
    }

    /**
     * Only events of kind "cathedral" are touched. An event counts as open when it is active or
     * when it matches the eventId of the first towerEventStatus row. Open events are appended to
     * unlockedEventIds. Each event's eventLockStatus row gets flagValue 0 when open and 1
     * otherwise; a missing row is first created with the first info row's userId. Returns early
     * when there is no creatorEvents list or no cathedralSchedule.
     */
    public static void cathedral(JSONObject patched, JSONObject source, long nowSeconds)
            throws JSONException {
        JSONArray events = source.optJSONArray("creatorEvents");
        if (events == null) return;
        JSONObject forge = patched.getJSONObject("forge");
        JSONObject schedule = forge.optJSONObject("cathedralSchedule");
        if (schedule == null) return;
        JSONArray unlocked = schedule.getJSONArray("unlockedEventIds");
        JSONArray flags = patched.getJSONObject("tables").getJSONArray("eventLockStatus");
        Object userId = patched.getJSONObject("tables").getJSONArray("info").getJSONObject(0)
                .get("userId");
        long now = OfflineLiveEvents.visibilityTime(forge, nowSeconds);
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            if (!event.getString("kind").equals("cathedral")) continue;
            long id = event.getLong("id");
            boolean active = active(event, now);
            boolean tower = patched.getJSONObject("tables").getJSONArray("towerEventStatus")
                    .getJSONObject(0).optLong("eventId") == id;
            if (active || tower) append(unlocked, id);
            JSONObject flag = OfflineEconomy.find(flags, "eventId", id);
            if (flag == null) {
                flag = new JSONObject().put("eventId", id).put("userId", userId);
                flags.put(flag);
            }
            flag.put("flagValue", active || tower ? 0 : 1);
        }
    }

    /**
     * Throws IOException at the first saved id that belongs to a creator event not active at the
     * visibility time. Saved ids that match no creator event are ignored.
     */
    public static void requireWindow(JSONObject patched, JSONObject source, JSONArray saved,
            long nowSeconds) throws IOException, JSONException {
        JSONArray events = source.optJSONArray("creatorEvents");
        if (events == null || saved == null) return;
        long now = OfflineLiveEvents.visibilityTime(patched.getJSONObject("forge"), nowSeconds);
        Set<Long> ids = OfflineCalendar.ids(saved);
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            if (ids.contains(event.getLong("id")) && !active(event, now)) {
                throw new IOException("This custom event is outside its release window");
            }
        }
    }

    /**
     * Returns null unless source is exactly "event" and project has stored a window for id. An end
     * of JSON null gives "No time limit"; otherwise the end seconds are formatted in UTC.
     */
    public static String deadline(JSONObject patched, String source, long id) {
        if (!"event".equals(source)) return null;
        JSONObject windows = patched.optJSONObject("creatorEventWindows");
        JSONObject window = windows == null ? null : windows.optJSONObject(Long.toString(id));
        if (window == null) return null;
        return window.isNull("end") ? "No time limit" : "Ends "
                + OfflineLiveEventView.date(window.optLong("end"), TimeZone.getTimeZone("UTC"));
    }

    /**
     * The window is half-open: with start 100 and end 200, now 100 is active and now 200 is not. A
     * missing or null start or end leaves that side open, and a missing released counts as false.
     */
    static boolean active(JSONObject event, long now) {
        return event.optBoolean("released")
                && (event.isNull("start") || now >= event.optLong("start"))
                && (event.isNull("end") || now < event.optLong("end"));
    }

    /**
     * A linear scan keeps values free of duplicates. Every existing entry must read as a long.
     */
    private static void append(JSONArray values, long id) throws JSONException {
        for (int index = 0; index < values.length(); index++) {
            if (values.getLong(index) == id) return;
        }
        values.put(id);
    }

    /**
     * Applies every event to one economy section in event order. First the donor keys in the
     * section's id-keyed tables gain remapped copies, then rewards adds the event's own entries.
     * Categories with no branch here, such as groups, exchanges and exchangeInputs, get only the
     * rewards step.
     */
    private void economy(String category, JSONObject source) throws JSONException {
        for (int event = 0; event < events.length(); event++) {
            JSONObject donor = events.getJSONObject(event);
            JSONObject ids = donor.getJSONObject("ids");
            if (Arrays.asList("firstClear", "questBonus", "missions").contains(category)) {
                entries(source, ids);
            } else if (category.equals("eventMissions")) {
                entries(source.getJSONObject("definitions"), ids);
                entries(source.getJSONObject("byQuest"), ids);
            } else if (category.equals("eventCharacterDrops")) {
                eventEntry(source.getJSONObject("events"), donor);
            } else if (category.equals("forgeDrops")) {
                for (String key : new String[]{"definitions", "eventDefinitions"}) {
                    if (source.optJSONObject(key) != null) entries(source.getJSONObject(key), ids);
                }
            } else if (category.equals("questExemptions")) {
                for (String key : new String[]{"knownDefinitions", "exemptDefinitions", "exemptEvents"}) {
                    JSONArray values = source.optJSONArray(key);
                    if (values == null) continue;
                    // Only the original entries are remapped, not the ones appended here.
                    int length = values.length();
                    for (int value = 0; value < length; value++) {
                        Object original = values.get(value);
                        Object remapped = remap(original, ids);
                        // Remapped values are appended rather than substituted, so both donor and
                        // new ids stay in the list, and a value that maps to itself is not added
                        // twice.
                        if (!original.equals(remapped)) values.put(remapped);
                    }
                }
            }
            rewards(category, source, donor);
        }
    }

    /**
     * Writes the event's rewards into the section named by category. groups are merged over
     * existing keys, firstClear maps questLevelId to its value, forgeDrops builds drop
     * definitions, and shop offers feed exchanges and exchangeInputs. When rewards exists it must
     * hold a quests array, even for categories that use none.
     */
    private static void rewards(String category, JSONObject source, JSONObject donor)
            throws JSONException {
        JSONObject rewards = donor.optJSONObject("rewards");
        if (rewards == null) return;
        if (category.equals("groups")) merge(source, rewards.getJSONObject("groups"));
        JSONArray quests = rewards.getJSONArray("quests");
        for (int value = 0; value < quests.length(); value++) {
            JSONObject quest = quests.getJSONObject(value);
            // E.g. questId 5001 at level 2 gives "5001:2", the same key format used by the drop
            // definitions.
            String questKey = quest.getLong("questId") + ":" + quest.getInt("level");
            if (category.equals("firstClear") && quest.has("firstClear")) {
                source.put(Long.toString(quest.getLong("questLevelId")),
                        quest.getLong("firstClear"));
            }
            if (category.equals("forgeDrops") && quest.has("dropGroup")) {
                source.getJSONObject("definitions").put(questKey, quest.getLong("dropGroup"));
                JSONArray drops = quest.getJSONArray("drops");
                JSONArray slots = new JSONArray();
                for (int drop = 0; drop < drops.length(); drop++) {
                    JSONObject entry = drops.getJSONObject(drop);
                    // Each drop becomes its own slot with a single row; e.g. {slot 1, group 40,
                    // weight 10} gives {bucket 1, rows [{group 40, weight 10}]}. The section must
                    // already hold "definitions" and "groups" objects.
                    slots.put(new JSONObject().put("bucket", entry.getInt("slot"))
                            .put("rows", new JSONArray().put(new JSONObject()
                                    .put("group", entry.getLong("group"))
                                    .put("weight", entry.getInt("weight")))));
                }
                source.getJSONObject("groups").put(Long.toString(quest.getLong("dropGroup")), slots);
                // creatorDefinitions is created on first use and marks each quest key whose drops
                // came from a creator event.
                JSONObject marker = source.optJSONObject("creatorDefinitions");
                if (marker == null) {
                    marker = new JSONObject();
                    source.put("creatorDefinitions", marker);
                }
                marker.put(questKey, true);
            }
        }
        JSONObject shop = rewards.optJSONObject("shop");
        if (shop == null) return;
        JSONArray offers = shop.getJSONArray("offers");
        for (int offer = 0; offer < offers.length(); offer++) {
            JSONObject value = offers.getJSONObject(offer);
            if (category.equals("exchanges")) {
                source.put(Long.toString(value.getLong("id")), new JSONObject()
                        .put("group", value.getLong("group")).put("limit", value.getInt("limit"))
                        .put("inputGroup", value.getLong("inputGroup")).put("supported", true));
            }
            if (category.equals("exchangeInputs")) {
                JSONArray inputs = new JSONArray();
                JSONArray costs = value.getJSONArray("costs");
                for (int input = 0; input < costs.length(); input++) {
                    // Each cost is copied through its JSON text, so removing rowId leaves the
                    // event's own data untouched.
                    JSONObject cost = new JSONObject(costs.getJSONObject(input).toString());
                    cost.remove("rowId");
                    inputs.put(cost);
                }
                source.put(Long.toString(value.getLong("inputGroup")), inputs);
            }
        }
    }

    /**
     * For each encounter, finds the definition "questId:level", then every boss stage with the
     * given stageId. In each such stage, any status whose enemyPartyId equals sourcePartyId gets
     * partyId and a copy of the enemies. An event without encounters changes nothing. An encounter
     * that replaces nothing throws IOException.
     */
    private static void encounters(JSONObject definitions, JSONObject donor) throws IOException, JSONException {
        JSONArray values = donor.optJSONArray("encounters");
        for (int index = 0; values != null && index < values.length(); index++) {
            JSONObject encounter = values.getJSONObject(index);
            JSONArray stages = definitions.getJSONObject(encounter.getLong("questId")
                    + ":" + encounter.getInt("level")).getJSONArray("bossStages");
            boolean replaced = false;
            for (int stage = 0; stage < stages.length(); stage++) {
                JSONObject source = stages.getJSONObject(stage);
                if (source.getLong("stageId") != encounter.getLong("stageId")) continue;
                JSONArray statuses = source.getJSONArray("bossEncountStatus");
                for (int status = 0; status < statuses.length(); status++) {
                    JSONObject value = statuses.getJSONObject(status);
                    if (value.getLong("enemyPartyId") == encounter.getLong("sourcePartyId")) {
                        value.put("enemyPartyId", encounter.getLong("partyId"))
                                .put("enemyStatus", OfflineCatalogCache.copy(encounter.getJSONArray("enemies")));
                        replaced = true;
                    }
                }
            }
            if (!replaced) throw new IOException("Custom enemy backend stage unavailable");
        }
    }

    /**
     * Adds a remapped copy under every key whose digits map to new ids and keeps the original key;
     * e.g. ids {"700": 900} adds key "900" with the value of "700" remapped. Keys are snapshotted
     * first because put adds keys during the loop.
     */
    private static void entries(JSONObject source, JSONObject ids) throws JSONException {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> it = source.keys(); it.hasNext(); ) keys.add(it.next());
        for (String key : keys) {
            String mapped = key(key, ids);
            if (!mapped.equals(key)) source.put(mapped, remap(source.get(key), ids));
        }
    }

    /**
     * Overwrites target keys with copies of the source values; keys found only in target stay as
     * they are.
     */
    private static void merge(JSONObject target, JSONObject source) throws JSONException {
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            target.put(key, OfflineCatalogCache.copy(source.get(key)));
        }
    }

    /**
     * Copies the donor event's entry, keyed by donorId, to the new event id with its ids remapped.
     * If the donor has no entry, nothing is added.
     */
    private static void eventEntry(JSONObject source, JSONObject donor) throws JSONException {
        String key = Long.toString(donor.getLong("donorId"));
        if (source.has(key)) {
            source.put(Long.toString(donor.getLong("id")), remap(source.get(key),
                    donor.getJSONObject("ids")));
        }
    }

    /**
     * Builds a new structure instead of editing value. Object keys and strings go through key.
     * Numbers are looked up by their long value as a decimal string, so 12 and 12.7 both use
     * ids["12"] and keep their own value when unmapped. Booleans and JSON null come back as they
     * are.
     */
    private static Object remap(Object value, JSONObject ids) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject)value;
            JSONObject result = new JSONObject();
            for (Iterator<String> it = source.keys(); it.hasNext(); ) {
                String key = it.next();
                result.put(key(key, ids), remap(source.get(key), ids));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray)value;
            JSONArray result = new JSONArray();
            for (int index = 0; index < source.length(); index++) result.put(remap(source.get(index), ids));
            return result;
        }
        if (value instanceof Number) {
            Object result = ids.opt(String.valueOf(((Number)value).longValue()));
            return result == null ? value : result;
        }
        return value instanceof String ? key((String)value, ids) : value;
    }

    // Replaces every numeric token that has an entry in ids with its mapped value.
    private static String key(String value, JSONObject ids) {
        Matcher match = NUMBER.matcher(value);
        StringBuffer result = new StringBuffer();
        // Each digit run is replaced only when ids has it; e.g. with ids {"5001": 9001}, "5001:2"
        // becomes "9001:2", while the "2" stays unless ids also has "2".
        while (match.find()) {
            // quoteReplacement stops a $ or backslash in a mapped value from being read as a group
            // reference.
            match.appendReplacement(result, Matcher.quoteReplacement(ids.has(match.group())
                    ? String.valueOf(ids.opt(match.group())) : match.group()));
        }
        // Adds the text after the last match, or the whole string when it has no digits.
        match.appendTail(result);
        return result.toString();
    }
}
