/*
 * Loads one reward group by key from reward-groups/<key>.json, so key "daily" reads
 * reward-groups/daily.json. EconomySectionLoader hands it to OfflineRewardGroups together with the
 * key list from reward-groups/index.json.
 */
package net.torbetec.toybox;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class RewardGroupLoader implements OfflineCatalogCache.Loader {
    final EconomySectionLoader outer;
    private final Context context;

    RewardGroupLoader(EconomySectionLoader outer, Context context) {
        this.outer = outer;
        this.context = context;
    }

    @Override
    public JSONObject load(String key) throws IOException, JSONException {
        return OfflineBackend.asset(context, "reward-groups/" + key + ".json");
    }
}
