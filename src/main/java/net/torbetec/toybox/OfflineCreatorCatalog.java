/*
 * Merges creator-defined characters, titles, equipment, imaginations and items from a schema-1
 * creator catalog into sections of an offline catalog JSON, and answers release and scout queries
 * about them. The constructor reads and keeps the record arrays and the released id sets. patch
 * then takes a section key and its JSON, runs the scout and event patchers first, and, unless all
 * five record arrays are empty, writes derived entries into the matching section. Most derived
 * entries start from a donor record: the entry keyed by the record's donorId in the target section
 * is copied and then overwritten with the creator's own fields. rebind separately realigns saved
 * units' slot skills with a character's slotSkillOptions.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
@brief Creator catalog の record を offline catalog JSON に併合する。
*/
public final class OfflineCreatorCatalog {
    /**
     * Economy section names merged by economy(). For economy.json they are applied in this order,
     * and for economy-sections files the file name must equal one of them.
     */
    private static final String[] ECONOMY = {
        "characters",
        "duplicateRewards",
        "uniqueCustomizationItems",
        "playerTrackerContent",
        "eventMissions",
        "equipment",
        "imaginations",
    };

    /**
     * Record arrays taken from the catalog. characters and titles must be present in it, while
     * items, equipment and imaginations fall back to empty arrays when absent.
     */
    private final JSONArray characters;
    private final JSONArray items;
    private final JSONArray titles;
    private final JSONArray equipment;
    private final JSONArray imaginations;
    /**
     * Kept only to be handed out as fresh copies by scoutAnimations().
     */
    private final JSONArray scoutAnimations;
    private final OfflineCreatorEvents events;
    private final OfflineCreatorScouts scouts;
    /**
     * Released ids are stored as Long values, so released(long) finds them through autoboxing.
     */
    private final Set releasedItems = new HashSet();
    private final Set releasedCharacters = new HashSet();
    private final Set releasedTitles = new HashSet();
    private final Set releasedEquipment = new HashSet();
    private final Set releasedImaginations = new HashSet();

    /**
     * Throws IOException unless schema is exactly 1. Throws JSONException when characters, titles,
     * released, released.characters or released.titles is missing.
     */
    public OfflineCreatorCatalog(JSONObject catalog) throws IOException,
        JSONException {
        if (catalog.getInt("schema") != 1) {
            throw new IOException("Creator catalog schema");
        }
        // Round-trips through text, so the stored array is a separate object from the catalog's
        // own array.
        scoutAnimations = catalog.optJSONArray("scoutAnimations") == null
            ? new JSONArray()
            : new JSONArray(catalog.getJSONArray("scoutAnimations")
            .toString());
        events = new OfflineCreatorEvents(catalog.optJSONArray("events"));
        scouts = new OfflineCreatorScouts(catalog.optJSONArray("scouts"));
        items = catalog.optJSONArray("items") == null ? new JSONArray()
            : (JSONArray) OfflineCatalogCache.copy(catalog.getJSONArray(
                "items"));
        characters =
            (JSONArray) OfflineCatalogCache.copy(catalog.getJSONArray(
                "characters"));
        titles =
            (JSONArray) OfflineCatalogCache.copy(catalog.getJSONArray("titles"));
        equipment = catalog.optJSONArray("equipment") == null
            ? new JSONArray() :
            (JSONArray) OfflineCatalogCache.copy(catalog.getJSONArray(
                "equipment"));
        imaginations = catalog.optJSONArray("imaginations") == null
            ? new JSONArray() :
            (JSONArray) OfflineCatalogCache.copy(catalog.getJSONArray(
                "imaginations"));
        // The released lists for characters and titles are required; the other three are read only
        // when present.
        final JSONObject released = catalog.getJSONObject("released");
        if (released.has("items")) {
            readIds(released.getJSONArray("items"), releasedItems);
        }
        readIds(released.getJSONArray("characters"), releasedCharacters);
        readIds(released.getJSONArray("titles"), releasedTitles);
        if (released.has("equipment")) {
            readIds(released.getJSONArray("equipment"), releasedEquipment);
        }
        if (released.has("imaginations")) {
            readIds(released.getJSONArray("imaginations"), releasedImaginations);
        }
    }

