/*
 * Answers live-event catalog lookups from one JSON object. group returns the array stored under
 * "groups" at the decimal id, or null if there is none, and rewardExists checks "allowedRewards"
 * for a key such as "3:1001" for type 3 and id 1001.
 */
package net.torbetec.toybox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineNativeLoginCatalog implements OfflineLiveEvents.Catalog {
  private final JSONObject value;

  public OfflineNativeLoginCatalog(JSONObject value) {
    this.value = value;
  }

  @Override
  public JSONArray group(long group) throws org.json.JSONException {
    return value.getJSONObject("groups").optJSONArray(Long.toString(group));
  }

  @Override
  public boolean rewardExists(int type, long id) throws org.json.JSONException {
    return value.getJSONObject("allowedRewards")
        .has(type + ":" + id);
  }
}
