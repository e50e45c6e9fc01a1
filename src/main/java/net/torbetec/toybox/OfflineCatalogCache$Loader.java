package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one named document or catalog section.
 */
public interface OfflineCatalogCache$Loader {
 JSONObject load(String name)throws IOException,JSONException;
}