    /**
     * Walks a JSON tree depth-first and rewrites, in place, every pcSlotSkillId it finds through
     * the alias map, whose keys are the old ids as decimal strings. Example: pcSlotSkillId 5001
     * with aliases {"5001": 7001} becomes 7001. An id with no alias throws IOException. Values
     * other than arrays and objects are left alone.
     */
    private static void aliases(Object value, JSONObject aliases) throws
        IOException, JSONException {
        if (value instanceof JSONArray) {
            JSONArray entries = (JSONArray) value;
            for (int index = 0; index < entries.length(); index++) {
                aliases(entries.get(index), aliases);
            }
        } else if (value instanceof JSONObject) {
            JSONObject entry = (JSONObject) value;
            if (entry.has("pcSlotSkillId")) {
                final String key =
                    Long.toString(entry.getLong("pcSlotSkillId"));
                if (!aliases.has(key)) {
                    throw new IOException("Creator skill alias absent");
                }
                entry.put("pcSlotSkillId", aliases.getLong(key));
            }
            final Iterator<String> keys = entry.keys();
            while (keys.hasNext()) {
                aliases(entry.get(keys.next()), aliases);
            }
        }
    }

    private static JSONObject copy(JSONObject source) throws JSONException {
        return (JSONObject) OfflineCatalogCache.copy(source);
    }

    /**
     * Finds the record keyed by the record's donorId in the given section and returns a copy, so
     * later puts leave the donor entry as it was. A missing donor throws IOException.
     */
    private static JSONObject donor(JSONObject catalog,
        JSONObject character) throws IOException, JSONException {
        final JSONObject donor =
            catalog.optJSONObject(Long.toString(character.getLong("donorId")));
        if (donor == null) {
            throw new IOException("Creator catalog donor absent");
        }
        return copy(donor);
    }

    /**
     * Maps a single-bit element value to a fixed crystal item id, for example 8 to 182000005.
     * Zero, combined bits and any other value throw IOException.
     */
    private static long duplicateCrystal(int element) throws IOException {
        switch (element) {
        case 1:
            return 182000001L;
        case 2:
            return 182000002L;
        case 4:
            return 182000004L;
        case 8:
            return 182000005L;
        case 16:
            return 182000003L;
        case 32:
            return 182000006L;
        case 64:
            return 182000007L;
        default:
            throw new IOException("Creator duplicate crystal element");
        }
    }

    /**
     * Fills one economy section. The four character-based keys are handled inside the
     * per-character loop, while imaginations, equipment and uniqueCustomizationItems each have
     * their own loop after it; any other key leaves the section unchanged. Entries are keyed by
     * the creator record's id, so a creator id equal to an existing key replaces that entry.
     */
    private void economy(String key, JSONObject section) throws IOException,
        JSONException {
        for (int index = 0; index < characters.length(); index++) {
            final JSONObject character = characters.getJSONObject(index);
            final String id = id(character);
            // Example: a character with id 900, donorId 100 and an empty title gets section["900"]
            // as a copy of section["100"], carrying its level1 hp and mp, its element, its name
            // and the label forge.character.900.
            if (key.equals("characters")) {
                final JSONObject unit = donor(section, character);
                final JSONObject level = stats(character, "level1");
                unit.put("hp", level.getInt("hp"))
                    .put("mp", level.getInt("mp"))
                    .put("element", character.getInt("element"))
                    .put("name", fullName(character))
                    .put("nameOriginal", fullName(character))
                    .put("localizationLabel", "forge.character." + id);
                section.put(id, unit);
            } else if (key.equals("duplicateRewards")) {
                final JSONObject donor =
                    section.optJSONObject(Long.toString(
                        character.getLong("donorId")));
                if (donor != null) {
                    final JSONObject reward = copy(donor);
                    reward.put("itemId", duplicateCrystal(character.getInt(
                            "element")))
                        .put("imaginationId", character.optLong("imaginationId"));
                    section.put(id, reward);
                }
            } else if (key.equals("playerTrackerContent")) {
                final JSONObject units = section.getJSONObject("units");
                final JSONObject unit = donor(units, character);
                unit.put("element", character.getInt("element"));
                units.put(id, unit);
            } else if (key.equals("eventMissions")) {
                final JSONObject units = section.getJSONObject("characters");
                final JSONObject unit = donor(units, character);
                unit.put("character", character.getLong("baseId"))
                    .put("weapon", character.getInt("weaponType"));
                units.put(id, unit);
            }
        }
        // Imagination and equipment entries also look up their donor by donorId in the same
        // section, so each record needs an existing donor.
        if (key.equals("imaginations")) {
            for (int index = 0; index < imaginations.length(); index++) {
                final JSONObject source = imaginations.getJSONObject(index);
                final JSONObject gear = donor(section, source);
                gear.put("pcId", source.getLong("ownerId"))
                    .put("name", source.getString("name"));
                section.put(id(source), gear);
            }
        }
        if (key.equals("equipment")) {
            for (int index = 0; index < equipment.length(); index++) {
                final JSONObject source = equipment.getJSONObject(index);
                final JSONObject gear = donor(section, source);
                gear.put("rarity", source.getInt("rarity"))
                    .put("name", source.getString("name"))
                    .put("localizationLabel",
                        "forge.equipment." + id(source));
                section.put(id(source), gear);
            }
        }
        // Titles need no donor: each gets the same fixed emblem entry.
        if (key.equals("uniqueCustomizationItems")) {
            for (int index = 0; index < titles.length(); index++) {
                section.put(id(titles.getJSONObject(index)),
                    new JSONObject().put("master", "emblem").put("root", 0));
            }
        }
    }

