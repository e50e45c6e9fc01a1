/*
 * Works out, from a save and the native skill catalog, which skill slots each owned character can
 * lower and to which levels, and applies such lowering to the save. view either lists owned
 * characters that have a catalog entry, sorted by name, or, for one pcId, builds per-slot choices
 * from the catalog levels and the saved slotSkills. lower checks the request against a fresh view,
 * rewrites the character's slotSkills in place from catalog definitions and flags the character in
 * forge.manualSkillSlots. Save, catalog and request slots are matched by the "extra:N" or
 * "normal:N" key that key builds.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** View and lower owned offline skill levels. */
public final class OfflineSkillSlots {
    /**
     * Returns true when every level entry needs no character level and a nonzero limit break. A
     * single entry with a requiredLevel above 0 or with no limit-break requirement makes the slot
     * manual, and an empty array counts as automatic.
     */
    private static boolean automatic(JSONArray levels) throws JSONException {
        for (int i = 0; i < levels.length(); i++) {
            JSONObject item = levels.getJSONObject(i);
            if (item.optInt("requiredLevel") > 0 || item.optInt("requiredLimitBreak") == 0) return false;
        }
        return true;
    }

    /**
     * Returns the highest level flagged defaultLearned, or 0 when none is, and the offered choices
     * never go below this value.
     */
    private static int floor(JSONArray levels) throws JSONException {
        int value = 0;
        for (int i = 0; i < levels.length(); i++) {
            JSONObject item = levels.getJSONObject(i);
            if (item.optBoolean("defaultLearned")) value = Math.max(value, item.getInt("level"));
        }
        return value;
    }

    /**
     * Catalog option names must use this same form, because view and lower look them up with keys
     * built from saved entries.
     */
    private static String key(JSONObject skill) throws JSONException {
        return (skill.getBoolean("isExtraSlot") ? "extra:" : "normal:") + skill.getInt("slot");
    }

