package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONException;

/**
 * Returns raw catalog text. Its length is checked against the cache limits.
 */
public interface OfflineCatalogCache$Source {
    String read() throws IOException, JSONException;
}