    /**
     * An empty title gives the bare name; otherwise title "Hero" and name "Ann" give "[Hero] Ann".
     * A missing title throws JSONException.
     */
    private static String fullName(JSONObject character) throws JSONException {
        return character.getString("title").isEmpty()
            ? character.getString("name") :
            "[" + character.getString("title") + "] " + character.getString(
                "name");
    }

    private static String id(JSONObject object) throws JSONException {
        return Long.toString(object.getLong("id"));
    }

    private static JSONArray items(JSONObject object) throws JSONException {
        return object.getJSONArray("itemIds");
    }

    /**
     * Writes each character's levelUpperMax hp and mp over a copy of its donor, for the
     * maximumCharacters section.
     */
    private void maximum(JSONObject section) throws IOException,
        JSONException {
        for (int index = 0; index < characters.length(); index++) {
            final JSONObject character = characters.getJSONObject(index);
            final JSONObject unit = donor(section, character);
            final JSONObject level = stats(character, "levelUpperMax");
            unit.put("hp", level.getInt("hp"))
                .put("mp", level.getInt("mp"));
            section.put(id(character), unit);
        }
    }

    /**
     * Weighted sum of eight stats, divided by 10000 with truncation and capped at 2147483647.
     * Example: hp 1000, mp 100, atk 200, matk 200, def 100, mdef 100, spd 50 and crit 10 sum to
     * 17200000, which gives 1720. Every stat must be present, and overflow of the long sum throws
     * ArithmeticException.
     */
    private static long power(JSONObject stats) throws JSONException {
        final String[] stat = {
            "hp", "mp", "atk", "matk", "def", "mdef", "spd", "crit",
        };
        final long[] weight = {
            2000L, 100000L, 5000L, 5000L, 5000L, 5000L, 40000L, 20000L,
        };
        long total = 0L;
        for (int index = 0; index < stat.length; index++) {
            total = Math.addExact(total,
                Math.multiplyExact(stats.getLong(stat[index]), weight[index]));
        }
        return Math.min(2147483647L, total / 10000L);
    }

    /**
     * Adds each entry as a Long, so duplicate ids collapse into one set entry.
     */
    private static void readIds(JSONArray values, Set output) throws
        JSONException {
        for (int index = 0; index < values.length(); index++) {
            output.add(values.getLong(index));
        }
    }

