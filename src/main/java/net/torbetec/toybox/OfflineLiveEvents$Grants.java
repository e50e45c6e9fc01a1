package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives granted rewards; source differs per event, run, set and day.
 */
public interface OfflineLiveEvents$Grants {
  void grant(String source, JSONArray rewards) throws IOException, JSONException;
}
