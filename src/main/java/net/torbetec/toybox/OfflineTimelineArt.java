/*
 * Resolves calendar art for notices: a JSON index bundled in assets is parsed once and shared by
 * all instances under the class lock, giving captions and picture lists per kind and id. Each
 * picture path is checked and opened to confirm it exists, then returned as a URI string under a
 * fixed base. A missing single image yields an empty string, while failures in read reach callers
 * as their original checked exceptions, undeclared.
 */
package net.torbetec.toybox;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local calendar art index and asset URI resolver. */
final class OfflineTimelineArt implements OfflineCalendarNotice.Art {
    /**
     * Parsed index shared by all instances; read and set only while holding the class lock.
     */
    private static JSONObject cachedIndex;
    private final Context context;
    private final JSONObject index;
    OfflineTimelineArt(Context context) throws IOException, JSONException {
        this.context = context;
        synchronized (OfflineTimelineArt.class) {
            if (cachedIndex == null)
                cachedIndex = new JSONObject(OfflineState.read(context.getAssets().open("offline/timeline-art.json")));
            index = cachedIndex;
        }
    }
    @Override public String caption(String kind, long id) {
        JSONObject entry = entry(kind, id);
        return entry == null ? "" : entry.optString("caption");
    }
    @Override public String image(String kind, long id) {
        try {
            // read rethrows checked exceptions undeclared; this lets the catch below compile
            if (false) throw (FileNotFoundException) null;
            // Kind event reads from events, any other kind from scouts, with the id as the file
            // name; a missing asset becomes an empty string.
            return read("offline/forge/" + (kind.equals("event") ? "events" : "scouts") + "/" + id + ".png");
        } catch (FileNotFoundException ignored) { return ""; }
    }

    @Override public String[] images(String kind, long id) throws JSONException {
        JSONObject entry = entry(kind, id);
        JSONArray pictures = entry == null ? null : entry.optJSONArray("pictures");
        // Falls back to the single image when the entry has no pictures.
        if (pictures == null || pictures.length() == 0) return new String[]{image(kind, id)};
        String[] uris = new String[pictures.length()];
        for (int i = 0; i < uris.length; i += 1)
            uris[i] = read(pictures.getJSONObject(i).getString("asset"));
        return uris;
    }
    private JSONObject entry(String kind, long id) {
        return index.optJSONObject(kind + ":" + id);
    }
    /**
     * Opens the asset only to prove it exists and closes it at once; any failure,
     * FileNotFoundException included, leaves through rethrow unwrapped.
     */
    private String read(String path) {
        try {
            if (!valid(path)) throw new IOException("Invalid timeline artwork path");
            try (InputStream input = context.getAssets().open(path)) { return "https://offline.invalid/art/" + path; }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    /**
     * Accepts only .png, .jpg or .jpeg paths under offline/ that contain no .. and no backslash.
     */
    static boolean valid(String path) {
        return path != null && path.startsWith("offline/") && !path.contains("..") &&
                !path.contains("\\") && (path.endsWith(".png") || path.endsWith(".jpg") ||
                path.endsWith(".jpeg"));
    }

    /** Throws any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
