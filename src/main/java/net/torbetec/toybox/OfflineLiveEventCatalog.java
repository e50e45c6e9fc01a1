/*
 * Checks whether a reward type and id can be granted offline and looks up reward groups, using the
 * economy JSON plus two id sets copied from the catalog when the object is built. The static grant
 * hands its arguments unchanged to OfflineLiveLoginGifts.grant.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineLiveEventCatalog implements OfflineLiveEvents.Catalog {
    private final JSONObject economy;
    /**
     * Both sets hold Long values boxed from getLong, so a contains call with a long autoboxes and
     * matches.
     */
    private final Set items = new HashSet(), cubes = new HashSet();

    public OfflineLiveEventCatalog(JSONObject economy, JSONObject catalog) throws JSONException {
        this.economy = economy;
        add(items, catalog.getJSONArray("itemIds"));
        add(cubes, catalog.getJSONArray("cubeIds"));
    }

    /**
     * A non-numeric entry makes getLong throw, which aborts construction.
     */
    private static void add(Set set, JSONArray ids) throws JSONException {
        for (int i = 0; i < ids.length(); i++) set.add(ids.getLong(i));
    }

    public static void grant(JSONObject save, String sourceId, JSONArray rewards, JSONObject catalog) throws IOException, JSONException {
        OfflineLiveLoginGifts.grant(save, sourceId, rewards, catalog);
    }

    /**
     * Returns null when the group id has no entry, but throws when the economy has no groups
     * object at all.
     */
    public JSONArray group(long groupId) throws JSONException {
        return economy.getJSONObject("groups").optJSONArray(Long.toString(groupId));
    }

    /**
     * Any id rejected by OfflineCreatorAndroid.available is false for every type. Types 7 and 8
     * tolerate a missing economy section, while 2 and 5 throw if theirs is absent. Any other type,
     * such as 6 or 1001, gives false.
     */
    public boolean rewardExists(int type, long id) throws JSONException {
        if (!OfflineCreatorAndroid.available(id)) return false;
        String key = Long.toString(id);
        if (type == 1 || type == 4) return items.contains(id);
        if (type == 3) return cubes.contains(id);
        if (type == 2) return economy.getJSONObject("equipment").has(key);
        if (type == 5) return economy.getJSONObject("characters").has(key);
        if (type == 7) return economy.has("imaginations") && economy.getJSONObject("imaginations").has(key);
        if (type == 8) return economy.has("ringAbilityItems") && economy.getJSONObject("ringAbilityItems").has(key);
        return false;
    }
}