    /**
     * Changes save in place, and returns false without touching it when no requested level differs
     * from the current one. It throws IOException for an unowned character, a changed skill list
     * or any illegal selection.
     */
    public static boolean lower(JSONObject save, JSONObject catalog, JSONObject request) throws IOException, JSONException {
        long pcId = request.getLong("pcId");
        JSONObject pc = owned(save, pcId);
        JSONArray savedSlots = pc.getJSONArray("slotSkills");
        // The caller must send back the expectedSkills from view, and any difference in the saved
        // list since then rejects the whole request.
        if (!OfflineState.sameJson(savedSlots, request.getJSONArray("expectedSkills"))) {
            throw new IOException("Skills changed. Reopen this character and try again.");
        }
        JSONObject legal = new JSONObject();
        // Legal choices come from view itself, so a key is accepted only if view would show it,
        // which excludes automatic slots and slots with nothing to lower.
        JSONArray visible = view(save, catalog, pcId).getJSONArray("slots");
        for (int i = 0; i < visible.length(); i++) {
            JSONObject slot = visible.getJSONObject(i);
            legal.put(slot.getString("key"), slot);
        }
        JSONArray selected = request.getJSONArray("slots");
        // Empty requests and requests with more than 64 entries are rejected before any per-slot
        // work.
        if (selected.length() == 0 || selected.length() > 64) throw new IOException("Invalid skill selection");
        JSONObject target = new JSONObject();
        boolean changed = false;
        for (int i = 0; i < selected.length(); i++) {
            JSONObject item = selected.getJSONObject(i);
            String name = item.getString("key");
            int level = item.getInt("level");
            // A duplicate key in one request, or a key missing from the view, fails the whole
            // request before the save is modified.
            if (target.has(name) || !legal.has(name)) throw new IOException("Unknown or automatic skill slot");
            JSONObject current = legal.getJSONObject(name);
            JSONArray levels = current.getJSONArray("levels");
            boolean allowed = false;
            // The level must be one of the view's choices, which never exceed the current level.
            // Keeping the current level is allowed, but on its own it does not set changed.
            for (int l = 0; l < levels.length(); l++) allowed |= levels.getInt(l) == level;
            if (!allowed) throw new IOException("Skill levels can only be lowered");
            target.put(name, level);
            changed |= level != current.getInt("level");
        }
        // For example, a request that only repeats the current levels returns here and leaves the
        // save untouched.
        if (!changed) return false;

        JSONArray output = new JSONArray();
        JSONObject catalogSlots = catalog.getJSONObject("characters").getJSONObject(Long.toString(pcId)).getJSONObject("options");
        for (int i = 0; i < savedSlots.length(); i++) {
            JSONObject saved = savedSlots.getJSONObject(i);
            // Saved entries for slots not in the request are kept as they are, while each
            // requested slot's old entry is dropped and rebuilt below.
            if (!target.has(key(saved))) output.put(saved);
        }
        Iterator<String> keys = target.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            int level = target.getInt(name);
            if (level == 0) continue; // level 0 leaves the slot unlearned
            JSONArray levels = catalogSlots.getJSONArray(name);
            boolean found = false;
            for (int i = 0; i < levels.length(); i++) {
                JSONObject item = levels.getJSONObject(i);
                if (item.getInt("level") != level) continue;
                JSONObject skill = new JSONObject();
                String[] names = {"slot", "level", "pcSlotSkillId", "isExtraSlot"};
                // Only these four fields are copied from the catalog level entry into the saved
                // skill.
                for (int n = 0; n < names.length; n++) skill.put(names[n], item.get(names[n]));
                output.put(skill);
                found = true;
                break;
            }
            // This throws before pc is written, so a missing definition leaves slotSkills
            // unchanged.
            if (!found) throw new IOException("Missing native skill definition");
        }
        pc.put("slotSkills", output);
        JSONObject forge = save.getJSONObject("forge");
        JSONObject manual = forge.optJSONObject("manualSkillSlots");
        // The map is created the first time any character is lowered.
        if (manual == null) { manual = new JSONObject(); forge.put("manualSkillSlots", manual); }
        manual.put(Long.toString(pcId), true);
        return true;
    }

    private static JSONObject owned(JSONObject save, long pcId) throws IOException, JSONException {
        // A character counts as owned when the save's pc table has a row with this pcId.
        JSONObject pc = OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("pc"), "pcId", pcId);
        if (pc == null) throw new IOException("Character is not owned on this save");
        return pc;
    }

    /**
     * A pcId of 0 selects the character-list mode, and any other value builds the slot view for
     * that owned character.
     */
    public static JSONObject view(JSONObject save, JSONObject catalog, long pcId) throws IOException, JSONException {
        JSONArray characters = new JSONArray();
        JSONObject native_ = catalog.getJSONObject("characters");
        if (pcId == 0) {
            List<JSONObject> items = new ArrayList<JSONObject>();
            JSONArray pcs = save.getJSONObject("tables").getJSONArray("pc");
            for (int i = 0; i < pcs.length(); i++) {
                JSONObject pc = pcs.getJSONObject(i);
                // Owned characters missing from the catalog are left out of the list without
                // error.
                JSONObject character = native_.optJSONObject(pc.get("pcId").toString());
                if (character != null) {
                    items.add(new JSONObject().put("pcId", pc.get("pcId")).put("name", character.getString("name")));
                }
            }
            // Sorts by name ignoring case, and a missing name compares as an empty string.
            Collections.sort(items, new Comparator<JSONObject>(){ public int compare(JSONObject a, JSONObject b){ return a.optString("name").compareToIgnoreCase(b.optString("name")); }});
            for (JSONObject item : items) characters.put(item);
            return new JSONObject().put("characters", characters);
        }

        JSONObject pc = owned(save, pcId);
        // Unlike the list mode, a missing catalog entry for an owned character throws here.
        JSONObject character = native_.getJSONObject(Long.toString(pcId));
        JSONArray saved = pc.getJSONArray("slotSkills");
        JSONArray slots = new JSONArray();
        JSONObject catalogSlots = character.getJSONObject("options");
        List<String> keys = new ArrayList<String>();
        Iterator<String> it = catalogSlots.keys(); while (it.hasNext()) keys.add(it.next());
        // Sorted keys give a stable slot order whatever order the catalog keys come in.
        Collections.sort(keys);
        for (String name : keys) {
            JSONArray levels = catalogSlots.getJSONArray(name);
            if (automatic(levels)) continue; // skip slots that only unlock through limit breaks
            // max starts at the default-learned floor and is replaced by the saved level when the
            // slot has a saved entry.
            int max = floor(levels); JSONObject current = null;
            for (int i = 0; i < saved.length(); i++) if (name.equals(key(saved.getJSONObject(i)))) {
                // Two saved entries with the same key abort the whole view.
                if (current != null) throw new IOException("Duplicate skill slot");
                current = saved.getJSONObject(i); max = current.getInt("level");
            }
            JSONArray choices = new JSONArray();
            // Walks the catalog backwards keeping levels between the floor and max, then appends 0
            // when nothing is learned by default. For example, catalog levels 1, 2, 3 with no
            // default and a saved level of 2 give [2, 1, 0].
            for (int i = levels.length() - 1; i >= 0; i--) {
                int level = levels.getJSONObject(i).getInt("level");
                if (level <= max && level >= floor(levels)) choices.put(level);
            }
            if (floor(levels) == 0) choices.put(0);
            // A single choice leaves nothing to pick, so the slot is hidden.
            if (choices.length() < 2) continue;
            // The slot number and extra flag are taken from the first level entry of the slot.
            JSONObject first = levels.getJSONObject(0);
            slots.put(new JSONObject().put("key", name).put("slot", first.getInt("slot")).put("extra", first.getBoolean("isExtraSlot")).put("level", max).put("levels", choices));
        }
        // expectedSkills carries the saved list through OfflineState.copyJson, and lower compares
        // it with sameJson to detect changes made in between.
        return new JSONObject().put("pcId", pcId).put("name", character.getString("name")).put("expectedSkills", OfflineState.copyJson(saved)).put("slots", slots);
    }
}