    /**
     * Builds per-character skill entries. With its own slotSkillOptions, named mode stores the
     * name with a copy of all options, and unnamed mode keeps only the fields of the last option
     * in each slot's level array. Without them, the donor's entry is copied and its pcSlotSkillId
     * values are rewritten through slotSkillAliases; named mode then expects that entry to be an
     * object.
     */
    private void skills(JSONObject section, boolean named) throws
        IOException, JSONException {
        for (int index = 0; index < characters.length(); index++) {
            final JSONObject character = characters.getJSONObject(index);
            if (character.has("slotSkillOptions")) {
                final JSONObject options =
                    copy(character.getJSONObject("slotSkillOptions"));
                if (!named) {
                    // 各 slot の最終 level の option だけを残す
                    final JSONArray maximum = new JSONArray();
                    // The result follows the options object's key order, which org.json does not
                    // sort. An empty level array throws JSONException.
                    final Iterator<String> slots = options.keys();
                    while (slots.hasNext()) {
                        final JSONArray levels =
                            options.getJSONArray(slots.next());
                        final JSONObject level =
                            levels.getJSONObject(levels.length() - 1);
                        final JSONObject slot = new JSONObject();
                        final String[] key = {
                            "slot", "level", "pcSlotSkillId", "isExtraSlot",
                        };
                        for (int item = 0; item < key.length; item++) {
                            slot.put(key[item], level.get(key[item]));
                        }
                        maximum.put(slot);
                    }
                    section.put(id(character), maximum);
                } else {
                    section.put(id(character),
                        new JSONObject().put("name", fullName(character))
                        .put("options", options));
                }
            } else {
                // The donor may be any JSON value here, so opt is used rather than a typed getter.
                final Object donor = section.opt(Long.toString(character.getLong(
                            "donorId")));
                if (donor == null) {
                    throw new IOException("Creator skill catalog donor absent");
                }
                final Object unit = OfflineCatalogCache.copy(donor);
                aliases(unit, character.getJSONObject("slotSkillAliases"));
                if (named) {
                    ((JSONObject) unit).put("name", fullName(character));
                }
                section.put(id(character), unit);
            }
        }
    }

    private static JSONObject stats(JSONObject character,
        String level) throws JSONException {
        return character.getJSONObject("stats").getJSONObject(level);
    }

