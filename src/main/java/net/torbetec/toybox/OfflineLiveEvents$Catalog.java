package net.torbetec.toybox;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lookups used by rewards; a null group counts as missing.
 */
public interface OfflineLiveEvents$Catalog {
  JSONArray group(long id) throws JSONException;

  boolean rewardExists(int type, long id) throws JSONException;
}
