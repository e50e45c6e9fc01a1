/*
 * Parses JSON from the stream given at construction by passing it to OfflineJsonIO.read whenever
 * read is called.
 */
package net.torbetec.toybox;

import java.io.InputStream;

import org.json.JSONObject;

class OfflineBackend$5 implements OfflineCatalogCache$ParsedSource {
    private final InputStream input;

    OfflineBackend$5(InputStream input) {
        this.input = input;
    }

    @Override
    public JSONObject read() {
        return OfflineJsonIO.read(input);
    }
}
