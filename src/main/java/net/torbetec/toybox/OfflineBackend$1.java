/*
 * Builds the string form of a JSON object that holds only the recurringMissions,
 * progressionPolicy, eventMissions and permanentMissions members of economy.json. If any member is
 * missing or has the wrong type, getJSONArray or getJSONObject throws JSONException and read
 * returns nothing.
 */
package net.torbetec.toybox;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class OfflineBackend$1 implements OfflineCatalogCache$Source {
    private final Context context;

    OfflineBackend$1(Context context) {
        this.context = context;
    }

    @Override
    public String read() throws IOException, JSONException {
        JSONObject economy = OfflineBackend.asset(context, "economy.json");
        return new JSONObject()
                .put("recurringMissions", economy.getJSONArray("recurringMissions"))
                .put("progressionPolicy", economy.getJSONObject("progressionPolicy"))
                .put("eventMissions", economy.getJSONObject("eventMissions"))
                .put("permanentMissions", economy.getJSONObject("permanentMissions"))
                .toString();
    }
}