    /**
     * Scout and event patching always run first, even when the creator catalog has no records, and
     * the section they return is what the rest of this method edits in place. Keys not listed
     * below come back with only those two patches.
     */
    public JSONObject patch(String key,
        JSONObject section) throws IOException, JSONException {
        section = events.patch(key, scouts.patch(key, section));
        // With all five record arrays empty, there is nothing to merge.
        if ((characters.length() == 0) && (titles.length() == 0)
            && (equipment.length() == 0) && (imaginations.length() == 0)
            && (items.length() == 0)) {
            return section;
        }
        if (key.equals("economy.json")) {
            // A Sections instance is returned as it is, without merging economy records.
            if (section instanceof OfflineCatalogCache.Sections) {
                return section;
            }
            for (String name : ECONOMY) {
                if (section.has(name)) {
                    economy(name, section.getJSONObject(name));
                }
            }
        } else if (key.startsWith("economy-sections/")
            && key.endsWith(".json")) {
            // Strips the 17-character prefix and the .json suffix, so
            // economy-sections/equipment.json gives equipment. Names not in ECONOMY are ignored,
            // and a matching file must hold its section under value.
            final String id = key.substring(17, key.length() - 5);
            for (String name : ECONOMY) {
                if (name.equals(id)) {
                    economy(name, section.getJSONObject("value"));
                }
            }
        } else if (key.equals("skill-slots.json")) {
            skills(section.getJSONObject("characters"), true);
        } else if (key.equals("slot-content.json")) {
            // Equipment level caps go into maximumSandboxArmor, and characters get their
            // levelUpperMax stats and unnamed maximum-level skill slots.
            final JSONObject armor =
                section.getJSONObject("maximumSandboxArmor");
            for (int index = 0; index < equipment.length(); index++) {
                final JSONObject source = equipment.getJSONObject(index);
                armor.put(id(source),
                    new JSONObject().put("levelCap", source.getInt("levelCap"))
                    .put("limitBreakCount", source.getInt("limitBreakCount")));
            }
            maximum(section.getJSONObject("maximumCharacters"));
            skills(section.getJSONObject("sandboxSkillSlots")
                .getJSONObject("characters"), false);
        } else if (key.equals("ranking-content.json")) {
            // Ranking units combine a donor copy with both level1 and levelUpperMax stats, and
            // power is computed from the levelUpperMax stats.
            final JSONObject units = section.getJSONObject("units");
            for (int index = 0; index < characters.length(); index++) {
                final JSONObject character = characters.getJSONObject(index);
                final JSONObject unit = donor(units, character);
                final JSONObject level = stats(character, "level1");
                final JSONObject upper = stats(character, "levelUpperMax");
                unit.put("id", character.getLong("id"))
                    .put("element", character.getInt("element"))
                    .put("character", character.getString("name"))
                    .put("nameEnglish", fullName(character))
                    .put("hp", upper.getInt("hp"))
                    .put("mp", upper.getInt("mp"))
                    .put("baseHp", level.getInt("hp"))
                    .put("baseMp", level.getInt("mp"))
                    .put("power", power(upper))
                    .put("weaponType", character.getInt("weaponType"))
                    .put("assetKey", character.getString("assetKey"))
                    .put("imaginationId", character.optLong("imaginationId"));
                // Without the character's own options, the donor's slotSkillOptions, already part
                // of the copied unit, are rewritten through the character's aliases.
                if (character.has("slotSkillOptions")) {
                    unit.put("slotSkillOptions",
                        copy(character.getJSONObject("slotSkillOptions")));
                } else {
                    aliases(unit.getJSONObject("slotSkillOptions"),
                        character.getJSONObject("slotSkillAliases"));
                }
                units.put(id(character), unit);
            }
            final JSONObject weapons = section.getJSONObject("weapons");
            for (int index = 0; index < equipment.length(); index++) {
                final JSONObject source = equipment.getJSONObject(index);
                weapons.put(id(source),
                    new JSONObject().put("id", source.getLong("id"))
                    .put("type", source.getLong("type"))
                    .put("rarity", source.getInt("rarity"))
                    .put("element", source.getInt("element"))
                    .put("assetKey", source.getString("iconKey"))
                    .put("name", source.getString("name")));
            }
        } else if (key.equals("permanent-missions.json")) {
            final JSONObject missions = section.getJSONObject("characters");
            for (int index = 0; index < characters.length(); index++) {
                final JSONObject character = characters.getJSONObject(index);
                missions.put(id(character), character.getLong("baseId"));
            }
        } else if (key.equals("live-event-catalog.json")) {
            // The itemIds array gains each item and title id not already listed, and records
            // guards against duplicates. rewardNames gets keys of the form prefix:id, using 1 for
            // items, 7 for imaginations, 2 for equipment, 1 and 4 for titles and 5 for characters.
            final JSONArray ids = section.getJSONArray("itemIds");
            final Set records = new HashSet();
            readIds(ids, records);
            final JSONObject names = section.getJSONObject("rewardNames");
            for (int index = 0; index < items.length(); index++) {
                final JSONObject source = items.getJSONObject(index);
                if (records.add(source.getLong("id"))) {
                    // items(section) returns the same itemIds array that ids holds.
                    items(section).put(source.getLong("id"));
                }
                names.put("1:" + id(source), source.getString("name"));
            }
            for (int index = 0; index < imaginations.length(); index++) {
                final JSONObject source = imaginations.getJSONObject(index);
                names.put("7:" + id(source), source.getString("name"));
            }
            for (int index = 0; index < equipment.length(); index++) {
                final JSONObject source = equipment.getJSONObject(index);
                names.put("2:" + id(source), source.getString("name"));
            }
            for (int index = 0; index < titles.length(); index++) {
                final JSONObject source = titles.getJSONObject(index);
                if (records.add(source.getLong("id"))) {
                    ids.put(source.getLong("id"));
                }
                // Titles run after items, so a title whose id matches an item's id overwrites that
                // item's name under the 1: key.
                names.put("1:" + id(source), source.getString("name"));
                names.put("4:" + id(source), source.getString("name"));
            }
            for (int index = 0; index < characters.length(); index++) {
                final JSONObject source = characters.getJSONObject(index);
                names.put("5:" + id(source), fullName(source));
            }
        } else if (key.equals("native-login/catalog.json")) {
            // Marks the same prefix:id keys as allowed rewards, except that items get no entry.
            final JSONObject rewards = section.getJSONObject("allowedRewards");
            for (int index = 0; index < imaginations.length(); index++) {
                rewards.put("7:" + id(imaginations.getJSONObject(index)),
                    true);
            }
            for (int index = 0; index < equipment.length(); index++) {
                rewards.put("2:" + id(equipment.getJSONObject(index)), true);
            }
            for (int index = 0; index < titles.length(); index++) {
                final String title = id(titles.getJSONObject(index));
                rewards.put("1:" + title, true).put("4:" + title, true);
            }
            for (int index = 0; index < characters.length(); index++) {
                rewards.put("5:" + id(characters.getJSONObject(index)), true);
            }
        }
        return section;
    }

