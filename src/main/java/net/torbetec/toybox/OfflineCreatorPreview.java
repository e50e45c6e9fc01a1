/*
 * Rewrites one skill in a catalog JSON object and decides, from runtime settings, whether that
 * rewrite is switched on. apply searches the "characters" array for a single character matched by
 * a fixed id, donorId and key, then looks in its "skills" array for slot 1 with a fixed
 * donorSkillId. It replaces that skill's "effects" with a two-step definition. enabled is a
 * separate boolean check and is not called by apply.
 */
package net.torbetec.toybox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCreatorPreview {
    private OfflineCreatorPreview() {
    }

    /**
     * Returns true only after a skill has been rewritten, and it stops at the first match. A null
     * catalog, a missing "characters" array or no matching character and skill all give false with
     * nothing changed.
     */
    static boolean apply(final JSONObject catalog) throws JSONException {
        if (catalog == null) {
            return false;
        }

        final JSONArray characters = catalog.optJSONArray("characters");
        if (characters == null) {
            return false;
        }

        for (int characterIndex = 0; characterIndex < characters.length(); characterIndex++) {
            final JSONObject character = characters.getJSONObject(characterIndex);
            // All three fields must match. optLong gives 0 for an absent field, so a character
            // without an id or donorId never qualifies.
            if (character.optLong("id") != 1600000000L
                    || character.optLong("donorId") != 130124031L
                    || !"forge.character.1600000000".equals(character.optString("key"))) {
                continue;
            }

            // Unlike the opt lookups above, this throws JSONException when a matched character has
            // no "skills" array.
            final JSONArray skills = character.getJSONArray("skills");
            for (int skillIndex = 0; skillIndex < skills.length(); skillIndex++) {
                final JSONObject skill = skills.getJSONObject(skillIndex);
                if (skill.optInt("slot") != 1 || skill.optLong("donorSkillId") != 198103231L) {
                    continue;
                }

                // This object goes only on the first step; the second step names its source and
                // index without a "set".
                final JSONObject setEffect = new JSONObject()
                        .put("power", 600)
                        .put("stats", 4)
                        .put("amount", 1500)
                        .put("turns", 3)
                        .put("charge", 1750)
                        .put("break", 250);

                final JSONArray steps = new JSONArray()
                        .put(new JSONObject()
                                .put("from", 190108001)
                                .put("index", 0)
                                .put("set", setEffect))
                        .put(new JSONObject()
                                .put("from", 190103701)
                                .put("index", 1));

                // Replaces any existing "effects" object on the skill outright; its other keys are
                // left as they are.
                skill.put("effects", new JSONObject()
                        .put("name", "Private preview: Attack + Heal")
                        .put("description", "Private skill test: power 600, ATK change 15% for 3 turns, then allied healing. Charge 1750; break 250. Original step targeting is retained.")
                        .put("steps", steps));
                return true;
            }
        }
        return false;
    }

    /**
     * Every condition must hold. Because && short-circuits, runtime is not read at all when active
     * is false.
     */
    public static boolean enabled(final JSONObject runtime, final boolean active) {
        return active
                && runtime.optBoolean("privateBuild")
                && "1.3.7".equals(runtime.optString("version"))
                && runtime.optInt("androidVersionCode") == 113007
                && "eydis-skill-effects-v1".equals(runtime.optString("creatorSkillPreview"));
    }
}
