/*
 * Removes references to custom ids that the caller does not know from player profiles and ranking
 * entries. An id is unknown only when OfflineCreatorStore.customId marks it custom and Known.has
 * returns false, so other ids always pass. Each public method first scans for an unknown reference
 * and returns the very input object when none is found; otherwise it edits a copy from
 * OfflineCatalogCache.copy, dropping units or members with unknown ids, stripping unknown
 * equipment and replacing unknown single ids with 0.
 */
package net.torbetec.toybox;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCreatorVisibility {
    private OfflineCreatorVisibility() {
    }

    public interface Known {
        boolean has(long unitId);
    }

    private static boolean unknown(long id, Known known) {
        return OfflineCreatorStore.customId(id) && !known.has(id);
    }

    /**
     * 0 is the value used for a cleared reference.
     */
    private static long safe(long id, Known known) {
        return unknown(id, known) ? 0 : id;
    }

    /**
     * Returns a copy whose equipment array keeps only entries with known ids; a unit without an
     * equipment array is copied unchanged.
     */
    private static JSONObject loadout(JSONObject source, Known known)
            throws JSONException {
        JSONObject unit = (JSONObject) OfflineCatalogCache.copy(source);
        JSONArray equipment = unit.optJSONArray("equipment");
        JSONArray retained = new JSONArray();
        for (int i = 0; equipment != null && i < equipment.length(); i++) {
            if (!unknown(equipment.getJSONObject(i).optLong("id"), known)) {
                retained.put(equipment.getJSONObject(i));
            }
        }
        if (equipment != null) unit.put("equipment", retained);
        return unit;
    }

    private static boolean missingEquipment(JSONObject unit, Known known)
            throws JSONException {
        JSONArray equipment = unit.optJSONArray("equipment");
        for (int i = 0; equipment != null && i < equipment.length(); i++) {
            if (unknown(equipment.getJSONObject(i).optLong("id"), known)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The scan covers profilePcId, each unit id and its equipment, support equipment and the three
     * emblem slots.
     */
    public static JSONObject profile(JSONObject profile, Known known)
            throws JSONException {
        JSONArray units = profile.optJSONArray("units");
        JSONObject appearance = profile.optJSONObject("appearance");
        boolean changed = unknown(profile.optLong("profilePcId"), known);
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONObject unit = units.getJSONObject(i);
            changed |= unknown(unit.optLong("id"), known) ||
                    missingEquipment(unit, known);
        }
        JSONArray support = profile.optJSONArray("support");
        for (int i = 0; support != null && i < support.length(); i++) {
            changed |= missingEquipment(support.getJSONObject(i), known);
        }
        for (String key : new String[] {
                "emblemId", "emblemId2", "emblemId3"
        }) {
            if (appearance != null) changed |= unknown(appearance.optLong(key), known);
        }
        if (!changed) return profile;

        JSONObject output = (JSONObject) OfflineCatalogCache.copy(profile);
        JSONArray retainedUnits = new JSONArray();
        Set<Long> retainedIds = new HashSet<>();
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONObject unit = units.getJSONObject(i);
            if (unknown(unit.optLong("id"), known)) continue;
            retainedUnits.put(loadout(unit, known));
            retainedIds.add(unit.getLong("id"));
        }
        output.put("units", retainedUnits);
        // A cleared or absent profilePcId falls back to the first kept unit: with units [A
        // unknown, B known] and profilePcId A, the result is B. With no units kept it stays 0.
        long profilePcId = safe(profile.optLong("profilePcId"), known);
        output.put(
                "profilePcId",
                profilePcId == 0 && retainedUnits.length() > 0
                        ? retainedUnits.getJSONObject(0).getLong("id")
                        : profilePcId
        );
        JSONArray retainedSupport = new JSONArray();
        for (int i = 0; support != null && i < support.length(); i++) {
            // Support entries survive only if their id matches a kept unit, so in a rebuilt
            // profile a known support entry whose id is not among the units is dropped too.
            if (retainedIds.contains(support.getJSONObject(i).optLong("id"))) {
                retainedSupport.put(loadout(support.getJSONObject(i), known));
            }
        }
        output.put("support", retainedSupport);
        JSONObject copiedAppearance = output.optJSONObject("appearance");
        if (copiedAppearance != null) {
            for (String key : new String[] {
                    "emblemId", "emblemId2", "emblemId3"
            }) {
                // Only emblem keys already present are rewritten, so absent slots are not added as
                // 0.
                if (copiedAppearance.has(key)) {
                    copiedAppearance.put(key, safe(copiedAppearance.optLong(key), known));
                }
            }
        }
        return output;
    }

    /**
     * The scan covers leaderUnitId, titleId and each member's unitId and equipment. Leader and
     * title are cleared to 0, not reassigned.
     */
    public static JSONObject ranking(JSONObject entry, Known known)
            throws JSONException {
        JSONArray team = entry.optJSONArray("team");
        boolean changed =
                unknown(entry.optLong("leaderUnitId"), known) ||
                        unknown(entry.optLong("titleId"), known);
        for (int i = 0; team != null && i < team.length(); i++) {
            JSONObject member = team.getJSONObject(i);
            changed |= unknown(member.optLong("unitId"), known) ||
                    missingEquipment(member, known);
        }
        if (!changed) return entry;
        JSONObject output = (JSONObject) OfflineCatalogCache.copy(entry);
        Set<Integer> retainedSlots = new HashSet<>();
        JSONArray retained = new JSONArray();
        for (int i = 0; team != null && i < team.length(); i++) {
            JSONObject member = team.getJSONObject(i);
            // Only role-0 members with known units claim their slot; a missing role reads as 0
            // through optInt.
            if (
                    member.optInt("role") == 0 &&
                            !unknown(member.optLong("unitId"), known)
            ) retainedSlots.add(member.getInt("slot"));
        }
        for (int i = 0; team != null && i < team.length(); i++) {
            JSONObject member = team.getJSONObject(i);
            // A member with another role is kept only if its slot has a kept role-0 member: if
            // slot 1's role-0 unit is unknown, a known role-2 member in slot 1 is dropped as well.
            if (
                    !unknown(member.optLong("unitId"), known) &&
                            (member.optInt("role") == 0 || retainedSlots.contains(member.getInt("slot")))
            ) retained.put(loadout(member, known));
        }
        output.put("team", retained);
        output.put("leaderUnitId", safe(entry.optLong("leaderUnitId"), known));
        output.put("titleId", safe(entry.optLong("titleId"), known));
        return output;
    }
}
