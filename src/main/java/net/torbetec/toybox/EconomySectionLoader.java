/*
 * Resolves an economy section name to its JSON by checking pass keys first, then linked economy
 * assets, then the tickets and groups sections, and finally a file under economy-sections. The
 * first match wins, so a name listed in PASS_KEYS never reaches the later branches.
 */
package net.torbetec.toybox;

import android.content.Context;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class EconomySectionLoader implements OfflineCatalogCache.Loader {
    private final Context context;

    EconomySectionLoader(Context context) {
        this.context = context;
    }

    @Override
    public JSONObject load(String file) throws IOException, JSONException {
        for (String key : OfflineBackend.PASS_KEYS) {
            if (file.equals(key)) {
                // Wraps the member of pass-content.json named by the key under "value". get throws
                // JSONException when that member is absent.
                return new JSONObject().put("value", OfflineBackend.asset(context, "pass-content.json").get(file));
            }
        }
        for (String[] link : OfflineBackend.ECONOMY_LINKS) {
            if (file.equals(link[0])) {
                return new JSONObject().put("value", OfflineBackend.asset(context, link[1]));
            }
        }
        if (file.equals("tickets")) {
            JSONObject tickets = OfflineBackend.asset(context, "economy-sections/tickets.json");
            JSONObject section = tickets.getJSONObject("value");
            JSONObject contracts = OfflineBackend.asset(context, "pass-content.json")
                    .getJSONObject("seasonTicketContracts");
            // Copies each season ticket contract's bannerId into the tickets section under the
            // contract id, replacing any entry already stored under that id.
            for (Iterator<String> ids = contracts.keys(); ids.hasNext();) {
                String id = ids.next();
                section.put(id, contracts.getJSONObject(id).getLong("bannerId"));
            }
            return tickets;
        }
        if (file.equals("groups")) {
            return OfflineCreatorAndroid.patchCatalog("economy-sections/groups.json", new JSONObject()
                    .put("value", new OfflineRewardGroups(
                            OfflineBackend.asset(context, "reward-groups/index.json")
                                    .getJSONArray("keys"),
                            new RewardGroupLoader(this, context)
                    )));
        }
        // Any other name maps straight to a path, so "shop" loads economy-sections/shop.json.
        return OfflineBackend.asset(context, "economy-sections/" + file + ".json");
    }
}