    /**
     * Realigns each unit's slotSkills with its character's slotSkillOptions, finding the character
     * by the unit's pcId (0 when absent). Units with no matching character, no options or no
     * slotSkills are skipped. Returns true when any unit's rebuilt list differs from its current
     * one. With replace false the units are left untouched, so the call only reports whether a
     * rebind is due.
     */
    public boolean rebind(JSONArray units,
        boolean replace) throws JSONException {
        boolean changed = false;
        for (int index = 0; index < units.length(); index++) {
            final JSONObject unit = units.getJSONObject(index);
            JSONObject character = null;
            for (int key = 0; key < characters.length(); key++) {
                if (characters.getJSONObject(key).getLong("id") == unit.optLong(
                        "pcId")) {
                    character = characters.getJSONObject(key);
                    break;
                }
            }
            if ((character == null) || !character.has("slotSkillOptions")) {
                continue;
            }
            final JSONObject options = character.getJSONObject(
                    "slotSkillOptions");
            final JSONArray old = unit.optJSONArray("slotSkills");
            if (old == null) {
                continue;
            }
            final JSONArray replacement = new JSONArray();
            final Set used = new HashSet();
            for (int slot = 0; slot < old.length(); slot++) {
                final JSONObject current = old.getJSONObject(slot);
                // Option arrays are keyed extra:N or normal:N from the slot's isExtraSlot flag and
                // slot number, for example normal:2.
                final String key =
                    (current.optBoolean("isExtraSlot") ? "extra"
                        : "normal") + ":" + current.optInt("slot");
                final JSONArray levels = options.optJSONArray(key);
                // A slot with no option array, or a second slot with the same key, is left out of
                // the rebuilt list.
                if ((levels == null) || !used.add(key)) {
                    continue;
                }
                // 現在の level 以下で最後の option を選ぶ
                JSONObject match = null;
                for (int level = 0; level < levels.length(); level++) {
                    final JSONObject candidate = levels.getJSONObject(level);
                    if (candidate.getInt("level") <= current.optInt("level")) {
                        match = candidate;
                    }
                }
                // With option levels 1, 3 and 5, a current level of 4 takes the level 3 option,
                // while a current level of 0 matches nothing and the slot is dropped.
                if (match == null) {
                    continue;
                }
                // The slot keeps its other fields and takes the slot, level, pcSlotSkillId and
                // isExtraSlot values from the chosen option.
                final JSONObject next = copy(current);
                final String[] names = {
                    "slot", "level", "pcSlotSkillId", "isExtraSlot",
                };
                for (String name : names) {
                    next.put(name, match.get(name));
                }
                replacement.put(next);
            }
            // Dropped slots and changed slots both make the lists differ and mark the call as
            // changed.
            if (!OfflineState.sameJson(old, replacement)) {
                if (replace) {
                    unit.put("slotSkills", replacement);
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * True when the id appears in any of the five released lists, whatever kind of record it
     * belongs to.
     */
    public boolean released(long id) {
        return releasedItems.contains(id) || releasedCharacters.contains(id)
            || releasedTitles.contains(id) || releasedEquipment.contains(id)
            || releasedImaginations.contains(id);
    }

    /**
     * Returns a fresh copy on each call, so callers cannot change the stored array.
     */
    public JSONArray scoutAnimations() throws JSONException {
        return new JSONArray(scoutAnimations.toString());
    }

    /**
     * Delegates to the scout handler built from the catalog's scouts array.
     */
    public JSONObject scoutPool(long type) throws JSONException {
        return scouts.pool(type);
    }
}
