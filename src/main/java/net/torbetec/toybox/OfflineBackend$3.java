/*
 * Loads a catalog file by handing its name and the stored context to OfflineBackend.loadAsset and
 * returning that result unchanged.
 */
package net.torbetec.toybox;

import android.content.Context;

import org.json.JSONObject;

class OfflineBackend$3 implements OfflineCatalogCache$Loader {
    private final Context context;

    OfflineBackend$3(Context context) {
        this.context = context;
    }

    @Override
    public JSONObject load(String file) {
        return OfflineBackend.loadAsset(context, file);
    }
}
