package net.torbetec.toybox;

import org.json.JSONObject;

/**
 * Returns an already parsed catalog. Callers pass its size separately.
 */
public interface OfflineCatalogCache$ParsedSource {
    JSONObject read();
}
